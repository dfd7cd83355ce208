/*
 * Describes pre-built ARM Cortex-A9 programs through one shared INSTANCE, since the constructor is
 * private; the file-chooser text and the accepted extensions come from the constants.
 */
package monitor.architecture.armA9.program.types;

import monitor.project.program.types.ProgramTypeBinary;

/**
 * ARM Cortex-A9 pre-compiled program (an ELF or SREC file).
 */
public final class ArmA9ProgramTypeBinary extends ProgramTypeBinary {
	public static final String NAME = "ELF or SREC File";
	public static final String FILE_EXTENSION_TEXT = "Binary files (*.axf, *.elf, *.srec)";
	/**
	 * Extensions are written without the dot and in lower case.
	 */
	public static final String[] FILE_EXTENSIONS = { "axf", "elf", "srec" };

	public static final ArmA9ProgramTypeBinary INSTANCE = new ArmA9ProgramTypeBinary();

	private ArmA9ProgramTypeBinary() { super(NAME); }

	@Override protected String getFileExtensionText() { return FILE_EXTENSION_TEXT; }
	@Override public String[] getFileExtensions() { return FILE_EXTENSIONS; }
}
