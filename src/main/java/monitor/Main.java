/*
 * Starts the program: sets up the globals from the command line and opens the main window.
 */
package monitor;

import javax.swing.SwingUtilities;

import monitor.globals.Globals;

public class Main
{
	public static void main(String[] args) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			if (!Globals.init(args)) {
				Logger.error("The main window could not be opened.");
				System.exit(1);
			}
		});
	}
}
