package monitor.architecture.generic.debugger;

import java.awt.Color;

import monitor.Logger;

/** Kinds of debugger messages, each with the colour the message pane shows it in. */
public enum DebuggerOutput
{
	INFO(Logger.MSG_INFO_COLOR),
	ERROR(Logger.MSG_ERROR_COLOR),
	BREAKPOINT(Logger.MSG_CMD_COLOR),
	FORCED_HALT(Logger.MSG_WARNING_COLOR);

	public final Color color;

	DebuggerOutput(Color color)
	{
		this.color = color;
	}
}
