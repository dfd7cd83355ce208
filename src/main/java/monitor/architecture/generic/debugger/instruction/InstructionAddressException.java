package monitor.architecture.generic.debugger.instruction;

/** An address no instruction can be at. */
public class InstructionAddressException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InstructionAddressException(String message)
	{
		super(message);
	}
}
