/*
 * Each factory override builds a new Nios II helper and hands it this debugger. The class adds no
 * fields, so all session state stays in NSystemConsoleDebugger and its base classes.
 */
package monitor.architecture.nios2.debugger.systemconsole;

import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.nios2.debugger.NSourceCode;
import monitor.architecture.nios2.debugger.NSymbols;
import monitor.architecture.nios2.debugger.NTerminal;
import monitor.architecture.nios2.debugger.instruction.NDisassembler;

/** The Nios II debugger NiosII.createDebugger gives: the program's symbols, source and terminal as Nios II tools read them. */
public class NiosIISystemConsoleDebugger extends NSystemConsoleDebugger
{
	@Override
	protected Symbols createSymbols() { return new NSymbols(this); }

	@Override
	protected SourceCode createSourceCode() { return new NSourceCode(this); }

	@Override
	protected Terminal createTerminal() { return new NTerminal(this); }

	@Override
	protected Disassembler createDisassembler() { return new NDisassembler(this); }
}
