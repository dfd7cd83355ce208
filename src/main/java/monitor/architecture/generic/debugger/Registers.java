/*
 * The processor's registers as last read: a value per register id, with a flag for the ones whose
 * value changed at the last refresh. setValue writes through to the processor.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monitor.globals.Globals;
import monitor.misc.NumberFormat;

public abstract class Registers
{
	protected final Debugger debugger;
	protected final String[] names;
	protected final BigInteger[] values;
	protected final boolean[] changed;

	protected Registers(Debugger debugger, String[] names)
	{
		this.debugger = debugger;
		this.names = names;
		this.values = new BigInteger[names.length];
		this.changed = new boolean[names.length];
	}

	/** Id of the program counter. */
	public abstract int getProgramCounterID();

	public int getCount() { return names.length; }

	public String getName(int id) { return names[id]; }

	public BigInteger getValue(int id) { return values[id]; }

	public boolean hasChanged(int id) { return changed[id]; }

	public void setValue(int id, BigInteger value) throws DebuggerException
	{
		debugger.writeRegister(id, value);
		changed[id] = !value.equals(values[id]);
		values[id] = value;
	}

	public void refreshAllValues() throws DebuggerException
	{
		refreshAllValues(true);
	}

	/** Reads every register from the processor and flags the ones that changed. */
	public void refreshAllValues(boolean updateUI) throws DebuggerException
	{
		for (int id = 0; id < names.length; id++)
		{
			BigInteger value = debugger.readRegister(id);
			changed[id] = values[id] != null && !value.equals(values[id]);
			values[id] = value;
		}
	}

	public void clearChangedFlags()
	{
		Arrays.fill(changed, false);
	}

	/** Rows of name, value (hexadecimal) and "*" for a changed value. */
	public List<String[]> getNamesAndValues()
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (int id = 0; id < names.length; id++)
			rows.add(new String[] { names[id], values[id] == null ? "" : Globals.gProject.arch.convertRegisterValueToString(
				values[id], NumberFormat.UNSIGNED_HEXADECIMAL, true, true), changed[id] ? "*" : "" });
		return rows;
	}
}
