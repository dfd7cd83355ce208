/*
 * Connects the debugger's terminal to the project's terminal component in one of two ways. For a
 * semihosting terminal it only creates the input and output character queues. For a JTAG UART it
 * starts an external terminal process and uses that process's output and input as streams.
 * Launching also drains characters waiting in the JTAG UART through debugger memory reads, and
 * stopping sends Ctrl+C to the process.
 */
package monitor.architecture.nios2.debugger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.concurrent.ConcurrentLinkedQueue;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.SemihostTerminalComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

public class NTerminal extends Terminal
{
	protected OutputStream termOut;
	protected BufferedInputStream termIn;
	
	public NTerminal(Debugger debugger)
	{
		super(debugger);
	}
	
	//******************************************************************************************
	// METHOD: launch
	//******************************************************************************************
	public boolean launch()
	{
		// Draining runs only after the base launch succeeds.
		if(!super.launch())
			return false;
		
		if(!clearAllCharacters())
			return false;
		
		return true;
	}

	//******************************************************************************************
	// METHOD: launchBackend
	//******************************************************************************************
	protected boolean launchBackend()
	{
		// Check if a terminal is there
		if(Globals.gProject.system.terminalConnection == null)
			return false;
		
		// Initialize terminal streams
		if(Globals.gProject.system.terminalConnection.getSlaveInterface().getComponent() instanceof SemihostTerminalComponent)
		{
			// Initialize input and output queue
			termInQueue = new ConcurrentLinkedQueue<Character>();
			termOutQueue = new ConcurrentLinkedQueue<Character>();
			
			// No process is started on this path, so termIn and termOut keep whatever they held
			// before.
			return true;
		}
		else
		{
			// Create the terminal process
			Process termProc;
			try
			{
				// If the component is not a JTAG UART, composeTerminalExecCommand yields a command
				// made of one empty string.
				termProc = NiosIIShell.executeCommand(composeTerminalExecCommand()).start();
			}
			catch(IOException e)
			{
				Logger.error("ERROR: Could not start nios2-monitor-terminal.exe. (" + e + ")");
				return false;
			}
			
			// Create the buffered input stream for the terminal process
			termIn = new BufferedInputStream(termProc.getInputStream());
	
			// Access the output stream of the terminal process
			termOut = termProc.getOutputStream();
			
			return true;
		}
	}

	//******************************************************************************************
	// METHOD: getInputStream, getOutputStream, setInputStream, setOutputStream, getInputQueue, getOutputQueue
	//******************************************************************************************
	protected BufferedInputStream getInputStream() { return termIn; }
	protected OutputStream getOutputStream() { return termOut; }
	/**
	 * These setters let another object replace the streams or queues that launchBackend created.
	 */
	public void setInputStream(BufferedInputStream bis) { termIn = bis; }
	public void setOutputStream(OutputStream os) { termOut = os; }
	public void setInputQueue(ConcurrentLinkedQueue<Character> iq) { termInQueue = iq; }
	public void setOutputQueue(ConcurrentLinkedQueue<Character> oq) { termOutQueue = oq; }
	public ConcurrentLinkedQueue<Character> getInputQueue() {return termInQueue;}
	public ConcurrentLinkedQueue<Character> getOutputQueue() {return termOutQueue;}
	
	//******************************************************************************************
	// METHOD: stopBackend
	//******************************************************************************************
	protected void stopBackend()
	{
		// A semihosting terminal has no process to stop.
		if(termOut == null)
			return;
		try
		{
			// Byte 3 is the Ctrl+C character; an IOException while sending it is ignored.
			termOut.write(3); // CTRL+C
			termOut.flush();
		} catch(IOException e)
		{
			
		}
	}
	
	//******************************************************************************************
	// METHOD: clearAllCharacters
	//******************************************************************************************
	protected boolean clearAllCharacters()
	{
		SystemComponentInterfaceConnection terminalConnection = Globals.gProject.system.terminalConnection;
		// Only a JTAG UART is drained; with no terminal or any other component the method succeeds
		// at once.
		if(terminalConnection == null || !(terminalConnection.getSlaveInterface().getComponent() instanceof JTAGUARTTerminalComponent))
			return true;
		
		// Reading the device register needs non-memory reads enabled, so the old setting is saved
		// and restored after draining.
		boolean enableReadingNonMemoryDevicesOld = debugger.getMemory().getEnableReadingNonMemoryDevices();
		if(!enableReadingNonMemoryDevicesOld)
			debugger.getMemory().setEnableReadingNonMemoryDevices(true);
		
		BigInteger baseAddress = BigInteger.valueOf(terminalConnection.getBaseAddress());
		
		BigInteger data;
		int charsLeft;
		long startTime = System.currentTimeMillis();
		if(System.currentTimeMillis() - startTime < 5000)
		{
			try
			{
				data = debugger.readMemoryValues(baseAddress, 1, 4)[0];
				
				// Number of characters still waiting in the upper 16 bits of the data register
				charsLeft = (data.shiftRight(16).intValue()) & 0xFFFF;
				// All reads share the 5000 ms budget from startTime; when it runs out, any
				// remaining characters are left in place.
				while(charsLeft > 0 && System.currentTimeMillis() - startTime < 5000)
				{
					debugger.readMemoryValues(baseAddress, 1, 4);
					charsLeft --;
				}
				
				debugger.getMemory().setEnableReadingNonMemoryDevices(enableReadingNonMemoryDevicesOld);
				
			} catch (DebuggerException e)
			{
				debugger.getMemory().setEnableReadingNonMemoryDevices(enableReadingNonMemoryDevicesOld);
				Logger.error("Could not read JTAG UART. Is the FPGA programmed?");
				return false;
			}	
		}
		
		return true;
	}
	
	//******************************************************************************************
	// METHOD: composeTerminalExecCommand
	//******************************************************************************************
	private static String[] composeTerminalExecCommand()
	{
		// Both the terminal path and the cast below need a JTAG UART component.
		if (Globals.gProject.system.terminalConnection == null
			|| !(Globals.gProject.system.terminalConnection.getSlaveInterface().getComponent() instanceof JTAGUARTTerminalComponent))
			return new String[]{ "" };
		// The arguments are the terminal program's path under the host tool root, the cable name
		// and the JTAG hub instance ID, in that order.
		return new String[]{
				
				// Path to nios-monitor-terminal
				Globals.gHost.getQuartusRootDir("bin64/nios-monitor-terminal", true),
				
				// param1: USB Blaster name
				Globals.gProject.system.cableName,
				
				// param2: jtag_uart_hub.instance_id
				String.valueOf(((JTAGUARTTerminalComponent)Globals.gProject.system.terminalConnection.getSlaveInterface().getComponent()).getJTAGHubInstanceID()) };
	}
}
