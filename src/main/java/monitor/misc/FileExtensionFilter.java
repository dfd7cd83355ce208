package monitor.misc;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts directories and files with one of the given extensions.
 */
public class FileExtensionFilter extends FileFilter
{
	private final String text;
	private final String[] exts;

	public FileExtensionFilter(String text, String[] exts)
	{
		this.text = text;
		this.exts = exts;
	}

	@Override
	public boolean accept(File f)
	{
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase();
		for (String ext : exts) {
			if (name.endsWith("." + ext.toLowerCase().replaceFirst("^\\.", ""))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() { return text; }
}
