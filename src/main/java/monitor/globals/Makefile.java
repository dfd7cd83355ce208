/*
 * Generates the makefile for the current global project and runs make targets on it through
 * NiosIIShell. write emits a fixed header and leaves the compilation rules to the project's
 * program object. It then runs the clean target. make regenerates the file first if it is missing,
 * runs make in the project directory, and sends its standard output to a logger the caller
 * chooses.
 */
package monitor.globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import monitor.Logger;
import monitor.host.NiosIIShell;
import monitor.project.Project;

public class Makefile
{
	public static enum Target
	{
		/**
		 * The name field is the literal target passed on the make command line.
		 */
		CLEAN("clean"),
		COMPILE("compile");
		
		public final String name;
		
		private Target(String name)
		{
			this.name = name;
		}

		/** Rules are written under the name make is run with. */
		@Override
		public String toString() { return name; }
	}
	
	/**
	 * Chooses which reader consumes make's output; only the compiler logger can report errors.
	 */
	public static enum LogMakefileOutput
	{
		USE_DEFAULT_LOGGER,
		USE_COMPILER_LOGGER
	}
	
	/**
	 * Returns false only when writing throws an IOException; the result of the clean run is not
	 * checked.
	 */
	public static boolean write()
	{
		FileWriter makefile = null;
		boolean success = true;
		
		// Make a local reference to the global project object just to save typing during command creation
		Project project      = Globals.gProject;
		String lineSeparator = System.lineSeparator();
		String makefileFN    = Globals.gProject.makefileFN;
		Logger.info("Writing the makefile: " + makefileFN, Logger.MSG_INFO_COLOR);
		
		try 
		{
			// FileWriter truncates any existing makefile, so each call rewrites it completely.
			makefile = new FileWriter(makefileFN);
			
			// Write header data
			makefile.write("# Created by the Intel FPGA Monitor Program");
			makefile.write(lineSeparator);
			makefile.write("# DO NOT MODIFY");
			makefile.write(lineSeparator);
			makefile.write(lineSeparator);  // Blank line
			
			makefile.write("############################################");
			makefile.write(lineSeparator);
			makefile.write("# Global Defines");
			makefile.write(lineSeparator);
			// Gives makefile rules a variable that holds a literal comma, for places where a bare
			// comma would separate function arguments.
			makefile.write("DEFINE_COMMA\t:= ,");
			makefile.write(lineSeparator);
			makefile.write(lineSeparator);  // Blank line

			makefile.write("############################################");
			makefile.write(lineSeparator);
			makefile.write("# Compilation Targets");
			makefile.write(lineSeparator);
			makefile.write(lineSeparator); // Blank line

			// Now allow the program type class to write the appropriate compilation commands
			project.program.writeMakefile(project.arch, makefile, lineSeparator);
			// Closed before make runs so that the file's contents are fully written when make
			// reads it.
			makefile.close();
			
			// Send the 'clean' command to the makefile
			make(Target.CLEAN, LogMakefileOutput.USE_DEFAULT_LOGGER);
		}
		catch (IOException e) 
		{
			success = false;
		}
		
		return success;
	}
	
	public static boolean make(Target target, LogMakefileOutput logType)
	{
		// If the file is missing, write recreates it. write then calls make only after the file
		// exists, so this recursion stops after one level.
		File makefile = new File(Globals.gProject.makefileFN);
		if(!makefile.exists() || !makefile.isFile())
		{
			Logger.info("Makefile file not found", Logger.MSG_INFO_COLOR);
			write();
		}
		
		// The ';' is a part of its own, so a path with spaces is quoted alone and the combined
		// command changes into the project directory before running make.
		String[] cmdArray = {"cd", Globals.gProject.path, ";", "make", target.name};
		
		boolean errorFound = false;
		
		try
		{
			ProcessBuilder ampProcBuilder  = NiosIIShell.executeCommand(cmdArray);
			Process ampProc				   = ampProcBuilder.start();	
			Logger.info(NiosIIShell.combineCommandParts(cmdArray), Logger.MSG_CMD_COLOR);	// TODO: Should the cmdArray parts be separated?
			// Only the process's standard output is read here.
			BufferedReader in              = new BufferedReader(new InputStreamReader(ampProc.getInputStream()));
			
			switch(logType)
			{
				case USE_DEFAULT_LOGGER:
					errorFound = logOutput(in);
					break;
				case USE_COMPILER_LOGGER:
					// The program type parses the compiler output, and its error flag becomes
					// make's return value.
					errorFound = Globals.gProject.program.type.logCompilerOutput(in);
					break;
			}
			in.close();
			return errorFound;
		}
		catch (Exception e)
		{
			Logger.info("Error running 'make " + target.name + "'. (" + e + ")", Logger.MSG_ERROR_COLOR);
			return true;
		}
	}
	
	/**
	 * Logs every line until end of stream and always reports that no error was found.
	 */
	public static boolean logOutput(BufferedReader in) throws IOException
	{
		String line;
		
		while ((line = in.readLine()) != null)
		{
			Logger.info(line, Logger.MSG_INFO_COLOR);
		}
		
		return false;
	}
	
	private Makefile() {}
}
