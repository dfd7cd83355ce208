package monitor.architecture.generic.debugger.breakpoint;

/** Set on an instruction by the user, on a source line, or for one run only (removed when hit). */
public enum BreakpointTypes
{
	TYPE_INSTRUCTION_BREAKPOINT,
	TYPE_SOURCE_BREAKPOINT,
	TYPE_TEMP_INSTRUCTION_BREAKPOINT
}
