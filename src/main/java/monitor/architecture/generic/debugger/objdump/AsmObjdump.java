package monitor.architecture.generic.debugger.objdump;

import monitor.architecture.Architecture;

/** Line table of an assembly program: every file the assembler recorded lines of. */
public class AsmObjdump extends Objdump
{
	public AsmObjdump(Architecture arch, String elfFileName)
	{
		super(arch, elfFileName);
	}

	@Override
	protected boolean isSourceFile(String fileName)
	{
		return fileName.toLowerCase().endsWith(".s");
	}
}
