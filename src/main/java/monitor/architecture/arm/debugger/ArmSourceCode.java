/*
 * Builds the map from instruction addresses to C source lines for an ARM program. It runs
 * arm-altera-eabi-objdump with source interleaving on the project's ELF file (or its SREC file)
 * and parses the text output line by line. The same command pipes through tee into a .objdump
 * file beside the ELF. GeneralInstruction then reads that file to build the instruction list, so
 * within one call the parse comes first and the file read second. An error line from the tool
 * stops further source collection, but parsing continues to the end of the output.
 */
package monitor.architecture.arm.debugger;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.arm.debugger.instruction.GeneralInstruction;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.Program;

public class ArmSourceCode extends SourceCode
{
    //----------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------
    public ArmSourceCode(Debugger debugger)
    {
        super(debugger);
    }

    //----------------------------------------------------------------
    // Interface
    //----------------------------------------------------------------
    @Override
    public boolean importSourceCode()
    {
        Program program = Globals.gProject.program;

        if (program == null)
            return false;

        String elfFileName = program.type.getELFFilePath();
        // A program without an ELF (an SREC file) is listed from its SREC file, as plain ARM code
        boolean srec = (elfFileName == null);
        if (srec)
            elfFileName = program.type.getSRECFilePath();
        if (elfFileName.equals(""))
            return false;

        try
        {
            // Run the objdump tool
            File elfFile = new File(elfFileName);

            // The command is composed twice, once to run and once for the log, and the working
            // directory is set to the ELF's folder before the process starts.
            ProcessBuilder objdumpProcBuilder = NiosIIShell.executeCommand(composeObjdumpExecCommand(elfFileName, srec));
            Logger.info(NiosIIShell.combineCommandParts(composeObjdumpExecCommand(elfFileName, srec)),
                    new Color(90, 90, 90));
            objdumpProcBuilder.directory(elfFile.getParentFile());
            Process objdumpProc = objdumpProcBuilder.start();

            BufferedReader objdumpIn = new BufferedReader(new InputStreamReader(objdumpProc.getInputStream()));
            boolean error = false;

            // Check for error messages and skip the first three lines of output
            String line = objdumpIn.readLine();
            // The first line is read before the loop, which inspects and discards three header
            // lines and checks each for a tool error. On exit, line already holds the fourth line
            // for the main loop.
            for (int i = 0; (i < 3) && (line != null); line = objdumpIn.readLine(), i++)
                if (OBJDUMP_OUTPUT_ERROR.matcher(line).lookingAt())
                {
                    Logger.error(line);
                    error = true;
                }

            // Extract relevant information from the output of the objdump tool
            List<String> lines = new ArrayList<String>();

            while (line != null)
            {
                Matcher matcher;

                if (!error && (matcher = OBJDUMP_OUTPUT_INSTRUCTION.matcher(line)).lookingAt()) // Instruction line
                {
                    BigInteger address = new BigInteger(matcher.group(1), 16);
                    // Source lines buffered since the previous instruction are stored under this
                    // instruction's address, so each source line is tied to the first instruction
                    // after it. A line starting '  100:' followed by an eight-digit word gives the
                    // key 0x100. An instruction with nothing buffered adds no entry.
                    if (lines.size() > 0)
                    {
                        sourceCodeMap.put(address, lines.toArray(new String[lines.size()]));
                        lines.clear();
                    }
                }
                else if (!error && (matcher = OBJDUMP_OUTPUT_LABEL.matcher(line)).lookingAt()) // Label line
                    ;
                else if ((matcher = OBJDUMP_OUTPUT_SECTION_LABEL.matcher(line)).lookingAt()) // Section label line
                {
                    // The line right after a section heading is consumed without being examined.
                    line = objdumpIn.readLine(); // Skip the line that follows the section label
                }
                else if ((matcher = OBJDUMP_OUTPUT_ERROR.matcher(line)).lookingAt()) // ARM objdump tool ERROR
                {
                    // After an error, instruction, label and source lines are all ignored, but
                    // section headings and further error lines are still handled and logged.
                    Logger.error(line);
                    error = true;
                }
                else // Source line
                {
                    if (!error)
                    {
                        // Tabs become four spaces before buffering; lines still buffered when the
                        // output ends are never stored.
                        line = TAB_PATTERN.matcher(line).replaceAll("    "); // Change tabs to four spaces
                        lines.add(line);
                    }
                }

                line = objdumpIn.readLine();
            }

            objdumpIn.close();

            // Reads the .objdump copy written by tee; a failure there also makes the result false.
            error |= !GeneralInstruction.getInstructionsFromFile(elfFileName + ".objdump");

            return !error;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before its parent IOException; both log the same
            // message and return false.
            Logger.error("ERROR: Error running arm-altera-eabi-objdump / nios2-elf-objdump. (" + e + ")");
            return false;
        }
        catch (IOException e)
        {
            Logger.error("ERROR: Error running arm-altera-eabi-objdump / nios2-elf-objdump. (" + e + ")");
            return false;
        }
    }

    //----------------------------------------------------------------
    // Implementation Methods
    //----------------------------------------------------------------
    private static String[] composeObjdumpExecCommand(String elfFileName, boolean srec)
    {
        // Expresses a shell pipeline as one array: '|', 'tee' and the quoted .objdump path are
        // passed as separate parts for NiosIIShell to run, and both paths are wrapped in double
        // quotes.
        String[] command = {"arm-altera-eabi-objdump",
                "-d", // Disassemble
                "-S",
                "-M reg-names-std",
                '"' + elfFileName + '"',
                "|",
                "tee",
                '"' + elfFileName + ".objdump" + '"'};
        if (!srec)
            return command;
        // An SREC file marks no section as code, so all of it is disassembled as ARM code
        List<String> srecCommand = new ArrayList<String>(Arrays.asList(command));
        srecCommand.addAll(2, Arrays.asList("-D", "-b", "srec", "-m", "arm"));
        return srecCommand.toArray(new String[srecCommand.size()]);
    }

    //----------------------------------------------------------------
    // Static Data
    //----------------------------------------------------------------
    private static final Pattern OBJDUMP_OUTPUT_SECTION_LABEL = Pattern.compile("^Disassembly of section (.+?):$");
    private static final Pattern OBJDUMP_OUTPUT_LABEL = Pattern
    .compile("^[a-fA-F0-9]{8} <[\\w.-]+>:$");
    /**
     * Requires optional leading space, a hex address, a colon, whitespace and exactly eight hex
     * digits before the instruction text; lookingAt matches it as a prefix of the line.
     */
    private static final Pattern OBJDUMP_OUTPUT_INSTRUCTION = Pattern
    .compile("\\s*([a-fA-F0-9]+):\\s+[a-fA-F0-9]{8}\\s+(.+)");
    private static final Pattern OBJDUMP_OUTPUT_ERROR = Pattern.compile("^arm-altera-eabi-objdump: ");
    private static final Pattern TAB_PATTERN = Pattern.compile("\t");
}
