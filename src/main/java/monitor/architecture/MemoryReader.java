/*
 * Reads typed C values from target memory through a Debugger. read dispatches on the C base type
 * to a per-type hook that subclasses implement, and those hooks can fetch raw words through
 * readFromMemory. readFromMemory first tries the per-instance preReadCache filled by
 * populatePreReadCache, then falls back to a debugger read. The word size is a static field shared
 * by every MemoryReader.
 */
package monitor.architecture;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.Pair;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.objdump.variable.BaseType;

/**
* A MemoryReader reads data from processor memory and returns that data in the form of C types.
*/
public abstract class MemoryReader
{
	protected static final EnumMap<BaseType.CBaseType, Integer> baseTypeSizeMap = new EnumMap<BaseType.CBaseType, Integer>(BaseType.CBaseType.class);
	/**
	 * Static, so one value is shared by all readers. readFromMemory divides by it and
	 * alignAddressToWord takes a modulus by it, so it must be positive before either runs.
	 */
	protected static int wordSize; // size of a word on the target processor in bytes
	protected static int BITS_PER_BYTE = 8;
	// caches memory data already read from the processor, since architecture specific code may benefit from prereading data
	protected TreeMap<BigInteger, Pair<BigInteger, BigInteger[]>> preReadCache = new TreeMap<BigInteger, Pair<BigInteger, BigInteger[]>>();

	/**
	* Read a variable and return its C type equivalent.
	* @param d An attached debugger
	* @param type The type of variable to read
	* @param baseAddress The address to read from
	* @param offset The offset to use to obtain the read location
	* @return The value as a C type.
	*/
	public Object read(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset)
	{
		// Null is returned both for a missing debugger and for any CBaseType without a case here,
		// so a null result covers both.
		if (d != null)
		{
			switch (type)
			{
				case CHAR:
					return readChar(d, type, baseAddress, offset);
				case INT:
					return readInt(d, type, baseAddress, offset);
				case SHORT:
					return readShort(d, type, baseAddress, offset);
				case LONG:
					return readLong(d, type, baseAddress, offset);
				case FLOAT:
					return readFloat(d, type, baseAddress, offset);
				case DOUBLE:
					return readDouble(d, type, baseAddress, offset);
				case LONG_DOUBLE:
					return readLongDouble(d, type, baseAddress, offset);
				default:
					return null;
			}
		}
		return null;
	}

	/**
	 * Read from memory and/or the pre-read buffer the value at the given address
	 * @param baseAddress The address to read from
	 * @param numValues Number of values to read
	 * @return The value(s) at the given address
	 */
	protected BigInteger[] readFromMemory(Debugger d, BigInteger baseAddress, int numValues)
	{
		// look up this address in the pre-read buffer just in case it exists
		Map.Entry<BigInteger, Pair<BigInteger, BigInteger[]>> cache_entry = preReadCache.floorEntry(baseAddress);

		// Cache entries map a block's start address to a pair of its exclusive end address and the
		// words read from that start. floorEntry picks the block with the greatest start not above
		// baseAddress. That block is used only if the whole request, numValues words, ends at or
		// before the block's end.
		if (cache_entry != null)
		{
			if (baseAddress.add(BigInteger.valueOf(numValues * wordSize)).compareTo(cache_entry.getValue().getKey()) <= 0)
			{
				BigInteger bigWordSize = BigInteger.valueOf(wordSize);
				// unravel all the data from the cache
				BigInteger cache_entry_base_address = cache_entry.getKey(); // fetch the watch address
				BigInteger cache_entry_end_address = cache_entry.getValue().getKey(); // fetch the watch end address
				BigInteger[] cache_data = cache_entry.getValue().getValue(); // fetch the data that is being read
				// determine array index for target data
				int startIndex = baseAddress.subtract(cache_entry_base_address).divide(bigWordSize).intValue(); // start index
				int endIndex = cache_entry_end_address.subtract(cache_entry_base_address).divide(bigWordSize).intValue(); // end index
				// verify cached data is usable (sanity check)
				if (startIndex >= 0 && startIndex < endIndex && startIndex < cache_data.length && endIndex <= cache_data.length)
					return Arrays.copyOfRange(cache_data, startIndex, startIndex + numValues);
			}
		}

		// avoided using the pre-read buffer, so read the typical way
		try
		{
			// Reached when no block covers the request or the index check fails. A
			// DebuggerException is printed and null is returned, so callers must handle null.
			return d.readMemoryValues(baseAddress, numValues, wordSize);
		}
		catch (DebuggerException ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	/**
	* Removes the pre-read cache entry starting at the given address
	*/
	public void emptyPreReadCache(BigInteger baseAddress)
	{
		// Only an entry whose start equals baseAddress exactly is removed; blocks that merely
		// contain that address stay.
		this.preReadCache.remove(baseAddress);
	}

	/**
	 * The base version leaves the cache untouched; a subclass must override it for a full clear to
	 * happen.
	 */
	public void emptyPreReadCache()
	{
		//-- no general implementation
	}

	/**
	 * How many bytes make up one word on the target processor
	 * @return The size of a word in bytes
	 */
	public int getWordSize()
	{
		return wordSize;
	}

	/**
	* Read from memory into the pre-read cache.
	* @param d An attached debugger
	* @param baseAddress A base address to read from
	* @param offset The offset from the base address at which to begin the read
	* @param numValues The number of values (not necessarily bytes) to read
	*/
	public void populatePreReadCache(Debugger d, BigInteger baseAddress, BigInteger offset, int numValues)
	{
		// The block is keyed at baseAddress + offset, and a later readFromMemory call must start
		// at or above that key to hit it. A second call with the same start replaces the earlier
		// block, as TreeMap.put does. On a DebuggerException the trace is printed and nothing is
		// cached.
		try
		{
			//-- watch base address (different from the read base address since offset of pre-read is important)
			BigInteger preread_base_addr = baseAddress.add(offset);
			//-- watch end address
			BigInteger preread_end_addr = preread_base_addr.add(BigInteger.valueOf(numValues * wordSize));
			//-- read data
			BigInteger[] preread_data = d.readMemoryValues(preread_base_addr, numValues, wordSize);
			//-- place the watch address (the start) and the data read into the pre watch buffer
			preReadCache.put(preread_base_addr, new Pair<BigInteger, BigInteger[]>(preread_end_addr, preread_data));
		}
		catch (DebuggerException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Some processors require word alignment (integer values only appearing at multiples of wordSize bytes).
	 * @param baseAddress The base address to add the offset to
	 * @param offset The offset to add to the base address
	 * @return A word alignment version of baseAddress + offset.
	 */
	public BigInteger alignAddressToWord(BigInteger baseAddress, BigInteger offset)
	{
		BigInteger realBase = baseAddress.add(offset);
		BigInteger wordSizeBig = BigInteger.valueOf(wordSize);
		// Rounds down to a word boundary: with wordSize 4, base 0x1000 and offset 6 give 0x1006,
		// whose remainder 2 is removed to give 0x1004.
		return realBase.subtract(realBase.mod(wordSizeBig));
	}

	protected abstract Character readChar(Debugger d, BaseType.CBaseType type, BigInteger baseAddress,
			BigInteger offset);

	protected abstract Integer readInt(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset);

	protected abstract Short readShort(Debugger d, BaseType.CBaseType type, BigInteger baseAddress,
			BigInteger offset);

	protected abstract Long readLong(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset);

	protected abstract Float readFloat(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset);

	protected abstract Double readDouble(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset);

	protected abstract BigDecimal readLongDouble(Debugger d, BaseType.CBaseType type, BigInteger baseAddress,
			BigInteger offset);
}
