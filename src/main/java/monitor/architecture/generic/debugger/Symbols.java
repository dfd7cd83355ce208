/*
 * The program's symbol table: text (code) symbols and the others, each by name and by address.
 */
package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class Symbols
{
	protected final Debugger debugger;
	protected final Map<String, BigInteger> textSymToAddrMap = new HashMap<String, BigInteger>();
	protected final TreeMap<BigInteger, String> textAddrToSymMap = new TreeMap<BigInteger, String>();
	protected final Map<String, BigInteger> nonTextSymToAddrMap = new HashMap<String, BigInteger>();
	protected final TreeMap<BigInteger, String> nonTextAddrToSymMap = new TreeMap<BigInteger, String>();

	protected Symbols(Debugger debugger)
	{
		this.debugger = debugger;
	}

	/** Reads the program's symbols; false when they can't be read. */
	public abstract boolean importSymbols();

	/** Address of the symbol called name, or null when there is none. */
	public BigInteger getSymbolAddress(String name)
	{
		BigInteger address = textSymToAddrMap.get(name);
		return address != null ? address : nonTextSymToAddrMap.get(name);
	}

	/** Name of the code symbol at address, or null. */
	public String getTextSymbol(BigInteger address)
	{
		return textAddrToSymMap.get(address);
	}
}
