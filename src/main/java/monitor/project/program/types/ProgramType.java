/*
 * Defines the base for the kinds of program a project can hold. Each kind reports its file
 * extensions, its configuration switches (start symbol, compiler and linker flags, linker
 * sections, options) and its default files, and it supplies its own compile step, makefile targets
 * and disassembler command. Most switches here default to false or null, so a subclass turns on
 * only what it overrides. Output paths are built from the global project: its folder plus a file
 * name taken from the program's files, with the architecture's ELF extension or ".srec".
 * compileGlobalProgram is the entry point: it checks the global program and sends it to either the
 * makefile build or the subclass compile.
 */
package monitor.project.program.types;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.samples.SampleSystem;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.program.LinkerSections;
import monitor.project.program.Program;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptions;
import monitor.project.program.ProgramOptionsType;

/**
 * This is an abstract class that should be extended in subclasses. Each
 * subclass encapsulates the options that have to be specified and the compilation
 * required to get the program to run on the target development board.
 */
public abstract class ProgramType {

    /**
     * Display name; toString returns it, so it is also the text shown wherever the type is listed.
     */
    public final String name;
    public final String description;

    // Program options type. May be null if the program type has no options.
    public final ProgramOptionsType optionsType;

    /**
     * Types built through this constructor have a null optionsType.
     */
    protected ProgramType(String name, String description) {
        this.name = name;
        this.description = description;
        optionsType = null;
    }

    protected ProgramType(String name, String description,
            ProgramOptionsType optionsType) {
        this.name = name;
        this.description = description;
        this.optionsType = optionsType;
    }

    public String toString() {
        return name;
    }

    /*
     * This method should return false if no source files are required for the
     * program
     */
    public boolean requiresFiles() {
        return false;
    }

    /*
     * Returns the maximum number of files for the program
     */
    public int fileLimit() {
        return 0;
    }

    /*
     * Retrieves the FileExtensionFilter object that corresponds to the
     * file extensions (and text) of the current ProgramType.
     * @returns the appropriate FileExtensionFilter object.
     *          Null, if the program type has no file extensions.
     */
    public final FileExtensionFilter getFileExtensionFilter () {
        // Only the extensions decide whether a filter is built; the text is passed through as
        // given.
        String fileExtText = getFileExtensionText();
        String fileExts[] = getFileExtensions();
        if (fileExts == null)
            return null;
        return new FileExtensionFilter(fileExtText, fileExts);
    }

    public ProgramFiles getDefaultFiles(String projectPath) {
        // Same as the two-argument form with no sample system.
        return getDefaultFiles(null, projectPath);
    }
    
    public ProgramFiles getDefaultFiles(SampleSystem sampleSystem,
                                        String projectPath) {
        // The base type has no default files; subclasses that offer them override this.
        return null;
    }
    
    public ProgramFiles getLibFiles(Project project) {
        return null;
    }
    
    public String getSourceFilesTitleMsg() {
        return "";
    }

    protected abstract String getFileExtensionText();
    public abstract String[] getFileExtensions();

    // Returns the existing File for the current ELF file, if it has been already generated,
    // null otherwise.
    public File getELFFileIfExists() {
        // A null or empty path is treated as "no ELF yet" rather than being turned into a File.
        String elfFileName = getELFFilePath();
        if (elfFileName == null || elfFileName.equals(""))
            return null;

        File elfFile = new File(elfFileName);
        // A directory with the same name does not count; only an existing regular file is
        // returned.
        if (elfFile.exists() && elfFile.isFile())
            return elfFile;

        return null;
    }

    // ELF path
    public String getELFFilePath() {
        // The folder and the file name are joined with no separator added, so gProject.path must
        // already end with one for the ELF to land inside the project folder.
        return Globals.gProject.path + getELFFileName();
    }

    // SREC path
    public String getSRECFilePath() {
        return Globals.gProject.path + getSRECFileName();
    }

    // Returns the name of the ELF file that will be generated by
    // the active program type.
    protected String getELFFileName() {
        // The extension comes from the project's architecture, so the ELF name differs by target
        // while the SREC name always ends in ".srec".
        return getProgramFileName(Globals.gProject.arch.getELFExtension());
    }

    public String getSRECFileName() {
        return getProgramFileName(".srec");
    }

    private String getProgramFileName(String ext) {
        // Both ELF and SREC names come from the program files of the global project, so
        // Globals.gProject.program must be set before any path getter is called.
        return Globals.gProject.program.files.getProgramFileName(ext);
    }

    /*
     * This method should return true if options are required for the program type
     */
    public boolean requiresOptions() {
        return false;
    }

    public ProgramOptions getDefaultOptions() {
        return null;
    }

    /*
     * This method should return true if the configuration phase requires a start symbol
     * for the program
     */
    public boolean usesStartSymbol(){
        return false;
    }

    /*
     * This method should return true if the configuration phase should support specifying
     * custom compiler flags
     */
    public boolean usesCompilerFlags() {
        return false;
    }

    /*
     * This method should return true if the configuration phase should support specifying
     * custom linker flags
     */
    public boolean usesLinkerFlags() {
        return false;
    }

    /*
     * This method should return true if the configuration phase requires specifying
     * whether the System Library should be generated as a small or regular C Library
     */
    public boolean usesSmallCLibrary() {
        return false;
    }

    /*
     * This method should return true if the configuration phase requires specifying whether
     * unimplemented instructions should be emulated in software
     */
    public boolean usesEmulateUnimplInstructions() {
        return false;
    }

    /*
     * This method should return true if the configuration phase requires specifying
     * the custom TCL script for the BSP
     */
    public boolean usesBSPTclFile() {
        return false;
    }

    /*
     * This method should return true if the configuration phase should display the
     * Linker Sections panel
     */
    public boolean requiresLinkerSections() {
        return false;
    }

    public LinkerSections getDefaultLinkerSections() {
        return null;
    }
    
    /*
     * This method should return the path of the linker script for the program.
     * If it returns null default linker sections file is used.
     */
    public String getLinkerScript() {
        return null;
    }

    /*
     * Returns whether the current program files are characterized as compilable.
     * */
    public boolean isCompilable(ProgramFiles files) {
        // The base type is never compilable, so compileGlobalProgram returns false for it unless a
        // subclass overrides this.
        return false;
    }

    /*
     * Returns true if the current program type's linking uses the same compiler as the compile step.
     * False, otherwise (i.e. default linking).
     */
    public boolean usesCompilerForLinking() {
        return false;
    }

    /*
    * This method should be overridden by subclasses and be responsible for writing
    * program-specific targets in Makefile.
    */
    public abstract boolean writeMakefileTargets(FileWriter makefile, String lineSeparator)
                                                    throws IOException;

    /*
    * Invokes compile() on the active program type of the global (current) project.
    * */
    public static boolean compileGlobalProgram(boolean clean) {
        Program program;
        // Returns false when there is no global program or its files are not compilable. Otherwise
        // it picks the makefile build when usesMakefile is true, and the subclass compile
        // otherwise.
        if ((program = Globals.gProject.program) != null &&
                program.type.isCompilable(program.files)) {
            if (program.type.usesMakefile())
                return program.type.makefileCompile(clean);
            return program.type.compile(clean);
        }
        else
            return false;
    }

    /*
     * Compiles the active program type of the global (current) Project.
     * @param clean Whether all programs should be cleaned before compile (applies to Makefile compile).
     * @return true, in case of succesful compilation, false, otherwise
     */
    protected abstract boolean compile(boolean clean);

    /**
     * Whether the program type requires a makefile for compilation
     */
    public boolean usesMakefile() {
        return false;
    }

    /**
     * Launches the makefile compilation process for the active program type.
     *
     * @param clean Whether all programs should be cleaned before compile (applies to Makefile compile).
     * @return true, in case of successful compilation, false, otherwise.
     */
    private boolean makefileCompile(boolean clean) {
        // Each make call's result is ORed into an error flag, so one failing target is enough to
        // report failure.
        boolean errorFound = false;
        // With clean set, the CLEAN target runs first and logs to the default logger.
        if (clean)
            errorFound |= Makefile.make(Makefile.Target.CLEAN, Makefile.LogMakefileOutput.USE_DEFAULT_LOGGER);
        // COMPILE runs even when CLEAN failed, and its output goes to the compiler logger, which
        // is where logCompilerOutput is meant to handle it.
        errorFound |= Makefile.make(Makefile.Target.COMPILE, Makefile.LogMakefileOutput.USE_COMPILER_LOGGER);
        return !errorFound;
    }

    /**
     * Logs the output of the makefile compile process, handling it appropriately for the active program type.
     * @param in BufferedReader to read the compile output from.
     * @return true, in case of successful compilation and linkage, false, otherwise.
     * @throws IOException in case of failure to log compiler output.
     */
    public boolean logCompilerOutput(BufferedReader in) throws IOException {
        // By default the output is handed straight to the Makefile logger; a subclass can override
        // this to read tool output its own way.
        return Makefile.logOutput(in);
    }

    /**
     * Composes an objdump command for the current program type. The Objdump object will be later
     * used for invoking the disassembler.
     * @return Objdump object.
     */
    public abstract Objdump getObjectDump();
}
