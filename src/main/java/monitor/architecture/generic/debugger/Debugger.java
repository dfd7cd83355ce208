/*
 * The debugger of one session: the processor's registers, breakpoints, memory, the program's
 * symbols and source code, and the terminal. startSession and loadProgram are the architecture's;
 * the run actions (continueExec, singleStep, resetSystem) run one at a time and count as debug
 * actions in progress until they return, so stopExec and resetSystem can wait for them.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import monitor.Logger;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;

public abstract class Debugger
{
	protected Registers registers;
	protected Breakpoints breakpoints;
	protected Symbols symbols;
	protected SourceCode sourceCode;
	protected Terminal terminal;
	protected final Memory memory = new Memory();
	protected final ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
	protected Disassembler disassembler;

	/** Set by stopExec: a running continue ends at the next stop and reports a forced halt. */
	protected volatile boolean forcedHalt;
	/** Set before stopExec when the session is reset or closed: a running continue ends at once. */
	protected volatile boolean forcedDisconnect;
	/** Set by loadProgram: only connect to the processor, there is no program to debug. */
	protected boolean isConnectOnly;

	private volatile boolean inSession;
	private volatile int actionsInProgress;
	private volatile String status = "Disconnected";

	//----------------------------------------------------------------
	// Session
	//----------------------------------------------------------------
	/** Loads the project's program onto the processor (or only connects to it). */
	public abstract boolean loadProgram(boolean connectOnly);

	/** Called by the architecture's startSession once its objects are initialized. */
	public boolean startSession()
	{
		inSession = true;
		if (terminal != null && !terminal.launch())
			Logger.warning("The terminal could not be started.");
		return true;
	}

	/** Stops the program and ends the session. */
	public void endSession()
	{
		if (!inSession)
			return;
		if (areDebugActionsInProgress())
		{
			forcedDisconnect = true;
			try { stopExec(); } catch (DebuggerException e) { Logger.error("ERROR: " + e.getMessage()); }
			while (areDebugActionsInProgress()) { try { Thread.sleep(100); } catch (InterruptedException e) { break; } }
		}
		if (terminal != null)
			terminal.stop();
		closeSession();
		inSession = false;
		setStatus("Disconnected");
	}

	/** Releases the connection to the processor. */
	protected abstract void closeSession();

	public boolean isInSession() { return inSession; }

	public String getStatus() { return status; }

	protected void setStatus(String status)
	{
		this.status = status;
	}

	//----------------------------------------------------------------
	// Debug actions
	//----------------------------------------------------------------
	/** Runs until a breakpoint or a stop; true when stopped by stopExec. */
	public boolean continueExec() throws DebuggerException
	{
		return runAction("Running", () -> continueAction(true));
	}

	/** Executes one instruction. */
	public boolean singleStep() throws DebuggerException
	{
		return runAction("Stepping", () -> { singleStepAction(); return true; });
	}

	/** Resets the processor and initializes the debugger objects again. */
	public abstract boolean resetSystem();

	/** Halts the running program. */
	public abstract void stopExec() throws DebuggerException;

	protected abstract boolean continueAction(boolean updateUI) throws DebuggerException;

	protected abstract void singleStepAction() throws DebuggerException;

	protected interface Action { boolean run() throws DebuggerException; }

	protected synchronized boolean runAction(String runStatus, Action action) throws DebuggerException
	{
		actionsInProgress++;
		try
		{
			setStatus(runStatus);
			boolean result = action.run();
			setStatus("Paused");
			return result;
		}
		catch (DebuggerException e)
		{
			setStatus("Error");
			throw e;
		}
		finally
		{
			actionsInProgress--;
		}
	}

	public boolean areDebugActionsInProgress() { return actionsInProgress > 0; }

	/** Called after the processor was reset; source breakpoints are set again. */
	protected void onSystemReset()
	{
		breakpoints.onSystemReset();
	}

	//----------------------------------------------------------------
	// Debugger objects
	//----------------------------------------------------------------
	public boolean initDebuggerObjects()
	{
		return initDebuggerObjects(true, true, true, true, true, true, true, true, true, true);
	}

	/**
	 * Initializes the objects whose flag is set. Connect-only sessions skip the symbols and the
	 * source code, as there is no program.
	 */
	public boolean initDebuggerObjects(boolean initSymbols, boolean initSourceCode, boolean initRegisters,
		boolean initBreakpoints, boolean initMemory, boolean initDisassembler, boolean initExpressions,
		boolean initTerminal, boolean clearHalt, boolean clearDisconnect)
	{
		if (clearHalt) forcedHalt = false;
		if (clearDisconnect) forcedDisconnect = false;
		if (initMemory) memory.setEnableReadingNonMemoryDevices(false);
		if (initSymbols && !initSymbols()) return false;
		if (initSourceCode && !initSourceCode()) return false;
		if (initRegisters && !initRegisters()) return false;
		if (initBreakpoints && !initBreakpoints()) return false;
		if (initDisassembler) disassembler = createDisassembler();
		if (initExpressions && registers != null) expressionEvaluator.updateRegisterValues(registers);
		if (initTerminal && terminal == null) terminal = createTerminal();
		return true;
	}

	protected boolean initSymbols()
	{
		symbols = createSymbols();
		if (symbols != null && !symbols.importSymbols())
		{
			Logger.error("ERROR: Could not read the program's symbols.");
			return false;
		}
		return true;
	}

	protected boolean initSourceCode()
	{
		sourceCode = createSourceCode();
		if (sourceCode != null && !sourceCode.importSourceCode())
		{
			Logger.error("ERROR: Could not read the program's source code.");
			return false;
		}
		return true;
	}

	protected boolean initRegisters()
	{
		registers = createRegisters();
		try
		{
			registers.refreshAllValues();
		}
		catch (DebuggerException e)
		{
			Logger.error("ERROR: Could not read the registers. (" + e.getMessage() + ")");
			return false;
		}
		registers.clearChangedFlags();
		return true;
	}

	protected boolean initBreakpoints()
	{
		if (breakpoints == null)
			breakpoints = new Breakpoints(this);
		return true;
	}

	public abstract Registers createRegisters();

	protected abstract Symbols createSymbols();

	protected abstract SourceCode createSourceCode();

	protected abstract Terminal createTerminal();

	protected Disassembler createDisassembler() { return null; }

	//----------------------------------------------------------------
	// Target access
	//----------------------------------------------------------------
	/** Reads count values of size bytes each, starting at address. */
	public abstract BigInteger[] readMemoryValues(BigInteger address, int count, int size) throws DebuggerException;

	public abstract void writeMemoryValue(BigInteger address, BigInteger value, int size) throws DebuggerException;

	public abstract BigInteger readRegister(int id) throws DebuggerException;

	public abstract void writeRegister(int id, BigInteger value) throws DebuggerException;

	/** Sets (set true) or clears the processor's breakpoint at address. */
	public abstract void setTargetBreakpoint(BigInteger address, boolean set) throws DebuggerException;

	/** Names and values of the local variables where the program stopped; empty when unknown. */
	public List<String[]> getLocalVariables() { return new ArrayList<String[]>(); }

	public Registers getRegisters() { return registers; }

	public Breakpoints getBreakpoints() { return breakpoints; }

	public Symbols getSymbols() { return symbols; }

	public SourceCode getSourceCode() { return sourceCode; }

	public Terminal getTerminal() { return terminal; }

	public Memory getMemory() { return memory; }

	public ExpressionEvaluator getExpressionEvaluator() { return expressionEvaluator; }
}
