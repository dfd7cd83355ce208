package monitor.systeminfo;

/**
 * The ARM semihosting terminal: output the program hands to the debugger, no system module.
 */
public class SemihostTerminalComponent extends SystemComponent
{
	SemihostTerminalComponent() { super("Semihosting", "semihosting"); }
}
