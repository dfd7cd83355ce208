package monitor.architecture.generic.debugger;

/** A debugger action that failed on the processor or its connection. */
public class DebuggerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DebuggerException(String message)
	{
		super(message);
	}
}
