/*
 * Builds C programs with one compiler call whose command line each subclass supplies through
 * composeCompileCommand. compile calls compileToElfFile, which removes any existing ELF, runs the
 * command through NiosIIShell and sorts each output line by the shared regexes into warnings,
 * errors or plain info. Only an existing ELF with no error lines leads on to generateSRECFile.
 * logCompilerOutput applies the same sorting, plus makefile errors, to a reader passed in by the
 * caller and reports whether an error was seen.
 */
package monitor.project.program.types;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import monitor.Logger;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.ProgramOptionsType;

/**
 * @brief Program comprised of only C files (e.g. not using device drivers.)
 */
public abstract class ProgramTypeC extends ProgramTypeHasLinkerSections
{
    /* Constants */
	public static final String NAME = "C Program";
	public static final String DESCRIPTION = "Lets you specify a " +
			"program written in the C language, without support for device drivers.";
	public static final String FILE_EXTENSION_TEXT = "C files (*.c, *.h)";
	/**
	 * Header files are accepted as project files alongside C sources.
	 */
	public static final String[] FILE_EXTENSIONS = { "c", "h" };
	
    /* Constructors */
    protected ProgramTypeC(ProgramOptionsType optionsType)
    {
    	super(NAME, DESCRIPTION, optionsType);
    }

    /* Methods */
    /**
     * @return The description of the file types that can be added to the
     * 		   program.
     */
    @Override protected String getFileExtensionText() { return FILE_EXTENSION_TEXT; }
    @Override public String[] getFileExtensions() { return FILE_EXTENSIONS; }
    
    @Override public boolean usesCompilerFlags() { return true; }
    @Override public boolean usesLinkerFlags() { return true; }
    @Override public boolean usesCompilerForLinking() { return true; }
    
    /**
     * @return The command line used to compile the program into an ELF file.
     */
    protected abstract List<String> composeCompileCommand();

    /**
     * @brief Compiles the project, catching output and displaying it.
     * @param clean True if should clean before compiling, false otherwise.
     * @return True if the method was successful, false otherwise.
     */
    @Override protected boolean compile(boolean clean)
    {
    	// A failed ELF build is reported once here; the SREC is generated only after the ELF build
    	// succeeded.
    	if (!compileToElfFile(clean))
    	{
			Logger.info("Compilation stopped.", Logger.MSG_ERROR_COLOR);
			return false;
		}
		else
			return generateSRECFile();
    }
    
    /**
     * Convert the project file into an ELF file using either nios2-elf-gcc or arm-altera-eabi-gcc.
     *
     * @return <Code>true</Code> if the compiler is successfully run and the ELF file is generated without errors.
     */
    private boolean compileToElfFile(boolean clean)
    {
    	List<String> gccParams = composeCompileCommand();
    	
        String line;
        Matcher m;
        boolean errorFound = false;
        try
        {
            // The old ELF is removed first so that an ELF found after the compiler exits must come
            // from this run.
            String elfFilePath = getELFFilePath();
            File elfFile = new File(elfFilePath);

            // Delete existing ELF file
            if (elfFile.exists() && elfFile.isFile())
            {
                List<String> rmELFCmd = new ArrayList<String>();
                // Deletion runs as rm -f through NiosIIShell, and its output is logged like any
                // other command.
                rmELFCmd.add("rm");
                rmELFCmd.add("-f");
                rmELFCmd.add(elfFilePath);

                String[] rmELFCmdArray = rmELFCmd.toArray(new String[rmELFCmd.size()]);
                ProcessBuilder rmELFProcBuilder = NiosIIShell.executeCommand(rmELFCmdArray);
                Process rmELFProc = rmELFProcBuilder.start();
                Logger.info(NiosIIShell.combineCommandParts(rmELFCmdArray), Logger.MSG_CMD_COLOR);
                BufferedReader in = new BufferedReader(new InputStreamReader(rmELFProc.getInputStream()));
                while ((line = in.readLine()) != null)
                {
                    Logger.info(line, Logger.MSG_INFO_COLOR);
                }
                in.close();
            }

            String[] gccParamsArray = gccParams.toArray(new String[gccParams.size()]);
            ProcessBuilder gccProcBuilder = NiosIIShell.executeCommand(gccParamsArray);
            Process gccProc = gccProcBuilder.start();
            Logger.info(NiosIIShell.combineCommandParts(gccParamsArray), Logger.MSG_CMD_COLOR);
            BufferedReader in = new BufferedReader(new InputStreamReader(gccProc.getInputStream()));
            
            while ((line = in.readLine()) != null)
            {
                // Error lines set errorFound but reading continues, so every diagnostic is shown.
                // A GCC_AS_WARN_ERROR match is a warning only when group 1 equals warning ignoring
                // case, and lines matching AS_MESSAGES are not logged.
                if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches())
                {
                    String type;
                    Color cl;
                    if ((type = m.group(1)) != null && type.equalsIgnoreCase("warning"))
                    {
                        cl = Logger.MSG_WARNING_COLOR;
                    }
                    else
                    {
                        cl = Logger.MSG_ERROR_COLOR;
                        errorFound = true;
                    }
                    Logger.info(line, cl);
                }
                else if ((m = GCC_LD_ERROR.matcher(line)).matches())
                {
                    Logger.info(line, Logger.MSG_ERROR_COLOR);
                    errorFound = true;
                }
                else if ((m = AS_MESSAGES.matcher(line)).matches())
                {
                    continue;
                }
                else
                {
                    Logger.info(line, Logger.MSG_INFO_COLOR);
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            // Any exception while deleting, starting or reading ends the build as failed.
            Logger.info("Error running arm-altera-eabi-gcc / nios2-elf-gcc. (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }

        String elfFilePath = getELFFilePath();
        File elfFile = new File(elfFilePath);
        // Success needs both an ELF on disk and no error line, so an ELF produced despite errors
        // still returns false.
        if (elfFile.exists() && elfFile.isFile())
        {
            Logger.info("ELF generated at " + getELFFilePath() + ".", Logger.MSG_INFO_COLOR);
            return !errorFound;
        }

        return false; // No ELF file generated, something must have gone wrong.
    }
    
    /**
     * Unlike compile, true here means an error was seen. Patterns are tried in order and the first
     * match decides, so a line matching both MAKEFILE_ERROR and GCC_LD_ERROR is logged once.
     * Reading runs to the end of the stream, and the reader is not closed here.
     */
    @Override public boolean logCompilerOutput(BufferedReader in) throws IOException
    {
    	String line;
    	Matcher m;
    	boolean errorFound = false;
    	
        while ((line = in.readLine()) != null)
        {
            if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches())
            {
            	String type;
                Color cl;
                if ((type = m.group(1)) != null && type.equalsIgnoreCase("warning"))
                {
                    cl = Logger.MSG_WARNING_COLOR;
                }
                else
                {
                    cl = Logger.MSG_ERROR_COLOR;
                    errorFound = true;
                }
                Logger.info(line, cl);
            }
            else if ((m = MAKEFILE_ERROR.matcher(line)).matches())
            {
                Logger.info(line, Logger.MSG_ERROR_COLOR);
                errorFound = true;
            }
            else if ((m = GCC_LD_ERROR.matcher(line)).matches())
            {
                Logger.info(line, Logger.MSG_ERROR_COLOR);
                errorFound = true;
            }
            else if ((m = AS_MESSAGES.matcher(line)).matches())
            {
                continue;
            }
            else
            {
                Logger.info(line, Logger.MSG_INFO_COLOR);
            }
        }
        
        return errorFound;
    }

    @Override public Objdump getObjectDump()
    {
    	return new CObjdump(Globals.gProject.arch, getELFFilePath());
    }
}
