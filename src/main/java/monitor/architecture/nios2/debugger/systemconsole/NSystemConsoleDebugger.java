/*
 * Drives a Nios II processor through the System Console debugger base class. loadProgram runs
 * nios2-gdb-server to download the SREC file or only to connect. startSession opens the processor
 * over the project's cable and JTAG hub instance, then initializes the debugger objects.
 * continueAction resumes the CPU again and again until a breakpoint, a software break or a forced
 * halt stops it. resetSystem interrupts any running action, resets the CPU into debug mode and
 * runs initialization again. The isConnectOnly flag set by loadProgram decides which objects
 * startSession initializes and whether the gdb-server command carries a program file.
 */
package monitor.architecture.nios2.debugger.systemconsole;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.systemconsole.SystemConsoleDebugger;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.misc.NumberFormat;
import monitor.project.program.Program;
import monitor.project.program.types.ProgramTypeNone;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemIDComponent;

/**
 * Nios II System Console debugger.
 */
public abstract class NSystemConsoleDebugger extends SystemConsoleDebugger {
	@Override
	public boolean startSession() {
		// Opening can fail if the cable or JTAG hub instance can't be reached; nothing has been
		// initialized yet, so there is nothing to close.
		if (!openProcessor(
			Globals.gProject.system.cableName,
			Globals.gProject.system.cpu.getJTAGHubInstanceID()
		)) {
			return false;
		}

		boolean initResult;
		Program program = Globals.gProject.program;

		// A ProgramTypeNone program or a connect-only load uses the partial flag set passed below.
		// A null program falls through to full initialization unless isConnectOnly is set.
		if (((program != null) && (program.type instanceof ProgramTypeNone)) || isConnectOnly) {
			// Only initialize the necessary sections in connect-only
			// or no-program mode.
			initResult = initDebuggerObjects(false, false, true, true, true, true, true, true, true, true);
		} else {
			// Initialize everything
			initResult = initDebuggerObjects();
		}

		// On init failure the processor opened above is closed before failure is reported.
		if (!initResult) {
			closeProcessor();

			setStatus("Init error");

			return false;
		}

		setStatus("Paused");

		return super.startSession();
	}

	@Override
	public boolean loadProgram(boolean connectOnly) {
		// Without a working cable the gdb server is never launched and the status is left
		// unchanged.
		if (!Globals.gHost.checkCable()) {
			return false;
		}

		Program program = Globals.gProject.program;
		// Stored for composeGDBExecCommand, which drops the SREC path when this is true, and for
		// startSession's choice of objects to initialize.
		isConnectOnly = connectOnly || ((program != null) && program.type instanceof ProgramTypeNone);

		try {
			setStatus("Loading");

			ProcessBuilder gdbProcBuilder = NiosIIShell.executeCommand(composeGDBExecCommand());
			
			Process gdbProc = gdbProcBuilder.start();

			BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));
			
			String msgs = "";			
			boolean verifyFailed = false;
			String str;

			// Output lines are gathered, newline-separated, until one starts with "Verified OK". A
			// "Verify failed" line is only remembered and reading goes on, since only reaching the
			// end of the stream counts as failure.
			while ((str = gdbIn.readLine()) != null) {
				if (msgs.length() > 0) {
					msgs += "\n";
				}

				msgs += str;

				if (str.startsWith("Verified OK")) {
					break;
				}

				if (str.startsWith("Verify failed")) {
					verifyFailed = true;
				}
			}

			// str is null only when the stream ended before "Verified OK" appeared. A recorded
			// verify failure adds the three hints; any other early end logs only the gathered
			// output.
			if (str == null) {
				gdbIn.close();
				Logger.error(msgs);
				if (verifyFailed) {
					Logger.log(DebuggerOutput.ERROR, "\nPossible causes for the SREC verification failure:");
					Logger.log(DebuggerOutput.ERROR, "1. Not enough memory in your Nios II system to contain the SREC file.");
					Logger.log(DebuggerOutput.ERROR, "2. The locations in your SREC file do not correspond to a memory device.");
					Logger.log(DebuggerOutput.ERROR, "3. You may need a properly configured PLL to access the SDRAM or Flash memory.");
				}

				setStatus("Error");
				
				return false;
			}

			// On success the whole transcript, including the "Verified OK" line, is logged in
			// PROG_OUTPUT_COLOR.
			gdbIn.close();
			Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
			
			setStatus("Loaded");
			
			return true;
		} catch (Exception e) {
			// Any exception from starting the process or reading its output ends here and leads to
			// the "Error" status.
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server to load the program. (" + e + ")");
		}
		
		setStatus("Error");
		
		return false;
	}

	/**
	 * Resumes the CPU in a loop until a stop reason is found. Returns true for a forced halt or a
	 * forced disconnect, and false for a breakpoint stop. While looping, a fresh Registers object
	 * stands in for the real one, so refreshes inside the loop don't touch the object the UI
	 * holds. The finally block puts the original back even when an exception escapes.
	 */
	@Override
	protected boolean continueAction(boolean updateUI) throws DebuggerException {
		BigInteger curPC = registers.getValue(registers.getProgramCounterID());

		// Use a separate Registers object to track register changes in the sub-loop
		// during the continue operation.
		Registers origRegisters = super.registers;
		registers = createRegisters();
		
		try {
			boolean done = false;
			do {
				// Checked on every pass with the PC from the last stop, so a pass that resumes
				// from a breakpoint address steps once first.
				if (
					(breakpoints.hasBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, curPC)) ||
					(breakpoints.hasBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, curPC)) ||
					(breakpoints.hasBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, curPC))
				) {
					// Single-step past the breakpoint instruction.
					try {
						cpu.singleStep();
					} catch (Exception e) {
						throw new DebuggerException("Could not perform an initial single step during the continue operation. (" + e + ")");
					}
				}

				try {
					// A halt sent while the CPU was stopped between passes did nothing, so the CPU
					// is only resumed when no stop is pending; otherwise wait would never return.
					if (!forcedHalt && !forcedDisconnect) {
						cpu.leaveDebugMode();

						// Wait for the CPU to return to debug mode.
						waitForDebugMode();
					}
				} catch (Exception e) {
					throw new DebuggerException("Could not leave debug mode to perform a continue operation. (" + e + ")");
				}

				// Set by resetSystem before stopExec. The flag is cleared and the method returns
				// at once, skipping the final register refresh and leaving forcedHalt as it is.
				if (forcedDisconnect) {
					forcedDisconnect = false;
					
					return true;
				}

				// Synchronize register values with software.
				super.registers.refreshAllValues();
				// super.registers is the temporary object here; its values feed the expression
				// evaluator so expressions match the current stop before breakpoints are tested.
				super.expressionEvaluator.updateRegisterValues(super.registers);
				super.expressionEvaluator.refreshValues();

				curPC = registers.getValue(registers.getProgramCounterID());
				String curPCStr = Globals.gProject.arch.convertMemoryAddressValueToString(
					curPC,
					NumberFormat.UNSIGNED_HEXADECIMAL,
					true, true
				);

				// A forced halt takes precedence over the breakpoint checks. Its flag stays set
				// until the end of the method, where it becomes the return value.
				if (forcedHalt) {
					Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);

					done = true;

					break;
				}

				// Check for a hit in the array of breakpoints (if any).
				for (Breakpoints.BreakpointTestResult breakpointTestResult : breakpoints.testBreakpoints()) {
					// For a NO_HIT result the instruction at the stop PC is disassembled. An
					// R-type with extension id 0x34 is reported as a software break, anything else
					// as a watchpoint hit, and both end the loop. Other results leave done false,
					// so an empty list or no ending entry resumes the CPU again.
					if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
						// Determine if this is a software breakpoint.
						Instruction instr;

						try {
							// Address errors are rethrown unchecked and still pass through the
							// finally block.
							instr = disassembler.disassemble(curPC);
						} catch (InstructionAddressException e) {
							throw new RuntimeException(e);
						} catch (MemoryAddressException e) {
							throw new RuntimeException(e);
						}

						if ((instr instanceof RType) && (((RType) instr).getOpCodeExtId() == 0x34)) {
							Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Software break at " + curPCStr);

							done = true;
						}
						else {
							if (updateUI) Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: TYPE_WATCHPOINT hit at " + curPCStr);

							done = true;
						}
					}
					else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
						Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
						// The condition text is appended only when non-empty, e.g. " (Condition 'x
						// > 3' met.)".
						String conditionStr = breakpointCondition.getSingleLineExpressionString();

						if (updateUI) {
							Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: " + 
								breakpointTestResult.breakpoint.getType().toString() +
								" hit at " + curPCStr +
							   ((conditionStr.length() > 0) ? (" (Condition '" + conditionStr + "' met.)") : ""));
						}

						done = true;
					}
				} // for

			} while (!done);
			
		} finally {
			// Restore the original Registers object reference.
			super.registers = origRegisters;
		}

		// Perform for the active Registers instance only.
		super.registers.refreshAllValues(updateUI);
		
		// forcedHalt is read and cleared so the next continue does not start with a stale halt.
		boolean cachedForcedHalt = forcedHalt;			

		forcedHalt = false;
		
		return cachedForcedHalt;
	}

	protected boolean openProcessor(String cable, int cpuJTAGHubInstanceID) {
		// Fixes the processor type name passed to the base class as "Nios2".
		return super.openProcessor(cable, cpuJTAGHubInstanceID, "Nios2");
	}

	/**
	 * Stops any running debug action, resets the processor into debug mode and reinitializes all
	 * debugger objects, ending in the "Paused" state. In initSymbols and initSourceCode, resetting
	 * only suppresses the reuse messages.
	 */
	@Override
	public boolean resetSystem() {
		// Set this flag to indicate a processor reset in progress so that some debugger
		// objects can be re-initialized.
		resetting = true;

		if (areDebugActionsInProgress()) {
			try {
				// Makes continueAction return right after the CPU is back in debug mode, without
				// testing breakpoints.
				forcedDisconnect = true;
				stopExec();
			} catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not stop program execution. (" + e + ")");
			}

			// Wait till the last action completes.
			while (areDebugActionsInProgress()) { try { Thread.sleep(100); } catch (InterruptedException e) {} }
		}

		try {
			setStatus("Resetting");

			cpu.resetAndEnterDebugMode();
		} catch (Exception e) {
			Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Error resetting the processor. (" + e + ")");

			setStatus("Error");

			return false;
		}

		// Unlike startSession, a reset always asks for the full initialization.
		if (!initDebuggerObjects()) {
			closeProcessor();

			setStatus("Init error");

			return false;
		}

		resetting = false;

		setStatus("Paused");

		// Called only after resetting is cleared and the status reads "Paused".
		onSystemReset();

		Logger.log(DebuggerOutput.INFO, "System reset complete.");

		return true;
	}

	/**
	 * Compose the command-line parameters for the nios2-gdb-server command.
	 * 
	 * @return The command-line parameters for the nios2-gdb-server command.
	 */
	protected String[] composeGDBExecCommand() {
		// System ID values are gathered only when the CPU has a system ID connection. They become
		// the --sidp, --id and --timestamp arguments.
		boolean hasSysId = false;
		BigInteger sysIdBaseAddress = null;
		String sysIdId = null;
		String sysIdTimestamp = null;

		SystemComponentInterfaceConnection systemIDConnection = Globals.gProject.system.cpu.getSysIDConnection();

		if (systemIDConnection != null) {
			SystemIDComponent systemIDComponent = (SystemIDComponent) systemIDConnection.getSlaveInterface().getComponent();

			hasSysId = true;
			sysIdBaseAddress = BigInteger.valueOf(systemIDConnection.getBaseAddress());
			sysIdId = systemIDComponent.getID();
			sysIdTimestamp = systemIDComponent.getTimestamp();
		}

		// Six fixed entries, plus one for the SREC path unless connect-only, plus three with a
		// system ID. For example, a full load with a system ID gives 10 entries and a connect-only
		// one without it gives 6; every slot is filled below, so this count must match the
		// appends.
		String[] args = new String[6 + (isConnectOnly ? 0 : 1) + (hasSysId ? 3 : 0)];
		int index = 0;

		// Don't include a full path.
		args[index++] = "nios2-gdb-server";

		args[index++] = "-r";

		// Set the cable name.
		args[index++] = "-c";
		args[index++] = Globals.gProject.system.cableName;

		// Set the JTAG hub instance ID.
		args[index++] = "--instance";
		args[index++] = String.valueOf(Globals.gProject.system.cpu.getJTAGHubInstanceID());

		// Check for a System ID component.
		if (hasSysId) {
			args[index++] = "--sidp=" + Globals.gProject.arch.convertMemoryAddressValueToString(
				sysIdBaseAddress,
				NumberFormat.UNSIGNED_HEXADECIMAL,
				true, true
			);
			args[index++] = "--id=" + sysIdId;
			args[index++] = "--timestamp=" + sysIdTimestamp;
		}

		if (!isConnectOnly) {
			// Reads the program type from the project, so a load that isn't connect-only needs a
			// non-null program.
			args[index++] = Globals.gProject.program.type.getSRECFilePath();
		}

		return args;
	}

	@Override
	public Registers createRegisters() {
		// Used both for the session registers and for the temporary set in continueAction.
		return new NSystemConsoleRegisters(this);
	}

	/**
	 * Initialize the debugger's symbol table.
	 */
	@Override
	protected boolean initSymbols() {
		// The first call sets the flag and loads through the base class. Every later call returns
		// true without reloading.
		if (!symbolsInitialized) {
			symbolsInitialized = true;
		} else {
			if (!resetting) {
				Logger.log(DebuggerOutput.INFO, "Reusing symbols from last session.");
				
				return true;
			}

			return true;
		}

		return super.initSymbols();
	}

	/**
	 * Initialize the debugger's source code cache.
	 */
	@Override
	protected boolean initSourceCode() {
		// Same load-once rule as initSymbols, applied to the source code cache.
		if (!sourceCodeInitialized) {
			sourceCodeInitialized = true;
		} else {
			if (!resetting) {
				Logger.log(DebuggerOutput.INFO, "Reusing source code from last session.");
				
				return true;
			}

			return true;
		}
		
		return super.initSourceCode();
	}

	@Override
	protected boolean initRegisters() {
		if (!super.initRegisters()) {
			return false;
		}

		// Write zero into all general-purpose registers.
		try {
			// Registers 0 through 31 are set to zero, except 25 and 30, which keep their values.
			for (int regId = 0; regId <= 31; regId++) {
				if ((regId == 25) || (regId == 30)) {
					// Skip registers 25 and 30.
					continue;
				}

				registers.setValue(regId, BigInteger.ZERO);
			}
		} catch (DebuggerException e) {
			Logger.log(DebuggerOutput.ERROR, "System Console ERROR: Could not write zero to general-purpose registers. See GDB log for more details.");
			
			return false;
		}

		// Cleared so the zero writes are not reported as register changes.
		registers.clearChangedFlags();

		return true;
	}

	/**
	 * Set on the first initSymbols call and never cleared in this class, so symbols load at most
	 * once per debugger instance.
	 */
	private boolean symbolsInitialized;

	private boolean sourceCodeInitialized;

	/**
	 * True from the start of resetSystem until a successful reinitialization.
	 */
	private boolean resetting;

	/**
	 * Color of the gdb-server transcript logged by loadProgram.
	 */
	public static final Color PROG_OUTPUT_COLOR			= new Color(9, 166, 134);
}
