package monitor.architecture.generic.event;

import monitor.architecture.generic.debugger.Debugger;
import monitor.globals.Globals;

/** Holds the debugger of the current session: created for the project's architecture, ended on disconnect. */
public class DebuggingSessionManager
{
	private volatile Debugger debugger;

	public Debugger getDebugger() { return debugger; }

	public synchronized Debugger createDebugger()
	{
		endSession();
		debugger = Globals.gProject.arch.createDebugger();
		return debugger;
	}

	public synchronized void endSession()
	{
		if (debugger != null)
			debugger.endSession();
		debugger = null;
	}
}
