/*
 * The program's line table: which source file and line each instruction address comes from, read
 * from the architecture's objdump listing of the ELF file with line numbers (-d -l).
 */
package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.NiosII;
import monitor.host.NiosIIShell;
import monitor.misc.FileLineNumPair;

public abstract class Objdump
{
	/** For each source line's first instruction address, its file (standardized path) and line. */
	private final TreeMap<Long, FileLineNumPair> lines = new TreeMap<Long, FileLineNumPair>();

	protected Objdump(Architecture arch, String elfFileName)
	{
		String tool = (arch instanceof NiosII) ? "nios2-elf-objdump" : "arm-altera-eabi-objdump";
		try
		{
			Process proc = NiosIIShell.executeCommand(new String[] { tool, "-d", "-l", '"' + elfFileName + '"' }).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			FileLineNumPair current = null;
			String line;
			while ((line = in.readLine()) != null)
			{
				Matcher m = LINE.matcher(line);
				if (m.matches() && isSourceFile(m.group(1)))
				{
					// Names without a folder are relative to the ELF file's folder
					File file = new File(m.group(1));
					if (!file.isAbsolute()) file = new File(new File(elfFileName).getParentFile(), m.group(1));
					current = new FileLineNumPair(Util.standardizePath(file.getPath(), true), Integer.parseInt(m.group(2)));
				}
				else if (current != null && (m = INSTRUCTION.matcher(line)).lookingAt())
				{
					lines.put(Long.parseLong(m.group(1), 16), current);
					current = null;
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			Logger.error("ERROR: Could not read the line numbers of " + elfFileName + ". (" + e + ")");
		}
	}

	/** Whether lines of this file belong to the program's own sources. */
	protected abstract boolean isSourceFile(String fileName);

	public TreeMap<Long, FileLineNumPair> getLines() { return lines; }

	/**
	 * Addresses of the first instructions of the line; empty when the line has no code, null when
	 * the file has none.
	 */
	public ArrayList<Long> addrFromFileAndLineNumber(String s_filepath, int line)
	{
		ArrayList<Long> addresses = null;
		String file = Util.standardizePath(s_filepath, true);
		for (Map.Entry<Long, FileLineNumPair> e : lines.entrySet())
		{
			if (!e.getValue().s_filepath.equals(file))
				continue;
			if (addresses == null)
				addresses = new ArrayList<Long>();
			if (e.getValue().line_num == line)
				addresses.add(e.getKey());
		}
		return addresses;
	}

	private static final Pattern LINE = Pattern.compile("^(\\S.*?):(\\d+)(?: \\(discriminator \\d+\\))?$");
	private static final Pattern INSTRUCTION = Pattern.compile("^\\s*([a-fA-F0-9]+):\\s");
}
