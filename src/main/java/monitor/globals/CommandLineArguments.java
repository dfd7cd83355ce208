/*
 * The command-line arguments, given as -key=value, --key=value or -key value.
 */
package monitor.globals;

import java.util.HashMap;
import java.util.Map;

public class CommandLineArguments
{
	private final Map<String, String> args = new HashMap<String, String>();

	public CommandLineArguments(String[] argv)
	{
		for (int i = 0; i < argv.length; i++) {
			// Strips one or two leading dashes, so -port and --port give the same key; a repeated
			// key overwrites the earlier value.
			String key = argv[i].replaceFirst("^--?", "");
			int eq = key.indexOf('=');
			if (eq >= 0) {
				args.put(key.substring(0, eq), key.substring(eq + 1));
			} else if (i + 1 < argv.length && !argv[i + 1].startsWith("-")) {
				args.put(key, argv[++i]);
			} else {
				args.put(key, "true");
			}
		}
	}

	public String getCmdLineArg(String key, String defaultValue)
	{
		String value = args.get(key);
		return (value != null) ? value : defaultValue;
	}
}
