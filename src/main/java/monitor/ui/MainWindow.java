/*
 * The main window: menus that reach every project, build, download and debugging job, the
 * debugger views in tabs and the message pane the Logger writes to. Jobs run one at a time on a
 * worker thread; menu items needing a project or a debugging session stay disabled until there is
 * one (and while a job runs, except Stop). Recent project files are kept in the host's
 * recentFiles.dat.
 */
package monitor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import monitor.Logger;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.nios2.NiosII;
import monitor.globals.AMPFile;
import monitor.globals.Constants;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.PersistentData;
import monitor.host.DownloadSystem;
import monitor.host.HostMachineInfo;
import monitor.misc.FileExtensionFilter;
import monitor.project.Project;
import monitor.project.program.types.ProgramType;
import monitor.project.ui.ProjectDialog;
import monitor.ui.view.DebugViews;
import monitor.ui.windows.VariableWindow;

public class MainWindow
{
	private final JFrame frame = new JFrame("FPGA Monitor");
	private final JTextPane messages = new JTextPane();
	private final JMenu recentMenu = new JMenu("Recent Projects");
	/**
	 * Each menu item mapped to the test for its enabled state. The LinkedHashMap keeps menu order,
	 * and refresh evaluates every entry.
	 */
	private final Map<JMenuItem, BooleanSupplier> enabling = new LinkedHashMap<JMenuItem, BooleanSupplier>();
	private final VariableWindow variableWindow = new VariableWindow();
	private final DebugViews views = new DebugViews();
	/**
	 * True while a background job runs. It is written on worker threads and read on the event
	 * thread, hence volatile.
	 */
	private volatile boolean busy = false;

	MainWindow()
	{
		JMenuBar bar = new JMenuBar();
		JMenu file = bar.add(new JMenu("File"));
		// The arguments to item are the enabling test, whether to run as a background job, and the
		// action.
		item(file, "New Project...", () -> true, false, this::newProject);
		item(file, "Open Project...", () -> true, false, this::openProject);
		file.add(recentMenu);
		item(file, "Save Project", this::hasProject, false, this::saveProject);
		item(file, "Close Project", this::hasProject, false, this::closeProject);
		file.addSeparator();
		item(file, "Open System Document", () -> hasProject() && systemDoc() != null, false, this::openDocument);
		file.addSeparator();
		// The debugging session is ended before the process exits.
		item(file, "Exit", () -> true, false, () -> { disconnect(); System.exit(0); });

		JMenu actions = bar.add(new JMenu("Actions"));
		item(actions, "Download System", this::hasProject, true, this::downloadSystem);
		item(actions, "Compile", this::canCompile, true, this::compile);
		item(actions, "Load", this::canLoad, true, this::load);
		// Load runs only if compile returns true; both steps run inside the same background job.
		item(actions, "Compile & Load", this::canCompile, true, () -> { if (compile()) load(); });
		actions.addSeparator();
		item(actions, "Convert Program to HEX File", () -> canLoad() && Globals.gProject.arch instanceof NiosII, true,
			() -> Globals.gProject.program.convertProgToHex());
		item(actions, "Make U-Boot SD Card Image", () -> canLoad() && Globals.gProject.arch instanceof ArmA9, true,
			() -> Globals.gProject.program.generateUBootSDBinaries());

		JMenu debug = bar.add(new JMenu("Debug"));
		// The boolean each debugger call returns is ignored by debugAction; failures show up only
		// as logged exceptions.
		item(debug, "Continue", this::inSession, true, () -> debugAction(Debugger::continueExec));
		item(debug, "Single Step", this::inSession, true, () -> debugAction(Debugger::singleStep));
		// Stop is not a background job and is the only item built by item that can be enabled
		// while busy. It calls stopExec on its own thread so the menu handler returns at once
		// while the running job goes on.
		JMenuItem stop = item(debug, "Stop", () -> debugger() != null && debugger().isInSession(), false,
			() -> new Thread(() -> debugAction(d -> { d.stopExec(); return true; })).start());
		item(debug, "Reset", this::inSession, true, () -> debugAction(Debugger::resetSystem));
		item(debug, "Disconnect", this::inSession, true, this::disconnect);
		frame.setJMenuBar(bar);

		JTabbedPane tabs = new JTabbedPane();
		views.addTo(tabs);
		// The Variables tab is inserted at index 2 among the tabs that views added.
		tabs.insertTab("Variables", null, variableWindow, null, 2);
		messages.setEditable(false);
		JScrollPane msgScroll = new JScrollPane(messages);
		msgScroll.setPreferredSize(new Dimension(900, 200));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabs, msgScroll);
		// The tabs get 70% of any extra height; the message pane gets the rest.
		split.setResizeWeight(0.7);
		frame.getContentPane().add(split, BorderLayout.CENTER);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setSize(1000, 720);
		// Both run before the frame is shown so the first menu states match the stored recent list
		// and the current project.
		updateRecentMenu();
		refresh();
		frame.setVisible(true);
	}

	public JFrame getFrame() { return frame; }

	/** Shows what the program wrote to its terminal; any thread. */
	public void appendTerminal(String text) { views.appendTerminal(text); }

	public JFrame getMainFrame() { return frame; }

	/** The named view ("variables" gives the VariableWindow), or null. */
	public Component getComponent(String name)
	{
		return name.equals("variables") ? variableWindow : null;
	}

	/** Appends one line in the colour given (null: black) to the message pane; any thread. */
	public void appendMessage(String msg, Color color)
	{
		// Runs on the event thread, so any thread may call it. Moving the caret to the end scrolls
		// to the newest line.
		SwingUtilities.invokeLater(() -> {
			SimpleAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setForeground(attrs, color == null ? Color.BLACK : color);
			StyledDocument doc = messages.getStyledDocument();
			try
			{
				doc.insertString(doc.getLength(), msg + "\n", attrs);
			}
			catch (BadLocationException e)
			{
			}
			messages.setCaretPosition(doc.getLength());
		});
	}

	//------------------------ Menu items and jobs ------------------------\\
	private JMenuItem item(JMenu menu, String text, BooleanSupplier enabled, boolean background, Runnable action)
	{
		JMenuItem item = menu.add(new JMenuItem(text));
		// Background items are enabled only when no job runs. Foreground items are too, except the
		// one titled "Stop", which stays usable while busy. Either way the item's own test must
		// also hold.
		enabling.put(item, background ? () -> !busy && enabled.getAsBoolean() : () -> (!busy || text.equals("Stop")) && enabled.getAsBoolean());
		item.addActionListener(e -> {
			// Foreground actions run on the event thread, then the menus are refreshed at once.
			if (!background)
			{
				action.run();
				refresh();
				return;
			}
			// busy is set and the menus are disabled before the thread starts, so a second job
			// cannot be started meanwhile.
			busy = true;
			refresh();
			new Thread(() -> {
				try
				{
					action.run();
				}
				catch (Exception ex)
				{
					// An Exception from the job is logged under the item's text; busy is then
					// cleared as on success.
					Logger.error("ERROR: " + text + " failed. (" + ex + ")");
				}
				busy = false;
				// The worker thread hands the menu and view update back to the event thread.
				SwingUtilities.invokeLater(this::refresh);
			}, text).start();
		});
		return item;
	}

	/** Re-reads the debugger views and sets each menu item's enabled state. */
	private void refresh()
	{
		for (Map.Entry<JMenuItem, BooleanSupplier> e : enabling.entrySet())
			e.getKey().setEnabled(e.getValue().getAsBoolean());
		Project p = Globals.gProject;
		frame.setTitle("FPGA Monitor" + (p == null ? "" : " - " + p.filename));
		// Views are re-read only while no job runs. Without a session they get null.
		if (!busy) views.refresh(inSession() ? debugger() : null);
		if (!busy) variableWindow.getVariableView().refresh(inSession() ? debugger() : null);
	}

	private boolean hasProject() { return Globals.gProject != null; }

	private boolean canCompile() { return hasProject() && Globals.gProject.program.isCompilable(); }

	private boolean canLoad() { return hasProject() && Globals.gProject.program.hasSettings(); }

	private static Debugger debugger() { return Globals.gDebuggingSessionManager.getDebugger(); }

	private boolean inSession() { return debugger() != null && debugger().isInSession(); }

	private String systemDoc()
	{
		monitor.project.System s = Globals.gProject.system;
		// There is no document unless the project's system came from a sample system.
		return (s == null || s.sampleSystem == null) ? null : s.sampleSystem.sampleText.docFilename;
	}

	//------------------------ Project ------------------------\\
	private void newProject()
	{
		// The dialog has already saved the new project. A null result means it was cancelled.
		Project p = ProjectDialog.showNewProjectDialog(frame);
		if (p != null) setProject(p);
	}

	private void openProject()
	{
		JFileChooser chooser = new JFileChooser(Globals.gPersistentData.get(PersistentData.PROPERTY_FILE_CHOOSER_DIRECTORY));
		chooser.setFileFilter(new FileExtensionFilter("Project files (*.amp)", new String[] { AMPFile.AMP_PROJECT_FILE_EXTENSION }));
		if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return;
		// The chosen folder becomes the starting folder for the next chooser, including the one in
		// ProjectDialog.
		Globals.gPersistentData.set(PersistentData.PROPERTY_FILE_CHOOSER_DIRECTORY, chooser.getCurrentDirectory().getPath());
		Globals.gPersistentData.store();
		openProject(chooser.getSelectedFile().getAbsolutePath());
	}

	private void openProject(String filename)
	{
		Project p = null;
		try
		{
			p = AMPFile.loadProject(filename);
		}
		catch (Exception e)
		{
			Logger.error("ERROR: Could not open the project " + filename + ". (" + e.getMessage() + ")");
		}
		// On a load error the current project stays open.
		if (p != null)
		{
			setProject(p);
			Logger.info("Opened the project " + p.filename);
		}
	}

	private void saveProject()
	{
		try
		{
			// The project returned by saveProject replaces the global one.
			Globals.gProject = AMPFile.saveProject(Globals.gProject);
			Logger.info("Saved the project " + Globals.gProject.filename);
		}
		catch (Exception e)
		{
			Logger.error("ERROR: Could not save the project. (" + e.getMessage() + ")");
		}
	}

	private void closeProject()
	{
		// The session is ended before the project is dropped; the caller's refresh then disables
		// project items.
		disconnect();
		Globals.gProject = null;
	}

	private void setProject(Project p)
	{
		disconnect();
		Globals.gProject = p;
		List<String> recent = readRecent();
		// Moves the file to the front without duplicating it: [a, b, c] opening b gives [b, a, c].
		// At most MAX_NUM_OF_RECENT_PROJECT_FILES entries are written.
		recent.remove(p.filename);
		recent.add(0, p.filename);
		try
		{
			new File(Globals.gHost.getSettingsDir()).mkdirs();
			Files.write(Paths.get(Globals.gHost.getRecentConfigListingFileName()),
				recent.subList(0, Math.min(recent.size(), Constants.MAX_NUM_OF_RECENT_PROJECT_FILES)));
		}
		catch (Exception e)
		{
			// A failed write only warns; the project is still set.
			Logger.warning("Could not write the recent projects list. (" + e + ")");
		}
		updateRecentMenu();
	}

	private static List<String> readRecent()
	{
		try
		{
			// A missing or unreadable list gives an empty list, which leaves the Recent Projects
			// menu disabled.
			return new ArrayList<String>(Files.readAllLines(Paths.get(Globals.gHost.getRecentConfigListingFileName())));
		}
		catch (Exception e)
		{
			return new ArrayList<String>();
		}
	}

	private void updateRecentMenu()
	{
		recentMenu.removeAll();
		for (String f : readRecent())
			recentMenu.add(new JMenuItem(f)).addActionListener(e -> { openProject(f); refresh(); });
		recentMenu.setEnabled(recentMenu.getItemCount() > 0);
	}

	private void openDocument()
	{
		String doc = systemDoc();
		try
		{
			HostMachineInfo.openPDFDocument(doc);
		}
		catch (Exception e)
		{
			try
			{
				// If the platform call throws, opening is retried with xdg-open; only the second
				// failure is logged.
				new ProcessBuilder("xdg-open", doc).start();
			}
			catch (Exception e2)
			{
				Logger.error("ERROR: Could not open the document " + doc + ". (" + e2.getMessage() + ")");
			}
		}
	}

	//------------------------ Build, download, debug ------------------------\\
	private void downloadSystem()
	{
		Project p = Globals.gProject;
		Logger.info("Downloading the system " + p.system + " ...");
		// Processors are halted before the SOF file is downloaded over JTAG.
		DownloadSystem.haltProcessors();
		boolean ok = DownloadSystem.downloadSOF(p.system.sofFilename, "JTAG");
		if (ok && p.arch instanceof ArmA9)
			ok = DownloadSystem.runHPSPreloader(Globals.gPreloaders.getPreloaderByBoard(p.system.board));
		if (ok) Logger.info("The system was downloaded successfully.");
		else Logger.error("ERROR: The system was not downloaded.");
	}

	private boolean compile()
	{
		Logger.info("Compiling ...");
		// For types that use a Makefile, it is written before compiling.
		if (Globals.gProject.program.type.usesMakefile()) Makefile.write();
		boolean ok = ProgramType.compileGlobalProgram(false);
		if (ok) Logger.info("Compilation complete.");
		else Logger.error("Compilation failed.");
		return ok;
	}

	private void load()
	{
		// Any earlier session is ended first. If loading or starting the session fails, the new
		// debugger's session is ended so no half-started session remains.
		disconnect();
		Debugger d = Globals.gDebuggingSessionManager.createDebugger();
		if (Globals.gProject.arch.loadProgram(false) && d.startSession())
			Logger.info("Program loaded; the debugging session has started.");
		else
			Globals.gDebuggingSessionManager.endSession();
	}

	/**
	 * Allows checked exceptions so that Debugger method references such as Debugger::singleStep
	 * fit.
	 */
	private interface DebugAction { boolean run(Debugger d) throws Exception; }

	private void debugAction(DebugAction action)
	{
		try
		{
			action.run(debugger());
		}
		catch (Exception e)
		{
			Logger.error("ERROR: " + e.getMessage());
		}
	}

	private void disconnect()
	{
		// Ends the session only if a debugger exists. Safe to call when none does, as setProject,
		// load and Exit do.
		if (debugger() != null) Globals.gDebuggingSessionManager.endSession();
	}
}
