/*
 * The immutable list of a program's files (sources and headers). Each ProgramFile keeps its
 * absolute path and its path relative to a base directory (the project directory), which is what
 * the makefile lists. Changes return a new ProgramFiles. In the .amp file the list is a
 * source_files element holding source_file and header_file elements with absolute paths.
 */
package monitor.project.program;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.globals.AMPFile;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.project.program.types.ProgramType;
import monitor.project.ui.ProjectDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ProgramFiles implements Iterable<ProgramFiles.ProgramFile>
{
	public static enum FileType { SOURCE, HEADER }

	/** Where a file comes from: the user, a sample program, or the architecture's library. */
	public static enum FileSource { USER, SAMPLE_PROGRAM, ARCH_LIB }

	public static final class ProgramFile
	{
		public final String absolute;
		/** File name alone, e.g. "main.c" */
		public final String name;
		/** Directory of the file, ending with '/' */
		public final String path;
		/** Path relative to the base directory, or the absolute path outside it */
		public final String relative;
		public final FileType type;
		public final FileSource source;

		public ProgramFile(String absolute, FileType type, FileSource source, String base)
		{
			this.absolute = Util.standardizePath(absolute, true);
			this.type = type;
			this.source = source;
			int slash = this.absolute.lastIndexOf('/');
			this.name = this.absolute.substring(slash + 1);
			this.path = this.absolute.substring(0, slash + 1);
			String b = (base == null) ? this.path : Util.standardizePath(base, false);
			this.relative = this.absolute.startsWith(b) ? this.absolute.substring(b.length()) : this.absolute;
		}

		@Override
		public String toString() { return absolute; }
	}

	private final List<ProgramFile> files;

	public ProgramFiles() { this.files = Collections.emptyList(); }

	public ProgramFiles(ProgramFile file) { this.files = Collections.singletonList(file); }

	private ProgramFiles(List<ProgramFile> files) { this.files = Collections.unmodifiableList(files); }

	/**
	 * Files for a program of the given type under projectPath; files whose extension the type
	 * does not accept are left out. A null list gives an empty set.
	 */
	public ProgramFiles(List<ProgramFile> files, ProgramType type, String projectPath)
	{
		List<ProgramFile> list = new ArrayList<ProgramFile>();
		String[] exts = (type == null) ? null : type.getFileExtensions();
		if (files != null)
			for (ProgramFile f : files)
			{
				boolean ok = (exts == null);
				for (int i = 0; !ok && i < exts.length; i++) ok = f.name.endsWith("." + exts[i]);
				if (ok) list.add(new ProgramFile(f.absolute, f.type, f.source, projectPath));
			}
		this.files = Collections.unmodifiableList(list);
	}

	/** Reads the source_files element of a program element (paths made absolute by AMPFile). */
	public ProgramFiles(Element elemProg, double ampFileVersion, String projectPath) throws ConfigurationSerializeException
	{
		List<ProgramFile> list = new ArrayList<ProgramFile>();
		Element elemFiles = Util.XMLGetElementByTag(elemProg, AMPFile.XML_AMP_SOURCE_FILES_ELEMENT);
		NodeList nodes = elemFiles.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (!(nodes.item(i) instanceof Element)) continue;
			Element e = (Element) nodes.item(i);
			FileType type;
			if (e.getTagName().equals(AMPFile.XML_AMP_SOURCE_FILE_ELEMENT)) type = FileType.SOURCE;
			else if (e.getTagName().equals(AMPFile.XML_AMP_HEADER_FILE_ELEMENT)) type = FileType.HEADER;
			else continue;
			String file = Util.XMLGetElementText(e);
			list.add(new ProgramFile(file, type, (projectPath == null) ? FileSource.SAMPLE_PROGRAM : FileSource.USER, projectPath));
		}
		this.files = Collections.unmodifiableList(list);
	}

	/** The files of a sample program, taken from where the sample keeps them. */
	public ProgramFiles(SampleSystem sampleSystem, SampleProgram sampleProgram)
	{
		List<ProgramFile> list = new ArrayList<ProgramFile>();
		if (sampleProgram.program.files != null)
			for (ProgramFile f : sampleProgram.program.files)
				list.add(new ProgramFile(f.absolute, f.type, FileSource.SAMPLE_PROGRAM, null));
		this.files = Collections.unmodifiableList(list);
	}

	public ProgramFiles addFile(ProgramFile file)
	{
		List<ProgramFile> list = new ArrayList<ProgramFile>(files);
		list.add(file);
		return new ProgramFiles(list);
	}

	public ProgramFiles addFiles(ProgramFiles other)
	{
		List<ProgramFile> list = new ArrayList<ProgramFile>(files);
		list.addAll(other.files);
		return new ProgramFiles(list);
	}

	/**
	 * Copies every file that is not an architecture library file and not already in the
	 * directory into it, asking through the dialog before an existing file is replaced. Returns the
	 * files as they are in the directory; a file that could not be copied keeps its old place.
	 */
	public ProgramFiles copyfiles(String path, ProjectDialog dialog)
	{
		String dir = Util.standardizePath(path, false);
		new File(dir).mkdirs();
		List<ProgramFile> list = new ArrayList<ProgramFile>();
		for (ProgramFile f : files)
		{
			if (f.source == FileSource.ARCH_LIB || f.path.equals(dir))
			{
				list.add(new ProgramFile(f.absolute, f.type, f.source == FileSource.ARCH_LIB ? f.source : FileSource.USER, dir));
				continue;
			}
			File target = new File(dir + f.name);
			boolean copy = !target.exists() || JOptionPane.showConfirmDialog(dialog,
				"The file " + target + " already exists. Replace it?", "Copy file", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			try
			{
				if (copy) Files.copy(new File(f.absolute).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				list.add(new ProgramFile(target.getPath(), f.type, FileSource.USER, dir));
			}
			catch (IOException e)
			{
				Logger.error("Could not copy " + f.absolute + " to " + dir + ". (" + e + ")");
				if (dialog != null) JOptionPane.showMessageDialog(dialog, "Could not copy " + f.absolute + "\n" + e, "Copy file", JOptionPane.ERROR_MESSAGE);
				list.add(f);
			}
		}
		return new ProgramFiles(list);
	}

	/**
	 * Name of the program's binary: the first source file's name with its extension replaced by
	 * ext, e.g. "main.c" and ".elf" give "main.elf".
	 */
	public String getProgramFileName(String ext)
	{
		for (ProgramFile f : files)
		{
			if (f.type != FileType.SOURCE) continue;
			int dot = f.name.lastIndexOf('.');
			return ((dot > 0) ? f.name.substring(0, dot) : f.name) + ext;
		}
		return "program" + ext;
	}

	/** True when there is a source file that can give a program to load. */
	public boolean isLoadable()
	{
		for (ProgramFile f : files)
			if (f.type == FileType.SOURCE) return true;
		return false;
	}

	public void save(Document doc, Element parent)
	{
		Element elemFiles = (Element) parent.appendChild(doc.createElement(AMPFile.XML_AMP_SOURCE_FILES_ELEMENT));
		for (ProgramFile f : files)
		{
			Element e = (Element) elemFiles.appendChild(doc.createElement(f.type == FileType.HEADER
				? AMPFile.XML_AMP_HEADER_FILE_ELEMENT : AMPFile.XML_AMP_SOURCE_FILE_ELEMENT));
			e.setAttribute("filepath", "true");
			e.appendChild(doc.createTextNode(f.absolute));
		}
	}

	public int size() { return files.size(); }

	/** The same files with their relative paths taken against a new base directory. */
	public ProgramFiles update(String path)
	{
		List<ProgramFile> list = new ArrayList<ProgramFile>();
		for (ProgramFile f : files) list.add(new ProgramFile(f.absolute, f.type, f.source, path));
		return new ProgramFiles(list);
	}

	@Override
	public Iterator<ProgramFile> iterator() { return files.iterator(); }
}
