package monitor.architecture.armA9.program;

import monitor.project.program.ProgramOptionsType;

/**
 * Default options of ARM Cortex-A9 C programs.
 */
public final class ArmA9ProgramOptionsTypeC extends ProgramOptionsType
{
	public ArmA9ProgramOptionsTypeC()
	{
		super("_start", "-g -O1 -ffunction-sections -fverbose-asm -fno-inline -gdwarf-2", "-lm", false);
	}
}
