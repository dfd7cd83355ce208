/*
 * Turns an address into an Instruction. disassemble checks the address against the architecture's
 * instruction size, reads one value of that size through the Debugger, and passes the address and
 * the raw bits to the subclass's decode. A failed read is reported as MemoryAddressException.
 */
package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.globals.Globals;

/** Reads the instruction at an address and decodes it in the architecture's formats. */
public abstract class Disassembler
{
	protected final Debugger debugger;

	protected Disassembler(Debugger debugger)
	{
		this.debugger = debugger;
	}

	public Instruction disassemble(BigInteger address) throws InstructionAddressException, MemoryAddressException
	{
		int size = Globals.gProject.arch.getInstructionSize();
		// For example, with size 4, 0x1006 mod 4 = 2 is rejected.
		if (address.mod(BigInteger.valueOf(size)).signum() != 0)
			throw new InstructionAddressException("Address 0x" + address.toString(16) + " is not aligned to an instruction.");
		try
		{
			// longValue keeps the low 64 bits of the value read.
			return decode(address, debugger.readMemoryValues(address, 1, size)[0].longValue());
		}
		catch (DebuggerException e)
		{
			throw new MemoryAddressException("Could not read the instruction at 0x" + address.toString(16) + ". (" + e.getMessage() + ")");
		}
	}

	protected abstract Instruction decode(BigInteger address, long encoding);
}
