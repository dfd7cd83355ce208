/*
 * A single shared program type for ready-built Nios II programs. The constructor passes NAME to
 * ProgramTypeBinary, and the chooser text and extensions come from the constants. The extensions
 * carry no leading dot.
 */
package monitor.architecture.nios2.program.types;

import monitor.project.program.types.ProgramTypeBinary;

/**
 * Nios II pre-compiled program (an ELF or SREC file).
 */
public final class NIIProgramTypeBinary extends ProgramTypeBinary {
	public static final String NAME = "ELF or SREC File";
	public static final String FILE_EXTENSION_TEXT = "Binary files (*.elf, *.srec)";
	public static final String[] FILE_EXTENSIONS = { "elf", "srec" };

	public static final NIIProgramTypeBinary INSTANCE = new NIIProgramTypeBinary();

	private NIIProgramTypeBinary() { super(NAME); }

	@Override protected String getFileExtensionText() { return FILE_EXTENSION_TEXT; }
	@Override public String[] getFileExtensions() { return FILE_EXTENSIONS; }
}
