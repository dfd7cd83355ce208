package monitor.architecture;

/**
 * Byte order of a processor's memory words.
 */
public enum Endianness
{
	LITTLE,
	BIG
}
