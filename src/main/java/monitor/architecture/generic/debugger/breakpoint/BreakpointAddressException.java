package monitor.architecture.generic.debugger.breakpoint;

/** An address no breakpoint can be set at. */
public class BreakpointAddressException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BreakpointAddressException(String message)
	{
		super(message);
	}
}
