package monitor.host;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import monitor.Util;
import monitor.globals.Globals;

/**
 * This class supports spawning Nios II EDS command line programs and shell scripts. 
 * <p>
 * It supplies different versions of methods used to locate Nios II EDS tools depending on the host platform.
 */

public final class NiosIIShell
{
    
    private NiosIIShell()
    {
    }


    /**
     * Execute a Nios II EDS command, returning a ProcessBuilder used to start the command. This method assumes any Windows platform is using a Cygwin-based Nios II EDS. <br>
     * <br>
     * If successful, the calling program can read the stdout and stderr output from the returned <code>ProcessBuilder</code>'s <code>Process</code> using the 
     * <code>Process.getInputStream</code> method.<br> 
     * 
     * @param command the command to be executed
     *
     * @return a ProcessBuilder that may be used to start the Nios II EDS command
     * @see Process
     */
 
    public static ProcessBuilder executeCommand(String[] command) 
    {
        String[] fullCommand;
        if (Globals.gHost.osName.contains ("windows")) {
            fullCommand = composeWindowsExecuteCommand (command);
        } else if (Globals.gHost.osName.contains ("linux")) {
            fullCommand = composeLinuxExecuteCommand (command);
        } else {
            fullCommand = command;
        }
        
        ProcessBuilder procBuilder = new ProcessBuilder (fullCommand);
        Map<String, String> env = procBuilder.environment();

        env.put ("QUARTUS_ROOTDIR", Globals.gHost.getQuartusRootDir());
        env.put ("SOPC_KIT_NIOS2", Globals.gHost.getNiosRootDir());
        if (Globals.gHost.osName.contains("windows")) {
            env.put ("CYGWIN", "nontsec nodosfilewarning");
            env.put ("SHELLOPTS", "igncr");
        }
        
        procBuilder.redirectErrorStream (true);
        
        return procBuilder;
    }


    /**
     * Combine the Nios II EDS command parts into a single command string. <br>
     * <br>
     * 
     * @param commandParts - the command parts used to execute the Nios II EDS command
     * 
     * @return the combined command string
     */

    public static String combineCommandParts (String[] commandParts)
    {
        if (Globals.gHost.osName.contains("windows")) {
            return combineWindowsCommandParts (commandParts, true);
        }
        if (Globals.gHost.osName.contains("linux")) {
            return combineLinuxCommandParts (commandParts, true);
        }

        StringBuffer command = new StringBuffer();

        for (int i = 0; i < commandParts.length; i++) {
            command.append(commandParts[i]);
            command.append(' ');
        }

        return command.toString();
    }


    /**
     * Split a string containing a command into multiple command parts, separating unquoted white space characters (spaces and tabs). <br>
     * <br>
     * 
     * @param commandStr - the initial command string
     * 
     * @param commandParts - the command parts
     * 
     * @see combineCommandParts
     */

    public static void splitIntoCommandParts (String commandStr, List<String> commandParts)
    {
        StringTokenizer tokens = new StringTokenizer (commandStr, " \t", true);
        String curCommandPart = null;

        
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if ((curCommandPart == null) && (token.charAt (0) == '"')) {
                // a quoted part without white space is complete in a single token
                if ((token.length() > 1) && (token.charAt (token.length() - 1) == '"')) {
                    commandParts.add (token.substring (1, token.length() - 1));
                } else {
                    curCommandPart = token;
                }
            } else if (curCommandPart != null) {
                curCommandPart += token;
                if (token.charAt (token.length() - 1) == '"') {
                    commandParts.add (curCommandPart.substring (1, curCommandPart.length() - 1));
                    curCommandPart = null;
                }
            } else if ((token.charAt (0) != ' ') && (token.charAt (0) != '\t')) {
                commandParts.add (token);
            }
        }

        // an opening quote that is never closed keeps the rest of the string as the last part
        if (curCommandPart != null) {
            commandParts.add (curCommandPart.substring (1));
        }
    }

    
    /**
     * Process the file path containing within a command part, possibly converting the file path to accomodate another OS platform. <br>
     * <br>
     * 
     * @param filePath - the file path
     * 
     * @return the converted file path
     * 
     * @see splitIntoCommandParts
     */
    
    public static String processCommandPartFilePath (String filePath)
    {
        if (Globals.gHost.osName.contains("windows")) {
            return processWindowsCommandPartFilePath (filePath);
        }
        
        return filePath;
    }
    
    
    /**
     * Compose a Windows Nios II EDS execution command. <br>
     * <br>
     * Pass in the execution command as a list of unquoted 'command parts', each one to be
     * quoted if it contains spaces. Multiple quoted command parts can be used to specify a
     * path containing spaces:  
     * <pre>
     * 
     *      "\"c:/path with spaces/file.txt\""
     *      
     * </pre>
     * Examples:
     * <pre>
     * 
     *      command = new String[] {"nios2-elf-objcopy", "\"c:/path with spaces/file.txt\""};
     *      command = new String[] {"nios2-main-commandShell.bat --help"};
     * </pre>
     * @param command - the command 'parts'
     * 
     * @return the execution command
     */

    private static String[] composeWindowsExecuteCommand (String[] command)
    {
        String bashPath = Globals.gHost.getQuartusRootDir ("bin64/cygwin/bin/bash.exe", true);
        
        String quartusRootDirPosix = NiosIIShell.convertDosPathToPosix (Globals.gHost.getQuartusRootDir());
        
        String nios2edsInitPath = Util.standardizePath (quartusRootDirPosix +
                          "/../University_Program/Monitor_Program/bin/up_nios2_command_shell.sh", true);

        String commandStr = combineWindowsCommandParts (command, true);

        String[] fullCmdArray = new String[] {
                                   bashPath, "-c", 
                                   "\". " + nios2edsInitPath + " > /dev/null; " + commandStr.replace ("\"", "\\\"") + "\"" 
                               };
        
        return fullCmdArray;
    }
    

    private static final String SEPARATOR_CHARS = "/" + Pattern.quote (File.separator);

    private static String combineWindowsCommandParts (String[] commandParts, boolean putQuotes)
    {
        StringBuffer command = new StringBuffer();

        for (int i = 0; i < commandParts.length; i++) {
            if (commandParts[i] != null) {
                if (WINDOWS_FILE_PATH_PATTERN.matcher (commandParts[i]).matches()) {
                    commandParts[i] = processWindowsCommandPartFilePath (commandParts[i]);
                }
                if (putQuotes && (commandParts[i].indexOf (' ') != -1) && !QUOTED_STRING_PATTERN.matcher (commandParts[i]).matches()) {
                    command.append ('"');
                    command.append (commandParts[i]);
                    command.append ('"'); 
                } else {
                    command.append (commandParts[i]);
                }
                command.append (' ');
            }
        }

        return command.toString();
    }
    
    private static final Pattern WINDOWS_FILE_PATH_PATTERN = 
                     Pattern.compile ("(\"?)[A-Za-z]:(?:[" + SEPARATOR_CHARS + "][^" + SEPARATOR_CHARS + "]+)+\\1");
    
    private static final Pattern QUOTED_STRING_PATTERN = 
                                     Pattern.compile ("\".*\"");
    
    private static String processWindowsCommandPartFilePath (String filePath)
    {
        return Util.standardizePath (filePath, Boolean.TRUE);
    }
    

    public static String convertDosPathToPosix (String filePath)
    {
        String temp = "\"/cygdrive/" + Util.standardizePath (filePath, true) + '"';
        return temp.replaceAll (":", "");
    }
    

    private static String[] composeLinuxExecuteCommand (String[] command)
    {
        String sopcInitPath = Globals.gHost.getQuartusRootDir ("sopc_builder/bin/nios_bash", true);

        String commandStr = combineLinuxCommandParts (command, true);

        String[] fullCmdArray = new String[] { 
                                   "bash", "-c", 
                                   ". " + sopcInitPath + " > /dev/null; " + commandStr 
                               };
        
        return fullCmdArray;
    }
    

    private static String combineLinuxCommandParts (String[] commandParts, boolean putQuotes)
    {
        StringBuffer command = new StringBuffer();

        for (int i = 0; i < commandParts.length; i++) {
            if (commandParts[i] != null) {
                if (putQuotes && (commandParts[i].indexOf (' ') != -1) && !QUOTED_STRING_PATTERN.matcher (commandParts[i]).matches()) {
                    command.append ('"');
                    command.append (commandParts[i]);
                    command.append ('"'); 
                } else {
                    command.append (commandParts[i]);
                }
                command.append (' ');
            }
        }

        return command.toString();
    }
    
}
