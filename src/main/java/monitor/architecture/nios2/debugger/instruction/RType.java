package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

/** A Nios II R-type instruction (OP 0x3A); its OPX field selects the operation, e.g. 0x34 is break. */
public class RType extends Instruction
{
	public RType(BigInteger address, long encoding)
	{
		super(address, encoding);
	}

	public int getOpCodeExtId()
	{
		return (int) ((encoding >> 11) & 0x3F);
	}
}
