package monitor.architecture.nios2;

/**
 * Thrown when a configuration (.amp, .sopcinfo) file cannot be read or is not valid.
 */
public class ConfigurationSerializeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigurationSerializeException(String message)
	{
		super(message);
	}
}
