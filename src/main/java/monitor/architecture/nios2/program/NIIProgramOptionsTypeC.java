package monitor.architecture.nios2.program;

import monitor.project.program.ProgramOptionsType;

/**
 * Default options of Nios II C programs.
 */
public final class NIIProgramOptionsTypeC extends ProgramOptionsType
{
	public NIIProgramOptionsTypeC()
	{
		super("_start", "-g -O1 -ffunction-sections -fverbose-asm -fno-inline -mno-cache-volatile", "-lm", true);
	}
}
