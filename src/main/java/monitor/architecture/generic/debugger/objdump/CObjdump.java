package monitor.architecture.generic.debugger.objdump;

import monitor.architecture.Architecture;

/** Line table of a C program: the lines of its C and header files. */
public class CObjdump extends Objdump
{
	public CObjdump(Architecture arch, String elfFileName)
	{
		super(arch, elfFileName);
	}

	@Override
	protected boolean isSourceFile(String fileName)
	{
		return fileName.matches("(?i).*\\.(c|h|s)$");
	}
}
