/*
 * One linker section: a name, the memory device (connection) it lives in, and its inclusive
 * address range. Immutable; update returns a copy with a new range.
 */
package monitor.project.program;

import java.math.BigInteger;

import monitor.systeminfo.SystemComponentInterfaceConnection;

public final class LinkerSection
{
	public final String name;
	public final SystemComponentInterfaceConnection memoryConnection;
	public final BigInteger baseAddress;
	/** Last address of the section (inclusive) */
	public final BigInteger endAddress;
	/** endAddress - baseAddress + 1 */
	public final BigInteger size;
	public final boolean required;
	public final boolean fixedBaseAddress;

	private LinkerSection(String name, SystemComponentInterfaceConnection memoryConnection, BigInteger baseAddress,
		BigInteger endAddress, boolean required, boolean fixedBaseAddress)
	{
		this.name = name;
		this.memoryConnection = memoryConnection;
		this.baseAddress = baseAddress;
		this.endAddress = endAddress;
		this.size = endAddress.subtract(baseAddress).add(BigInteger.ONE);
		this.required = required;
		this.fixedBaseAddress = fixedBaseAddress;
	}

	/** A section from baseAddress to the last address of its memory device. */
	public static LinkerSection create(String name, SystemComponentInterfaceConnection memoryConnection, long baseAddress,
		boolean required, boolean fixedBaseAddress)
	{
		return create(name, memoryConnection, baseAddress, memoryConnection.getEndAddress(), required, fixedBaseAddress);
	}

	public static LinkerSection create(String name, SystemComponentInterfaceConnection memoryConnection, long baseAddress,
		long endAddress, boolean required, boolean fixedBaseAddress)
	{
		return create(name, memoryConnection, BigInteger.valueOf(baseAddress), BigInteger.valueOf(endAddress), required, fixedBaseAddress);
	}

	public static LinkerSection create(String name, SystemComponentInterfaceConnection memoryConnection, BigInteger baseAddress,
		BigInteger endAddress, boolean required, boolean fixedBaseAddress)
	{
		if (endAddress.compareTo(baseAddress) < 0)
			throw new IllegalArgumentException("Linker section " + name + " ends before it starts.");
		return new LinkerSection(name, memoryConnection, baseAddress, endAddress, required, fixedBaseAddress);
	}

	public LinkerSection update(BigInteger baseAddress, BigInteger endAddress)
	{
		return create(name, memoryConnection, baseAddress, endAddress, required, fixedBaseAddress);
	}

	/** Name of the memory device a connection leads to, as stored in the .amp file. */
	static String deviceName(SystemComponentInterfaceConnection conn)
	{
		return conn.getSlaveInterface().getComponent().getName();
	}
}
