/*
 * Chooses the instruction class from the low six bits of each encoding, its OP field. A value of
 * 0x3A gives an RType, whose OPX can be read; any other value gives a plain Instruction.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;

/** Decodes Nios II instruction words: R-type (OP 0x3A) or another format. */
public class NDisassembler extends Disassembler
{
	public NDisassembler(Debugger debugger)
	{
		super(debugger);
	}

	@Override
	protected Instruction decode(BigInteger address, long encoding)
	{
		return ((encoding & 0x3F) == 0x3A) ? new RType(address, encoding) : new Instruction(address, encoding);
	}
}
