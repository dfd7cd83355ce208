/*
 * Keeps a list of preloader entries keyed by board name. The list starts with two built-in
 * entries, and init appends those read from preloaders.amp under the program root through
 * AMPFile.loadPreloaders. A lookup returns the first entry whose board name matches and falls back
 * to NO_PRELOADER.
 */
package monitor.globals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import monitor.architecture.nios2.ConfigurationSerializeException;

public final class Preloaders
{
	public static class Preloader
	{
		public final String boardName;
		public final String filepath;
		public final String address;
		public final boolean display;
		
		public Preloader(String boardName, String filepath, String address, boolean display)
		{
			this.boardName = boardName;
			this.filepath = filepath;
			this.address = address;
			this.display = display;
		}
		
		/**
		 * The string form is just the board name.
		 */
		@Override
		public String toString()
		{
			return this.boardName;
		}
	}

	protected Preloaders()
	{
		// Added before any loaded entries, so a loaded entry with the same board name is shadowed,
		// because lookup returns the first match.
		preloaders.add(NO_PRELOADER);
		preloaders.add(UNKNOWN_PRELOADER);
	}
	
	public void init()
	{
		try
		{
			File preloaderFile = new File(Globals.gHost.getMonitorProgramRootDir("preloaders.amp", true));
			AMPFile.loadPreloaders(preloaderFile, preloaders);
		}
		catch (ConfigurationSerializeException e)
		{
			// A serialization failure is swallowed, and init returns without rethrowing.
			return;
		}
	}
	
	public Preloader getPreloaderByBoard(String boardName)
	{
		for(Preloader preloader : preloaders)
		{
			if(preloader.boardName.equals(boardName)) return preloader;
		}
		
		// Matching is exact and case-sensitive; an unknown board name or a null one falls back to
		// NO_PRELOADER.
		return NO_PRELOADER;
	}

	public static final Preloader NO_PRELOADER = new Preloader("Not Required", "", null, true);
	public static final Preloader UNKNOWN_PRELOADER = new Preloader("Unknown", null, null, false);
	public final List<Preloader> preloaders = new ArrayList<Preloader>();
}
