/*
 * Reads C values from the 32-bit little-endian memory of both processors (Nios II and ARM
 * Cortex-A9): whole words are read around the value and its bytes taken from them, so values
 * need not be aligned. long and long double have the sizes of int and double there.
 */
package monitor.architecture;

import java.math.BigDecimal;
import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.variable.BaseType;

public class WordMemoryReader extends MemoryReader
{
	static
	{
		wordSize = 4;
		baseTypeSizeMap.put(BaseType.CBaseType.CHAR, 1);
		baseTypeSizeMap.put(BaseType.CBaseType.SHORT, 2);
		baseTypeSizeMap.put(BaseType.CBaseType.INT, 4);
		baseTypeSizeMap.put(BaseType.CBaseType.LONG, 4);
		baseTypeSizeMap.put(BaseType.CBaseType.FLOAT, 4);
		baseTypeSizeMap.put(BaseType.CBaseType.DOUBLE, 8);
		baseTypeSizeMap.put(BaseType.CBaseType.LONG_DOUBLE, 8);
	}

	/** Size of the type in bytes. */
	public int getSize(BaseType.CBaseType type)
	{
		return baseTypeSizeMap.get(type);
	}

	/** The value's bytes as an unsigned little-endian number, or null when memory can't be read. */
	private BigInteger readBytes(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset)
	{
		int size = baseTypeSizeMap.get(type);
		BigInteger aligned = alignAddressToWord(baseAddress, offset);
		int skip = baseAddress.add(offset).subtract(aligned).intValue();
		BigInteger[] words = readFromMemory(d, aligned, (skip + size + wordSize - 1) / wordSize);
		if (words == null)
			return null;
		BigInteger value = BigInteger.ZERO;
		for (int i = words.length - 1; i >= 0; i--)
			value = value.shiftLeft(BITS_PER_BYTE * wordSize).or(words[i]);
		return value.shiftRight(BITS_PER_BYTE * skip).and(BigInteger.ONE.shiftLeft(BITS_PER_BYTE * size).subtract(BigInteger.ONE));
	}

	@Override
	protected Character readChar(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset)
	{
		BigInteger v = readBytes(d, type, baseAddress, offset);
		return v == null ? null : (char) v.intValue();
	}

	@Override
	protected Integer readInt(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset)
	{
		BigInteger v = readBytes(d, type, baseAddress, offset);
		return v == null ? null : v.intValue();
	}

	@Override
	protected Short readShort(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset)
	{
		BigInteger v = readBytes(d, type, baseAddress, offset);
		return v == null ? null : v.shortValue();
	}

	@Override
	protected Long readLong(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset)
	{
		BigInteger v = readBytes(d, type, baseAddress, offset);
		return v == null ? null : (long) v.intValue();
	}

	@Override
	protected Float readFloat(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset)
	{
		BigInteger v = readBytes(d, type, baseAddress, offset);
		return v == null ? null : Float.intBitsToFloat(v.intValue());
	}

	@Override
	protected Double readDouble(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset)
	{
		BigInteger v = readBytes(d, type, baseAddress, offset);
		return v == null ? null : Double.longBitsToDouble(v.longValue());
	}

	@Override
	protected BigDecimal readLongDouble(Debugger d, BaseType.CBaseType type, BigInteger baseAddress, BigInteger offset)
	{
		Double v = readDouble(d, type, baseAddress, offset);
		return v == null ? null : new BigDecimal(v);
	}
}
