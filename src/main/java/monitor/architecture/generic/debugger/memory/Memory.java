package monitor.architecture.generic.debugger.memory;

/**
 * Memory access settings of a session. Reads of devices that are not memory (e.g. a UART's data
 * register, where a read takes a character) are only wanted when enabled.
 */
public class Memory
{
	private volatile boolean enableReadingNonMemoryDevices;

	public boolean getEnableReadingNonMemoryDevices() { return enableReadingNonMemoryDevices; }

	public void setEnableReadingNonMemoryDevices(boolean enable) { enableReadingNonMemoryDevices = enable; }
}
