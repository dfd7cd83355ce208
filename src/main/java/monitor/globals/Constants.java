/*
 * Collects shared constants: classpath icon paths, regular expression patterns, a transparent
 * colour, logger and recent-file limits, the user config file name and the path separator. The
 * outer class and each nested class have private constructors, so they only act as namespaces for
 * these values.
 */
package monitor.globals;

import java.awt.Color;

/**
 * Global Constant values are contained in here.
 */
public class Constants {

	/*
	 * UI Resource paths
	 */
	public static class Resourses {
		/**
		 * The leading slash makes these absolute classpath names when passed to Class.getResource,
		 * so they do not depend on the calling class's package.
		 */
		public static final String NEW_PROJECT_ICON_PATH = "/monitor/ui/icons/new_project.png";
		public static final String OPEN_PROJECT_ICON_PATH = "/monitor/ui/icons/open_project.png";
		public static final String SAVE_PROJECT_ICON_PATH = "/monitor/ui/icons/save_project.png";
		public static final String CONFIG_SYSTEM_ICON_PATH = "/monitor/ui/icons/config_system.png";
		public static final String CONFIG_SYSTEM_OLD_ICON_PATH = "/monitor/ui/icons/config_system.gif";
		public static final String CONFIG_PROGRAM_ICON_PATH = "/monitor/ui/icons/config_program.gif";
		public static final String COMPILE_ICON_PATH = "/monitor/ui/icons/compile.gif";
		public static final String LOAD_ICON_PATH = "/monitor/ui/icons/load.gif";
		public static final String COMPILE_AND_LOAD_ICON_PATH = "/monitor/ui/icons/compile_load.gif";
		public static final String SINGLE_STEP_ICON_PATH = "/monitor/ui/icons/single_step.gif";
		public static final String STEP_OVER_ICON_PATH = "/monitor/ui/icons/step_over.png";
		public static final String STEP_INTO_ICON_PATH = "/monitor/ui/icons/step_into.png";
		public static final String STEP_OUT_ICON_PATH = "/monitor/ui/icons/step_out.png";
		public static final String CONTINUE_ICON_PATH = "/monitor/ui/icons/continue.gif";
		public static final String STOP_ICON_PATH = "/monitor/ui/icons/stop.gif";
		public static final String RESTART_ICON_PATH = "/monitor/ui/icons/restart.gif";
		public static final String END_SESSION_ICON_PATH = "/monitor/ui/icons/end_session.gif";
		public static final String RESTART_SESSION_ICON_PATH = "/monitor/ui/icons/restart_session.gif";
		public static final String SELECTED_CIRCLE_ICON_PATH = "/monitor/ui/icons/selected_icon.png";
		public static final String LOADER_ANIMATION_ICON_PATH = "/monitor/ui/icons/loader.gif";
		public static final String CHIP_ICON_PATH = "/monitor/ui/icons/chip.gif";
	
		private Resourses() {
		}
	}
	
	/*
	 * Regular expressions
	 */
	public static class RegularExpressions {
		/**
		 * The Java string "\\d+" is the regex \d+, one or more digits; with String.matches "42"
		 * matches and "-4" does not.
		 */
		public static final String POSITIVE_INTEGER = "\\d+";
		public static final String WHITE_SPACE = "\\s+";
		/**
		 * An optional drive letter with colon, then one or more "/segment" parts, then an optional
		 * slash. "C:/work/lab1.c" matches, while "src/a.c" (no leading slash) and "C:\work"
		 * (backslash) do not.
		 */
		public static final String FILE_PATH = "([a-zA-Z]:)?(/[a-zA-Z0-9_.-]+)+/?";
		/**
		 * A letter, underscore or dollar sign followed by any of those or digits, so "count_1"
		 * matches and "9x" does not.
		 */
		public static final String C_VARIABLE_NAME = "[a-zA-Z_$][a-zA-Z_$0-9]*";
		/**
		 * One or more bracketed decimal indices, e.g. "[3]" or "[3][10]".
		 */
		public static final String ARRAY_LOCATION = "(\\[[0-9]+\\])+";
		/**
		 * The dot is escaped because an unescaped "." in a regex, e.g. in String.split, matches
		 * any character.
		 */
		public static final String PERIOD = "\\.";
		
		private RegularExpressions() {
		}
	}
	
	/*
	 * UI colours
	 */
	public static class Colours {
		/**
		 * Alpha 0 makes this colour fully transparent.
		 */
		public static final Color CLEAR = new Color(0, 0, 0, 0);
	
		private Colours() {
		}
	}
	
	private Constants() {
	}
	
	/**
	 * Maximum number of messages to backlog into the logger.
	 */
	public static final int LOGGER_MAX_NUM_IN_BACKLOG = 100;

	/**
	 * Maximum number of recently opened project files saved into the recent file list.
	 */
	public static final int MAX_NUM_OF_RECENT_PROJECT_FILES = 5;

	/**
	 * The default filename for the user's config file.
	 */
	public static final String USER_CONFIG_DEFAULT_FILENAME = "amp.config";

	/**
	 * Path separator.
	 */
	public static final String PATH_SEPARATOR = "/";

	/**
	 * Path separator.
	 */
	public static final char PATH_SEPARATOR_CHAR = '/';

}
