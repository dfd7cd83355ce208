package monitor.architecture.generic.debugger.objdump.variable;

/** The C base types a variable's value can be read as. */
public class BaseType
{
	public enum CBaseType { CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, LONG_DOUBLE }
}
