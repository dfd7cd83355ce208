/*
 * The hardware side of a project: the system description (.sopcinfo) with the processor chosen in
 * it, the FPGA programming file (.sof), the JTAG cable, the processor's terminal and the sample
 * system it was made from. SystemAMPInfo holds the plain values as they stand in a system element
 * of an .amp file (or in a sample program's system_overrides); System resolves them.
 */
package monitor.project;

import java.nio.file.Paths;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.globals.AMPFile;
import monitor.globals.Globals;
import monitor.globals.samples.SampleSystem;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class System
{
	/** The values of a system element; each may be null when the element lacks it. */
	public static class SystemAMPInfo
	{
		public final String systemInfoFilename, sofFilename, cableName, cpuName, terminalName, board, sampleSystemTitle;

		public SystemAMPInfo(Element elemSystem, Double ampFileVersion)
		{
			systemInfoFilename = path(text(elemSystem, AMPFile.XML_AMP_SYSTEM_INFO_ELEMENT));
			sofFilename = path(text(elemSystem, AMPFile.XML_AMP_SYSTEM_SOF_ELEMENT));
			cableName = text(elemSystem, AMPFile.XML_AMP_CABLE_ELEMENT);
			cpuName = text(elemSystem, AMPFile.XML_AMP_CPU_ELEMENT);
			terminalName = text(elemSystem, AMPFile.XML_AMP_TERMINAL_ELEMENT);
			board = text(elemSystem, AMPFile.XML_AMP_BOARD_ELEMENT);
			sampleSystemTitle = text(elemSystem, AMPFile.XML_AMP_SAMPLE_SYSTEM_TITLE_ELEMENT);
		}

		/** The path without "." and ".." parts */
		private static String path(String p) { return (p == null) ? null : Util.standardizePath(Paths.get(p).normalize().toString(), true); }

		/** Text of the element, or null when there is none. */
		private static String text(Element elemSystem, String tag)
		{
			try
			{
				return Util.XMLGetElementTextByTag(elemSystem, tag, true);
			}
			catch (ConfigurationSerializeException e)
			{
				return null;
			}
		}
	}

	public final SystemAMPInfo info;
	public final SampleSystem sampleSystem;
	public final SystemInfo systemInfo;
	public final ProcessorComponent cpu;
	public final SystemComponentInterfaceConnection terminalConnection;
	public final String sofFilename;
	/** Board name, for the HPS preloader (Preloaders.getPreloaderByBoard) */
	public final String board;
	/** Not final: the user may pick another cable when this one is not found. */
	public String cableName;

	/** Reads the system element under the given project or sample system element. */
	public System(Element elemRoot, Double ampFileVersion) throws ConfigurationSerializeException
	{
		this(new SystemAMPInfo(Util.XMLGetElementByTag(elemRoot, AMPFile.XML_AMP_SYSTEM_ELEMENT), ampFileVersion), null);
	}

	/**
	 * Resolves the values: loads the system description, picks the named processor (else the
	 * first) and its named terminal (else its first). The sample system, when null, is looked up by
	 * the title in the values.
	 */
	public System(SystemAMPInfo info, SampleSystem sampleSystem)
	{
		this.info = info;
		this.sampleSystem = (sampleSystem != null) ? sampleSystem : Globals.gSampleStore.getSampleSystemByTitle(info.sampleSystemTitle);
		this.sofFilename = info.sofFilename;
		this.cableName = info.cableName;
		this.board = info.board;
		SystemInfo sysInfo = null;
		ProcessorComponent theCpu = null;
		SystemComponentInterfaceConnection terminal = null;
		if (info.systemInfoFilename == null)
			Logger.error("ERROR: No system information (.sopcinfo) file given.");
		else
			try
			{
				sysInfo = new SystemInfo(info.systemInfoFilename);
			}
			catch (Exception e)
			{
				Logger.error("ERROR: Could not load the system information file " + info.systemInfoFilename + ". (" + e.getMessage() + ")");
			}
		if (sysInfo != null)
		{
			for (ProcessorComponent pc : sysInfo.getProcessorComponents())
				if (theCpu == null && (info.cpuName == null || info.cpuName.equals(pc.getName()))) theCpu = pc;
			if (theCpu == null) Logger.error("ERROR: Processor " + info.cpuName + " not found in " + info.systemInfoFilename + ".");
			else
				for (SystemComponentInterfaceConnection c : theCpu.getTerminalConnections())
					if (terminal == null && (info.terminalName == null || info.terminalName.equals(c.getSlaveInterface().getComponent().getName()))) terminal = c;
		}
		this.systemInfo = sysInfo;
		this.cpu = theCpu;
		this.terminalConnection = terminal;
	}

	/** True when the system description was loaded and the processor found in it. */
	public boolean isValid() { return systemInfo != null && cpu != null; }

	public void save(Document doc, Element parent)
	{
		Element e = (Element) parent.appendChild(doc.createElement(AMPFile.XML_AMP_SYSTEM_ELEMENT));
		if (sampleSystem != null) add(doc, e, AMPFile.XML_AMP_SAMPLE_SYSTEM_TITLE_ELEMENT, sampleSystem.sampleText.title, false);
		add(doc, e, AMPFile.XML_AMP_BOARD_ELEMENT, board, false);
		add(doc, e, AMPFile.XML_AMP_SYSTEM_INFO_ELEMENT, info.systemInfoFilename, true);
		add(doc, e, AMPFile.XML_AMP_SYSTEM_SOF_ELEMENT, sofFilename, true);
		add(doc, e, AMPFile.XML_AMP_CABLE_ELEMENT, cableName, false);
		if (cpu != null) add(doc, e, AMPFile.XML_AMP_CPU_ELEMENT, cpu.getName(), false);
		if (terminalConnection != null)
			add(doc, e, AMPFile.XML_AMP_TERMINAL_ELEMENT, terminalConnection.getSlaveInterface().getComponent().getName(), false);
	}

	private static void add(Document doc, Element parent, String tag, String text, boolean isPath)
	{
		if (text == null) return;
		Element e = (Element) parent.appendChild(doc.createElement(tag));
		if (isPath) e.setAttribute("filepath", "true");
		e.appendChild(doc.createTextNode(text));
	}

	@Override
	public String toString() { return (sampleSystem != null) ? sampleSystem.toString() : String.valueOf(info.systemInfoFilename); }
}
