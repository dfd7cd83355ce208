package monitor.project.program;

/**
 * The default options of a program type: start symbol, compiler and linker flags and whether
 * unimplemented instructions are emulated.
 */
public abstract class ProgramOptionsType
{
	private final ProgramOptions defaults;

	protected ProgramOptionsType(String startSymbol, String compilerFlags, String linkerFlags, boolean emulateUnimplInstructions)
	{
		defaults = new ProgramOptions(startSymbol, compilerFlags, linkerFlags, emulateUnimplInstructions, null);
	}

	/** The options a new program of this type starts with (immutable, so shared). */
	public ProgramOptions getDefaultOptions()
	{
		return defaults;
	}
}
