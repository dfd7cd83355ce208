/*
 * Builds an assembly program in three steps, run in order: each source file is assembled into an
 * object file in the project folder, the objects are linked into the ELF at the path the base
 * class gives, and then the SREC file is generated. Subclasses supply the architecture-specific
 * assembler and linker command lines. This class fills in the file arguments, runs the tools
 * through NiosIIShell, and colours their output in the log by matching it against warning and
 * error patterns.
 */
package monitor.project.program.types;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;

import monitor.Logger;
import monitor.architecture.generic.debugger.objdump.AsmObjdump;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptionsType;

public abstract class ProgramTypeAsm extends ProgramTypeHasLinkerSections {

	public static final String NAME = "Assembly Program";
	public static final String DESCRIPTION = "Lets you specify a program written in assembly language.";
	public static final String FILE_EXTENSION_TEXT = "Assembly files (*.s)";
	/**
	 * Both lower-case and upper-case ".s" files are accepted.
	 */
	public static final String FILE_EXTENSIONS[] = { "s", "S" };

	protected ProgramTypeAsm(ProgramOptionsType optionsType) {
		super(NAME, DESCRIPTION, optionsType);
	}

	protected String getFileExtensionText() {
		return FILE_EXTENSION_TEXT;
	}

	public String[] getFileExtensions() {
		return FILE_EXTENSIONS;
	}

	public boolean usesStartSymbol() {
		return true;
	}

	/**
	 * Each step runs only if the one before succeeded, so a failed assembly never reaches the
	 * linker and a failed link never produces an SREC.
	 */
	protected boolean compile(boolean clean) {
		Logger.info("Compiling source files...", Logger.MSG_INFO_COLOR);
		//first compile all the files and generate the *.o files
		if (!generateAssemblyObjectFiles(clean)) {
			Logger.info("Compilation stopped.", Logger.MSG_ERROR_COLOR);
			return false;
		}
		
		Logger.info("Linking...", Logger.MSG_INFO_COLOR);
		//then link all *.o files to generate an elf file
		if (!linkAssemblyObjectFiles()) {
			Logger.info("Linking stopped.", Logger.MSG_ERROR_COLOR);
			return false;
		}
		
		//to generate SREC file
		return generateSRECFile();
	}

	//arm-altera-eabi-as or nios2-elf-as command to generate .o files;
	//the input file goes at length - 3 and the output file at length - 1
	protected abstract String[] composeGenerateAsmObjFilesCmd();

	private boolean generateAssemblyObjectFiles(boolean clean) {
		ProgramFiles files = Globals.gProject.program.files;
		String asParams[] = composeGenerateAsmObjFilesCmd();

        Matcher m;
		boolean errorFound = false;
		
		// The subclass command array has fixed slots for the file names. For example, with 6
		// elements the input goes at index 3 and the output at index 5. The same array is reused
		// for every file, and both slots are overwritten on each pass.
		final int INPUT_FILE_INDEX  = asParams.length - 3;
		final int OUTPUT_FILE_INDEX = asParams.length - 1;

		for (ProgramFiles.ProgramFile file : files) {
			//if is not a source file, skip it
			if (file.type != ProgramFiles.FileType.SOURCE)
				continue;

			// Paths are wrapped in double quotes so that names with spaces stay one argument.
			asParams[INPUT_FILE_INDEX]= '"' + file.absolute + '"';
			asParams[OUTPUT_FILE_INDEX]= '"' +  constructOutputFilePath(file) + '"';

			try {
				ProcessBuilder asProcBuilder = NiosIIShell.executeCommand(asParams);
				// The assembler runs from the source file's own folder, so relative includes
				// resolve there.
				asProcBuilder.directory(new File(file.path));

				Process asProc = asProcBuilder.start();

				Logger.info(NiosIIShell.combineCommandParts(asParams),	Logger.MSG_CMD_COLOR);

				BufferedReader in = new BufferedReader (new InputStreamReader(asProc.getInputStream()));

				// Read the output from the command
				String line;
				// Lines that follow a matched warning or error keep its colour. Lines before any
				// match are logged in black.
				Color prevCl = Color.BLACK;
				while ((line = in.readLine()) != null) {
					// Check for errors/warnings
                    Color cl;
                    if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
                        String type = m.group(1);
                        // Only a first group equal to "warning", in any case, is a warning.
                        // Anything else that matches, including a missing group, counts as an
                        // error.
                        if (type != null && type.equalsIgnoreCase("warning"))
							cl = Logger.MSG_WARNING_COLOR;
						else {
							errorFound = true;
							cl = Logger.MSG_ERROR_COLOR;
						}
						Logger.info(line, cl);
						prevCl = cl;
						continue;
					} else if (AS_MESSAGES.matcher(line).matches()) {
						continue;
					}
					Logger.info(line, prevCl);
				}
				in.close();
			}
			catch (Exception e){
				// An exception stops the whole loop and skips the remaining files. Errors found in
				// the output only set the flag, so every file is still assembled and its messages
				// logged.
				Logger.info("Error running arm-altera-eabi-as / nios2-elf-as. (" + e + ")", Logger.MSG_ERROR_COLOR);
				return false;
			}
		}
		return !errorFound;
	}

	private String constructOutputFilePath(ProgramFiles.ProgramFile file) {
		//Set the output be generated in the project folder
		return Globals.gProject.path + file.name + ".o";
	}

	//arm-altera-eabi-ld or nios2-elf-ld command to link *.o files
	protected abstract List<String> composeLinkAsmObjFilesCmd(String elfFilename);


	private boolean linkAssemblyObjectFiles() {

        String elfFilename = getELFFilePath();

        List<String> ldParams = composeLinkAsmObjFilesCmd(elfFilename);
		// Debug info, the output switch and the quoted ELF path are appended after the subclass's
		// own arguments.
		ldParams.add("-g");
		ldParams.add("-o");
        ldParams.add('"' + elfFilename + '"');

        for (ProgramFiles.ProgramFile file : Globals.gProject.program.files) {
			//if is not a source file, skip it
			if (file.type != ProgramFiles.FileType.SOURCE)
				continue;

            // The object path is built the same way as in constructOutputFilePath, so changing one
            // without the other makes the linker look for files that were never written.
            ldParams.add('"' + Globals.gProject.path + file.name + ".o" + '"');
        }

		boolean errorFound = false;

		try {
            String[] ldParamsArray = ldParams.toArray(new String[ldParams.size()]);
            ProcessBuilder ldProcBuilder = NiosIIShell.executeCommand(ldParamsArray);
			Process ldProc = ldProcBuilder.start();

			Logger.info(NiosIIShell.combineCommandParts(ldParamsArray), Logger.MSG_CMD_COLOR);

			BufferedReader in = new BufferedReader (new InputStreamReader(ldProc.getInputStream()));

			// Read the output from the command
			String line;
			while ((line = in.readLine()) != null) {
				// Check for errors/warnings
				if (LD_WARN.matcher(line).matches()) {
					Logger.info(line, Logger.MSG_WARNING_COLOR);
					continue;
				} else {	// any other output is treated as an error
					errorFound = true;
					Logger.info(line, Logger.MSG_ERROR_COLOR);
				}
			}
			in.close();
		}
		catch (Exception e){
			Logger.info("Error running arm-altera-eabi-ld / nios2-elf-ld. (" + e + ")", Logger.MSG_ERROR_COLOR);
			return false;
		}
		// If everything went OK, the elf should exist
		if (! errorFound) {
			File elfFile = new File(elfFilename);
			if (!elfFile.exists() || !elfFile.isFile())
				return false;
			else
				Logger.info("ELF generated at " + elfFilename + ".", Logger.MSG_INFO_COLOR);
		}
		return !errorFound;
	}

	public Objdump getObjectDump() {
		// The disassembler gets the project's architecture and the same ELF path that the link
		// step writes.
		return new AsmObjdump(Globals.gProject.arch, getELFFilePath());
	}
}
