package monitor.architecture.generic.debugger.memory;

/** An address the processor's memory can't be read at. */
public class MemoryAddressException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MemoryAddressException(String message)
	{
		super(message);
	}
}
