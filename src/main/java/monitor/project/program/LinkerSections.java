/*
 * The immutable list of a program's linker sections (e.g. .text, .stack, .vectors), each placed in
 * a memory device of the system. The default layout comes from the architecture for the chosen
 * processor; in the .amp file the list is a linker_sections element with one linker_section
 * element per section.
 */
package monitor.project.program;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import monitor.Util;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.globals.AMPFile;
import monitor.globals.samples.SampleProgram;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class LinkerSections implements Iterable<LinkerSection>
{
	/** Layout kinds: Basic places code and stack only, Exceptions also reserves the exception vectors. */
	public static enum Type { Basic, Exceptions }

	public final Type type;
	private final List<LinkerSection> sections;

	public LinkerSections() { this(Type.Basic, new ArrayList<LinkerSection>()); }

	private LinkerSections(Type type, List<LinkerSection> sections)
	{
		this.type = type;
		this.sections = Collections.unmodifiableList(sections);
	}

	/**
	 * Reads the linker_sections element of a program element. Each section's memory device is
	 * looked up by name among the processor's memories (its reset memory); with no processor the
	 * sections have no memory connection.
	 */
	public LinkerSections(Element elemProg, double ampFileVersion, ProcessorComponent cpu) throws ConfigurationSerializeException
	{
		Element elemSections = Util.XMLGetElementByTag(elemProg, AMPFile.XML_AMP_PROGRAM_LINKER_SECTIONS_ELEMENT);
		String strType = elemSections.getAttribute(AMPFile.XML_AMP_PROGRAM_LINKER_SECTIONS_TYPE_ATTRIBUTE);
		List<LinkerSection> list = new ArrayList<LinkerSection>();
		NodeList nodes = Util.XMLGetElementsByTag(elemSections, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_ELEMENT, -1);
		try
		{
			this.type = strType.isEmpty() ? Type.Basic : Type.valueOf(strType);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element e = (Element) nodes.item(i);
				String device = Util.XMLGetElementTextByTag(e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_MEM_DEVICE_ELEMENT, true);
				SystemComponentInterfaceConnection conn = (cpu == null) ? null : cpu.getResetConnection();
				if (conn != null && !device.isEmpty() && !device.equals(LinkerSection.deviceName(conn)))
					throw new ConfigurationSerializeException("Unknown memory device '" + device + "' for processor " + cpu.getName() + ".");
				list.add(LinkerSection.create(e.getAttribute(AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_NAME_ATTRIBUTE), conn,
					new BigInteger(Util.XMLGetElementTextByTag(e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_BASE_ADDRESS_ELEMENT, true).trim().replaceFirst("^0[xX]", ""), 16),
					new BigInteger(Util.XMLGetElementTextByTag(e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_END_ADDRESS_ELEMENT, true).trim().replaceFirst("^0[xX]", ""), 16),
					Util.convertToBoolean(Util.XMLGetElementTextByTag(e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_REQUIRED_ELEMENT, true)),
					Util.convertToBoolean(Util.XMLGetElementTextByTag(e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_FIXED_BASE_ADDRESS_ELEMENT, true))));
			}
		}
		catch (IllegalArgumentException ex)
		{
			throw new ConfigurationSerializeException("\nInvalid linker section in the configuration file. (" + ex + ")");
		}
		this.sections = Collections.unmodifiableList(list);
	}

	/**
	 * The architecture's default layout for the processor, of the sample program's layout type
	 * (Basic when there is no sample program). No processor gives an empty list.
	 */
	public static LinkerSections create(ProcessorComponent cpu, SampleProgram sampleProgram)
	{
		Type type = (sampleProgram == null || sampleProgram.linkerSectionType == null) ? Type.Basic : sampleProgram.linkerSectionType;
		List<LinkerSection> list = new ArrayList<LinkerSection>();
		if (cpu != null) cpu.getArctitecture().setDefaultLinkerSections(list, cpu, type);
		return new LinkerSections(type, list);
	}

	/** The section with the given name, or null. */
	public LinkerSection get(String name)
	{
		for (LinkerSection s : sections)
			if (s.name.equals(name)) return s;
		return null;
	}

	public void save(Document doc, Element parent)
	{
		Element elemSections = (Element) parent.appendChild(doc.createElement(AMPFile.XML_AMP_PROGRAM_LINKER_SECTIONS_ELEMENT));
		elemSections.setAttribute(AMPFile.XML_AMP_PROGRAM_LINKER_SECTIONS_TYPE_ATTRIBUTE, type.name());
		for (LinkerSection s : sections)
		{
			Element e = (Element) elemSections.appendChild(doc.createElement(AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_ELEMENT));
			e.setAttribute(AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_NAME_ATTRIBUTE, s.name);
			add(doc, e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_MEM_DEVICE_ELEMENT, (s.memoryConnection == null) ? "" : LinkerSection.deviceName(s.memoryConnection));
			add(doc, e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_BASE_ADDRESS_ELEMENT, "0x" + s.baseAddress.toString(16));
			add(doc, e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_END_ADDRESS_ELEMENT, "0x" + s.endAddress.toString(16));
			add(doc, e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_REQUIRED_ELEMENT, String.valueOf(s.required));
			add(doc, e, AMPFile.XML_AMP_PROGRAM_LINKER_SECTION_FIXED_BASE_ADDRESS_ELEMENT, String.valueOf(s.fixedBaseAddress));
		}
	}

	private static void add(Document doc, Element parent, String tag, String text)
	{
		parent.appendChild(doc.createElement(tag)).appendChild(doc.createTextNode(text));
	}

	@Override
	public Iterator<LinkerSection> iterator() { return sections.iterator(); }
}
