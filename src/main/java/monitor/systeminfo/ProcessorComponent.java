package monitor.systeminfo;

import java.util.ArrayList;

import monitor.architecture.Architecture;

import org.w3c.dom.Element;

/**
 * A processor of the system, with the slaves its masters reach. Reset and exception addresses and
 * the hardware multiply/divide options come from the module's embedded-software (CMacro)
 * assignments.
 */
public class ProcessorComponent extends SystemComponent
{
	private final Architecture architecture;
	private final int jtagHubInstanceID;
	final ArrayList<SystemComponentInterfaceConnection> connections = new ArrayList<SystemComponentInterfaceConnection>();

	ProcessorComponent(Element module, Architecture architecture, int jtagHubInstanceID)
	{
		super(module);
		this.architecture = architecture;
		this.jtagHubInstanceID = jtagHubInstanceID;
	}

	public Architecture getArctitecture() { return architecture; }

	public int getJTAGHubInstanceID() { return jtagHubInstanceID; }

	/** The reset address (0 when the system gives none). */
	public long getResetAddress()
	{
		long address = cMacroAddress("RESET_ADDR");
		return (address == -1) ? 0 : address;
	}

	/** The exception address, or -1 when the processor has none. */
	public long getExceptionAddress()
	{
		return cMacroAddress("EXCEPTION_ADDR");
	}

	/** The connection to the memory holding the reset address, or null. */
	public SystemComponentInterfaceConnection getResetConnection()
	{
		long reset = getResetAddress();
		for (SystemComponentInterfaceConnection c : connections)
			if (c.contains(reset)) return c;
		return null;
	}

	/** Connections to the terminals (JTAG UARTs, semihosting) the processor can use. */
	public ArrayList<SystemComponentInterfaceConnection> getTerminalConnections()
	{
		ArrayList<SystemComponentInterfaceConnection> list = new ArrayList<SystemComponentInterfaceConnection>();
		for (SystemComponentInterfaceConnection c : connections)
		{
			SystemComponent comp = c.getSlaveInterface().getComponent();
			if (comp instanceof JTAGUARTTerminalComponent || comp instanceof SemihostTerminalComponent) list.add(c);
		}
		return list;
	}

	/** The connection to the system ID peripheral, or null. */
	public SystemComponentInterfaceConnection getSysIDConnection()
	{
		for (SystemComponentInterfaceConnection c : connections)
			if (c.getSlaveInterface().getComponent() instanceof SystemIDComponent) return c;
		return null;
	}

	public boolean hasHardwareMultiply() { return cMacroFlag("HARDWARE_MULTIPLY_PRESENT"); }

	public boolean hasHardwareDivide() { return cMacroFlag("HARDWARE_DIVIDE_PRESENT"); }

	private boolean cMacroFlag(String macro)
	{
		String value = getAssignment("embeddedsw.CMacro." + macro);
		return value != null && !value.trim().equals("0") && !value.trim().equalsIgnoreCase("false");
	}

	private long cMacroAddress(String macro)
	{
		String value = getAssignment("embeddedsw.CMacro." + macro);
		if (value == null || value.trim().isEmpty()) return -1;
		return Long.decode(value.trim());
	}
}
