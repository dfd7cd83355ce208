/*
 * Keeps per-user key/value settings in one static Properties table that is saved as an XML file
 * named monitor.properties. The file sits in the directory holding the jar, or inside the classes
 * directory. Each key is prefixed with the host username and "-", so several users of one install
 * keep separate values. init loads the file and then applies the START_IN_DIRECTORY default. store
 * writes the whole table back, but only after loading has resolved the file location.
 */
package monitor.globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import monitor.Logger;
import monitor.Util;

public class PersistentData
{
	//------------------------ Instance Code ------------------------\\
	public void set(String name, String value)
	{
		// With username "student", set("file-chooser-directory", d) stores under
		// "student-file-chooser-directory".
		persistentData.put(Globals.gHost.getUsername() + "-" + name, value);
	}

	public String get(String name)
	{
		// Returns null when the current user has no value for the name.
		return (String)persistentData.get(Globals.gHost.getUsername() + "-" + name);
	}
	
	public boolean getBoolean(String name)
	{
		Object value = persistentData.get(Globals.gHost.getUsername() + "-" + name);
		if(value != null)
		{
			String valueStr = (String)value;
			// The match is exact and case-sensitive: only "yes" or "true" give true, and a missing
			// value gives false.
			return (valueStr.equals(YES_OPTION) || valueStr.equals(TRUE_OPTION));
		}
		return false;
	}

	public void store()
	{
		// Does nothing if the file location was never resolved. Failures to open or write the file
		// are ignored.
		if(persistentDataFile != null)
		{
			FileOutputStream out;
			try
			{
				out = new FileOutputStream(persistentDataFile);
			}
			catch (FileNotFoundException e)
			{
				// TODO: dialog
				return;
			}
			try (out)
			{
				persistentData.storeToXML(out, null);
			}
			catch (IOException e)
			{
				// TODO: dialog
			}
			// TODO: add path to debug output here.
		}
	}

	public void afterInitEnableSourceLevelDebugging()
	{
		// Default to no if not set
		Object enableSource = persistentData.get(Globals.gHost.getUsername() + "-" + PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG);
		// Stores "no" only when the current user has no value yet, so later getBoolean calls
		// return false; an existing value is kept.
		if(enableSource == null)
		{
			set(PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG, NO_OPTION);
		}
	}

	//------------------------ Static Code ------------------------\\
	protected static boolean init()
	{
		// Loading comes first so that a non-empty START_IN_DIRECTORY replaces any stored chooser
		// directory; this relies on gDefaults.init having already run. It returns true even if
		// loading failed.
		loadPersistentDataFromFile();

		// Set the starting directory for the file chooser
		String startInDirectory = Globals.gDefaults.getDefault(Defaults.START_IN_DIRECTORY);
		if(!startInDirectory.isEmpty())
		{
			// The instance methods use the same static table, so setting a value through the
			// global instance updates the data that store saves.
			Globals.gPersistentData.set(PROPERTY_FILE_CHOOSER_DIRECTORY, startInDirectory);
		}
		
		return true;
	}

	private static boolean loadPersistentDataFromFile()
	{
		URI persistentDataURI;
		try
		{
			// The code-source location is the jar file when packaged, or the classes directory
			// otherwise.
			persistentDataURI = PersistentData.class.getProtectionDomain().getCodeSource().getLocation().toURI();
		}
		catch (URISyntaxException e)
		{
			// something's hosed. (if you can't find your install directory, your host is bad, life is bad, etc.
			// Just give up.
			return false;
		}
		persistentDataFile = new File(persistentDataURI);

		// get required amount of parent canonical path names
		String fileName;
		try
		{
			fileName = persistentDataFile.getCanonicalPath();
			fileName = Util.standardizePath(fileName, true);
		}
		catch (IOException e)
		{
			// something really bad happened. give up
			persistentDataFile = null;
			return false;
		}

		// For a jar the file name is removed but the trailing slash kept, e.g.
		// ".../bin/monitor.jar" becomes ".../bin/", and "monitor.properties" is then placed in
		// that directory.
		if(fileName.endsWith(".jar"))
		{
			fileName = fileName.substring(0, fileName.lastIndexOf('/')+1);
		}

		persistentDataFile = new File(Util.standardizePath(fileName + "/monitor.properties", true));
		Logger.debug("Reading presistent data from file: " + persistentDataFile.toString());

		FileInputStream in;
		try
		{
			in = new FileInputStream(persistentDataFile);
		}
		catch (FileNotFoundException e)
		{
			// A missing file is not fatal: persistentDataFile is already set, so a later store
			// creates it.
			return false;
		}
		try (in)
		{
			// loadFromXML expects the XML properties format that storeToXML writes.
			persistentData.loadFromXML(in);
			Logger.debug(persistentData.toString());
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}

	//------------------------ Class Variables ------------------------\\
    // TODO: implement methods for other data types if needed
	private static File persistentDataFile;
	/**
	 * Static and shared, so every PersistentData instance reads and writes the same per-user
	 * entries.
	 */
	private final static Properties persistentData = new Properties();
    public static final String PROPERTY_FILE_CHOOSER_DIRECTORY  = "file-chooser-directory";
	public static final String PROPERTY_ENABLE_SOURCE_LEVEL_DEBUG = "enable-source-level-debugging";
	public static final String PROPERTY_ENABLE_EXTENDED_DEBUG_INFO = "enable-extended-debug-info";

	/**
	 * Lower-case comparison values for getBoolean; NO_OPTION is the value seeded by
	 * afterInitEnableSourceLevelDebugging.
	 */
	public static final String YES_OPTION = "yes";
	public static final String TRUE_OPTION = "true";
	public static final String NO_OPTION = "no";
	public static final String FALSE_OPTION = "false";
}
