/*
 * Fills the inherited symbol tables by running nm on the project's ELF file and splitting each
 * output line into an address, a type letter and a symbol name. Symbols of type t or T go into the
 * text maps and all others into the non-text maps, each kept both from name to address and from
 * address to name. nm's own error lines and unrecognised lines make the import report failure.
 */
package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Symbols;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;

public class NSymbols extends Symbols
{
	public NSymbols(Debugger debugger)
	{
		super(debugger);
	}
	
	//******************************************************************************************
	// METHOD: importSymbols
	//******************************************************************************************
	public boolean importSymbols()
	{
		// Get the program
		Program program = Globals.gProject.program;
		if(program == null || program.files == null)
			return false;
		
		// Get the path to the elf file
		String elfFileName = program.type.getELFFilePath();
		if(elfFileName == null || elfFileName.equals(""))
			return false;
		
		try
		{
			// Create the nm process
			Process nmProc = NiosIIShell.executeCommand(composeNmExecCommand(elfFileName)).start();
			
			// Read the output
			BufferedReader nmIn = new BufferedReader(new InputStreamReader(nmProc.getInputStream()));
			String line;
			boolean success = true;
			while((line = nmIn.readLine()) != null)
			{
				// Parse the line
				Matcher m = NM_OUTPUT_PATTERN.matcher(line);
				if(m.matches())
				{
					// An undefined symbol has a blank address field and nothing to map
					if(m.group(1).isBlank())
						continue;
					BigInteger address = new BigInteger(m.group(1), 16);
					String symbol = m.group(3);
					// Example: '00001000 T main' gives address 4096, type T and name main, so main
					// lands in both text maps.
					if(m.group(2).equalsIgnoreCase("t"))
					{
						textSymToAddrMap.put(symbol, address);
						textAddrToSymMap.put(address, symbol);
					}
					else
					{
						nonTextSymToAddrMap.put(symbol, address);
						nonTextAddrToSymMap.put(address, symbol);
					}
				}
				else
					if(NM_ERROR_PATTERN.matcher(line).matches())
					{
						Logger.error(line);
						success = false;
					}
					else
					{
						Logger.error("ERROR: Output from nios2-elf-nm does not match expected pattern. (" + line + ")");
						success = false;
						break;
					}
			}
			
			nmIn.close();
			return success;
		}
		catch(Exception e)
		{
			Logger.error("ERROR: Error running nios2-elf-nm. (" + e + ")");
			return false;
		}
	}

	//******************************************************************************************
	// METHOD: composeNmExecCommand
	//******************************************************************************************
	private static String[] composeNmExecCommand(String elfFileName)
	{
		return new String[] {"nios2-elf-nm", "-p", elfFileName};
	}
	
	//******************************************************************************************
	// NM PATTERNS
	//******************************************************************************************
	private final static Pattern NM_OUTPUT_PATTERN
		= Pattern.compile("((?:[a-fA-F0-9]{8})|(?: {8})) (\\w|\\?) ([\\w.-]+)");
	private final static Pattern NM_ERROR_PATTERN
		= Pattern.compile("nios2-elf-nm: .+");
}
