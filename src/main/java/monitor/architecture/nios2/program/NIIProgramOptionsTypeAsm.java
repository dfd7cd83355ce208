package monitor.architecture.nios2.program;

import monitor.project.program.ProgramOptionsType;

/**
 * Default options of Nios II assembly programs.
 */
public final class NIIProgramOptionsTypeAsm extends ProgramOptionsType
{
	public NIIProgramOptionsTypeAsm()
	{
		super("_start", null, null, false);
	}
}
