package monitor.misc;

/**
 * The ways a number is shown to and read from the user.
 */
public enum NumberFormat
{
	UNSIGNED_HEXADECIMAL(16, false),
	SIGNED_DECIMAL(10, true),
	UNSIGNED_DECIMAL(10, false),
	BINARY(2, false);

	public final int radix;
	public final boolean signed;

	NumberFormat(int radix, boolean signed)
	{
		this.radix = radix;
		this.signed = signed;
	}
}
