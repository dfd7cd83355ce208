/*
 * Holds a program's compile options and moves them to and from the options element of an .amp
 * program element. The update(Element) method reads the first options element and keeps the
 * current value for any child element it lacks. The update(ProgramOptions) method overlays another
 * set's non-null strings. The save method writes only non-null strings, so a null value is left
 * out of the file and, on reading, falls back to the value it is overlaid on.
 */
package monitor.project.program;

import monitor.globals.AMPFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The compile options of a program (the options element of the .amp file). Immutable: the update
 * methods return a copy when something changes.
 */
public final class ProgramOptions
{
	public final String startSymbol;
	public final String compilerFlags;
	public final String linkerFlags;
	public final boolean emulateUnimplInstructions;
	public final String bspTclFileName;

	public ProgramOptions(String startSymbol, String compilerFlags, String linkerFlags,
			boolean emulateUnimplInstructions, String bspTclFileName)
	{
		this.startSymbol = startSymbol;
		this.compilerFlags = compilerFlags;
		this.linkerFlags = linkerFlags;
		this.emulateUnimplInstructions = emulateUnimplInstructions;
		this.bspTclFileName = bspTclFileName;
	}

	/** These options overlaid with the values the options element of elemProg holds. */
	public ProgramOptions update(Element elemProg, double ampFileVersion)
	{
		// getElementsByTagName searches all descendants, not just direct children, and only the
		// first match is used.
		NodeList list = elemProg.getElementsByTagName(AMPFile.XML_AMP_PROGRAM_OPTIONS_ELEMENT);
		// With no options element the same object is returned, not a copy.
		if (list.getLength() == 0) return this;
		Element e = (Element) list.item(0);
		// Read with a null default so a missing element can be told from "false"; parseBoolean
		// gives false for any text other than "true" in any case.
		String emulate = text(e, AMPFile.XML_AMP_PROGRAM_OPTION_EMULATE_UNIMPL_INSTRS_ELEMENT, null);
		return new ProgramOptions(text(e, AMPFile.XML_AMP_PROGRAM_OPTION_START_SYMBOL_ELEMENT, startSymbol),
			text(e, AMPFile.XML_AMP_PROGRAM_OPTION_COMPILER_FLAGS_ELEMENT, compilerFlags),
			text(e, AMPFile.XML_AMP_PROGRAM_OPTION_LINKER_FLAGS_ELEMENT, linkerFlags),
			(emulate == null) ? emulateUnimplInstructions : Boolean.parseBoolean(emulate),
			text(e, AMPFile.XML_AMP_PROGRAM_OPTION_BSP_TCL_SCRIPT, bspTclFileName));
	}

	/** These options overlaid with the non-null values of other (null gives this). */
	public ProgramOptions update(ProgramOptions other)
	{
		if (other == null) return this;
		// The emulate flag is a primitive and cannot be null, so other's value always wins: other
		// false over this true gives false.
		return new ProgramOptions((other.startSymbol != null) ? other.startSymbol : startSymbol,
			(other.compilerFlags != null) ? other.compilerFlags : compilerFlags,
			(other.linkerFlags != null) ? other.linkerFlags : linkerFlags,
			other.emulateUnimplInstructions,
			(other.bspTclFileName != null) ? other.bspTclFileName : bspTclFileName);
	}

	public void save(Document doc, Element parent)
	{
		Element e = (Element) parent.appendChild(doc.createElement(AMPFile.XML_AMP_PROGRAM_OPTIONS_ELEMENT));
		add(doc, e, AMPFile.XML_AMP_PROGRAM_OPTION_START_SYMBOL_ELEMENT, startSymbol);
		add(doc, e, AMPFile.XML_AMP_PROGRAM_OPTION_COMPILER_FLAGS_ELEMENT, compilerFlags);
		add(doc, e, AMPFile.XML_AMP_PROGRAM_OPTION_LINKER_FLAGS_ELEMENT, linkerFlags);
		add(doc, e, AMPFile.XML_AMP_PROGRAM_OPTION_EMULATE_UNIMPL_INSTRS_ELEMENT, String.valueOf(emulateUnimplInstructions));
		add(doc, e, AMPFile.XML_AMP_PROGRAM_OPTION_BSP_TCL_SCRIPT, bspTclFileName);
	}

	private static String text(Element parent, String tag, String dflt)
	{
		NodeList list = parent.getElementsByTagName(tag);
		// An empty element gives "", not the default.
		return (list.getLength() == 0) ? dflt : list.item(0).getTextContent().trim();
	}

	private static void add(Document doc, Element parent, String tag, String text)
	{
		if (text != null) parent.appendChild(doc.createElement(tag)).appendChild(doc.createTextNode(text));
	}
}
