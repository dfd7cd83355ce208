/*
 * A debugger that drives the processor through a system-console process over the JTAG cable.
 * openProcessor starts `system-console --cli` and opens the processor; then one command per line
 * goes to its input and one reply line comes back: "ok [values]" or "error <message>". Values are
 * hexadecimal without prefix; ids and sizes (in bytes: 1, 2 or 4) are decimal.
 *   open "<cable>" <hub instance> <type>    close
 *   read <address> <count> <size>          -> ok <value> ...   (count values, size bytes apart)
 *   write <address> <size> <value>
 *   reg_read <id>                           -> ok <value>      reg_write <id> <value>
 *   break_set <address>                     break_clear <address>
 *   step      run (leave debug mode)        reset (reset and enter debug mode)
 *   wait      -> ok, once the processor is in debug mode again (breakpoint, break or halt)
 *   halt      (no reply; ends a pending wait)
 */
package monitor.architecture.generic.debugger.systemconsole;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.host.NiosIIShell;

public abstract class SystemConsoleDebugger extends Debugger
{
	/** The processor's run control. */
	public class Processor
	{
		public void singleStep() throws DebuggerException { command("step"); }

		public void leaveDebugMode() throws DebuggerException { command("run"); }

		public void resetAndEnterDebugMode() throws DebuggerException { command("reset"); }
	}

	protected final Processor cpu = new Processor();
	private Process console;
	private OutputStream toConsole;
	private BufferedReader fromConsole;
	private final Object readLock = new Object();
	private final Object writeLock = new Object();

	protected boolean openProcessor(String cable, int jtagHubInstanceID, String type)
	{
		try
		{
			console = NiosIIShell.executeCommand(new String[] { "system-console", "--cli" }).redirectErrorStream(true).start();
			toConsole = console.getOutputStream();
			fromConsole = new BufferedReader(new InputStreamReader(console.getInputStream()));
			command("open \"" + cable + "\" " + jtagHubInstanceID + " " + type);
			return true;
		}
		catch (IOException | DebuggerException e)
		{
			Logger.error("System Console ERROR: Could not open the processor on " + cable + ". (" + e.getMessage() + ")");
			closeProcessor();
			return false;
		}
	}

	protected void closeProcessor()
	{
		if (console == null)
			return;
		try
		{
			send("close");
		}
		catch (DebuggerException e)
		{
		}
		console.destroy();
		console = null;
	}

	@Override
	protected void closeSession()
	{
		closeProcessor();
	}

	private void send(String line) throws DebuggerException
	{
		synchronized (writeLock)
		{
			if (console == null)
				throw new DebuggerException("The processor is not open.");
			try
			{
				toConsole.write((line + "\n").getBytes());
				toConsole.flush();
			}
			catch (IOException e)
			{
				throw new DebuggerException("system-console is not running. (" + e.getMessage() + ")");
			}
		}
	}

	/** Sends a command and returns the values of its reply. */
	protected String[] command(String line) throws DebuggerException
	{
		synchronized (readLock)
		{
			send(line);
			String reply;
			try
			{
				reply = fromConsole.readLine();
			}
			catch (IOException e)
			{
				reply = null;
			}
			if (reply == null)
				throw new DebuggerException("system-console ended.");
			if (!reply.startsWith("ok"))
				throw new DebuggerException(reply.replaceFirst("^error ", ""));
			String values = reply.substring(2).trim();
			return values.isEmpty() ? new String[0] : values.split(" ");
		}
	}

	/** Blocks until the processor is in debug mode again. */
	protected void waitForDebugMode() throws DebuggerException
	{
		command("wait");
	}

	@Override
	public void stopExec() throws DebuggerException
	{
		forcedHalt = !forcedDisconnect;
		send("halt");
	}

	@Override
	protected void singleStepAction() throws DebuggerException
	{
		cpu.singleStep();
		registers.refreshAllValues();
	}

	@Override
	public BigInteger[] readMemoryValues(BigInteger address, int count, int size) throws DebuggerException
	{
		String[] words = command("read " + address.toString(16) + " " + count + " " + size);
		BigInteger[] values = new BigInteger[words.length];
		for (int i = 0; i < words.length; i++)
			values[i] = new BigInteger(words[i], 16);
		return values;
	}

	@Override
	public void writeMemoryValue(BigInteger address, BigInteger value, int size) throws DebuggerException
	{
		command("write " + address.toString(16) + " " + size + " " + value.toString(16));
	}

	@Override
	public BigInteger readRegister(int id) throws DebuggerException
	{
		return new BigInteger(command("reg_read " + id)[0], 16);
	}

	@Override
	public void writeRegister(int id, BigInteger value) throws DebuggerException
	{
		command("reg_write " + id + " " + value.toString(16));
	}

	@Override
	public void setTargetBreakpoint(BigInteger address, boolean set) throws DebuggerException
	{
		command((set ? "break_set " : "break_clear ") + address.toString(16));
	}
}
