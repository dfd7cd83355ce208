package monitor.architecture.nios2.program.types;

import monitor.architecture.nios2.program.NIIProgramOptionsTypeC;
import monitor.project.program.types.ProgramTypeBSP;

/**
 * Nios II program with device driver support (built with a generated BSP).
 */
public final class NIIProgramTypeBSP extends ProgramTypeBSP {
	public static final NIIProgramTypeBSP INSTANCE = new NIIProgramTypeBSP();

	private NIIProgramTypeBSP() { super(new NIIProgramOptionsTypeC()); }
}
