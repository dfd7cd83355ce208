/*
 * Holds one instruction's address and its raw encoding, both fixed when it is built;
 * Disassembler.decode returns one of these.
 */
package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/** One machine instruction read from the processor's memory. */
public class Instruction
{
	protected final BigInteger address;
	protected final long encoding;

	public Instruction(BigInteger address, long encoding)
	{
		this.address = address;
		this.encoding = encoding;
	}

	public BigInteger getAddress() { return address; }

	public long getEncoding() { return encoding; }
}
