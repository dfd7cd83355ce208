package monitor.misc;

/**
 * A source file path and a line number in it.
 */
public class FileLineNumPair
{
	public final String s_filepath;
	public final int line_num;

	public FileLineNumPair(String s_filepath, int line_num)
	{
		this.s_filepath = s_filepath;
		this.line_num = line_num;
	}
}
