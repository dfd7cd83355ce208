/*
 * Handles a single pre-compiled program file. compile only converts it to SREC, unless it is
 * already an SREC, in which case nothing is built and no ELF path is reported.
 */
package monitor.project.program.types;

import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.project.program.ProgramFiles;

/**
 * @brief Abstract class for a pre-compiled program, such as an ELF or SRecord file.
 */
public abstract class ProgramTypeBinary extends ProgramTypeHasFiles {
	/* Constants */
	public static final String DESCRIPTION = "Lets you specify a pre-compiled program. Use this option to debug a program if you do not have its source code.";
	
	/* Constructors */
	protected ProgramTypeBinary(String name) { super(name, DESCRIPTION); }

	/* Methods */
	@Override public int fileLimit() { return 1; }
	/**
	 * Returns null for an SREC file or an empty file list, so callers see no ELF for those
	 * programs.
	 */
	@Override public final String getELFFilePath()
	{
		ProgramFiles files = Globals.gProject.program.files;
		if(isCompilable(files) == true)
			return super.getELFFilePath();
		else
			return null;
	}
	/** The ELF of a pre-compiled program is its own file, whichever extension (.elf or .axf) it has. */
	@Override protected String getELFFileName()
	{
		for(ProgramFiles.ProgramFile file : Globals.gProject.program.files)
			return file.name;
		return super.getELFFileName();
	}
	/**
	 * Only the first file decides, since the loop returns on its first pass. prog.SREC gives false
	 * (the match ignores case), prog.elf or a name without a dot gives true, and an empty list
	 * gives false.
	 */
	@Override public boolean isCompilable(ProgramFiles files)
	{
		for(ProgramFiles.ProgramFile file : files)
		{
			String filename = file.name;
			int lastDot = filename.lastIndexOf('.');
			String ext = lastDot >= 0 ? filename.substring(lastDot) : "";
			if(ext.equalsIgnoreCase(".srec") == true)
				return false; // If the file is SRECord, then it is not compilable
			else
				return true; // Otherwise, don't try anything, but assume it is compilable
		}
		// If we get here, files is empty, so say it's not compilable
		return false;
	}
	
	@Override public String getSourceFilesTitleMsg() { return "Add the " + this.name + " to the list. Maximum one file."; }
	
	@Override public boolean usesMakefile() { return true; }
	
	/**
	 * An SREC or empty program is left as it is and counts as success.
	 */
	@Override protected boolean compile(boolean clean)
	{
	    ProgramFiles files = Globals.gProject.program.files;
		if(isCompilable(files))
			return generateSRECFile();
		else // If file is not compilable, do nothing.
			return true;
	}

    @Override public Objdump getObjectDump() { return null; }
}
