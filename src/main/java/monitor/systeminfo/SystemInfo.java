package monitor.systeminfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import monitor.architecture.armA9.ArmA9;
import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The hardware system a project runs on, read from the Qsys .sopcinfo file: its modules
 * (processors, memories, JTAG UARTs, system ID) and, for each processor, the slaves its master
 * interfaces reach and at which addresses.
 */
public class SystemInfo
{
	private final String systemFilename;
	private final List<ProcessorComponent> processors = new ArrayList<ProcessorComponent>();

	public SystemInfo(String systemFilename) throws ConfigurationSerializeException
	{
		this.systemFilename = systemFilename;
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(systemFilename)).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new ConfigurationSerializeException("Error reading system information file " + systemFilename + ". (" + e + ")");
		}
		if (!root.getTagName().equals("EnsembleReport"))
			throw new ConfigurationSerializeException("Invalid system information file " + systemFilename + ": no EnsembleReport.");

		// Components by name; modules with a JTAG hub node (Nios II, JTAG UART) are numbered in file order.
		Map<String, SystemComponent> components = new HashMap<String, SystemComponent>();
		int jtagHubInstance = 0;
		for (Element module : children(root, "module"))
		{
			String kind = module.getAttribute("kind");
			SystemComponent component;
			if (kind.startsWith("altera_nios2"))
				component = new NiosIIProcessorComponent(module, jtagHubInstance++);
			else if (kind.equals("arm_a9"))
				component = new ProcessorComponent(module, ArmA9.INSTANCE, 0);
			else if (kind.equals("altera_avalon_onchip_memory2"))
				component = new OnchipMemoryComponent(module);
			else if (kind.equals("altera_avalon_jtag_uart"))
				component = new JTAGUARTTerminalComponent(module, jtagHubInstance++);
			else if (kind.startsWith("altera_avalon_sysid"))
				component = new SystemIDComponent(module);
			else
				component = new SystemComponent(module);
			components.put(component.getName(), component);
			if (component instanceof ProcessorComponent) processors.add((ProcessorComponent) component);
		}

		// Each processor reaches the memory blocks listed under its master interfaces.
		for (Element module : children(root, "module"))
		{
			SystemComponent component = components.get(module.getAttribute("name"));
			if (!(component instanceof ProcessorComponent)) continue;
			ProcessorComponent cpu = (ProcessorComponent) component;
			List<String> seen = new ArrayList<String>();
			for (Element itf : children(module, "interface"))
			{
				if (!itf.getAttribute("kind").endsWith("_master")) continue;
				for (Element block : children(itf, "memoryBlock"))
				{
					SystemComponent slave = components.get(childText(block, "moduleName"));
					String slaveName = childText(block, "slaveName");
					if (slave == null || seen.contains(slave.getName() + "." + slaveName)) continue;
					seen.add(slave.getName() + "." + slaveName);
					try
					{
						cpu.connections.add(new SystemComponentInterfaceConnection(
							new SystemComponentInterfaceConnection.SlaveInterface(slave, slaveName),
							Long.decode(childText(block, "baseAddress").trim()), Long.decode(childText(block, "span").trim())));
					}
					catch (NumberFormatException e)
					{
						throw new ConfigurationSerializeException("Invalid address of " + slave.getName() + " in " + systemFilename + ".");
					}
				}
			}
			// ARM processors can also print through semihosting.
			if (cpu.getArctitecture() == ArmA9.INSTANCE)
				cpu.connections.add(new SystemComponentInterfaceConnection(
					new SystemComponentInterfaceConnection.SlaveInterface(new SemihostTerminalComponent(), "semihosting"), 0, 0));
		}
	}

	public List<ProcessorComponent> getProcessorComponents()
	{
		return processors;
	}

	/** Path of the .sopcinfo file. */
	public String getSystemFilename()
	{
		return systemFilename;
	}

	static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) list.add((Element) n);
		return list;
	}

	/** Text of the first child element named tag, or null. */
	static String childText(Element parent, String tag)
	{
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0).getTextContent();
	}
}
