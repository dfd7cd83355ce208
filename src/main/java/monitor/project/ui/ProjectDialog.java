/*
 * The new-project dialog: project name, directory, architecture, sample system, program type,
 * an optional sample program and the program's files. On OK it builds the project, copies its
 * files into the project directory and saves the .amp file. Fields start from the defaults
 * (Globals.gDefaults.getDefaultProject()).
 */
package monitor.project.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import monitor.Logger;
import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.nios2.NiosII;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.globals.AMPFile;
import monitor.globals.Globals;
import monitor.globals.PersistentData;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.project.Project;
import monitor.project.program.LinkerSections;
import monitor.project.program.Program;
import monitor.project.program.ProgramFiles;
import monitor.project.program.types.ProgramType;

public class ProjectDialog extends JDialog
{
	/**
	 * Placeholder put first in every sample list. onOK and sampleChanged tell it apart from a real
	 * choice because it is a String, not a SampleProgram.
	 */
	private static final String NO_SAMPLE = "None";
	private final JTextField nameField = new JTextField(24);
	private final JTextField dirField = new JTextField(24);
	/**
	 * Only these two architectures are offered, looked up by name. Their order here is the order
	 * the box shows, so the first is selected when no default applies.
	 */
	private final JComboBox<Architecture> archBox = new JComboBox<Architecture>(new Architecture[] {
		Architecture.getArchitectureByName(NiosII.NAME), Architecture.getArchitectureByName(ArmA9.NAME) });
	private final JComboBox<SampleSystem> systemBox = new JComboBox<SampleSystem>();
	private final JComboBox<ProgramType> typeBox = new JComboBox<ProgramType>();
	/**
	 * Typed Object because the list mixes the NO_SAMPLE string with SampleProgram entries.
	 */
	private final JComboBox<Object> sampleBox = new JComboBox<Object>();
	/**
	 * Absolute paths of the program's files, filled by choosing a sample or by Add.... typeChanged
	 * clears it whenever the system or type changes, and sampleChanged replaces it when the sample
	 * changes.
	 */
	private final DefaultListModel<String> fileModel = new DefaultListModel<String>();
	private final JButton addButton = new JButton("Add...");
	private final JButton removeButton = new JButton("Remove");
	/**
	 * Stays null unless onOK gets a project back from createProject; showNewProjectDialog returns
	 * this field.
	 */
	private Project result;

	/** Shows the dialog (modal); returns the created and saved project, or null when cancelled. */
	public static Project showNewProjectDialog(JFrame parent)
	{
		ProjectDialog dialog = new ProjectDialog(parent);
		// The dialog is modal (super(..., true)), so setVisible blocks until dispose. result is
		// therefore read only after OK succeeds or Cancel closes it.
		dialog.setVisible(true);
		return dialog.result;
	}

	private ProjectDialog(JFrame parent)
	{
		super(parent, "New Project", true);
		JPanel form = new JPanel(new GridBagLayout());
		JButton browse = new JButton("Browse...");
		JList<String> fileList = new JList<String>(fileModel);
		JScrollPane files = new JScrollPane(fileList);
		files.setPreferredSize(new Dimension(420, 110));
		JPanel fileButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		fileButtons.add(addButton);
		fileButtons.add(removeButton);
		// Rows 0 to 7 are the grid rows from top to bottom. Row 7 has an empty label so the
		// Add/Remove buttons line up under the file list in the field column.
		row(form, 0, "Project name:", nameField, null);
		row(form, 1, "Project directory:", dirField, browse);
		row(form, 2, "Architecture:", archBox, null);
		row(form, 3, "System:", systemBox, null);
		row(form, 4, "Program type:", typeBox, null);
		row(form, 5, "Sample program:", sampleBox, null);
		row(form, 6, "Program files:", files, null);
		row(form, 7, "", fileButtons, null);
		JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		// Start from the default project
		Project def = Globals.gDefaults.getDefaultProject();
		// Without a default project the text fields stay empty and the first architecture stays
		// selected.
		if (def != null)
		{
			nameField.setText(def.name);
			dirField.setText(def.path);
			if (def.arch != null) archBox.setSelectedItem(def.arch);
		}
		// archChanged replaces the system and type models, so it must run after the architecture
		// is set and before the default system and type are selected; otherwise those selections
		// would be thrown away.
		archChanged();
		// JComboBox selects the default only if the new model holds it, so a default system from
		// another architecture leaves the first system selected.
		if (def != null && def.system != null && def.system.sampleSystem != null) systemBox.setSelectedItem(def.system.sampleSystem);
		if (def != null && def.program != null && def.program.type != null) typeBox.setSelectedItem(def.program.type);
		// Refills the sample list for the system and type now selected, which may be the defaults.
		typeChanged();

		// Listeners are attached only after the defaults are applied, so the setup calls above run
		// each refresh exactly once, by hand.
		archBox.addActionListener(e -> archChanged());
		// The sample list depends on both system and type, so a system change reuses typeChanged.
		systemBox.addActionListener(e -> typeChanged());
		typeBox.addActionListener(e -> typeChanged());
		sampleBox.addActionListener(e -> sampleChanged());
		browse.addActionListener(e -> browseDirectory());
		addButton.addActionListener(e -> addFiles());
		// Paths in the list are unique because addFiles skips duplicates, so removing each
		// selected value by equality removes exactly those rows.
		removeButton.addActionListener(e -> { for (String s : fileList.getSelectedValuesList()) fileModel.removeElement(s); });
		ok.addActionListener(e -> onOK());
		// Cancel leaves result null, which showNewProjectDialog hands back as "cancelled".
		cancel.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Puts the label, the field and an optional extra component (the Browse button) in grid row y.
	 * Only the field gets weightx 1, so it alone takes the spare width.
	 */
	private static void row(JPanel form, int y, String label, JComponent field, JComponent extra)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 5, 3, 5);
		c.gridy = y;
		c.anchor = GridBagConstraints.NORTHWEST;
		form.add(new JLabel(label), c);
		// Fill and weight are set after the label is added so the label keeps its natural size.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		form.add(field, c);
		c.weightx = 0;
		if (extra != null) form.add(extra, c);
	}

	/** Lists the sample systems and program types of the selected architecture. */
	private void archChanged()
	{
		Architecture arch = (Architecture) archBox.getSelectedItem();
		DefaultComboBoxModel<SampleSystem> systems = new DefaultComboBoxModel<SampleSystem>();
		// Architectures are compared by identity, so a sample system appears only if its
		// architecture is the same instance as the selected one.
		for (SampleSystem s : Globals.gSampleStore.sampleSystems)
			if (s.architecture == arch) systems.addElement(s);
		systemBox.setModel(systems);
		DefaultComboBoxModel<ProgramType> types = new DefaultComboBoxModel<ProgramType>();
		// An Architecture iterates over its program types; a null selection leaves the type list
		// empty.
		if (arch != null) for (ProgramType t : arch) types.addElement(t);
		typeBox.setModel(types);
		// Called explicitly because the system and type models were just replaced, and the sample
		// list must follow them.
		typeChanged();
	}

	/** Lists the sample programs of the system that are of the selected type. */
	private void typeChanged()
	{
		SampleSystem system = (SampleSystem) systemBox.getSelectedItem();
		ProgramType type = (ProgramType) typeBox.getSelectedItem();
		DefaultComboBoxModel<Object> samples = new DefaultComboBoxModel<Object>();
		// NO_SAMPLE is always first, so a fresh list starts with no sample chosen.
		samples.addElement(NO_SAMPLE);
		if (system != null)
			for (SampleProgram p : system.samplePrograms)
				if (p.program.type == type) samples.addElement(p);
		sampleBox.setModel(samples);
		// A type with no file extensions takes no user files. Add and Remove are then disabled,
		// and onOK does not ask for files.
		boolean hasFiles = type != null && type.getFileExtensions() != null;
		addButton.setEnabled(hasFiles);
		removeButton.setEnabled(hasFiles);
		// Files chosen for the previous system or type no longer apply.
		fileModel.clear();
	}

	/** Shows the chosen sample program's files in the file list. */
	private void sampleChanged()
	{
		// Choosing a sample replaces the list, dropping files added by hand. Choosing NO_SAMPLE
		// leaves it empty.
		fileModel.clear();
		if (sampleBox.getSelectedItem() instanceof SampleProgram)
			for (ProgramFiles.ProgramFile f : ((SampleProgram) sampleBox.getSelectedItem()).program.files)
				fileModel.addElement(f.absolute);
	}

	private void browseDirectory()
	{
		// Opens in the typed project directory, or in the last chooser directory kept in
		// persistent data when the field is empty.
		JFileChooser chooser = new JFileChooser(dirField.getText().isEmpty()
			? Globals.gPersistentData.get(PersistentData.PROPERTY_FILE_CHOOSER_DIRECTORY) : dirField.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION)
			dirField.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void addFiles()
	{
		// Add is enabled only when typeChanged found a non-null type with file extensions, so type
		// is not null here.
		ProgramType type = (ProgramType) typeBox.getSelectedItem();
		JFileChooser chooser = new JFileChooser(dirField.getText());
		chooser.setMultiSelectionEnabled(true);
		if (type.getFileExtensionFilter() != null) chooser.setFileFilter(type.getFileExtensionFilter());
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		for (File f : chooser.getSelectedFiles())
			if (!fileModel.contains(f.getAbsolutePath())) fileModel.addElement(f.getAbsolutePath());
	}

	private void onOK()
	{
		String name = nameField.getText().trim(), dir = dirField.getText().trim();
		ProgramType type = (ProgramType) typeBox.getSelectedItem();
		String error = null;
		// Checks run in order and only the first failure is shown. For example, "my lab" fails the
		// name pattern because of the space, before the directory is even checked.
		if (!name.matches("[A-Za-z0-9_.-]+")) error = "Enter a project name made of letters, digits, '_', '.' or '-'.";
		else if (dir.isEmpty()) error = "Choose a project directory.";
		else if (systemBox.getSelectedItem() == null) error = "Choose a system.";
		else if (type == null) error = "Choose a program type.";
		else if (type.getFileExtensions() != null && fileModel.isEmpty()) error = "Add at least one program file.";
		if (error != null)
		{
			JOptionPane.showMessageDialog(this, error, "New Project", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Example: name "lab1" and directory "work" give <current dir>/work/lab1.<project
		// extension>. amp.getParent() then passes the absolute directory to createProject.
		File amp = new File(new File(dir).getAbsoluteFile(), name + "." + AMPFile.AMP_PROJECT_FILE_EXTENSION);
		// Answering No returns to the dialog without building anything.
		if (amp.exists() && JOptionPane.showConfirmDialog(this, amp + " already exists. Replace it?", "New Project",
			JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < fileModel.size(); i++) files.add(fileModel.get(i));
		Object sample = sampleBox.getSelectedItem();
		result = createProject(name, amp.getParent(), (SampleSystem) systemBox.getSelectedItem(), type,
			(sample instanceof SampleProgram) ? (SampleProgram) sample : null, files, this);
		// On failure the dialog stays open so the input can be changed; createProject has already
		// reported why.
		if (result != null) dispose();
	}

	/**
	 * Builds the project, copies its files into the directory and saves it; returns the saved
	 * project, or null (reported) when the system is invalid or saving fails.
	 */
	public static Project createProject(String name, String dir, SampleSystem sampleSystem, ProgramType type,
		SampleProgram sampleProgram, List<String> fileNames, ProjectDialog dialog)
	{
		// Wraps the sample system's info in a project System. isValid decides whether it could be
		// loaded.
		monitor.project.System system = new monitor.project.System(sampleSystem.system.info, sampleSystem);
		if (!system.isValid())
		{
			report(dialog, "The system " + sampleSystem + " could not be loaded.");
			return null;
		}
		// Starts from a default program and applies the sample program (null when none was
		// chosen), the type, the system and the directory.
		Program program = Program.CreateDefault(null, dir).update(sampleProgram, type, system, dir);
		// Only types with file extensions take the listed files; they replace the program's file
		// set.
		if (type.getFileExtensions() != null)
		{
			List<ProgramFiles.ProgramFile> list = new ArrayList<ProgramFiles.ProgramFile>();
			for (String f : fileNames)
				list.add(new ProgramFiles.ProgramFile(f, f.endsWith(".h") ? ProgramFiles.FileType.HEADER : ProgramFiles.FileType.SOURCE,
					ProgramFiles.FileSource.USER, dir));
			program = program.update(new ProgramFiles(list, type, dir));
		}
		// Linker sections are generated from the CPU and sample only when the type needs them and
		// the program has none yet.
		if (type.requiresLinkerSections() && !program.linkerSections.iterator().hasNext())
			program = program.update(LinkerSections.create(system.cpu, sampleProgram));
		// Files are copied into the project directory before saving. dialog may be null here.
		program = program.copyFiles(dir, dialog);
		try
		{
			// The project returned by saveProject, not the one built here, is the one logged and
			// returned.
			Project project = AMPFile.saveProject(new Project(name, dir, sampleSystem.architecture, system, program, true));
			Logger.info("Created project " + project.filename);
			return project;
		}
		catch (ConfigurationSerializeException e)
		{
			report(dialog, "Could not save the project. " + e.getMessage());
			return null;
		}
	}

	/**
	 * Always logs the message. It is shown in a dialog only when dialog is non-null, so
	 * createProject can also run without this dialog.
	 */
	private static void report(ProjectDialog dialog, String msg)
	{
		Logger.error(msg);
		if (dialog != null) JOptionPane.showMessageDialog(dialog, msg, "New Project", JOptionPane.ERROR_MESSAGE);
	}
}
