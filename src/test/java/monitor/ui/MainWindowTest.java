/*
 * Drives the main window the way a user would. After start-up, the recent-projects file is written
 * and the UI is built again, so the new window lists the project. Buttons and menu items are found
 * by their text through a recursive component search and clicked on the Swing event thread. Later
 * states are polled with waitFor because the compile, load and debug jobs finish after the click
 * returns. The debugging session is ended in a finally block so a failed step leaves no session
 * behind.
 */
package monitor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import monitor.TestSupport;
import monitor.globals.Globals;
import monitor.project.Project;

class MainWindowTest
{
	/**
	 * A recent C project opens from the File menu; items wait for a project or a session; Compile &
	 * Load starts a session, a source breakpoint is set in the Breakpoints view, Continue stops
	 * there and the variables view shows main's locals.
	 */
	@Test
	void menusRunTheJobsOfARecentProject(@TempDir Path tmp) throws Exception
	{
		TestSupport.start();
		JFrame first = Globals.gUIManager.getMainWindow().getFrame();
		// An empty task on the event thread returns only after UI work queued earlier, such as
		// start-up logging, has run.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(text(first, JTextPane.class).contains("RootDir: "), "start-up log in the message pane");
		Project p = TestSupport.newProject(tmp.resolve("arm_c"), "DE1-SoC_Computer_ARM", "C Program", "C_JTAG_UART", null);
		// Clearing the current project makes the rebuilt window start with none, so the items that
		// need a project begin disabled.
		Globals.gProject = null;
		Files.createDirectories(Paths.get(Globals.gHost.getSettingsDir()));
		Files.write(Paths.get(Globals.gHost.getSettingsDir(), "recentFiles.dat"), List.of(p.filename));
		// The program started again: the recent projects are read
		SwingUtilities.invokeAndWait(() -> { first.dispose(); assertTrue(Globals.gUIManager.init()); });
		Container frame = Globals.gUIManager.getMainWindow().getFrame();
		try
		{
			assertFalse(button(frame, "Compile").isEnabled());
			assertTrue(button(frame, "New Project...").isEnabled());

			// The item for a recent project is labelled with its full file name.
			click(button(((JMenu) button(frame, "Recent Projects")).getPopupMenu(), p.filename));
			assertEquals(p.filename, Globals.gProject.filename);
			assertTrue(button(frame, "Compile & Load").isEnabled());
			assertFalse(button(frame, "Continue").isEnabled());

			click(button(frame, "Compile & Load"));
			// Continue becomes enabled once the session is ready to resume the program.
			waitFor(() -> button(frame, "Continue").isEnabled());
			SwingUtilities.invokeAndWait(() -> {
				// The breakpoint location field is the first text field in the Toggle button's
				// parent panel.
				JTextField where = (JTextField) find(button(frame, "Toggle").getParent(), JTextField.class).get(0);
				where.setText("jtag_uart.c:37");
				button(frame, "Toggle").doClick();
			});
			click(button(frame, "Continue"));
			// The pause lets Continue go disabled while the program runs; without it, waitFor
			// could pass at once on the old enabled state.
			Thread.sleep(500);
			waitFor(() -> button(frame, "Continue").isEnabled() && text(frame, JTable.class).contains("sum"));
		}
		finally
		{
			Globals.gDebuggingSessionManager.endSession();
		}
	}

	private static void click(AbstractButton b) throws Exception
	{
		SwingUtilities.invokeAndWait(b::doClick);
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Gives up after 60 seconds, checked before each 200 ms sleep.
		long until = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < until, "timed out");
			Thread.sleep(200);
		}
	}

	private static AbstractButton button(Container c, String text)
	{
		for (Component b : find(c, AbstractButton.class))
			if (text.equals(((AbstractButton) b).getText())) return (AbstractButton) b;
		// A missing button fails the test at once instead of returning null.
		throw new AssertionError("no " + text);
	}

	private static String text(Container c, Class<?> type)
	{
		StringBuilder s = new StringBuilder();
		// A text pane adds its whole text; any other match is read as a JTable, row by row, with
		// each cell followed by a space.
		for (Component x : find(c, type))
			if (x instanceof JTextPane) s.append(((JTextPane) x).getText());
			else for (int r = 0; r < ((JTable) x).getRowCount(); r++)
				for (int col = 0; col < ((JTable) x).getColumnCount(); col++) s.append(((JTable) x).getValueAt(r, col)).append(' ');
		return s.toString();
	}

	/** The components of a type under c, menus included. */
	private static List<Component> find(Container c, Class<?> type)
	{
		List<Component> found = new ArrayList<Component>();
		// A JMenu keeps its items in a popup, so they are read with getMenuComponents rather than
		// getComponents.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		// For a frame, only the menu bar and the content pane are searched.
		if (c instanceof JFrame) children = new Component[] { ((JFrame) c).getJMenuBar(), ((JFrame) c).getContentPane() };
		for (Component x : children)
		{
			if (type.isInstance(x)) found.add(x);
			// Matches that are containers are searched too, so nested components are found.
			if (x instanceof Container) found.addAll(find((Container) x, type));
		}
		return found;
	}
}
