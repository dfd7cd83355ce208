/*
 * The program's source lines, as the architecture's objdump listing ties them to the address of
 * the first instruction after them (sourceCodeMap), and the program's line table (getObjectDump).
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.misc.FileLineNumPair;

public abstract class SourceCode
{
	protected final Debugger debugger;
	public final TreeMap<BigInteger, String[]> sourceCodeMap = new TreeMap<BigInteger, String[]>();
	private Objdump objdump;

	protected SourceCode(Debugger debugger)
	{
		this.debugger = debugger;
	}

	/** Reads the program's source code; false when it can't be read. */
	public abstract boolean importSourceCode();

	/** The program's line table, read once. */
	public Objdump getObjectDump()
	{
		if (objdump == null && Globals.gProject != null && Globals.gProject.program != null)
			objdump = Globals.gProject.program.type.getObjectDump();
		return objdump;
	}

	/**
	 * The source file and line of the code at address: with exact, only of the first instruction
	 * of that line; otherwise of the closest line at or below the address.
	 */
	public FileLineNumPair getFileAndLineNumber(BigInteger address, boolean exact)
	{
		Objdump od = getObjectDump();
		if (od == null || address == null)
			return null;
		Map.Entry<Long, FileLineNumPair> entry = exact ? null : od.getLines().floorEntry(address.longValue());
		return exact ? od.getLines().get(address.longValue()) : (entry == null ? null : entry.getValue());
	}
}
