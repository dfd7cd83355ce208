package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.expression.Expression;

/** A breakpoint at one instruction address, with the condition that must hold to halt there. */
public class Breakpoint
{
	public enum TestResult { NO_HIT, HIT_NO_HALT, HIT_AND_HALT }

	private final BreakpointTypes type;
	private final BigInteger address;
	private final Expression condition;

	public Breakpoint(BreakpointTypes type, BigInteger address, Expression condition)
	{
		this.type = type;
		this.address = address;
		this.condition = condition;
	}

	public BreakpointTypes getType() { return type; }

	public BigInteger getAddress() { return address; }

	public Expression getCondition() { return condition; }
}
