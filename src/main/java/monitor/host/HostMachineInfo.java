/*
 * Works out the host's tool and settings directories once, when a single lazily created instance
 * is chosen by operating system. The paths are stored in static fields that every getter reads.
 * The shared constructor derives the application, Quartus and Nios II roots from the working
 * directory and creates the cable-name cache. Each subclass then sets the settings directory from
 * its own environment variable. Other helpers check the project's cable against that cache, read
 * debugger port limits from the environment, and open PDF files with an OS-specific viewer.
 */
package monitor.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.Util;
import monitor.globals.Globals;
import monitor.ui.dialogs.CableNotFoundDlg;

/**
 * This public abstract class holds all of the current file paths that are
 * dependent upon the users running the application.
 *
 * This abstract class creates the instance of HostMachineInfo to either the
 * WindowsHostMachineInfo or the LinuxHostMachineInfo inner classes.
 */
public abstract class HostMachineInfo {

    // Constant Variables

    /**
     * The lowercase of the operating system name. Used to check Linux/Windows
     * OS.
     */
    public final static String osName = System.getProperty("os.name").toLowerCase();
    /**
     * The user name of the user running the application.
     */
    private static String userName;
    /**
     * The absolute path of the Monitor Program root directory. The application
     * is dependent upon this directory.
     */
    private static String monitorProgramRootDir;
    /**
     * The absolute path of the Quartus II root directory.
     */
    private static String quartusRootDir;
    /**
     * The absolute path of the Nios II root directory.
     */
    private static String niosIIRootDir;
    /**
     * The absolute path of the directory that will store the default
     * application (monitor program) settings.
     */
    private static String settingsDir;
    /**
     * Created by the constructor and returned by getCableStrings; checkCable compares the
     * project's cable name with its strings.
     */
    private static CachedCableStrings cableStrings;

    /**
     * Sets up the paths shared by all host types. Only the host-dependent
     * subclasses call this constructor.
     */

    // Constructor

    private HostMachineInfo() {
        // OS Name
        Logger.debug("OS Name: " + osName);
        // User name
        userName = System.getProperty("user.name");
        Logger.debug("Username: " + userName);
        // Monitor program root directory
        monitorProgramRootDir = stripTrailingSeparator(System.getProperty("user.dir"));
        // user.dir is taken as the application root after one trailing slash is stripped and the
        // path is standardized.
        monitorProgramRootDir = Util.standardizePath(monitorProgramRootDir, false);
        Logger.debug("Monitor Program RootDir: " + monitorProgramRootDir);
        // Quartus II root directory
        String alteraRootDir
                = (new File(new File(monitorProgramRootDir).getParent())).getParent();
        // The base is two parent levels above the application root; for example, /opt/a/b/c gives
        // /opt/a. Then quartus and nios2eds are appended to it, with no separator added here.
        alteraRootDir = Util.standardizePath(alteraRootDir, false);
        quartusRootDir = Util.standardizePath(alteraRootDir + "quartus", false);
        Logger.debug("Quartus II RootDir: " + quartusRootDir);
        // Nios II root directory
        niosIIRootDir = Util.standardizePath(alteraRootDir + "nios2eds", false);
        Logger.debug("Nios II RootDir: " + niosIIRootDir);
        //settingsDir must be set by respective subclass
        cableStrings = new CachedCableStrings();
    }

    // Getters

    public CachedCableStrings getCableStrings() {
        return cableStrings;
    }

    /**
     * Checks the cached cable list twice: first for the current name, then, if that fails, again
     * after a CableNotFoundDlg has been shown.
     */
    public boolean checkCable() {
        String cableName = Globals.gProject.system.cableName;
        String[] cachedCables = cableStrings.getCableStrings();
        for (int i = 0; i < cachedCables.length; i++) {
            if (cachedCables[i].equals(cableName)) {
                return true;
            }
        }
        new CableNotFoundDlg(Globals.gUIManager.getMainWindow().getFrame(), false);
        // The name is read again because the dialog may have changed the project's cable name;
        // null means no cable was chosen.
        cableName = Globals.gProject.system.cableName; //in case cable was changed in dialog
        if (cableName == null) {
            Logger.error("Error: Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.");
            return false;
        }
        cachedCables = cableStrings.getCableStrings();
        for (int i = 0; i < cachedCables.length; i++) {
            if (cachedCables[i].equals(cableName)) {
                Logger.info("Info: Hardware cable detected. Proceeding with operation.");
                return true;
            }
        }
        // Also returns false when a non-null name is not in the cache. Unlike the two paths above,
        // this one logs nothing.
        return false;
    }

    /**
     * Returns the file path to the Monitor Program root directory.
     */
    public String getMonitorProgramRootDir() {
        return monitorProgramRootDir;
    }

    public String getMonitorProgramRootDir(String additionalPath, boolean isFile) {
        // The extra path is appended directly to the root before the result is standardized; the
        // other two-argument getters follow the same pattern.
        return Util.standardizePath(monitorProgramRootDir + additionalPath, isFile);
    }

    /**
     * Returns the file path to the Quartus II root directory.
     */
    public String getQuartusRootDir() {
        return quartusRootDir;
    }

    public String getQuartusRootDir(String additionalPath, boolean isFile) {
        return Util.standardizePath(quartusRootDir + additionalPath, isFile);
    }

    /**
     * Returns the file path to the Nios II root directory.
     */
    public String getNiosRootDir() {
        return niosIIRootDir;
    }

    public String getNiosRootDir(String additionalPath, boolean isFile) {
        return Util.standardizePath(niosIIRootDir + additionalPath, isFile);
    }

    /**
     * Returns the file path to the Monitor Program user specific directory.
     */
    public String getSettingsDir() {
        return settingsDir;
    }

    /**
     * Returns the user name of the user running the application.
     */
    public String getUsername() {
        return userName;
    }

    /**
     * Returns the name of the most recent file listing file that is stored
     * in the local configuration folder.
     */
    public String getRecentConfigListingFileName() {
        // settingsDir is static, so this.settingsDir reads the same value that the subclass
        // constructor stored.
        return Util.standardizePath(this.settingsDir + "recentFiles.dat", true);
    }

    /**
     * Returns the name of a scratch file in read\write-able context for
     * recording the most recent UPHPS process's Process ID.
     */
    public String getRecentUPHPSPidFileName() {
        return Util.standardizePath(settingsDir + "recentUPHPS.pid", true);
    }

    /**
     * Returns the base port number to be used for debugger data ports, read
     * from the INTEL_FPGA_AMP_BASE_PORT environment variable.
     * @return the base port number, or -1 if the variable is missing, not a
     * number or outside [0, 65535].
     */
    public int getBaseDebuggerPortNumber() {

        try {
            // parseInt throws NumberFormatException for a missing (null) or non-numeric value, and
            // the catch turns that into -1. Example: 70000 parses but fails the range test, so it
            // also gives -1.
            int portNum = Integer.parseInt(System.getenv("INTEL_FPGA_AMP_BASE_PORT"));

            if (portNum < 0 || portNum > 65535) {
                return -1;
            } else {
                return portNum;
            }
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * Returns the allowed number of gdb ports per cable, read from the
     * ALTERA_MONITOR_DEBUGGER_MAX_PORTS_PER_CABLE environment variable.
     * @return the maximum number of ports per cable, or -1 if the variable is
     * missing, not a number or outside [1, 65535].
     */
    public int getMaxPortsPerCable() {
        try {
            int maxPorts = Integer.parseInt(System.getenv("ALTERA_MONITOR_DEBUGGER_MAX_PORTS_PER_CABLE"));

            // Unlike the base port, 0 is rejected here, so the accepted range is 1 to 65535.
            if (maxPorts < 1 || maxPorts > 65535) {
                return -1;
            } else {
                return maxPorts;
            }
        } catch(Exception e) {
            return -1;
        }
    }

    // openPDFDocument()

    /**
     * Opens the PDF document provided as the argument.
     *
     * @param pdfFileName
     * Path of the PDF file.
     *
     * @throws IOException
     * If the file does not exist, the operating system is not supported or
     * no viewer could be started.
     */
    public static void openPDFDocument(String pdfFileName) throws IOException {
        File pdfFile = new File(pdfFileName);
        if (pdfFile.exists() && pdfFile.isFile()) {
            // On Windows the file opens through rundll32 with url.dll's FileProtocolHandler, using
            // the absolute path.
            if (osName.contains("windows")) {
                Runtime.getRuntime().exec(new String[]{"rundll32",
                        "url.dll,FileProtocolHandler", pdfFile.getAbsolutePath()});
            } else if (osName.contains("linux")) {
                // Try running 'evince' first
                try {
                    Runtime.getRuntime().exec(new String[]{"evince", pdfFileName});
                } // Fallback to 'kfmclient'
                catch (IOException e) {
                    // kfmclient is tried only if starting evince throws IOException; an evince
                    // process that starts and later fails does not trigger it. A failure here
                    // propagates to the caller.
                    Runtime.getRuntime().exec(new String[]{"kfmclient", "exec", pdfFileName});
                }
            } else {
                // An OS other than Windows or Linux throws an IOException with no message, as does
                // a path that is not an existing regular file.
                throw new IOException();
            }
        } // end if
        else {
            throw new IOException();
        } // end else
    } // end openPDFDocument()

    /**
     * Strips the trailing '/' character from the path, if there is one.
     *
     * @return null if <tt>path</tt> is <tt>null</tt>.
     */
    public static String stripTrailingSeparator(String path) {
        if (path == null) {
            return null;
        }
        // path must be non-empty, or charAt(-1) throws StringIndexOutOfBoundsException. Only one
        // slash is removed, so a/b// becomes a/b/, and backslashes are left as they are.
        if (path.charAt(path.length() - 1) == '/') {
            return path.substring(0, path.length() - 1);
        }
        return path;
    } // end stripTrailingSeparator()

    // getInstance()

    /**
     * Returns the unique instance of <tt>HostMachineInfo</tt> set depending
     * on the detected operating system. If no supported operating system is
     * detected, this code will return a <tt>null</tt>-referenced value.
     *
     * @return The instance of <tt>HostMachineInfo</tt> that matches the host
     * machine's operating system, or <tt>null</tt> if no OS detected.
     *
     * @see HostMachineInfo#osName
     */
    public static synchronized HostMachineInfo getInstance() {
        // synchronized ensures that concurrent first calls create at most one instance. On an OS
        // that is neither Windows nor Linux, every call returns null and tries the detection
        // again.
        if (instance != null) {
            return instance;
        }
        if (osName.contains("windows")) {
            instance = new WindowsHostMachineInfo();
        } else if (osName.contains("linux")) {
            instance = new LinuxHostMachineInfo();
        }
        return instance;
    } // end getInstance()
    /**
     * The unique instance of <tt>HostMachineInfo</tt>.
     */
    private static HostMachineInfo instance = null;

    /**
     * The names of the hardware cables that jtagconfig lists ("1) <name>" lines). jtagconfig runs on
     * the first request and again on refresh, e.g. when the user looks for a newly connected cable.
     */
    public static class CachedCableStrings {

        private static final Pattern CABLE_LINE = Pattern.compile("\\s*\\d+\\) (.+)");
        private String[] cables;

        public synchronized String[] getCableStrings() {
            if (cables == null) {
                refresh();
            }
            return cables;
        }

        public synchronized void refresh() {
            List<String> found = new ArrayList<String>();
            try {
                Process p = NiosIIShell.executeCommand(new String[]{"jtagconfig"}).start();
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String s;
                while ((s = in.readLine()) != null) {
                    Matcher m = CABLE_LINE.matcher(s);
                    if (m.matches()) {
                        found.add(m.group(1).trim());
                    }
                }
                p.waitFor();
            } catch (IOException | InterruptedException e) {
                Logger.error("Error listing the hardware cables: (" + e + ")");
            }
            cables = found.toArray(new String[0]);
        }
    } // end class CachedCableStrings

    // Helper Subclasses
    /**
     * The Windows class that stores all of the file paths of the host machine
     * that is running Windows.
     *
     * @see Util#standardizePath(String, boolean)
     */
    private static class WindowsHostMachineInfo extends HostMachineInfo {

        // Constructor

        private WindowsHostMachineInfo() {
            // Runs the shared constructor first, so the root paths and the cable cache exist
            // before the settings directory is set.
            super();
            // Monitor program's setting directory
            settingsDir = stripTrailingSeparator(System.getenv("APPDATA").replace(File.separatorChar, '/')
                    + "/Altera/Altera_Monitor_Program");
            // APPDATA has its separators turned into forward slashes before the folder names are
            // appended, and then the result is standardized.
            settingsDir = Util.standardizePath(settingsDir, false);
            Logger.debug("Monitor Program's Setting Dir: " + settingsDir);
        }
    } // end class WindowsHostMachineInfo

    /**
     * The Linux class that stores all of the file paths of the host machine
     * that is running Linux.
     *
     * @see Util#standardizePath(String, boolean)
     */
    private static class LinuxHostMachineInfo extends HostMachineInfo {

        // Constructor

        private LinuxHostMachineInfo() {
            super();
            // Monitor program's setting directory
            settingsDir = stripTrailingSeparator(
                    System.getenv("HOME") + "/.altera.monitor_program");
            // As on Windows, standardizing gives the folder its trailing separator, so file
            // names can be appended to it.
            settingsDir = Util.standardizePath(settingsDir, false);
            Logger.debug("Monitor Program's Setting Dir: " + settingsDir);
        }
    } // end class LinuxHostMachineInfo
} // end class HostMachineInfo
