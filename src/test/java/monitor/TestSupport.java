package monitor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.Debugger;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.project.Project;
import monitor.project.program.ProgramFiles;
import monitor.project.program.types.ProgramType;
import monitor.project.ui.ProjectDialog;

/** Starts the program once (main window under the test display) and makes projects from its samples. */
public final class TestSupport
{
	private static boolean started;

	public static synchronized void start() throws Exception
	{
		if (started) return;
		started = true;
		boolean[] ok = new boolean[1];
		SwingUtilities.invokeAndWait(() -> ok[0] = Globals.init(new String[0]));
		assertTrue(ok[0], "the main window opens");
	}

	/** Compiles the project's program as the Compile menu item does. */
	public static boolean compile()
	{
		if (Globals.gProject.program.type.usesMakefile()) Makefile.write();
		return ProgramType.compileGlobalProgram(false);
	}

	/** Loads the compiled program as the Load menu item does and starts the debugging session. */
	public static Debugger load()
	{
		Debugger d = Globals.gDebuggingSessionManager.createDebugger();
		assertTrue(Globals.gProject.arch.loadProgram(false), "program loaded");
		assertTrue(d.startSession(), "session started");
		return d;
	}

	/** A new project in dir, as the new-project dialog makes it from a sample system and program. */
	public static Project newProject(Path dir, String system, String typeName, String sample, List<String> files) throws Exception
	{
		start();
		SampleSystem sampleSystem = Globals.gSampleStore.getSampleSystemByTitle(system);
		assertNotNull(sampleSystem, system);
		ProgramType type = null;
		for (ProgramType t : sampleSystem.architecture)
			if (t.toString().equals(typeName)) type = t;
		SampleProgram sampleProgram = null;
		for (SampleProgram p : sampleSystem.samplePrograms)
			if (p.sampleText.title.equals(sample)) sampleProgram = p;
		if (files == null)
		{
			// The dialog lists the chosen sample's files
			files = new ArrayList<String>();
			for (ProgramFiles.ProgramFile f : sampleProgram.program.files) files.add(f.absolute);
		}
		Project p = ProjectDialog.createProject(dir.getFileName().toString(), dir.toString(), sampleSystem, type, sampleProgram,
			files, null);
		assertNotNull(p, "project created");
		Globals.gProject = p;
		return p;
	}
}
