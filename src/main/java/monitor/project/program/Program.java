/*
 * Holds one project's software program settings as an immutable value: a program type plus
 * optional files, compile options and linker sections, each left null when the type does not need
 * it, and an optional link to the sample program it came from. Instances come from architecture
 * defaults, from a project XML program tag or from a sample program. Every change goes through an
 * update method that returns this object when nothing changed, or a new Program otherwise. The
 * same object also writes the program part of a makefile and runs external toolchain commands that
 * turn a built program into U-Boot SD card binaries or a memory-initialization HEX file.
 */
package monitor.project.program;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.globals.AMPFile;
import monitor.globals.Defaults;
import monitor.globals.Globals;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.host.NiosIIShell;
import monitor.project.Project;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeHasFiles;
import monitor.project.ui.ProjectDialog;
import monitor.systeminfo.OnchipMemoryComponent;
import monitor.systeminfo.ProcessorComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Contains all relevant program-related information.
 * This is the class which stores all settings associated with a software program.
 * This includes:
 * <ul>
 *   <li>A reference to the parent {@link monitor.globals.samples.SampleProgram} object, if any.</li>
 *   <li>{@link monitor.project.program.types.ProgramType}</li>
 *   <li>{@link ProgramFiles}</li>
 *   <li>{@link monitor.project.program.ProgramOptions}</li>
 *   <li>{@link LinkerSections}</li>
 * </ul>
 *
 * This object can be created from a variety of sources: the Project XML configuration file,
 * a SampleProgram, etc. Therefore, all these various sources are unified into this class.
 *
 * Unnecessary fields are accounted for through the use of nulls.
 *
 * The {@link ProgramType} object specifies the type of program (e.g. C, ASM, etc.), while the
 * {@link ProgramOptions} object contains specific options used during the compilation of the
 * software (e.g. entrypoint symbol).
 */
final public class Program
{
	/** Reference to the SampleProgram this program belongs to */
	public final SampleProgram sampleProgram;

	/** Represents the type of program to create */
	public final ProgramType type;

	/** Represents the files of this program */
	public final ProgramFiles files;

	/** Represents the options of this program */
	public final ProgramOptions options;

	/** Represents the linker sections of this program */
	public final LinkerSections linkerSections;
	
	/** Creates the default configuration for a project from the given arch and a project path.
	 * If the given arch is null, then a totally default Program object is created.
	 * @param arch The architecture to query.
	 * @param projectPath The current project path
	 * @return An instance of Program whose sub-configurations are all default.
	 */
	static public Program CreateDefault(Architecture arch, String projectPath)
	{
		// Falls back to an all-null Program, for which hasSettings is false, in three cases: no
		// architecture, an empty program_type default, or a type name the architecture does not
		// know.
		if (arch == null)
		{
			return CreateDefault();
		}

		String strProgramType = Globals.gDefaults.getDefault(Defaults.PROGRAM_TYPE);
		if (strProgramType.length() == 0)
		{
			return CreateDefault();
		}
		
		ProgramType type = arch.getProgramType(strProgramType);
		if (type == null) return CreateDefault();
		// Each sub-configuration comes from the chosen type's defaults, with files rooted at
		// projectPath, and the result has no sample program link.
		ProgramFiles files = type.getDefaultFiles(projectPath);
		ProgramOptions options = type.getDefaultOptions();
		LinkerSections linkerSections = type.getDefaultLinkerSections();
		return new Program(null, type, files, options, linkerSections);
	}

	/**
	 * Builds a Program with every field null; isCompilable and isLoadable return false on it
	 * because files is null.
	 */
	private static Program CreateDefault()
	{
		return new Program(null, null, null, null, null);
	}
	
	/** Creates a Program object from the program tag.
	 * Takes the tag containing the program information, parsing all relevant
	 * information from this tag.
	 *
	 * @param elemProg The program tag.
	 * @param ampFileVersion Version of the Project file.
	 * @param arch The architecture used to look up the program type.
	 * @param cpu The processor used for the linker sections.
	 * @param projectPath The Project's path.
	 * @throws ConfigurationSerializeException On error.
	 */
	public Program(Element elemProg, double ampFileVersion, Architecture arch, ProcessorComponent cpu, String projectPath) throws ConfigurationSerializeException
	{
		// Check to see if there is a Program element
		if (elemProg == null)
		{
			throw new ConfigurationSerializeException("\nInvalid configuration file.\nMissing program tag.");
		}
		// Get the program type
		Element elemProgType = Util.XMLGetElementByTag(elemProg, AMPFile.XML_AMP_PROGRAM_TYPE_ELEMENT);
		// The text of the type tag is resolved by name through the architecture, so the type names
		// written by save must be ones the architecture knows.
		String strProgramType = Util.XMLGetElementText(elemProgType);

		// Convert from string to object
		ProgramType loadedType = arch.getProgramType(strProgramType);

		// Each part stays null unless the loaded type requires it, which is the same rule save
		// relies on when it skips null parts.
		ProgramFiles loadedFiles = null;
		ProgramOptions loadedOptions = null;
		LinkerSections loadedLinkerSections = null;
				
		if (loadedType.requiresFiles()) loadedFiles = new ProgramFiles(elemProg, ampFileVersion, projectPath);
		// Options start from the type's defaults and are then overlaid with what the tag holds, so
		// settings absent from the file keep their default values.
		if (loadedType.requiresOptions()) loadedOptions = loadedType.getDefaultOptions().update(elemProg, ampFileVersion);
		// Linker sections are read against the given processor, so cpu must be the one the project
		// targets.
		if (loadedType.requiresLinkerSections()) loadedLinkerSections = new LinkerSections(elemProg, ampFileVersion, cpu);
		
		// A program read from the project file is not linked to a sample program, so
		// isSampleProgram is false for it.
		this.sampleProgram = null;
		this.type = loadedType;
		this.files = loadedFiles;
		this.options = loadedOptions;
		this.linkerSections = loadedLinkerSections;
	}

	private Program(ProgramType type, ProgramFiles files, ProgramOptions options, LinkerSections linkerSections)
	{
		this(null, type, files, options, linkerSections);
	}
	
	private Program(SampleProgram sampleProgram, ProgramType type, ProgramFiles files, 
			ProgramOptions options, LinkerSections linkerSections)
	{
		this.sampleProgram = sampleProgram;
		this.type = type;
		this.files = files;
		this.options = options;
		this.linkerSections = linkerSections;
	}
	
	/** Returns true if the given type is equivalent to this Program object */
	public boolean compareType(ProgramType type)
	{
		// Compares by reference, so it is true only for the very same ProgramType instance.
		return (this.type == type);
	}
	
	/** Returns true if this Program can be compiled. */
	public boolean isCompilable()
	{
		// A program without files, such as the all-null default, is never compilable; otherwise
		// the type decides from the file list.
		if (this.files == null) return false;
		return this.type.isCompilable(this.files);
	}

	/** Returns true if this Program can be loaded into the processors. */
	public boolean isLoadable()
	{
		if (this.files == null) return false;
		// Loadability is decided by the file list alone, not by the type.
		return this.files.isLoadable();
	}
	
	/**
	 * True only for programs built from a sample program through update, or copies derived from
	 * one; save and the XML constructor drop the link.
	 */
	public boolean isSampleProgram() { return (sampleProgram != null); }
	
	/**
	 * False for the all-null Program that CreateDefault falls back to.
	 */
	public boolean hasSettings() { return (this.type != null); }

	/** Save the program information to the given XML document */
	public Program save(Document doc, Element parent)
	{						
		// Writes a program tag holding the type name followed by whichever of files, options and
		// linker sections are non-null; this.type must not be null here.
		Element elemProg = (Element) parent.appendChild(doc.createElement(AMPFile.XML_AMP_PROGRAM_ELEMENT));
		
		Element elemProgType = (Element) elemProg.appendChild(doc.createElement(AMPFile.XML_AMP_PROGRAM_TYPE_ELEMENT));
		elemProgType.appendChild(doc.createTextNode(this.type.name));
		
		if (this.files != null) this.files.save(doc, elemProg);
		if (this.options != null) this.options.save(doc, elemProg);
		if (this.linkerSections != null) this.linkerSections.save(doc, elemProg);
		
		// The returned copy drops the sample program link, so once saved the program is treated as
		// a plain project program rather than a sample.
		return new Program(null, this.type, this.files, this.options, this.linkerSections);
	}
	
	/** Returns a new Program object which reflects changes made to either the sample program or program type.
	 * The program defaults of the system's sample system, if any, are applied to the options.
	 * @return The updated Program object.
	 */
	public Program update(SampleProgram sampleProgram, ProgramType type,  monitor.project.System system, 
			String projectPath)
	{
		// The sample system's program defaults for the requested type, when there is a sample
		// system, are layered over the options in both branches below.
		final SampleSystem sampleSystem = system.sampleSystem;
		Program sampleSystemProgDefaults = null;
		if (sampleSystem != null) sampleSystemProgDefaults = sampleSystem.getProgramDefaults(type);
		
		if (sampleProgram == null)
		{
			// Keeping the same type on a program that is not a sample changes nothing, so the
			// existing object is returned and edits to its files and options survive.
			if ((type == this.type) && (this.sampleProgram == null)) return this;
			
			ProgramFiles newFiles = null;
			ProgramOptions newOptions = null;
			LinkerSections newLinkerSections = null;
			
			// Otherwise every part is rebuilt from the new type's defaults, with sampleSystem and
			// projectPath passed to the type's default file list.
			if (type.requiresFiles()) newFiles = type.getDefaultFiles(sampleSystem, projectPath);
			if (type.requiresOptions()) 
			{
				newOptions = type.getDefaultOptions();
				// The type defaults are passed through ProgramOptions.update with the sample
				// system defaults' options, so values set there are carried into the new options.
				if (sampleSystemProgDefaults != null) newOptions = newOptions.update(sampleSystemProgDefaults.options);
			}
			if (type.requiresLinkerSections()) newLinkerSections = type.getDefaultLinkerSections();
			
			return new Program(null, type, newFiles, newOptions, newLinkerSections);
		}
		else
		{
			// Choosing the sample program already linked is a no-op; the comparison is by
			// reference.
			if (sampleProgram == this.sampleProgram) return this;
			
			// In this branch the program type comes from the sample program itself, not from the
			// type argument.
			ProgramType sampleType = sampleProgram.program.type; 
			ProgramFiles sampleFiles = null;
			ProgramOptions sampleOptions = null;
			LinkerSections sampleLinkerSections = null;
			
			// Files are built from the sample program together with the sample system, and options
			// start from the sample program's own options rather than the type defaults.
			if (sampleType.requiresFiles()) sampleFiles = new ProgramFiles(sampleSystem, sampleProgram);
			if (sampleType.requiresOptions()) 
			{
				sampleOptions = sampleProgram.program.options;
				if (sampleSystemProgDefaults != null)
					sampleOptions = sampleOptions.update(sampleSystemProgDefaults.options);
			}
			// Linker sections are laid out for the system's processor using the sample program, so
			// they follow the current system.
			if (sampleType.requiresLinkerSections()) sampleLinkerSections = LinkerSections.create(system.cpu, sampleProgram);
			
			return new Program(sampleProgram, sampleType, sampleFiles, sampleOptions, sampleLinkerSections);
		}
	}
	
	/**
	 * Merges the type's library files into this program; when the type has none the same object
	 * comes back, and when the program has no files the library files alone become its file list.
	 */
	public Program addArchLibFiles(Project project)
	{
		ProgramFiles archLibFiles = this.type.getLibFiles(project);
		if (archLibFiles == null) return this;
		
		if (this.files == null)
		{
			return this.update(archLibFiles);
		}
		else
		{
			ProgramFiles newFiles = this.files.addFiles(archLibFiles);
			return this.update(newFiles);
		}
	}
	
	/**
	 * Copies the program files under path through ProgramFiles.copyfiles, passing the dialog
	 * along; a program without files is returned unchanged.
	 */
	public Program copyFiles(String path, ProjectDialog dialog)
	{
		if (this.files == null) return this;
		
		ProgramFiles newFiles = this.files.copyfiles(path, dialog);
		return this.update(newFiles);
	}
	
	/** Updates the path of all the program files. */
	public Program update(String path)
	{
		// Rebases file paths on path; with no files there is nothing to move and this object is
		// returned.
		if (this.files == null) return this;
		
		ProgramFiles newFiles = this.files.update(path);
		return this.update(newFiles);
	}
	
	/**
	 * The single-field update methods share one rule: a reference-identical argument returns this,
	 * anything else yields a copy that keeps the other four fields, including the sample program
	 * link.
	 */
	public Program update(ProgramFiles newFiles)
	{
		if (newFiles == this.files) return this;
		else return new Program(this.sampleProgram, this.type, newFiles, this.options, this.linkerSections);
	}
	
	public Program update(ProgramOptions newOptions)
	{
		if (newOptions == this.options) return this;
		else return new Program(this.sampleProgram, this.type, this.files, newOptions, this.linkerSections);
	}
	
	public Program update(LinkerSections newSections)
	{
		if (newSections == this.linkerSections) return this;
		else return new Program(this.sampleProgram, this.type, this.files, this.options, newSections);
	}

	/**
	 * Writes four makefile sections in order, programs, flags, files and targets, letting the
	 * architecture fill in tool names and ARCH flags and the type fill in the targets; it always
	 * returns true, and any write error surfaces as IOException.
	 */
	public boolean writeMakefile(Architecture arch, FileWriter makefile, String lineSeparator) throws IOException
	{
		// Write programs
		makefile.write("# Programs" + lineSeparator);
		arch.writeMakefilePrograms(makefile, lineSeparator);
		makefile.write("RM\t\t:= rm -f" + lineSeparator);
		makefile.write(lineSeparator);
		
		// Write flags
		makefile.write("# Flags" + lineSeparator);
		makefile.write("USERCCFLAGS\t:= ");
		// USERCCFLAGS is written even when empty so that CCFLAGS can reference it in every case.
		if (options != null && options.compilerFlags != null && options.compilerFlags.length() > 0)
		{
			makefile.write(options.compilerFlags);
		}
		makefile.write(lineSeparator);
		arch.writeMakefileFlags(makefile, lineSeparator);
		makefile.write("ASFLAGS\t\t:= $(ARCHASFLAGS)" + lineSeparator);
		makefile.write("CCFLAGS\t\t:= -Wall -c $(USERCCFLAGS) $(ARCHCCFLAGS)" + lineSeparator);
		makefile.write("LDFLAGS\t\t:=");
		// When the compiler driver links, patsubst turns each ARCHLDFLAGS entry into -Wl, the
		// DEFINE_COMMA variable and the flag, so the driver forwards it to the linker; a linker
		// run directly gets the flags as they are. The linker script gets the same wrapping when
		// the architecture asks for it.
		if(type.usesCompilerForLinking()){makefile.write(" $(patsubst %, -Wl$(DEFINE_COMMA)%, $(ARCHLDFLAGS))");}else{makefile.write(" $(ARCHLDFLAGS)");}
		if(arch.escapeLDScriptInFlags()){makefile.write(" $(patsubst %, -Wl$(DEFINE_COMMA)%, $(ARCHLDSCRIPT))");}else{makefile.write(" $(ARCHLDSCRIPT)");}
		// The -e option sets the entry point and -u marks the start symbol as undefined so its
		// definition is pulled in; this reads options.startSymbol, so types that use a start
		// symbol need options to be present.
		if(type.usesStartSymbol()){makefile.write(" -e "+options.startSymbol + " -u "+options.startSymbol);}
		makefile.write(lineSeparator);
		makefile.write("OCFLAGS\t\t:= -O srec" + lineSeparator);
		makefile.write(lineSeparator);
		
		// Write files
		makefile.write("# Files" + lineSeparator);
		String headers = "";
		String sources = "";
		// Only HEADER and SOURCE files are listed, each prefixed by a space so the result reads
		// HDRS := a.h b.h; files of any other type are left out of the makefile.
		for (ProgramFiles.ProgramFile file : files)
		{
			if (file.type.equals(ProgramFiles.FileType.HEADER))
			{
				headers += " " + file.relative;
			}
			else if (file.type.equals(ProgramFiles.FileType.SOURCE))
			{
				sources += " " + file.relative;
			}
		}
		makefile.write("HDRS\t\t:=" + headers + lineSeparator);
		makefile.write("SRCS\t\t:=" + sources + lineSeparator);
		// patsubst appends .o to every source name, so SRCS main.c util.s gives OBJS main.c.o
		// util.s.o, which keeps objects apart for sources that share a stem.
		makefile.write("OBJS\t\t:= $(patsubst %, %.o, $(SRCS))" + lineSeparator);
		makefile.write(lineSeparator);
		
		// Write targets
		makefile.write("# Targets" + lineSeparator);
		type.writeMakefileTargets(makefile, lineSeparator);
		makefile.write(lineSeparator);
		
		return true;
	}
	
	/**
	 * Runs external tools in sequence, objcopy, optionally quartus_cpf, readelf to find the entry
	 * symbol, then mkimage, producing program.bin, fpga.rbf and setup_environment.bin in the
	 * project directory. It stops with false at the first failure, and procExitVal and the reader
	 * are reused for each step.
	 */
	public boolean generateUBootSDBinaries()
	{
		ArrayList<String> objcpyParams;
		ArrayList<String> quartuscpfParams;
		ArrayList<String> readelfParams;
		ArrayList<String> mkImageParams;
		ProcessBuilder objcpyProcBuilder, quartuscpfProcBuilder, readelfProcBuilder, mkImageProcBuilder;
		Process objcpyProc, quartuscpfProc, readelfProc, mkImageProc;
		int procExitVal = 0;
		BufferedReader in;
		String line = "";
		Logger.info("Generating binaries for use with U-Boot Baremetal SD Card ...");

		Logger.info("Creating the user program binary (program.bin) ...");
		// An empty file list means nothing was built, so there is no .axf to convert.
		if (files.size() == 0){
			Logger.info("No source files specified.", Logger.MSG_ERROR_COLOR);
			return false;
		}
		String projectDirectory = Globals.gProject.path;
		String inputFileName = projectDirectory + files.getProgramFileName(".axf");

		//arm-altera-eabi-objcopy --output-target=binary <program>.axf <project>/program.bin
		objcpyParams = new ArrayList<String>();
		objcpyParams.add("arm-altera-eabi-objcopy");
		objcpyParams.add("--output-target=binary");
		objcpyParams.add(inputFileName);
		// The project path is joined to the output name with no separator added, here and for the
		// other generated files.
		objcpyParams.add(Globals.gProject.path+"program.bin");
		try
		{
			String [] objcpyParamsArray = objcpyParams.toArray(new String[objcpyParams.size()]);
			objcpyProcBuilder = NiosIIShell.executeCommand(objcpyParamsArray);
			objcpyProc = objcpyProcBuilder.start();
			Logger.info(NiosIIShell.combineCommandParts(objcpyParamsArray), Logger.MSG_CMD_COLOR);
			in = new BufferedReader(new InputStreamReader(objcpyProc.getInputStream()));
			// Tool output is drained line by line before waiting for exit; any line containing
			// Error is logged as an error and the rest as info.
			while ((line = in.readLine()) != null)
			{
				if(line.contains("Error")){
					Logger.error(line);
				}else{
					Logger.info(line, Logger.MSG_INFO_COLOR);
				}
			}
			in.close();
			objcpyProc.waitFor();
			procExitVal = objcpyProc.exitValue();
		}
		catch (Exception e)
		{
			Logger.info("Error running objcpy. ("+e+")", Logger.MSG_ERROR_COLOR);
			return false;
		}
		// A nonzero exit code from objcopy stops the run even if no Error line was printed.
		if (procExitVal != 0)
        {
			Logger.error("arm-altera-eabi-objcopy terminated with return value: "+String.valueOf(procExitVal)+".");
			Logger.error("Could not complete the objcpy operation.");
			return false;
        }

		String sofFileName = Globals.gProject.system.sofFilename;
		// The FPGA programming file is made only when the system names a SOF file; without one
		// this step is skipped and the script later leaves out bmusefpga.
		if (sofFileName != null && sofFileName.length()>0){
			Logger.info("Creating the FPGA programming file (fpga.rbf) ...");

			//quartus_cpf --option="bitstream_compression=on" -c --configuration_mode=FPP <sof file> <project>/fpga.rbf
			quartuscpfParams = new ArrayList<String>();
			quartuscpfParams.add("quartus_cpf");
			quartuscpfParams.add("--option=\"bitstream_compression=on\"");
			quartuscpfParams.add("-c");
			quartuscpfParams.add("--configuration_mode=FPP");
			quartuscpfParams.add(sofFileName);
			quartuscpfParams.add(Globals.gProject.path+"fpga.rbf");
			
			try
			{
				String [] quartuscpfParamsArray = quartuscpfParams.toArray(new String[quartuscpfParams.size()]);
				quartuscpfProcBuilder = NiosIIShell.executeCommand(quartuscpfParamsArray);
				quartuscpfProc = quartuscpfProcBuilder.start();
				Logger.info(NiosIIShell.combineCommandParts(quartuscpfParamsArray), Logger.MSG_CMD_COLOR);
				in = new BufferedReader(new InputStreamReader(quartuscpfProc.getInputStream()));
				while ((line = in.readLine()) != null)
				{
					if(line.contains("Error")){
						Logger.error(line);
					}else{
						Logger.info(line, Logger.MSG_INFO_COLOR);
					}
				}
				in.close();
				quartuscpfProc.waitFor();
				procExitVal = quartuscpfProc.exitValue();
			}
			catch (Exception e)
			{
				Logger.info("Error running quartus_cpf. ("+e+")", Logger.MSG_ERROR_COLOR);
				return false;
			}
			// A nonzero quartus_cpf exit code ends the run before any script is made.
			if (procExitVal != 0)
	        {
				Logger.error("quartus_cpf terminated with return value: "+String.valueOf(procExitVal)+".");
				Logger.error("Could not complete the quartus_cpf operation.");
				return false;
	        }
		}

		boolean symbolFound = false;
		BigInteger startAddress = null;
		Logger.info("Creating the U-Boot environment setup script (setup_environment.bin) ...");
		//arm-altera-eabi-readelf --symbols <program>.axf, then search the output for the start symbol
		readelfParams = new ArrayList<String>();
		readelfParams.add("arm-altera-eabi-readelf");
		readelfParams.add("--symbols");
		readelfParams.add(inputFileName);
		// The start symbol comes from the project's program options and falls back to _start when
		// there are no options or the symbol is empty.
		String startSymbol = "";
		if(Globals.gProject.program.options != null)
		{
			startSymbol = Globals.gProject.program.options.startSymbol;
		}
		if(startSymbol.contentEquals("")){
			startSymbol = "_start";
		}
		try
		{
			String [] readelfParamsArray = readelfParams.toArray(new String[readelfParams.size()]);
			readelfProcBuilder = NiosIIShell.executeCommand(readelfParamsArray);
			readelfProc = readelfProcBuilder.start();
			Logger.info(NiosIIShell.combineCommandParts(readelfParamsArray), Logger.MSG_CMD_COLOR);
			in = new BufferedReader(new InputStreamReader(readelfProc.getInputStream()));
			while ((line = in.readLine()) != null)
			{
				if(line.endsWith(" "+ startSymbol)){
					int startIndex = line.indexOf(": ", 0) + 2;
					int endIndex = line.indexOf(" ", startIndex);
			        Logger.info("Entrypoint ("+startSymbol+") address: 0x" + line.substring(startIndex, endIndex));
			        startAddress = new BigInteger(line.substring(startIndex, endIndex), 16);
			        symbolFound = true;
			        // Only the first matching line is used.
			        break;
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			Logger.info("Error running arm-altera-eabi-readelf. ("+e+")", Logger.MSG_ERROR_COLOR);
			return false;
		}
		// Without a found address no script or image is produced, and the method reports failure.
		if(symbolFound && startAddress != null){
			// Write the U-Boot script content
			try{
				PrintWriter writer = new PrintWriter(Globals.gProject.path + "script.temp");
				// BigInteger.toString(16) writes lowercase hex without a 0x prefix, so address
				// 0x40 becomes the line setenv startaddr 40.
				writer.println("setenv startaddr "+startAddress.toString(16));
				if (sofFileName != null && sofFileName.length()>0){
					writer.println("setenv bmusefpga true");
				}
				writer.close();
			}
			catch(Exception ex){
				// A failure to write the script is only logged; mkimage still runs and its own
				// result decides the outcome.
				Logger.error("Could not write script.temp.");
			}

			//mkimage -T script -C none -n 'setup_environment' -d script.temp setup_environment.bin
			mkImageParams = new ArrayList<String>();
			mkImageParams.add("mkimage");
			mkImageParams.add("-T");
			mkImageParams.add("script");
			mkImageParams.add("-C");
			mkImageParams.add("none");
			mkImageParams.add("-n");
			mkImageParams.add("'setup_environment'");
			mkImageParams.add("-d");
			mkImageParams.add("script.temp");
			mkImageParams.add("setup_environment.bin");
			try
			{
				String [] mkImageParamsArray = mkImageParams.toArray(new String[mkImageParams.size()]);
				mkImageProcBuilder = NiosIIShell.executeCommand(mkImageParamsArray);
				// mkimage is given the bare names script.temp and setup_environment.bin, so its
				// working directory is set to the project directory where script.temp was written.
				mkImageProcBuilder.directory(new File(projectDirectory));
				mkImageProc = mkImageProcBuilder.start();
				Logger.info(NiosIIShell.combineCommandParts(mkImageParamsArray), Logger.MSG_CMD_COLOR);
				in = new BufferedReader(new InputStreamReader(mkImageProc.getInputStream()));
				while ((line = in.readLine()) != null)
				{
					if(line.contains("Error")){
						Logger.error(line);
					}else{
						Logger.info(line, Logger.MSG_INFO_COLOR);
					}
				}
				in.close();
				mkImageProc.waitFor();
				procExitVal = mkImageProc.exitValue();
			}
			catch (Exception e)
			{
				Logger.info("Error running mkimage. ("+e+")", Logger.MSG_ERROR_COLOR);
				return false;
			}
			if (procExitVal != 0)
	        {
				Logger.error("mkimage terminated with return value: "+String.valueOf(procExitVal)+".");
				Logger.error("Could not complete the mkimage operation.");
				return false;
	        }
			// The temporary script is removed only after mkimage succeeds, so it stays in place
			// after any earlier failure.
			File scriptTempFile = new File(Globals.gProject.path + "script.temp");
			try{
				scriptTempFile.delete();
			}catch(Exception e){
				Logger.warning("Could not delete script.temp");
			}
			Logger.info("\nFinished generating binaries for U-Boot Baremetal SD Card.", Logger.MSG_INFO_COLOR);
			return true;
		}else{
			Logger.error("Could not determine the address of the entry point (symbol: "+startSymbol+").");
			return false;
		}
	}

	/** This method converts the program to a Hex file using elf2hex.
	 *
	 * @return True when successful.  False when not.
	 */
	public boolean convertProgToHex()
	{
		Logger.info("Converting program to a HEX file ...");
		if (files.size() == 0){
			Logger.info("No source files specified.", Logger.MSG_ERROR_COLOR);
			return false;
		}

		List<String> elf2hexParams = new ArrayList<String>(); // Parameters to be passed to elf2hex
		ProcessBuilder elf2hexProcBuilder; // Creates the tool
		Process elf2hexProc; // The actual elf2hex process
		BufferedReader in;
		String line = "";

		// The export text and its semicolon lead the command so that QUARTUS_BINDIR is set from
		// QUARTUS_ROOTDIR ahead of elf2hex; all parts go to NiosIIShell as one list.
		elf2hexParams.add("export");
		elf2hexParams.add("QUARTUS_BINDIR=${QUARTUS_ROOTDIR}/bin;");
		elf2hexParams.add("elf2hex");
		//get base and end address for the .text section
		LinkerSection textSection = linkerSections.get(".text");
		long textSectionStart = textSection.baseAddress.longValue();
		long textSectionEnd = textSection.endAddress.longValue();
		elf2hexParams.add("--base=0x"+Util.longToHex(textSectionStart,8));
		elf2hexParams.add("--end=0x"+Util.longToHex(textSectionEnd,8));
		elf2hexParams.add("--width=32");
        String projectDirectory = Globals.gProject.path;
        String outputFileName = files.getProgramFileName(".hex");
        // The input ELF path is placed under the project directory, while the default output name
        // is the bare program name with .hex until a memory initialization file replaces it.
        String inputFileName = projectDirectory + files.getProgramFileName(".elf");

		// getClass is compared exactly, so only a plain OnchipMemoryComponent passes, not a
		// subclass; .text placed in any other memory makes the conversion fail here.
		if(textSection.memoryConnection.getSlaveInterface().getComponent().getClass() != OnchipMemoryComponent.class)
		{
			Logger.info("Conversion failed: Current memory device cannot be initialized.", Logger.MSG_ERROR_COLOR);
			return false;
		}

		String memoryInitFile = ((OnchipMemoryComponent)textSection.memoryConnection.getSlaveInterface().getComponent()).getMemoryInitializationFileName();
		// When the on-chip memory names an init file, the output takes that name with directories
		// and extension dropped, and a leading $${FILENAME} is replaced by the system file's base
		// name. For example, /a/$${FILENAME}_ROM_bottom.hex with system file dir/mysys.qsys gives
		// mysys_ROM_bottom, so the output is the project directory plus mysys_ROM_bottom.hex.
		if (memoryInitFile != null && memoryInitFile.length()>0){
			// e.g. ${FILENAME}_ROM_bottom
			int lastSlash = memoryInitFile.lastIndexOf('/');
			memoryInitFile = memoryInitFile.substring(lastSlash+1);
			int lastDot = memoryInitFile.lastIndexOf('.');
			if(lastDot >= 0){
				memoryInitFile = memoryInitFile.substring(0, lastDot);
			}
			if (memoryInitFile.startsWith("$${FILENAME}")){
				// Replace the filename placeholder with the system's file name
				int endOfFirstCB = memoryInitFile.indexOf('}');
				memoryInitFile = memoryInitFile.substring(endOfFirstCB+1);
				String systemName = Globals.gProject.system.systemInfo.getSystemFilename();
				lastDot = systemName.lastIndexOf('.');
				lastSlash = systemName.lastIndexOf('/');
				// The system file name needs a dot after its last slash, since the base name is
				// cut between the two.
				memoryInitFile = systemName.substring(lastSlash+1, lastDot)+memoryInitFile;
			}
			outputFileName = projectDirectory + memoryInitFile + ".hex";
			outputFileName = Util.standardizePath(outputFileName, true);
		}
		elf2hexParams.add("--input="+inputFileName);
		elf2hexParams.add("--output="+outputFileName);
		boolean errorFound = false;
		try
		{
			String [] elf2hexParamsArray = elf2hexParams.toArray(new String[elf2hexParams.size()]);
			elf2hexProcBuilder = NiosIIShell.executeCommand(elf2hexParamsArray);
			elf2hexProc = elf2hexProcBuilder.start();
			Logger.info(NiosIIShell.combineCommandParts(elf2hexParamsArray), Logger.MSG_CMD_COLOR);
			in = new BufferedReader(new InputStreamReader(elf2hexProc.getInputStream()));

			Matcher m;
			Color cl;
			while ((line = in.readLine()) != null)
			{
				// Each output line is classified with the patterns shared with the GCC build.
				// Warnings and errors are told apart by the first capture group, linker errors
				// always count as errors, assembler message headers are hidden, and anything else
				// is shown as info.
				if ((m = ProgramTypeHasFiles.GCC_AS_WARN_ERROR.matcher(line)).matches())
				{
					String type = m.group(1);
					if (type != null && type.equalsIgnoreCase("warning"))
					{
						cl = Logger.MSG_WARNING_COLOR;
					}
					else
					{
						cl = Logger.MSG_ERROR_COLOR;
						// Any error line marks the conversion as failed, while the loop keeps
						// logging the remaining lines.
						errorFound = true;
					}
					Logger.info(line, cl);
				}
				else if (ProgramTypeHasFiles.GCC_LD_ERROR.matcher(line).matches())
				{
					Logger.info(line, Logger.MSG_ERROR_COLOR);
					errorFound = true;
				}
				else if (ProgramTypeHasFiles.AS_MESSAGES.matcher(line).matches())
				{
					// Assembler messages are not shown
				}
				else // Unexpected message
				{
					Logger.info(line, Logger.MSG_INFO_COLOR);
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			Logger.info("Error running elf2hex. ("+e+")", Logger.MSG_ERROR_COLOR);
			return false;
		}

		// The result rests only on the parsed output lines; the process exit value is not read
		// here.
		if (errorFound)
		{
			Logger.info("Conversion failed.", Logger.MSG_ERROR_COLOR);
			return false;
		}
		else
		{
			Logger.info("Converting program to a HEX file complete.", Logger.MSG_INFO_COLOR);
			return true;
		}
	}
}
