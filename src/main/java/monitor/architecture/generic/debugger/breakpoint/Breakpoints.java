/*
 * The breakpoints of a session. Each one is set on the processor (Debugger.setTargetBreakpoint)
 * when added and cleared when the last one at its address is removed. testBreakpoints tells,
 * where the processor stopped, whether a breakpoint there was hit and its condition holds.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.globals.Globals;
import monitor.misc.ImmutableListIterator;

public class Breakpoints implements Iterable<Breakpoint>
{
	/**
	 * Pairs one test outcome with the breakpoint it concerns; for NO_HIT the breakpoint is null.
	 */
	public static class BreakpointTestResult
	{
		public final Breakpoint.TestResult testResult;
		public final Breakpoint breakpoint;

		public BreakpointTestResult(Breakpoint.TestResult testResult, Breakpoint breakpoint)
		{
			this.testResult = testResult;
			this.breakpoint = breakpoint;
		}
	}

	private final Debugger debugger;
	/**
	 * Several breakpoints can share an address when their types differ; the processor's breakpoint
	 * there stays set while any one of them remains.
	 */
	private final List<Breakpoint> list = new ArrayList<Breakpoint>();

	public Breakpoints(Debugger debugger)
	{
		this.debugger = debugger;
	}

	public synchronized Breakpoint addBreakpoint(BreakpointTypes type, BigInteger address)
		throws DebuggerException, BreakpointAddressException
	{
		// The empty condition always holds in ExpressionEvaluator.isTrue, so a breakpoint added
		// this way halts at every hit.
		return addBreakpoint(type, address, new Expression(""));
	}

	public synchronized Breakpoint addBreakpoint(BreakpointTypes type, BigInteger address, Expression condition)
		throws DebuggerException, BreakpointAddressException
	{
		int size = Globals.gProject.arch.getInstructionSize();
		// The address must be non-negative, fit in 32 bits and be a multiple of the instruction
		// size. For example, with size 4, 0x1002 mod 4 = 2 is rejected, while 0x1004 is accepted.
		if (address.signum() < 0 || address.bitLength() > 32 || address.mod(BigInteger.valueOf(size)).signum() != 0)
			throw new BreakpointAddressException("No instruction can be at address 0x" + address.toString(16) + ".");
		// A second add of the same type and address returns the breakpoint already there, and the
		// condition given to this call is dropped.
		Breakpoint existing = getBreakpoint(type, address);
		if (existing != null)
			return existing;
		// This check runs before the list grows, so the processor is told only for the first
		// breakpoint at an address. If setTargetBreakpoint throws, nothing is added.
		if (!hasAnyBreakpoint(address))
			debugger.setTargetBreakpoint(address, true);
		Breakpoint bp = new Breakpoint(type, address, condition);
		list.add(bp);
		return bp;
	}

	public synchronized void removeBreakpoint(Breakpoint bp) throws DebuggerException
	{
		// A breakpoint not in the list changes nothing. The processor's breakpoint is cleared only
		// when no other breakpoint remains at that address.
		if (list.remove(bp) && !hasAnyBreakpoint(bp.getAddress()))
			debugger.setTargetBreakpoint(bp.getAddress(), false);
	}

	public synchronized Breakpoint getBreakpoint(BreakpointTypes type, BigInteger address)
	{
		for (Breakpoint bp : list)
			if (bp.getType() == type && bp.getAddress().equals(address))
				return bp;
		return null;
	}

	public boolean hasBreakpoint(BreakpointTypes type, BigInteger address)
	{
		return getBreakpoint(type, address) != null;
	}

	private boolean hasAnyBreakpoint(BigInteger address)
	{
		for (Breakpoint bp : list)
			if (bp.getAddress().equals(address))
				return true;
		return false;
	}

	/**
	 * The breakpoints at the program counter, each HIT_AND_HALT when its condition holds, else
	 * HIT_NO_HALT; one NO_HIT (breakpoint null) when none is there. A hit temporary breakpoint is
	 * removed.
	 */
	public synchronized List<BreakpointTestResult> testBreakpoints() throws DebuggerException
	{
		Registers regs = debugger.getRegisters();
		BigInteger pc = regs.getValue(regs.getProgramCounterID());
		List<BreakpointTestResult> results = new ArrayList<BreakpointTestResult>();
		// The loop walks a copy because removing a temporary breakpoint changes the list during
		// the loop.
		for (Breakpoint bp : new ArrayList<Breakpoint>(list))
		{
			if (!bp.getAddress().equals(pc))
				continue;
			// With empty conditions every hit halts; HIT_NO_HALT needs a condition that isTrue
			// rejects.
			boolean halt = debugger.getExpressionEvaluator().isTrue(bp.getCondition());
			results.add(new BreakpointTestResult(halt ? Breakpoint.TestResult.HIT_AND_HALT : Breakpoint.TestResult.HIT_NO_HALT, bp));
			// The result is recorded before the temporary breakpoint is removed. If the removal
			// throws, the exception ends the test and no results are returned.
			if (bp.getType() == BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT)
				removeBreakpoint(bp);
		}
		if (results.isEmpty())
			results.add(new BreakpointTestResult(Breakpoint.TestResult.NO_HIT, null));
		return results;
	}

	/** Sets every breakpoint on the processor again, e.g. after a reset. */
	public synchronized void onSystemReset()
	{
		for (Breakpoint bp : list)
		{
			try
			{
				// Each breakpoint is set, so an address holding two of them is set twice. A
				// failure is logged and the loop goes on with the rest.
				debugger.setTargetBreakpoint(bp.getAddress(), true);
			}
			catch (DebuggerException e)
			{
				Logger.error("ERROR: Could not set the breakpoint at 0x" + bp.getAddress().toString(16) + " again. (" + e.getMessage() + ")");
			}
		}
	}

	@Override
	public synchronized Iterator<Breakpoint> iterator()
	{
		// The iterator works on a copy taken under the lock, so it is not affected by later adds
		// or removes.
		return new ImmutableListIterator<Breakpoint>(new ArrayList<Breakpoint>(list));
	}
}
