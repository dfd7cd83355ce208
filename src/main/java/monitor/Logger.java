/*
 * Writes the program's messages to standard output and to the main window's message pane. Until
 * the pane is attached, the last 100 messages wait in a backlog and are shown when it is.
 */
package monitor;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.function.BiConsumer;

import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.globals.Constants;

public class Logger
{
	public static final Color MSG_CMD_COLOR     = new Color(0, 0, 160);
	public static final Color MSG_ERROR_COLOR   = new Color(200, 0, 0);
	public static final Color MSG_INFO_COLOR    = Color.BLACK;
	public static final Color MSG_WARNING_COLOR = new Color(200, 110, 0);
	public static final Color MSG_DEBUG_COLOR   = Color.GRAY;

	private static final ArrayDeque<Object[]> backlog = new ArrayDeque<Object[]>();
	private static BiConsumer<String, Color> messagePane = null;

	private Logger() {}

	/**
	 * Attaches the message pane; the messages logged before it existed are shown first.
	 */
	public static synchronized void attach(BiConsumer<String, Color> pane)
	{
		messagePane = pane;
		while (!backlog.isEmpty()) {
			Object[] msg = backlog.removeFirst();
			pane.accept((String) msg[0], (Color) msg[1]);
		}
	}

	public static void info(String msg) { info(msg, MSG_INFO_COLOR); }

	public static synchronized void info(String msg, Color color)
	{
		System.out.println(msg);
		if (messagePane != null) {
			messagePane.accept(msg, color);
			return;
		}
		if (backlog.size() == Constants.LOGGER_MAX_NUM_IN_BACKLOG) {
			backlog.removeFirst();
		}
		backlog.addLast(new Object[] { msg, color });
	}

	public static void error(String msg) { info(msg, MSG_ERROR_COLOR); }

	public static void warning(String msg) { info(msg, MSG_WARNING_COLOR); }

	public static void debug(String msg) { info(msg, MSG_DEBUG_COLOR); }

	public static void log(DebuggerOutput type, String msg)
	{
		log(type, msg, type.color);
	}

	public static void log(DebuggerOutput type, String msg, Color color) { info(msg, color); }
}
