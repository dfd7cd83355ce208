/*
 * A project: its name and directory, the architecture, the system (hardware) and the program
 * (software). Immutable apart from the system's cable; a changed project is a new Project. The
 * project file is <directory><name>.amp and the makefile <directory>Makefile.
 */
package monitor.project;

import java.io.File;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.globals.AMPFile;
import monitor.globals.Defaults;
import monitor.globals.Globals;
import monitor.globals.samples.SampleSystem;
import monitor.project.program.Program;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Project
{
	public final String name;
	/** Project directory, ending with '/' */
	public final String path;
	/** The .amp project file */
	public final String filename;
	public final String makefileFN;
	public final Architecture arch;
	public final System system;
	public final Program program;

	/**
	 * @param createDirectory true to create the project directory when it does not exist yet
	 */
	public Project(String name, String directory, Architecture arch, System system, Program program, boolean createDirectory)
	{
		this.name = name;
		this.path = directory.isEmpty() ? "" : Util.standardizePath(directory, false);
		this.filename = this.path + name + "." + AMPFile.AMP_PROJECT_FILE_EXTENSION;
		this.makefileFN = this.path + "Makefile";
		this.arch = arch;
		this.system = system;
		this.program = program;
		if (createDirectory && !this.path.isEmpty()) new File(this.path).mkdirs();
	}

	/**
	 * The project the defaults (config file and command line) describe: name, directory,
	 * architecture, sample system (by display title) and program type. Unset values stay empty/null.
	 */
	public static Project CreateDefault()
	{
		Defaults d = Globals.gDefaults;
		Architecture arch = d.getDefaultArchitecture();
		SampleSystem sample = Globals.gSampleStore.getSampleSystemByDisplayTitle(d.getDefault(Defaults.SYSTEM), arch);
		System system = (sample == null) ? null : new System(sample.system.info, sample);
		String dir = d.getDefault(Defaults.DIRECTORY_PATH);
		return new Project(d.getDefault(Defaults.PROJECT_NAME), dir, arch, system, Program.CreateDefault(arch, dir), false);
	}

	/** Writes architecture, system and program under the project element; returns the saved project. */
	public Project save(Document doc, Element parent)
	{
		parent.appendChild(doc.createElement(AMPFile.XML_AMP_ARCHITECTURE_ELEMENT)).appendChild(doc.createTextNode(arch.toString()));
		system.save(doc, parent);
		Program savedProgram = program.save(doc, parent);
		return new Project(name, path, arch, system, savedProgram, false);
	}
}
