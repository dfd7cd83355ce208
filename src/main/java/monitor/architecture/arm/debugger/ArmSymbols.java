/*
 * Fills the symbol tables for an ARM program by running arm-altera-eabi-nm on the project's ELF
 * file. Each output line is parsed into an address, a type letter and a name. Text symbols go into
 * a pair of maps covering both lookup directions, and all other symbols go into a second pair, all
 * inherited from Symbols. Unexpected output ends parsing with failure.
 */
package monitor.architecture.arm.debugger;

import java.awt.Color;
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

public class ArmSymbols extends Symbols
{
    //----------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------
    public ArmSymbols(Debugger debugger)
    {
        super(debugger);
    }

    //----------------------------------------------------------------
    // Interface
    //----------------------------------------------------------------
    @Override
    public boolean importSymbols()
    {
        Program program = Globals.gProject.program;

        // Besides a loaded program, its file list must be present, even though only the ELF path
        // is used below.
        if ((program == null) || (program.files == null))
            return false;

        String elfFileName = program.type.getELFFilePath();
        if ((elfFileName == null) || elfFileName.equals(""))
            return false;

        try
        {
            // Run the nm tool
            Process nmProc = NiosIIShell.executeCommand(composeNmExecCommand(elfFileName)).start();
            // The command array is composed a second time only to log its joined form.
            Logger.info(NiosIIShell.combineCommandParts(composeNmExecCommand(elfFileName)),
                    new Color(90, 90, 90));
            BufferedReader nmIn = new BufferedReader(new InputStreamReader(nmProc.getInputStream()));
            boolean success = true;

            // Parse the output from arm-altera-eabi-nm
            String line;
            while ((line = nmIn.readLine()) != null)
            {
                Matcher m = NM_OUTPUT_PATTERN.matcher(line);

                // matches() needs the whole line to fit: eight hex digits or eight spaces, a
                // space, one word character or '?', a space, and a name made of word characters,
                // dots and hyphens. For '00000100 T main' this gives address 0x100, type T and
                // symbol main, which go to the text maps.
                if (m.matches())
                {
                    BigInteger address;

                    try
                    {
                        // An undefined symbol prints eight spaces in the address field; parsing
                        // them as hex throws NumberFormatException and the line is skipped.
                        address = new BigInteger(m.group(1), 16);
                    }
                    catch (NumberFormatException nfe)
                    {
                        continue; // Ignore lines without an address
                    }
                    catch (NullPointerException npe)
                    {
                        continue; // Ignore lines without an address
                    }

                    String symbol = m.group(3);
                    // Case-insensitive, so both local t and global T text symbols count as text.
                    if (m.group(2).equalsIgnoreCase("t"))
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
                else if (NM_ERROR_PATTERN.matcher(line).matches())
                {
                    // Lines matching the error pattern are logged and mark failure, but reading
                    // goes on; any other unmatched line logs, fails and stops reading at once.
                    Logger.error(line);
                    success = false;
                }
                else
                {
                    Logger.error("ERROR: Output from arm-altera-eabi-nm does not match expected pattern. ("
                            + line + ")");
                    success = false;
                    break;
                }
            }

            nmIn.close();

            return success;
        }
        catch (Exception e)
        {
            // Any exception, including one from starting the process, yields false after logging.
            Logger.error("ERROR: Error running arm-altera-eabi-nm. (" + e + ")");
            return false;
        }
    }

    //----------------------------------------------------------------
    // Implementation
    //----------------------------------------------------------------
    private static String[] composeNmExecCommand(String elfFileName)
    {
        // The -p option makes nm list symbols in file order rather than sorted; the ELF path is
        // wrapped in double quotes.
        return new String[] {"arm-altera-eabi-nm", "-p", '"' + elfFileName + '"'};
    }

    //----------------------------------------------------------------
    // Static Data
    //----------------------------------------------------------------
    private static final Pattern NM_OUTPUT_PATTERN = Pattern
    .compile("((?:[a-fA-F0-9]{8})|(?: {8})) (\\w|\\?) ([\\w.-]+)");
    private static final Pattern NM_ERROR_PATTERN = Pattern.compile("nios2-elf-nm: .+");
}
