/*
 * Runs nios2-gdb-server with --stop for the project's cable and the processor's JTAG hub instance.
 * It copies each output line to the info log, reading to the end before waitFor. An exit code of 0
 * means the processor halted. Any other exit code, or any exception, logs a warning and returns
 * false.
 */
package monitor.architecture.nios2.debugger.gdb;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import monitor.Logger;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.systeminfo.NiosIIProcessorComponent;

/** Halts a Nios II processor through nios2-gdb-server, e.g. before the FPGA is programmed again. */
public class NGDBDebuggerOld
{
	public static boolean haltProcessor(NiosIIProcessorComponent processor)
	{
		try
		{
			Process proc = NiosIIShell.executeCommand(new String[] { "nios2-gdb-server", "-c",
				Globals.gProject.system.cableName, "--instance", String.valueOf(processor.getJTAGHubInstanceID()), "--stop" })
				.redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null)
				Logger.info(line);
			if (proc.waitFor() == 0)
				return true;
		}
		catch (Exception e)
		{
			Logger.error("ERROR: Could not run nios2-gdb-server. (" + e + ")");
		}
		Logger.warning("Could not halt the processor " + processor + ".");
		return false;
	}
}
