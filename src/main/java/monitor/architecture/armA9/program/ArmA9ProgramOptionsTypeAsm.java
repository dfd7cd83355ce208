package monitor.architecture.armA9.program;

import monitor.project.program.ProgramOptionsType;

/**
 * Default options of ARM Cortex-A9 assembly programs.
 */
public final class ArmA9ProgramOptionsTypeAsm extends ProgramOptionsType
{
	public ArmA9ProgramOptionsTypeAsm()
	{
		super("_start", null, null, false);
	}
}
