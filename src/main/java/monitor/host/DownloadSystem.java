/*
 * Drives the Quartus command-line tools to prepare a board. It finds the FPGA on the project
 * cable's JTAG chain, programs it with a SOF file, runs an HPS preloader through quartus_hps, and
 * halts Nios II processors. Every method reads the cable name or the processor list from
 * Globals.gProject and reports through Logger. downloadSOF relies on detectFPGADeviceIndex for the
 * device position. Each process has its standard output read line by line before its standard
 * error is drained.
 */
package monitor.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.debugger.gdb.NGDBDebuggerOld;
import monitor.globals.Globals;
import monitor.globals.Preloaders;
import monitor.project.ui.DisconnectDeviceDlg;
import monitor.systeminfo.NiosIIProcessorComponent;
import monitor.systeminfo.ProcessorComponent;

public class DownloadSystem {

    public static int detectFPGADeviceIndex() {
        // Matches a line that, after optional leading whitespace, starts with five hex digits
        // followed by 0D, and captures the next hex digit. lookingAt below anchors the match at
        // the start of the line.
        Pattern JTAGID = Pattern.compile("\\s*[a-fA-F0-9]{5}0D([a-fA-F0-9]{1}).*");
        int index = -1;
        String s = null;
        try {
            // This string is built only for logging the command; s is reset afterwards because the
            // read loop reuses it.
            s = Globals.gHost.getQuartusRootDir("bin64/quartus_pgm", true)
                    + " -c \"" + Globals.gProject.system.cableName + "\" --auto";
            Logger.info(s);
            s = null;

            // The cable name is passed with quote characters around it here, while downloadSOF
            // passes it without them.
            ProcessBuilder pb = NiosIIShell.executeCommand(new String[]{
                    Globals.gHost.getQuartusRootDir("bin64/quartus_pgm", true),
                    "-c",
                    "\"" + Globals.gProject.system.cableName + "\"",
                    "--auto"});
            Process p = pb.start();
            // Output the list
            BufferedReader stdInput = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            BufferedReader stdError = new BufferedReader(
                    new InputStreamReader(p.getErrorStream()));

            Matcher matcher;
            while ((s = stdInput.readLine()) != null) {

                Logger.info(s);

                if (s.contains("Programmer cable")) {
                    Logger.error("Make sure the hardware cable is properly connected to your device from the host computer.");
                }
                // index counts lines after the cable header. It stays -1 until a line containing
                // "1) " plus the cable name sets it to 0, and each later line adds 1 before the ID
                // test. Example: the header gives 0, one other line gives 1, and a matching ID
                // line gives 2, so 2 is returned.
                if (index >= 0) {
                    index++;
                }
                if (s.contains("1) " + Globals.gProject.system.cableName)) {
                    index = 0;
                }
                // The captured digit must be C or D for the line to count as the FPGA. An ID line
                // seen before the cable header returns -1.
                if ((matcher = JTAGID.matcher(s)).lookingAt() &&
                        (matcher.group(1).equals("C") || matcher.group(1).equals("D"))) {
                    stdInput.close();
                    return index;
                }
            }

            // Output errors if any
            while ((s = stdError.readLine()) != null) {
                Logger.error(s);
            }
            // Reached when standard output ends without a matching ID line; standard error is
            // logged first. An I/O failure also ends in -1.
            return -1;
        } // end try
        catch (IOException e) {
            Logger.error("Error detecting devices on cable: (" + e + ")");
            index = 0;
        }

        return -1;
    } // end detectFPGADeviceIndex

    public static boolean downloadSOF(String file, String mode) {
        boolean result = false;
        boolean errorDetected = false;

        // Returns false at once if checkCable rejects the cable; checkCable may first show a
        // dialog in which the cable can change.
        if (!Globals.gHost.checkCable()) {
            errorDetected = true;
            return result;
        }

        int index = detectFPGADeviceIndex();
        // Both -1 and 0 are rejected, so the FPGA line must come at least one line after the cable
        // header.
        if (index < 1) {
            Logger.error("FPGA device not found on chain");
            errorDetected = true;
            return result;
        }


        String s = null;
        char[] buf = new char[7];
        boolean isTimeLimited = false;

        try {
            // The -o value is P;file@index, with the semicolon escaped by a backslash unless the
            // path contains a space. Example: out.sof at index 2 gives P\;out.sof@2, while my
            // out.sof gives P;my out.sof@2.
            ProcessBuilder pb = NiosIIShell.executeCommand(new String[]{
                    Globals.gHost.getQuartusRootDir("bin64/quartus_pgm", true),
                    "-c",
                    Globals.gProject.system.cableName,
                    "-m",
                    mode,
                    "-o",
                    file.contains(" ") ? "P;" + file + "@" + index : "P\\;" + file + "@" + index});

            Process p = pb.start();
            // Output the list
            BufferedReader stdInput = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            BufferedReader stdError = new BufferedReader(
                    new InputStreamReader(p.getErrorStream()));

            while ((s = stdInput.readLine()) != null) {


                if (s.trim().startsWith("Error")) {
                    Logger.error(s);
                } else {
                    Logger.info(s);
                }

                if (s.contains("Programmer cable")) {
                    Logger.error("Make sure the hardware cable is properly connected to your device from the host computer.");
                }

                // The second test excludes "unsuccessful", which contains "successful" as a
                // substring.
                if (s.contains("successful") && !s.contains("unsuccessful")) {
                    result = true;
                }
                if (s.contains("Ended Programmer operation")){
                    // Peek at the next characters to detect a time-limited programming prompt
                    stdInput.mark(8);
                    // The mark set just above lets reset restore these characters when no prompt
                    // follows, so the next readLine still sees them. read may return fewer than
                    // seven characters.
                    stdInput.read(buf, 0, 7);
                    s = new String(buf);
                    // A "Please" prompt marks time-limited programming. The loop ends while the
                    // process is still running, and the operation counts as successful.
                    if (s.contains("Please")){
                        result = true;
                        isTimeLimited = true;
                        break;
                    } else {
                        stdInput.reset();
                    }
                }
            }

            // Output errors if any
            while ((s = stdError.readLine()) != null) {
                Logger.error(s);
                // Any line on standard error counts as an error, but it only suppresses the dialog
                // below; result keeps whatever value the output loop set.
                errorDetected = true;
            }
            if (!errorDetected && isTimeLimited) {
                // The still-running programmer process is handed to DisconnectDeviceDlg instead of
                // being waited on here.
                new DisconnectDeviceDlg(
                        Globals.gUIManager.getUserInterface().getMainFrame(), false, p);
                result = true;
            }

        } // end try
        catch (IOException e) {
            Logger.error("Error loading programming file: (" + e + ")");
            result = false;
            errorDetected = true;
        }
        return result;
    } // end downloadSOF

    public static boolean runHPSPreloader(Preloaders.Preloader preloader) {

        boolean success = true;

        /*
         * a system can have an ARM component AND a Nios II component
         * in this case, the Nios II component is looked at too but the preloader is ran
         * by the HPS toolkit so a separate boolean variable is needed to determine this case
         */
        boolean containsARM = false;
        // A single ARM A9 component is enough to take the preloader path, even when Nios II
        // components are also present.
        for (ProcessorComponent pc : Globals.gProject.system.systemInfo.getProcessorComponents()) {
            if (pc.getArctitecture() instanceof ArmA9) {
                containsARM = true;
                break;
            }
        }

        // A preloader whose board name is exactly "Not Required" skips the whole step, and the
        // method returns true.
        boolean requirePreloader = !preloader.boardName.equals("Not Required");

        if (containsARM && requirePreloader) {
            // The returned value is used as an offset from 2399. The sum is the GDB server port
            // passed to quartus_hps and used by the test connection below.
            int gdbPortOffset = Connection.detectAvailablePort(2399, 3399);

            int index = 0;
            String[] args = new String[12];
            args[index++] = "quartus_hps";
            args[index++] = "--cable=" + Globals.gProject.system.cableName;
            args[index++] = "-o";
            args[index++] = "GDBSERVER";
            args[index++] = "-gdbport0";
            args[index++] = String.valueOf(2399 + gdbPortOffset);
            args[index++] = "--preloader";
            args[index++] = preloader.filepath;
            args[index++] = "--preloaderaddr";
            args[index++] = preloader.address;
            ProcessBuilder quartusHPSProcBuilder = NiosIIShell.executeCommand(args);

            Process quartusHPSProc;
            BufferedReader termIn;
            OutputStream termOut;
            try {
                quartusHPSProc = quartusHPSProcBuilder.start();

                termIn = new BufferedReader(new InputStreamReader(quartusHPSProc.getInputStream()));
                termOut = quartusHPSProc.getOutputStream();


                long tStart = System.currentTimeMillis();

                while (true) {
                    // The deadline starts 30000 ms after launch and moves 1000 ms later for each
                    // output line. Example: after five lines it is 35000 ms after the start time.
                    // The loop polls ready() without sleeping.
                    if (System.currentTimeMillis() > tStart + 30000) {
                        Logger.warning("Timed out while waiting for preloader to finish");
                        success = false;
                        break;
                    }
                    if (termIn.ready()) {
                        String str;
                        // End of output leaves success unchanged, so a process that exits without
                        // printing an error still counts as successful.
                        if ((str = termIn.readLine()) == null) {
                            break;
                        }

                        Logger.info(str);

                        // Each line of output extends the timeout
                        tStart += 1000;

                        // The GDB-server start line ends the wait with success; any line
                        // containing ERROR or Error ends it with failure.
                        if (str.contains("Starting GDB Server")) {
                            break;
                        } else if (str.contains("ERROR") || str.contains("Error")) {
                            success = false;
                            break;
                        }
                    }
                }

                // try connecting using the remote target to see if connection to the gdb server has been established
                Connection gdbConnection = new Connection();
                // The test connection is made only on success and is closed right away. Its
                // outcome does not change success.
                if (success && gdbConnection.connect(null, 2399 + gdbPortOffset)) {
                    gdbConnection.disconnect();
                }

                termOut.close();
                termIn.close();

                // On failure the process is destroyed, so waitFor below can return. On success it
                // is left running, so waitFor blocks until quartus_hps exits on its own.
                if (!success) {
                    quartusHPSProc.destroy();
                }

                quartusHPSProc.waitFor();

                if (success) {
                    Logger.info("Successfully executed the HPS preloader.");
                } else {
                    Logger.warning("Preloader failed to run. HPS components may not have been configured.\n"
                            + "Possible causes for the failure:\n"
                            + "1. Linux SD card is inserted and Linux is running.\n"
                            + "2. FPGA-side components are accessing HPS memory.");
                }

                return success;

            } catch (IOException ex) {
                // On an exception the current value of success is returned. It is still true if
                // the exception came before any error line was read.
                java.util.logging.Logger.getLogger(DebuggingSessionManager.class.getName()).log(Level.SEVERE, null, ex);
                return success;
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(Debugger.class.getName()).log(Level.SEVERE, null, ex);
                return success;
            }
        }

        return true;
    }

    public static boolean haltProcessors() {
        boolean retval = true;
        // With at most one processor, nothing is halted and the method returns true.
        if (Globals.gProject.system.systemInfo.getProcessorComponents().size() <= 1) {
            return retval;
        }

        List<FutureTask<String>> tasks = new ArrayList<FutureTask<String>>();
        // Each Nios II processor is halted in its own pooled thread, so several halts run at the
        // same time.
        ExecutorService executor = Executors.newCachedThreadPool();
        for (ProcessorComponent pc : Globals.gProject.system.systemInfo.getProcessorComponents()) {
            if (pc.getArctitecture() instanceof NiosII) {
                FutureTask<String> ft = new FutureTask<String>(new Callable<String>() {
                    @Override
                    public String call() {
                        // The loop below waits for this string; fail makes retval false.
                        if (NGDBDebuggerOld.haltProcessor((NiosIIProcessorComponent) pc)) {
                            return "success";
                        } else {
                            return "fail";
                        }
                    }
                });
                executor.submit(ft);
                tasks.add(ft);
            } else if (pc.getArctitecture() instanceof ArmA9) {
                Logger.info(pc + " will be halted upon running the preloader. Skip halting.");
            }
        }

        for (FutureTask<String> ft : tasks) {
            try {
                // get blocks until that halt finishes. A failed halt, an interruption, or an
                // exception thrown by the halt makes retval false, and the loop moves on to the
                // next task.
                if (!ft.get().equals("success")) {
                    retval = false;
                }
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(DownloadSystem.class.getName()).log(Level.SEVERE, null, ex);
                retval = false;
            } catch (ExecutionException ex) {
                java.util.logging.Logger.getLogger(DownloadSystem.class.getName()).log(Level.SEVERE, null, ex);
                retval = false;
            }
        }
        executor.shutdown();


        return retval;
    } // end haltProcessors
} // end class DownloadSystem
