/*
 * Builds programs that depend on a generated board support package. compile first asks
 * generateBSPRequired whether the BSP directory under the project path is missing or out of date.
 * If so, it regenerates the BSP with nios2-bsp, then runs nios2-app-generate-makefile and make
 * through NiosIIShell, and finally calls generateSRECFile. Staleness is decided by comparing an
 * MD5 of the system's .sopcinfo file with the hash that generateBSP writes into the BSP directory
 * after a successful run. Project path, system, CPU, files and options all come from
 * Globals.gProject, and compile returns false at the first failing stage.
 */
package monitor.project.program.types;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.debugger.objdump.CObjdump;
import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.host.HostMachineInfo;
import monitor.host.NiosIIShell;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptionsType;

/**
 * @brief Program that requires BSP generation (e.g. characterized by having a BSP Tcl file and generated makefile/settings.)
 */
public abstract class ProgramTypeBSP extends ProgramTypeHasOptions
{
    /* Constants */
	public static final String NAME = "Program with Device Driver Support";
	public static final String DESCRIPTION = "Lets you specify a program written in the C, " +
			"C++, and/or assembly languages, with support for device drivers. Such a program makes use of " +
			"the Nios II software build tools to generate a board support package (BSP) for the " +
			"currently-selected system, and a series of makefiles that are then used to compile the program. " +
			"The Intel FPGA Monitor Program automates this whole process, but allows the user to specify " +
			"a custom Tcl script if advanced customization is required.";
    
	public static final String FILE_EXTENSION_TEXT = "C, C++, and Assembly files (*.c, *.cpp, *.cxx, *.cc, *.s, *.S)";
	public static final String[] FILE_EXTENSIONS = { "c", "cpp", "cxx", "cc", "s", "S" };
	
    /**
     * Name of the file inside the BSP directory that holds the MD5 of the .sopcinfo file the BSP
     * was last generated from; generateBSP writes it as one line and generateBSPRequired compares
     * only that first line.
     */
    public static final String BSP_HASH_FILENAME = "Monitor_Program_SOPCINFO_Hash";
    
    /* Private Constants */
    private static final String TCL_SET_SETTING = "set_setting";
    /**
     * This key is used twice: generateBSP passes it to nios2-bsp with --set, and
     * readOptimizationLevelFromTclScript looks for it as the second token of a set_setting line in
     * the user's Tcl script.
     */
    private static final String TCL_HAL_CFLAG_OPT_LEVEL = "hal.make.bsp_cflags_optimization";
    /**
     * A matching script line needs at least three whitespace-separated tokens: set_setting, the
     * key and the value.
     */
    private static final int TCL_MIN_TOKEN_COUNT_OPT_LEVEL = 3;
    /**
     * Fallback level used when no script path is set, the file is missing or unreadable, no
     * matching line exists, or the value is not -O0 to -O3.
     */
    private static final String TCL_DEFAULT_OPT_LEVEL = "-O1";
    
    /* Constructors */
    protected ProgramTypeBSP(ProgramOptionsType optionsType)
    {
    	super(NAME, DESCRIPTION, optionsType);
    }
    
    /* Methods */
    @Override protected String getFileExtensionText() { return FILE_EXTENSION_TEXT; }
    @Override public String[] getFileExtensions() { return FILE_EXTENSIONS; }
    
    @Override public boolean usesBSPTclFile() { return true; }
    @Override public boolean usesMakefile() { return false; }
    
    /**
     * The result is appended directly to Globals.gProject.path when building absolute paths.
     * compile passes it unchanged to --bsp-dir because that command runs after a cd into the
     * project directory.
     */
    public String getBSPDirectoryName() { return Util.standardizePath("BSP", false); }
    
    /**
     * Returns true as soon as any check fails: settings.bsp absent, .sopcinfo absent, hash file
     * absent, MD5 not computable, hash file unreadable, or its first line differing from the
     * current MD5. Only an exact match of stored and current hash returns false, so any doubt
     * leads to regeneration.
     */
    private boolean generateBSPRequired()
    {
        final String projectDirectory = Globals.gProject.path;
        final String systemInfoFileName = Globals.gProject.system.systemInfo.getSystemFilename();
        
        // Check for the BSP settings file
        if(!Util.isFile(Util.standardizePath(projectDirectory + getBSPDirectoryName() + "settings.bsp", true)))
        	return true;
        
        // Check for SOPCINFO file
        String sopcFileName = systemInfoFileName;
        // The .sopcinfo name is the system file name with its extension replaced, stripped only
        // when the last dot follows the last '/'. For example, top.qsys becomes top.sopcinfo,
        // while my.dir/top has its dot before the slash and becomes my.dir/top.sopcinfo.
        final int lastDot   = sopcFileName.lastIndexOf('.');
        final int lastSlash = sopcFileName.lastIndexOf('/');
        if(lastDot > lastSlash)
        	sopcFileName = sopcFileName.substring(0, lastDot);
        sopcFileName = sopcFileName + ".sopcinfo";
        if(!Util.isFile(sopcFileName))
        	return true;
        
        // Check the hash of the SOPCINFO against that stored in the project directory
        final String hashFileName = Util.standardizePath(projectDirectory + getBSPDirectoryName() + BSP_HASH_FILENAME, true);
        if(!Util.isFile(hashFileName))
            return true;
        
        final String sopcinfoHash = Util.computeFileMD5(sopcFileName);
        if(sopcinfoHash == null)
        	return true;
        
        BufferedReader in = null;
        boolean regenerateBSP = false;
        try
        {
            in = new BufferedReader(new FileReader(hashFileName));
            // An empty hash file yields a null line, which never equals the computed hash, so it
            // also triggers regeneration.
            String line = in.readLine();
            
            if (!sopcinfoHash.equals(line))
            	regenerateBSP = true;
        }
        catch(IOException e)
        {
        	regenerateBSP = true;
        }
        finally
        {
        	if(in != null)
        	{
        		// A close failure is ignored because the decision is already made.
        		try { in.close(); } catch(IOException f) { }
        	}
        }
        return regenerateBSP;
    }
    
    /**
     * Runs nios2-bsp for the current system and CPU, logging its output. It returns false without
     * writing the hash file on a missing .sopcinfo, an exception while starting or reading the
     * process, or a failure line in the output, so the next compile tries again. On success it
     * records the new hash and deletes the old ELF and SREC files.
     */
    public boolean generateBSP()
    {
        Logger.info("Generating board support package (BSP)...");
        
        // On Windows the tool path is converted to POSIX form before being handed to NiosIIShell.
        String nios2_bsp = Globals.gHost.getNiosRootDir("sdk2/bin/nios2-bsp", true);
        if (HostMachineInfo.osName.contains("windows"))
        	nios2_bsp = NiosIIShell.convertDosPathToPosix(nios2_bsp);

        List<String> bspBuildCmd = new ArrayList<String>();
        bspBuildCmd.add(nios2_bsp);
        bspBuildCmd.add("HAL");
        
        String   projectDirectory = Globals.gProject.path;
        String   systemInfoFileName = Globals.gProject.system.systemInfo.getSystemFilename();
        int      lastDot;
        int      lastSlash;
        String   sopcFileName = systemInfoFileName;
        
        lastDot   = sopcFileName.lastIndexOf('.');
        // Same derivation as in generateBSPRequired, except that the separator searched for here
        // is File.separatorChar.
        lastSlash = sopcFileName.lastIndexOf(File.separatorChar);
        
        if (lastDot > lastSlash)
            sopcFileName = sopcFileName.substring(0, lastDot);
        sopcFileName = sopcFileName + ".sopcinfo";

        bspBuildCmd.add('"' + projectDirectory + getBSPDirectoryName() + '"');
        if (Util.isFile(sopcFileName))
        	bspBuildCmd.add('"' + sopcFileName + '"');
        else
        {
        	// Nothing is run and no hash is written when the .sopcinfo file is missing.
        	Logger.error("ERROR: Cannot find the .sopcinfo file in the system directory. Re-generate the SOPC Builder system using Quartus II 8.0 or later.");
            return false;
        }

        // C++ support is enabled if any program file ends in .cpp, .cxx or .cc. The comparison is
        // case-sensitive, so main.cc sets it while MAIN.CC does not, and names without a dot are
        // skipped.
        boolean cpp = false;
        ProgramFiles files = Globals.gProject.program.files;
        for (ProgramFiles.ProgramFile file : files)
        {
            lastDot = file.name.lastIndexOf('.');
            if (lastDot > -1)
            {
                String ext = file.name.substring(lastDot).trim();
                if (ext.equals(".cpp") || ext.equals(".cxx") || ext.equals(".cc"))
                {
                    cpp = true;
                    break;
                }
            }
        }
        bspBuildCmd.add("--set");
        bspBuildCmd.add("hal.enable_c_plus_plus");
        // String.valueOf turns the flag into the text true or false used as the setting value.
        bspBuildCmd.add(String.valueOf(cpp));

        // The BSP is always built with the default optimization level.
        bspBuildCmd.add("--set");
        bspBuildCmd.add(TCL_HAL_CFLAG_OPT_LEVEL);
        bspBuildCmd.add(TCL_DEFAULT_OPT_LEVEL);
        
        String tclFileName = Globals.gProject.program.options.bspTclFileName;
        // The user's Tcl script is passed with --script only when a path is set and the file
        // exists; otherwise the BSP comes from the command-line settings alone.
        if ((tclFileName != null) && (Util.isFile(tclFileName)))
        {
            bspBuildCmd.add("--script");
            bspBuildCmd.add('"' + tclFileName + '"');
        }

        bspBuildCmd.add("--cpu-name");
        bspBuildCmd.add(Globals.gProject.system.cpu.getName());

        String[] bspBuildCmdArray = bspBuildCmd.toArray(new String[bspBuildCmd.size()]);
        ProcessBuilder bspBuilder = NiosIIShell.executeCommand(bspBuildCmdArray);

        try
        {
            Process bspBuildProcess = bspBuilder.start();
            Logger.info(NiosIIShell.combineCommandParts(bspBuildCmdArray), Logger.MSG_CMD_COLOR);

            BufferedReader in = new BufferedReader(new InputStreamReader(bspBuildProcess.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
            {
                // The first line that starts with ERROR or Warning, or reports a failed nios2-bsp
                // or a missing bash command, is logged in the error color and ends the method with
                // false. A warning therefore also counts as failure and leaves the hash unwritten.
                if (line.startsWith("ERROR") || line.startsWith("Warning") ||
                    (line.startsWith("nios2-bsp") && line.endsWith("failed")) ||
                    (line.startsWith("/usr/bin/bash") && line.endsWith("command not found")))
                {
                    Logger.info(line, Logger.MSG_ERROR_COLOR);
                    in.close();
                    return false;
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
        	// Any exception while starting the process or reading its output is reported and
        	// treated as failure.
        	Logger.info("Error generating board support package (BSP). (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }

        // The hash is written only after the tool finished without a failure line. An IOException
        // while writing is dropped, and the method still goes on to report success.
        String bspHash = Util.computeFileMD5(sopcFileName);
        String fileName = Util.standardizePath(projectDirectory + getBSPDirectoryName() + BSP_HASH_FILENAME, true);
        PrintWriter out = null;
        
        try
        {
            out = new PrintWriter(new FileWriter(fileName));
            out.println(bspHash);
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (out != null)
            {
            	out.close();
            }
        }

        /* Force re-compiling the ELF */
        String elfFile = getELFFilePath();
        // Removing the ELF and SREC means neither survives from before the BSP change; null or
        // empty paths are skipped and the delete results are not checked.
        if (elfFile != null && elfFile.length() > 0)
            (new File(elfFile)).delete();
        String srecFile = getSRECFilePath();
        if (srecFile != null && srecFile.length() > 0 )
            (new File(srecFile)).delete();
        
        Logger.info("Generating board support package (BSP) complete.", Logger.MSG_INFO_COLOR);
        return true;
    }
    
    /**
     * Four stages run in order, each able to end the build with false: BSP regeneration when
     * generateBSPRequired asks for it, makefile generation, make, and SREC generation from the
     * resulting ELF.
     */
    @Override
    protected boolean compile(boolean clean)
    {
        // Regenerate the BSP if it is missing or out of date
        if (generateBSPRequired())
        {
            if (!generateBSP())
                return false;
        }

        Logger.info("Generating application makefile...");

        String projectDirectory = Globals.gProject.path;

        // Each command is a token list forming one shell line: cd into the project directory, the
        // ; separator, then the tool. Relative paths such as the BSP directory therefore resolve
        // against the project.
        List<String> nios2app = new ArrayList<String>();
        nios2app.add("cd");
        nios2app.add('"' + projectDirectory + '"');
        nios2app.add(";");
        nios2app.add("nios2-app-generate-makefile");
        nios2app.add("--bsp-dir");
        nios2app.add(getBSPDirectoryName());
        nios2app.add("--set");
        nios2app.add("OBJDUMP_INCLUDE_SOURCE");
        nios2app.add("1");
        nios2app.add("--set");
        nios2app.add("APP_CFLAGS_OPTIMIZATION");
        // The application optimization level is read from the user's Tcl script on every compile,
        // whereas generateBSP puts the default level on the BSP command line.
        nios2app.add(readOptimizationLevelFromTclScript());
        nios2app.add("--src-files");
        ProgramFiles files = Globals.gProject.program.files;
        for (ProgramFiles.ProgramFile file : files)
        {
            // Only files of type SOURCE are passed to --src-files; other project files are left
            // out.
            if (file.type == ProgramFiles.FileType.SOURCE)
                nios2app.add('"' + file.absolute + '"');
        }

        String outputFileName = getELFFilePath();
        nios2app.add("--elf-name");
        nios2app.add('"' + outputFileName + '"');

        String[] appBuildCmdArray = nios2app.toArray(new String[nios2app.size()]);
        ProcessBuilder appBuilder = NiosIIShell.executeCommand(appBuildCmdArray);

        try
        {
            Process appBuildProcess = appBuilder.start();
            Logger.info(NiosIIShell.combineCommandParts(appBuildCmdArray), Logger.MSG_CMD_COLOR);

            BufferedReader in = new BufferedReader(new InputStreamReader(appBuildProcess.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
            {
                // Same failure test as in generateBSP, plus any line starting with make that
                // contains Error; the first such line stops the build.
                if (line.startsWith("ERROR") || line.startsWith("Warning") ||
                        (line.startsWith("nios2-bsp") && line.endsWith("failed")) ||
                        (line.startsWith("make") && line.indexOf("Error") != -1) ||
                        (line.startsWith("/usr/bin/bash") && line.endsWith("command not found")))
                {
                    Logger.info(line, Logger.MSG_ERROR_COLOR);
                    in.close();
                    return false;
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
            Logger.info("Error generating application makefile. (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }

        // make runs in the same directory as the makefile generation step.
        String[] makeCmdArray = {"cd", '"' + projectDirectory + '"', ";", "make"};
        ProcessBuilder makeBuilder = NiosIIShell.executeCommand(makeCmdArray);

        boolean errorFound = false;
        try
        {
            Process makeBuildProcess = makeBuilder.start();
            Logger.info(NiosIIShell.combineCommandParts(makeCmdArray), Logger.MSG_CMD_COLOR);

            BufferedReader in = new BufferedReader(new InputStreamReader(makeBuildProcess.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
            {
                Matcher m;

                // A make line containing Error stops at once. Compiler and linker errors only set
                // errorFound, so every diagnostic of the run is still logged before the build is
                // declared stopped.
                if (line.startsWith("make") && line.indexOf("Error") != -1)
                {
                    Logger.info(line, Logger.MSG_ERROR_COLOR);
                    in.close();
                    return false;
                }

                else if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches())
                {
                    String type;
                    Color cl;
                    // A GCC_AS_WARN_ERROR match counts as a warning only when its first group
                    // reads warning in any case; any other or absent group counts as an error.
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
                    // Lines matching AS_MESSAGES are dropped from the log.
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
            Logger.info("Error building application. (" + e + ")", Logger.MSG_ERROR_COLOR);
            return false;
        }

        if (errorFound)
        {
            Logger.info("Building application stopped.", Logger.MSG_ERROR_COLOR);
            return false;
        }
        else
        {
            // Even without error lines the build fails if the ELF file is absent; otherwise the
            // result is that of generateSRECFile.
            File elfFile = new File(outputFileName);
            if (elfFile.exists() && elfFile.isFile())
            {
                Logger.info("ELF generated at " + outputFileName + ".",
                        Logger.MSG_INFO_COLOR);
                return generateSRECFile();
            }
            return false;
        }
    }

    /**
     * @return The string value of bsp_cflag_optimization
     */
    private String readOptimizationLevelFromTclScript()
    {
        // Scans the script line by line, splitting each trimmed line on whitespace, and returns on
        // the first set_setting line for the optimization key. For example, a value of -O2 yields
        // -O2, while -Os, or -O2 with characters attached, fails the -O[0-3] check and yields -O1.
        // Any exception while reading also falls back to -O1.
        String tclScriptPath = Globals.gProject.program.options.bspTclFileName;

        if (tclScriptPath != null)
        {
            File tclFile = new File(tclScriptPath);
            if (tclFile.exists() && tclFile.isFile())
            {
                // Read from the Tcl file the token containig the bsp level
                try (BufferedReader reader = new BufferedReader(new FileReader(tclFile)))
                {
                    String line;
                    while((line = reader.readLine()) != null)
                    {
                        // An empty line splits into one empty token and is skipped by the length
                        // check.
                        String[] list = line.trim().split("\\s+");
                        if (list != null && list.length >= TCL_MIN_TOKEN_COUNT_OPT_LEVEL)
                        {
                            if (list[0].equals(TCL_SET_SETTING))
                            {
                                if (list[1].equals(TCL_HAL_CFLAG_OPT_LEVEL))
                                {
                                    // Check the flag value with an expression
                                    return list[2].matches("-O[0-3]") ? list[2] : TCL_DEFAULT_OPT_LEVEL;
                                }
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }
        return TCL_DEFAULT_OPT_LEVEL;
    }

    @Override public Objdump getObjectDump()
    {
    	// The disassembly is taken from the ELF at getELFFilePath.
    	return new CObjdump(Globals.gProject.arch, getELFFilePath());
    }
}
