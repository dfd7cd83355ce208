/*
 * Drives an ARM Cortex-A9 (the HPS) through gdb-multiarch in MI mode. loadProgram starts the GDB
 * server of quartus_hps on a free port, then gdb with the program's ELF file, connects it to the
 * server and, unless only connecting, downloads and verifies the program (an SREC program, which
 * has no ELF, is loaded from its SREC file and not verified). A reader thread sorts
 * gdb's output: result records answer the command in progress, *stopped records end a run, and
 * the console text is kept for the command (and logged while loading). MI async mode lets
 * stopExec interrupt a running continue.
 */
package monitor.architecture.armA9.debugger.gdb;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.arm.debugger.ArmSourceCode;
import monitor.architecture.arm.debugger.ArmSymbols;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.misc.NumberFormat;
import monitor.project.program.Program;
import monitor.project.program.types.ProgramTypeNone;

/**
 * Calls to gdb are serialized through commandLock, while the reader thread started in loadProgram
 * fills the results and stops queues and the console buffer that command and run wait on. Every
 * method that sends a command needs a live gdb process, so loadProgram must succeed before any
 * other action.
 */
public class ArmA9GDBDebugger extends Debugger
{
	/** r0 to r12, sp, lr, pc (ids 0 to 15, as gdb numbers them) and cpsr (gdb's register 25). */
	private static class ArmRegisters extends Registers
	{
		ArmRegisters(Debugger debugger)
		{
			super(debugger, NAMES);
		}

		@Override
		public int getProgramCounterID() { return 15; }

		/** Reads all registers with one command. */
		@Override
		public void refreshAllValues(boolean updateUI) throws DebuggerException
		{
			// A single MI request for ids 0 to 15 and 25 means one round trip refreshes every
			// register.
			Matcher m = REG_VALUE.matcher(((ArmA9GDBDebugger) debugger).command("-data-list-register-values x 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 25"));
			while (m.find())
			{
				// gdb numbers 0 to 15 keep their id and 25 (cpsr) becomes id 16. Any other number
				// gets -1 and is skipped.
				int n = Integer.parseInt(m.group(1)), id = n < 16 ? n : n == 25 ? 16 : -1;
				if (id < 0) continue;
				BigInteger value = new BigInteger(m.group(2), 16);
				// A register is marked changed only when an earlier value exists and differs. On
				// the first read after values[id] was null, changed stays false.
				changed[id] = values[id] != null && !value.equals(values[id]);
				values[id] = value;
			}
		}
	}

	private Process server, gdb;
	private OutputStream gdbIn;
	/**
	 * Held for the whole send-and-wait of a command, so two threads never interleave their
	 * requests or take each other's result record.
	 */
	private final Object commandLock = new Object();
	/**
	 * Filled by readGDB with each ^ result record; command clears it before sending, so only the
	 * answer to its own request is polled.
	 */
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	/**
	 * Filled by readGDB with *stopped records; run clears it before starting and then blocks on
	 * it.
	 */
	private final BlockingQueue<String> stops = new LinkedBlockingQueue<String>();
	/**
	 * A StringBuffer because the reader thread appends while the command thread reads it when
	 * building the answer.
	 */
	private final StringBuffer console = new StringBuffer();
	/**
	 * Maps a breakpoint address to the number gdb gave it, which -break-delete needs. closeSession
	 * clears it because those numbers end with the gdb process.
	 */
	private final Map<BigInteger, String> gdbBreakpoints = new HashMap<BigInteger, String>();
	/**
	 * True only while loadProgram runs; send and readGDB then copy commands and gdb's output into
	 * the log.
	 */
	private volatile boolean echo;
	/** The SREC file of a program without an ELF file, or null. */
	private String srec;
	/**
	 * True from the start of a run command until its *stopped record arrives; stopExec and
	 * getLocalVariables check it from other threads.
	 */
	private volatile boolean running;

	//----------------------------------------------------------------
	// Session
	//----------------------------------------------------------------
	@Override
	public boolean loadProgram(boolean connectOnly)
	{
		Program program = Globals.gProject.program;
		// With no program, or a program of the none type, the session only connects, and later
		// downloads and symbol reads are skipped.
		isConnectOnly = connectOnly || program == null || program.type instanceof ProgramTypeNone;
		setStatus("Loading");
		echo = true;
		try
		{
			int port = 2399 + Connection.detectAvailablePort(2399, 3399);
			if (port < 2399)
				throw new DebuggerException("No free port for the GDB server.");
			server = NiosIIShell.executeCommand(new String[] { "quartus_hps", "--cable=" + Globals.gProject.system.cableName,
				"-o", "GDBSERVER", "-gdbport0", String.valueOf(port) }).start();
			BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line;
			// Lines are logged until the server reports it is starting, so gdb connects only after
			// the server is ready. The stream ending first means the server failed.
			while ((line = serverOut.readLine()) != null && !line.contains("Starting GDB Server"))
				Logger.info(line, PROG_OUTPUT_COLOR);
			if (line == null)
				throw new DebuggerException("The GDB server did not start.");
			Logger.info(line, PROG_OUTPUT_COLOR);
			// Once the server is up, its remaining output is drained and logged on a daemon
			// thread, so the server is not left writing to a pipe nobody reads.
			daemon(() -> { try { for (String l; (l = serverOut.readLine()) != null; ) Logger.info(l, PROG_OUTPUT_COLOR); } catch (IOException e) { } });
			String elf = isConnectOnly ? null : program.type.getELFFilePath();
			// An SREC path is used only when a program is loaded and it has no ELF file.
			srec = isConnectOnly || elf != null ? null : program.type.getSRECFilePath();
			gdb = NiosIIShell.executeCommand(elf == null ? new String[] { "gdb-multiarch", "--interpreter=mi2", "-q", "-nx" }
				: new String[] { "gdb-multiarch", "--interpreter=mi2", "-q", "-nx", '"' + elf + '"' }).start();
			gdbIn = gdb.getOutputStream();
			BufferedReader gdbOut = new BufferedReader(new InputStreamReader(gdb.getInputStream()));
			// The reader must run before the first command, since command waits on queues that
			// only readGDB fills.
			daemon(() -> readGDB(gdbOut));

			// Async mode lets gdb accept -exec-interrupt while a continue is running, which
			// stopExec needs.
			command("-gdb-set mi-async on");
			// Without an ELF file gdb cannot infer the target, so the architecture is set by hand.
			if (elf == null)
				command("-gdb-set architecture armv7");
			command("-target-select remote 127.0.0.1:" + port);
			if (!isConnectOnly)
			{
				download();
				if (srec == null)
				{
					String verify = command("compare-sections");
					// gdb prints "matched" per section and "MIS-MATCHED" for a bad one. A
					// case-sensitive contains needs at least one lowercase "matched" and no
					// mismatch.
					if (verify.contains("MIS-MATCHED") || !verify.contains("matched"))
						throw new DebuggerException("The program in memory does not match the ELF file.");
					Logger.info("Verified OK", PROG_OUTPUT_COLOR);
				}
			}
			setStatus("Loaded");
			return true;
		}
		catch (Exception e)
		{
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not " + (isConnectOnly ? "connect to" : "load the program onto")
				+ " the processor. (" + e.getMessage() + ")");
			// Kills any gdb and server already started, so a failed load leaves no processes
			// behind.
			closeSession();
			setStatus("Error");
			return false;
		}
		finally
		{
			// In finally, so output logging stops whether the load succeeded or threw.
			echo = false;
		}
	}

	@Override
	public boolean startSession()
	{
		// Without a program there are no symbols or source lines to read, and an SREC file has no symbols
		if (!(isConnectOnly ? initDebuggerObjects(false, false, true, true, true, true, true, true, true, true) : initDebuggerObjects(srec == null, true, true, true, true, true, true, true, true, true)))
		{
			setStatus("Init error");
			return false;
		}
		setStatus("Paused");
		return super.startSession();
	}

	@Override
	protected void closeSession()
	{
		if (gdb != null)
		{
			// -gdb-exit is sent under commandLock so it cannot cut into a command in progress.
			// Errors are ignored because the process is destroyed next anyway.
			try { synchronized (commandLock) { send("-gdb-exit"); } gdb.waitFor(2, TimeUnit.SECONDS); } catch (Exception e) { }
			destroy(gdb);
		}
		if (server != null)
			destroy(server);
		// Nulling gdb makes later commands fail with "Not connected to GDB." instead of writing to
		// a dead stream.
		gdb = server = null;
		gdbBreakpoints.clear();
	}

	//----------------------------------------------------------------
	// Debug actions
	//----------------------------------------------------------------
	/** Continues until a breakpoint whose condition holds, another stop, or stopExec. */
	@Override
	protected boolean continueAction(boolean updateUI) throws DebuggerException
	{
		while (true)
		{
			// The loop repeats the continue while no breakpoint result asks to halt, for example a
			// breakpoint whose condition is false.
			String stop = run("-exec-continue");
			// Set by resetSystem before it interrupts the run. The method returns at once, without
			// reading registers or testing breakpoints.
			if (forcedDisconnect)
			{
				forcedDisconnect = false;
				return true;
			}
			// Registers and expressions are refreshed before breakpoints are tested, so the tests
			// see the values at this stop.
			registers.refreshAllValues(updateUI);
			expressionEvaluator.updateRegisterValues(registers);
			expressionEvaluator.refreshValues();
			BigInteger pc = registers.getValue(registers.getProgramCounterID());
			String pcStr = Globals.gProject.arch.convertMemoryAddressValueToString(pc, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
			// stopExec sets forcedHalt before sending -exec-interrupt, so an interrupt is reported
			// here as a forced stop rather than tested against breakpoints.
			if (forcedHalt)
			{
				Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + pcStr);
				forcedHalt = false;
				return true;
			}
			boolean halt = false;
			for (Breakpoints.BreakpointTestResult r : breakpoints.testBreakpoints())
			{
				if (r.testResult == Breakpoint.TestResult.HIT_AND_HALT)
				{
					String cond = r.breakpoint.getCondition().getSingleLineExpressionString();
					if (updateUI)
						Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: " + r.breakpoint.getType() + " hit at " + pcStr
							+ (cond.length() > 0 ? " (Condition '" + cond + "' met.)" : ""));
					halt = true;
				}
				else if (r.testResult == Breakpoint.TestResult.NO_HIT)
				{
					// A NO_HIT result is a stop that no breakpoint explains. The reason comes from
					// the *stopped record, e.g. reason="signal-received" with
					// signal-name="SIGSEGV".
					String reason = field(stop, "reason"), signal = field(stop, "signal-name");
					Logger.log(DebuggerOutput.BREAKPOINT, "Program stopped @ " + pcStr + (reason == null ? "" : " (" + reason
						+ (signal == null ? "" : " " + signal) + ")"));
					halt = true;
				}
			}
			if (halt)
				return false;
		}
	}

	@Override
	protected void singleStepAction() throws DebuggerException
	{
		// run returns only after the *stopped record for the single instruction, so the registers
		// read next are those after the step.
		run("-exec-step-instruction");
		registers.refreshAllValues();
		expressionEvaluator.updateRegisterValues(registers);
	}

	@Override
	public void stopExec() throws DebuggerException
	{
		// With nothing running there is nothing to interrupt. Setting forcedHalt then would make
		// the next continue stop at once.
		if (!running)
			return;
		forcedHalt = true;
		// This can run while continueAction waits in run, because run releases commandLock once
		// gdb answers ^running and only then blocks on stops.
		command("-exec-interrupt");
	}

	/** Downloads the program again, which sets the pc to its entry point, and reads the registers again. */
	@Override
	public boolean resetSystem()
	{
		if (areDebugActionsInProgress())
		{
			forcedDisconnect = true;
			try { stopExec(); } catch (DebuggerException e) { Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop the program. (" + e.getMessage() + ")"); }
			// Polls every 100 ms until the interrupted debug action has returned, so the download
			// does not overlap a run. An interrupt ends the wait early.
			while (areDebugActionsInProgress()) { try { Thread.sleep(100); } catch (InterruptedException e) { break; } }
		}
		setStatus("Resetting");
		// A connect-only session has no program to download, so the reset only re-reads the
		// debugger objects.
		try { if (!isConnectOnly) download(); }
		catch (DebuggerException e)
		{
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not reload the program. (" + e.getMessage() + ")");
			setStatus("Error");
			return false;
		}
		if (!initDebuggerObjects(false, false, true, true, true, true, true, false, true, true))
		{
			setStatus("Init error");
			return false;
		}
		setStatus("Paused");
		onSystemReset();
		Logger.log(DebuggerOutput.INFO, "System reset complete.");
		return true;
	}

	//----------------------------------------------------------------
	// Debugger objects
	//----------------------------------------------------------------
	@Override
	public Registers createRegisters() { return new ArmRegisters(this); }

	@Override
	protected Symbols createSymbols() { return new ArmSymbols(this); }

	@Override
	protected SourceCode createSourceCode() { return new ArmSourceCode(this); }

	/** None: the JTAG UART of the board's system is not there under the qemu GDB server stand-in. */
	@Override
	protected Terminal createTerminal() { return null; }

	//----------------------------------------------------------------
	// Target access
	//----------------------------------------------------------------
	@Override
	public BigInteger[] readMemoryValues(BigInteger address, int count, int size) throws DebuggerException
	{
		// gdb returns the bytes in memory order as one hex string, two digits per byte.
		String hex = field(command("-data-read-memory-bytes 0x" + address.toString(16) + " " + count * size), "contents");
		if (hex == null || hex.length() < count * size * 2)
			throw new DebuggerException("Could not read memory at 0x" + address.toString(16) + ".");
		BigInteger[] values = new BigInteger[count];
		for (int i = 0; i < count; i++)
		{
			StringBuilder word = new StringBuilder();
			// Bytes are taken last to first, reading little-endian values. With size 4 and
			// contents "78563412", the digits join as "12345678", giving 0x12345678.
			for (int b = size - 1; b >= 0; b--)
				word.append(hex, (i * size + b) * 2, (i * size + b) * 2 + 2);
			values[i] = new BigInteger(word.toString(), 16);
		}
		return values;
	}

	@Override
	public void writeMemoryValue(BigInteger address, BigInteger value, int size) throws DebuggerException
	{
		StringBuilder hex = new StringBuilder();
		for (int b = 0; b < size; b++)
			hex.append(String.format("%02x", value.shiftRight(8 * b).intValue() & 0xFF));
		command("-data-write-memory-bytes 0x" + address.toString(16) + " " + hex);
	}

	@Override
	public BigInteger readRegister(int id) throws DebuggerException
	{
		// Ids 0 to 15 are gdb's numbers. Any other id is sent as 25, the cpsr, matching id 16 in
		// ArmRegisters.
		Matcher m = REG_VALUE.matcher(command("-data-list-register-values x " + (id < 16 ? id : 25)));
		if (!m.find())
			throw new DebuggerException("Could not read register " + id + ".");
		return new BigInteger(m.group(2), 16);
	}

	@Override
	public void writeRegister(int id, BigInteger value) throws DebuggerException
	{
		// Assigns through a gdb expression by register name, so id indexes NAMES (0 to 16).
		command("-data-evaluate-expression \"$" + NAMES[id] + "=0x" + value.toString(16) + "\"");
	}

	@Override
	public void setTargetBreakpoint(BigInteger address, boolean set) throws DebuggerException
	{
		// Set and clear on one address are a no-op when gdb already has, or does not have, a
		// breakpoint there. Duplicates never create two gdb breakpoints.
		synchronized (gdbBreakpoints)
		{
			String number = gdbBreakpoints.get(address);
			if (set && number == null)
				gdbBreakpoints.put(address, field(command("-break-insert *0x" + address.toString(16)), "number"));
			else if (!set && number != null)
			{
				command("-break-delete " + number);
				gdbBreakpoints.remove(address);
			}
		}
	}

	/** The locals of the frame the program stopped in, as gdb prints them; empty while running or unknown. */
	@Override
	public List<String[]> getLocalVariables()
	{
		List<String[]> rows = new ArrayList<String[]>();
		// While the processor runs there is no stopped frame to list, and the command would block
		// behind the run.
		if (gdb == null || running)
			return rows;
		try
		{
			// VARIABLE takes each entry's name and value and skips any fields between them, such
			// as arg or type.
			Matcher m = VARIABLE.matcher(command("-stack-list-variables --all-values"));
			while (m.find())
				rows.add(new String[] { unescape(m.group(1)), unescape(m.group(2)) });
		}
		catch (DebuggerException e)
		{
			// no frame or no debug information
		}
		return rows;
	}

	//----------------------------------------------------------------
	// GDB
	//----------------------------------------------------------------
	/** Sends an MI command; returns its result record and console text. An error record throws with gdb's message. */
	private String command(String cmd) throws DebuggerException
	{
		synchronized (commandLock)
		{
			if (gdb == null || !gdb.isAlive())
				throw new DebuggerException("Not connected to GDB.");
			// Stale results and console text from an earlier command are dropped, so only output
			// for this request is returned.
			results.clear();
			console.setLength(0);
			String result;
			try
			{
				send(cmd);
				// Waits up to 120 seconds, long enough for a download. A null means gdb gave no
				// result record in time.
				result = results.poll(120, TimeUnit.SECONDS);
			}
			catch (IOException | InterruptedException e)
			{
				throw new DebuggerException("Could not send '" + cmd + "' to GDB. (" + e + ")");
			}
			if (result == null)
				throw new DebuggerException("No answer from GDB to '" + cmd + "'.");
			// gdb's message becomes the exception text, e.g. ^error,msg="No symbol table is
			// loaded." gives "No symbol table is loaded."
			if (result.startsWith("^error"))
				throw new DebuggerException(field(result, "msg"));
			// Console lines printed before the result record are included, which is how
			// compare-sections output reaches loadProgram.
			return result + '\n' + console;
		}
	}

	/** Downloads the ELF file, or loads the SREC file, which also sets the pc to its start address. */
	private void download() throws DebuggerException
	{
		command(srec == null ? "-target-download" : "load \"" + srec + '"');
	}

	/** Starts a run command and waits for the processor to stop; returns the *stopped record. */
	private String run(String cmd) throws DebuggerException
	{
		// Cleared before the command so an old *stopped record cannot end this run early.
		stops.clear();
		running = true;
		try
		{
			command(cmd);
			String stop = stops.take();
			// The empty string is pushed by readGDB when gdb's output ends, waking this wait
			// instead of blocking forever.
			if (stop.isEmpty())
				throw new DebuggerException("GDB has exited.");
			return stop;
		}
		catch (InterruptedException e)
		{
			throw new DebuggerException("Interrupted while the program runs.");
		}
		finally
		{
			running = false;
		}
	}

	private void send(String cmd) throws IOException
	{
		if (echo) Logger.info(cmd, Logger.MSG_CMD_COLOR);
		gdbIn.write((cmd + "\n").getBytes());
		gdbIn.flush();
	}

	private void readGDB(BufferedReader out)
	{
		try
		{
			for (String line; (line = out.readLine()) != null; )
			{
				// ^ result records answer command, *stopped records end run, and ~ console text is
				// collected. Other async records (=, *, +, &) and prompts are only logged while
				// echo is on.
				if (line.startsWith("^"))
					results.add(line);
				else if (line.startsWith("*stopped"))
					stops.add(line);
				else if (line.startsWith("~\""))
				{
					// Removes the leading ~" and the closing quote, then resolves escapes such as
					// \n.
					String text = unescape(line.substring(2, line.length() - 1));
					console.append(text);
					if (echo) Logger.info(text.replaceAll("\n$", ""), PROG_OUTPUT_COLOR);
				}
				else if (echo && !line.isEmpty() && !line.startsWith("(gdb)") && "=*+&".indexOf(line.charAt(0)) < 0)
					Logger.info(line, PROG_OUTPUT_COLOR);
			}
		}
		catch (IOException e)
		{
		}
		// When gdb's output ends, a waiting command gets an error record and a waiting run gets
		// the empty stop, so neither blocks.
		results.add("^error,msg=\"GDB has exited.\"");
		stops.add("");
	}

	/** Value of the first key="..." in an MI record, or null. */
	private static String field(String record, String key)
	{
		// \b keeps a key from matching the tail of a longer one. Escaped quotes inside the value
		// stay part of it, so msg="a \"b\"" gives a "b".
		Matcher m = Pattern.compile("\\b" + Pattern.quote(key) + "=\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(record);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash at the very end has nothing after it and is kept as it is.
			if (c != '\\' || i + 1 == s.length()) { sb.append(c); continue; }
			c = s.charAt(++i);
			// Three octal digits form one char: \303 gives char 195. It is taken only when two
			// more characters follow the first digit.
			if (c >= '0' && c <= '7' && i + 2 < s.length())
			{
				sb.append((char) Integer.parseInt(s.substring(i, i + 3), 8));
				i += 2;
			}
			else
				sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c);
		}
		return sb.toString();
	}

	private static void daemon(Runnable r)
	{
		Thread t = new Thread(r, "gdb");
		// Daemon threads do not keep the JVM alive after the window closes.
		t.setDaemon(true);
		t.start();
	}

	private static void destroy(Process p)
	{
		// The process's child processes are destroyed first, then the process itself.
		p.descendants().forEach(ProcessHandle::destroy);
		p.destroy();
	}

	/**
	 * Indexed by register id. Position 16 (cpsr) matches gdb's register 25 in the mapping used by
	 * ArmRegisters and readRegister.
	 */
	private static final String[] NAMES = { "r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10",
		"r11", "r12", "sp", "lr", "pc", "cpsr" };
	private static final Pattern REG_VALUE = Pattern.compile("\\{number=\"(\\d+)\",value=\"0x([0-9a-fA-F]+)\"\\}");
	private static final Pattern VARIABLE = Pattern.compile(
		"\\{name=\"((?:[^\"\\\\]|\\\\.)*)\"(?:,\\w+=\"(?:[^\"\\\\]|\\\\.)*\")*?,value=\"((?:[^\"\\\\]|\\\\.)*)\"");

	/** Colour of the GDB server and gdb transcript logged while loading. */
	public static final Color PROG_OUTPUT_COLOR = new Color(9, 166, 134);
}
