/*
 * NAMES lists the register names in id order. Index 32 is "pc", which matches getProgramCounterID,
 * and indices 33 to 37 hold the five control registers. Reordering the entries would shift every
 * id after the change.
 */
package monitor.architecture.nios2.debugger.systemconsole;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;

/** Nios II registers: ids 0 to 31 are the general-purpose registers, 32 the PC, then control registers. */
public class NSystemConsoleRegisters extends Registers
{
	private static final String[] NAMES = {
		"zero", "at", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15",
		"r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23", "et", "bt", "gp", "sp", "fp", "ea", "ba", "ra",
		"pc", "status", "estatus", "bstatus", "ienable", "ipending" };

	public NSystemConsoleRegisters(Debugger debugger)
	{
		super(debugger, NAMES);
	}

	@Override
	public int getProgramCounterID() { return 32; }
}
