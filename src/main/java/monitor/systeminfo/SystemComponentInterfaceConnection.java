package monitor.systeminfo;

/**
 * A processor master's view of one slave interface: the slave and the address range at which
 * the master sees it (a memoryBlock of the .sopcinfo file).
 */
public final class SystemComponentInterfaceConnection
{
	/** A slave interface of a component (e.g. Onchip_SRAM.s1). */
	public static final class SlaveInterface
	{
		private final SystemComponent component;
		private final String name;

		SlaveInterface(SystemComponent component, String name)
		{
			this.component = component;
			this.name = name;
		}

		public SystemComponent getComponent() { return component; }

		public String getName() { return name; }
	}

	private final SlaveInterface slaveInterface;
	private final long baseAddress;
	private final long span;

	SystemComponentInterfaceConnection(SlaveInterface slaveInterface, long baseAddress, long span)
	{
		this.slaveInterface = slaveInterface;
		this.baseAddress = baseAddress;
		this.span = span;
	}

	public SlaveInterface getSlaveInterface() { return slaveInterface; }

	public long getBaseAddress() { return baseAddress; }

	/** Last address of the range (inclusive). */
	public long getEndAddress() { return baseAddress + span - 1; }

	boolean contains(long address) { return address >= baseAddress && address - baseAddress < span; }
}
