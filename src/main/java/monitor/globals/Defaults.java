/*
 * Holds the program's settings as string properties built up in three layers: the constructor
 * seeds built-in values, init loads a properties-format config file over them, and command-line
 * arguments whose names match known keys override both. After that, init creates the default
 * project. Getters return "" for a missing key and can parse booleans or a reload-dialog answer.
 * Architecture-specific options are stored under a prefix joined to the option name.
 */
package monitor.globals;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JOptionPane;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.project.Project;

public class Defaults
{
	public static final String PROJECT_NAME			= "project_name";
	public static final String DIRECTORY_PATH		= "project_path";
	public static final String ARCHITECTURE			= "architecture";
	public static final String SYSTEM				= "system";
	public static final String PRELOADER 			= "preloader";
	public static final String PROGRAM_TYPE			= "program_type";
	
    public static final String ASM_START_SYMBOL     = "asm_start_symbol";
	public static final String C_COMPILER_FLAGS		= "c_compiler_flags";
	public static final String C_LINKER_FLAGS		= "c_linker_flags";
	public static final String USE_SMALL_C_LIBRARY	= "use_small_c_lib";
	public static final String EMULATE_INSTR		= "emulate_instr";
	public static final String BSP_TCL_FILE			= "bsp_tcl_file";
	
	/**
	 * Each prefix is joined to an option name to form a per-architecture key, e.g. "niosII_" +
	 * "c_compiler_flags" gives "niosII_c_compiler_flags".
	 */
	public static final String ARM_A9_OPTIONS_PREFIX    = "arm_a9_";				// Arch ARM_A9
	public static final String NIOSII_OPTIONS_PREFIX    = "niosII_";				// Arch NIOSII
	
	
	public static final String ANSWER_FOR_RELOAD_FILE   = "answer_for_reload_file";
	public static final String START_IN_DIRECTORY		= "start_in_directory";
	public static final String SHOW_DEBUG_WINDOW		= "debug";
	
	/**
	 * Only these keys are looked up on the command line in parseCommandLineDefaults. A key loaded
	 * from the config file but missing here can't be overridden by an argument. Every key here is
	 * also seeded by the constructor.
	 */
	private static final String[] ALL_KEYS = { PROJECT_NAME, DIRECTORY_PATH, ARCHITECTURE, SYSTEM, PRELOADER,      
			  			                       PROGRAM_TYPE, ARM_A9_OPTIONS_PREFIX + ASM_START_SYMBOL, ARM_A9_OPTIONS_PREFIX + C_COMPILER_FLAGS,
			  			                       ARM_A9_OPTIONS_PREFIX + C_LINKER_FLAGS, NIOSII_OPTIONS_PREFIX + ASM_START_SYMBOL, NIOSII_OPTIONS_PREFIX + C_COMPILER_FLAGS, NIOSII_OPTIONS_PREFIX + C_LINKER_FLAGS,
			  			                       NIOSII_OPTIONS_PREFIX + USE_SMALL_C_LIBRARY, NIOSII_OPTIONS_PREFIX + EMULATE_INSTR, NIOSII_OPTIONS_PREFIX + BSP_TCL_FILE,
			  			                       ANSWER_FOR_RELOAD_FILE, START_IN_DIRECTORY, SHOW_DEBUG_WINDOW };
	
	
	/**
	 * Written in a fixed order (constructor, then config file, then command line), so a later
	 * source wins for the same key.
	 */
	private Properties defaults = new Properties();
	
	private Project defaultProject;
	
	/**
	 * getProperty gives null for an unknown key; mapping that to "" lets callers test isEmpty()
	 * without a null check.
	 */
	public String getDefault(String key)
    {
    	String ret = defaults.getProperty(key);
    	if(ret == null) return "";
        return ret;
    }
	
	public String getDefault(String prefix, String key)
	{
		return getDefault(prefix + key);
	}
	
	/**
	 * The text is passed to Util.convertToBoolean; an unknown key passes "".
	 */
	public boolean getDefaultAsBoolean(String key)
	{
		String property = getDefault(key);
		return Util.convertToBoolean(property);
	}
	
	public boolean getDefaultAsBoolean(String prefix, String key)
	{
		return getDefaultAsBoolean(prefix + key);
	}
	
    /**
     * Reads the raw property and leaves the name lookup to Architecture.getArchitectureByName;
     * with no override the stored value is the "" seeded by the constructor.
     */
    public Architecture getDefaultArchitecture()
    {
    	String property = defaults.getProperty(ARCHITECTURE);
    	return Architecture.getArchitectureByName(property);
    }
    
    public Project getDefaultProject()
    {
    	return defaultProject;
    }
    
    /**
     * The stored answer is trimmed and lower-cased before matching, so " Yes " or "Y" gives
     * YES_OPTION and "n" or "FALSE" gives NO_OPTION. Any other text, including the seeded "",
     * gives CANCEL_OPTION.
     */
    public int bypassReloadFileDialogWithAnswer()
    {
    	String def = defaults.getProperty(ANSWER_FOR_RELOAD_FILE);
    	if(def == null) return JOptionPane.CANCEL_OPTION;
    	def = def.trim().toLowerCase();
    	
    	if(def.equals("yes") || def.equals("y") || def.equals("true")) return JOptionPane.YES_OPTION;
    	else if(def.equals("no") || def.equals("n") || def.equals("false")) return JOptionPane.NO_OPTION;
    	
    	return JOptionPane.CANCEL_OPTION;
    }
    
	/**
	 * The order matters: the config file is read first so command-line values overwrite it, and
	 * the default project is created only after both sources are merged.
	 */
	protected void init(CommandLineArguments cmdLineArgs)
	{
		// An argument can name another config file; without one, "amp.config" is resolved relative
		// to the current working directory.
		String configPath = cmdLineArgs.getCmdLineArg("config-file", Constants.USER_CONFIG_DEFAULT_FILENAME);
		
		readConfigFileDefaults(configPath);
		
		parseCommandLineDefaults(cmdLineArgs);
        
        defaultProject = Project.CreateDefault();
	}
	
	private void readConfigFileDefaults(String configPath)
	{
		try
		{
			// The whole file is read into memory and decoded with the platform's default charset
			// before loading.
			String configContents = new String(Files.readAllBytes(Paths.get(configPath)));
			
			// Replace backslashes with forward slashes (for windows compatibility)
			defaults.load(new StringReader(configContents.replace("\\", "/")));
			
			// Runs only after the file loaded without an exception.
			validate();
		}
		catch(NoSuchFileException fnf)
		{
			// A missing config file is not treated as an error; the built-in values stay in
			// effect. Other exceptions are printed, and loading continues with whatever was
			// already stored.
			Logger.info("Configuration file: " + configPath + "\tCould not be opened.");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void parseCommandLineDefaults(CommandLineArguments cmdLineArgs)
	{
		// Iterate through all possible default keys
		for (String key : ALL_KEYS)
		{
			// Store all that exist in command line
			String value = cmdLineArgs.getCmdLineArg(key, null);	// No default value
			// An argument missing from the command line leaves the config-file or built-in value
			// untouched.
			if(value != null) defaults.setProperty(key, value);
		}
	}
	
	private void validate()
	{
		
	}
	
	/**
	 * Seeds every key in ALL_KEYS, so each one has a value even when no config file or argument
	 * supplies it. The constructor is protected so that Globals creates the single shared
	 * instance.
	 */
	protected Defaults()
	{
		defaults.put(PROJECT_NAME, "");
        defaults.put(DIRECTORY_PATH, "");
        defaults.put(ARCHITECTURE, "");
        defaults.put(SYSTEM, "");
        defaults.put(PRELOADER, "");
        
        defaults.put(PROGRAM_TYPE, "");
        // ARM A9 builds default to the _start entry symbol and debug-friendly -g -O1 compiler
        // flags, with no extra linker flags.
        defaults.put(ARM_A9_OPTIONS_PREFIX + ASM_START_SYMBOL, "_start");
        defaults.put(ARM_A9_OPTIONS_PREFIX + C_COMPILER_FLAGS, "-g -O1");
        defaults.put(ARM_A9_OPTIONS_PREFIX + C_LINKER_FLAGS, "");
        
        defaults.put(NIOSII_OPTIONS_PREFIX + ASM_START_SYMBOL, "_start");
        // Nios II builds add flags that keep functions in their own sections, annotate the
        // assembly, disable inlining and set cache behaviour for volatile data. The small C
        // library is off and instruction emulation is on by default.
        defaults.put(NIOSII_OPTIONS_PREFIX + C_COMPILER_FLAGS, "-g -O1 -ffunction-sections -fverbose-asm -fno-inline -mno-cache-volatile");
        defaults.put(NIOSII_OPTIONS_PREFIX + C_LINKER_FLAGS, "");
        defaults.put(NIOSII_OPTIONS_PREFIX + USE_SMALL_C_LIBRARY, "false");
        defaults.put(NIOSII_OPTIONS_PREFIX + EMULATE_INSTR, "true");
        defaults.put(NIOSII_OPTIONS_PREFIX + BSP_TCL_FILE, "");
        
        defaults.put(ANSWER_FOR_RELOAD_FILE, "");
        defaults.put(START_IN_DIRECTORY, "");
        defaults.put(SHOW_DEBUG_WINDOW, "false");        
	}
}
