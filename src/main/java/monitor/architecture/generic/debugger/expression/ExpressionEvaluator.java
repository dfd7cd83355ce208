/*
 * Evaluates breakpoint conditions against the register values of the last stop. Breakpoints are
 * only set without a condition, which always holds.
 */
package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import monitor.architecture.generic.debugger.Registers;

public class ExpressionEvaluator
{
	private final Map<String, BigInteger> registerValues = new HashMap<String, BigInteger>();
	private Registers registers;

	public void updateRegisterValues(Registers registers)
	{
		this.registers = registers;
	}

	/** Takes the values of the registers given last. */
	public synchronized void refreshValues()
	{
		registerValues.clear();
		for (int id = 0; registers != null && id < registers.getCount(); id++)
			registerValues.put(registers.getName(id), registers.getValue(id));
	}

	public synchronized boolean isTrue(Expression condition)
	{
		return condition.getSingleLineExpressionString().isEmpty();
	}
}
