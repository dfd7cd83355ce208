/*
 * Builds the Nios II debugger's source-code map by running objdump, with disassembly and
 * interleaved source, on the project's ELF file and parsing its output line by line. Plain source
 * lines are collected until an instruction line appears. They are then stored in the inherited
 * sourceCodeMap under that instruction's address, so each block maps to the instruction that
 * follows it. Lines starting with objdump's error prefix are logged and make the import report
 * failure.
 */
package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;

public class NSourceCode extends SourceCode
{
	public NSourceCode(Debugger debugger)
	{
		super(debugger);
	}
	
	//******************************************************************************************
	// METHOD: importSourceCode
	//******************************************************************************************
	public boolean importSourceCode()
	{
		// Get the program
		Program program = Globals.gProject.program;
		if(program == null)
			return false;
		
		// Get the path to the elf file
		String elfFileName = program.type.getELFFilePath();
		if(elfFileName == null || elfFileName.equals(""))
			return false;
		
		try
		{
			// Create the objdump process
			File elfFile = new File(elfFileName);
			// objdump runs with the ELF file's folder as its working directory.
			ProcessBuilder objdumpProcBuilder = NiosIIShell.executeCommand(composeObjdumpExecCommand(elfFileName));
			objdumpProcBuilder.directory(elfFile.getParentFile());
			Process objdumpProc = objdumpProcBuilder.start();
			
			// Read the output
			BufferedReader objdumpIn = new BufferedReader(new InputStreamReader(objdumpProc.getInputStream()));
			boolean error = false;
			
			// Read the first 3 lines of the objdump output to check for errors
			String line = objdumpIn.readLine();
			// Only the first three lines are checked here; after the loop, line already holds the
			// fourth line, which the main loop handles first.
			for(int i = 0; i < 3 && line != null; line = objdumpIn.readLine(), i++)
			{
				if(OBJDUMP_OUTPUT_ERROR.matcher(line).lookingAt())
				{
					Logger.error(line);
					error = true;
				}
			}
			
			// Initialize temporary array for the lines belonging to one source code block
			List<String> lines = new ArrayList<String>();
			while(line != null)
			{
				Matcher matcher;
				
				// Instruction lines are never stored themselves; they only close the pending
				// block, and with no pending lines they add nothing. Example: '    1000:\t00400034
				// \tmovhi' gives group 1 '1000', keying the block at address 4096.
				if(!error && (matcher = OBJDUMP_OUTPUT_INSTRUCTION.matcher(line)).lookingAt())
				{
					if(lines.size() > 0)
					{
						// Put the source code block into the general data structure
						BigInteger address = new BigInteger(matcher.group(1), 16);
						sourceCodeMap.put(address, lines.toArray(new String[lines.size()]));
						lines.clear();
					}
				}
				else
					// Symbol labels are skipped
					if(!error && (matcher = OBJDUMP_OUTPUT_LABEL.matcher(line)).lookingAt())
						;
					else		
						if((matcher = OBJDUMP_OUTPUT_SECTION_LABEL.matcher(line)).lookingAt())
							objdumpIn.readLine();
						else
							if((matcher = OBJDUMP_OUTPUT_ERROR.matcher(line)).lookingAt())
							{
								Logger.error(line);
								error = true;
							}
							else
								if(!error)
								{
									line = TAB_PATTERN.matcher(line).replaceAll("    ");
									lines.add(line);
								}
				
				line = objdumpIn.readLine();
			}
			
			objdumpIn.close();
			return !error;
		}
		catch(Exception e)
		{
			Logger.error("ERROR: Error running nios2-elf-objdump. (" + e + ")");
			e.printStackTrace();
			return false;
		}
	}
	
	//******************************************************************************************
	// METHOD: composeObjdumpExecCommand
	//******************************************************************************************
	private static String[] composeObjdumpExecCommand(String elfFileName)
	{
		return new String[] {"nios2-elf-objdump", "-d", "-S", elfFileName};
	}
	
	//******************************************************************************************
	// OBJDUMP PATTERNS
	//******************************************************************************************
	private final static Pattern OBJDUMP_OUTPUT_SECTION_LABEL
		= Pattern.compile("^Disassembly of section (.+?):$");
	private final static Pattern OBJDUMP_OUTPUT_LABEL
		= Pattern.compile("^[a-fA-F0-9]{8} <[\\w.-]+>:$");
	/**
	 * Requires leading whitespace, a hex address of up to eight digits, a colon, a tab, an
	 * eight-digit word, one whitespace character and a tab; group 1 is the address.
	 */
	private final static Pattern OBJDUMP_OUTPUT_INSTRUCTION
		= Pattern.compile("^\\s+([a-fA-F0-9]{1,8}):\t[a-fA-F0-9]{8}\\s\t");
	private final static Pattern OBJDUMP_OUTPUT_ERROR
		= Pattern.compile("^nios2-elf-objdump: ");
	private final static Pattern TAB_PATTERN
		= Pattern.compile("\t");
}
