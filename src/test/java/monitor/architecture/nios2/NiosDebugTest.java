/*
 * Runs the Nios II samples under the debugger: an assembly session, C programs built both directly
 * and through a BSP with a makefile, and the breakpoint rules with Stop. Each test makes its
 * project through TestSupport, and endSession runs after each one. cProgramStopsOnItsLines holds
 * the checks shared by the two C builds. terminalText collects the text of every JTextArea under
 * the main window's frame, which is how the program's terminal output is found.
 */
package monitor.architecture.nios2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextArea;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import monitor.TestSupport;
import monitor.architecture.WordMemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.breakpoint.SourceLevelBreakpointManager;
import monitor.architecture.generic.debugger.objdump.variable.BaseType.CBaseType;
import monitor.globals.Globals;

class NiosDebugTest
{
	@AfterEach
	void disconnect() { Globals.gDebuggingSessionManager.endSession(); }

	/** The assembly sample: source breakpoint, continue, step, registers, typed memory reads, terminal, reset. */
	@Test
	void debugSessionOnTheBoard(@TempDir Path tmp) throws Exception
	{
		TestSupport.newProject(tmp.resolve("nios_sum"), "DE1-SoC_Computer_Nios", "Assembly Program", "ASM_SUM", null);
		assertTrue(TestSupport.compile());
		Debugger d = TestSupport.load();
		Registers r = d.getRegisters();
		// Captured right after load; it is the address of the first instruction word read below
		// and the program counter expected after reset.
		BigInteger start = r.getValue(r.getProgramCounterID());

		String source = Globals.gProject.path + "sum.s";
		SourceLevelBreakpointManager lines = new SourceLevelBreakpointManager();
		assertFalse(lines.toggleBreakpoint(source, 3), "no code on a blank line");
		assertTrue(lines.toggleBreakpoint(source, 13));
		BigInteger at = BigInteger.valueOf(d.getSourceCode().getObjectDump().addrFromFileAndLineNumber(source, 13).get(0));
		assertFalse(d.continueExec(), "stopped by the breakpoint");
		assertEquals(at, r.getValue(r.getProgramCounterID()));
		assertTrue(d.singleStep());
		assertEquals(at.add(BigInteger.valueOf(4)), r.getValue(r.getProgramCounterID()));

		// The first instruction word, whole and as its two halves
		BigInteger word = d.readMemoryValues(start, 1, 4)[0];
		WordMemoryReader reader = new WordMemoryReader();
		assertEquals(word.intValue(), reader.read(d, CBaseType.INT, start, BigInteger.ZERO));
		// The SHORT at byte offset 2 must equal the word's upper 16 bits; for a word 0x12345678
		// that is 0x1234, which holds with little-endian memory.
		assertEquals((short) (word.intValue() >>> 16), reader.read(d, CBaseType.SHORT, start, BigInteger.TWO));
		// One word asked for inside a larger pre-read block is one word
		new WordMemoryReader() {{
			populatePreReadCache(d, start, BigInteger.ZERO, 4);
			assertArrayEquals(new BigInteger[] { word }, readFromMemory(d, start, 1));
		}};

		// Each character is written as a 4-byte value to the terminal connection's base address.
		// The output reaches the window asynchronously through appendTerminal's invokeLater, so
		// the frame is polled every 100 ms for up to 5 s.
		BigInteger uart = BigInteger.valueOf(Globals.gProject.system.terminalConnection.getBaseAddress());
		for (char c : "55\n".toCharArray()) d.writeMemoryValue(uart, BigInteger.valueOf(c), 4);
		long until = System.currentTimeMillis() + 5000;
		while (!terminalText(Globals.gUIManager.getMainWindow().getFrame()).contains("55") && System.currentTimeMillis() < until)
			Thread.sleep(100);
		assertTrue(terminalText(Globals.gUIManager.getMainWindow().getFrame()).contains("55"), "terminal shows the output");

		assertTrue(d.resetSystem());
		assertEquals(start, d.getRegisters().getValue(r.getProgramCounterID()));
	}

	/** The C sample: a line breakpoint in main and a symbol breakpoint on put_char are hit, Step goes to the next line. */
	@Test
	void cProgramOnTheBoard(@TempDir Path tmp) throws Exception
	{
		TestSupport.newProject(tmp.resolve("nios_c"), "DE1-SoC_Computer_Nios", "C Program", "C_JTAG_UART", null);
		assertTrue(TestSupport.compile());
		cProgramStopsOnItsLines(TestSupport.load(), Globals.gProject.path + "jtag_uart.c");
	}

	/** A program with device driver support: BSP, application makefile and make build it, and it debugs the same way. */
	@Test
	void bspProgramOnTheBoard(@TempDir Path tmp) throws Exception
	{
		// Resolved against the working directory, so the test only finds the sample when run from
		// the directory next to Computer_Systems.
		String source = Path.of("../Computer_Systems/sample_programs/c_jtag_uart/jtag_uart.c").toAbsolutePath().toString();
		// No sample program is given, so the explicit list supplies the single C source.
		TestSupport.newProject(tmp.resolve("nios_bsp"), "DE1-SoC_Computer_Nios", "Program with Device Driver Support", null, List.of(source));
		assertTrue(TestSupport.compile());
		cProgramStopsOnItsLines(TestSupport.load(), Globals.gProject.path + "jtag_uart.c");
	}

	private static void cProgramStopsOnItsLines(Debugger d, String source) throws Exception
	{
		SourceLevelBreakpointManager lines = new SourceLevelBreakpointManager();
		assertFalse(lines.toggleBreakpoint(source, 41), "no code on a closing brace");
		assertTrue(lines.toggleBreakpoint(source, 38));
		assertFalse(d.continueExec());
		Registers r = d.getRegisters();
		// The stop is checked by mapping the program counter back to a source line, 38, and after
		// one Step to 39.
		assertEquals(38, d.getSourceCode().getFileAndLineNumber(r.getValue(r.getProgramCounterID()), true).line_num);
		assertTrue(d.singleStep());
		assertEquals(39, d.getSourceCode().getFileAndLineNumber(r.getValue(r.getProgramCounterID()), true).line_num);

		// A function's symbol address serves directly as an instruction breakpoint, so continuing
		// must stop with the program counter at put_char.
		BigInteger putChar = d.getSymbols().getSymbolAddress("put_char");
		d.getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, putChar);
		assertFalse(d.continueExec());
		assertEquals(putChar, r.getValue(r.getProgramCounterID()));
		assertNotNull(d.getSymbols().getSymbolAddress("squares"));
	}

	/** A misaligned breakpoint is refused, a temporary one goes when hit, and Stop ends a run with nothing ahead. */
	@Test
	void breakpointRulesAndStop(@TempDir Path tmp) throws Exception
	{
		TestSupport.newProject(tmp.resolve("nios_stop"), "DE1-SoC_Computer_Nios", "Assembly Program", "ASM_SUM", null);
		assertTrue(TestSupport.compile());
		Debugger d = TestSupport.load();
		Breakpoints b = d.getBreakpoints();
		BigInteger loop = d.getSymbols().getSymbolAddress("LOOP");
		// LOOP + 2 is not on a 4-byte boundary, so addBreakpoint throws
		// BreakpointAddressException.
		assertThrows(BreakpointAddressException.class, () -> b.addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, loop.add(BigInteger.TWO)));

		// A temporary breakpoint stops the run once and is gone afterwards, as hasBreakpoint
		// shows.
		b.addBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, loop);
		assertFalse(d.continueExec());
		assertEquals(loop, d.getRegisters().getValue(d.getRegisters().getProgramCounterID()));
		assertFalse(b.hasBreakpoint(BreakpointTypes.TYPE_TEMP_INSTRUCTION_BREAKPOINT, loop));

		// continueExec blocks until the run ends, so it runs on a pool thread; DebuggerException
		// is wrapped because a Supplier cannot throw checked exceptions.
		CompletableFuture<Boolean> run = CompletableFuture.supplyAsync(() -> {
			try { return d.continueExec(); } catch (DebuggerException e) { throw new RuntimeException(e); }
		});
		// After one second with no breakpoint ahead, the session must still report actions in
		// progress.
		Thread.sleep(1000);
		assertTrue(d.areDebugActionsInProgress(), "running: no breakpoint ahead");
		// stopExec is called from the test thread while the run is under way; the blocked
		// continueExec must then return true within 10 s.
		d.stopExec();
		assertTrue(run.get(10, TimeUnit.SECONDS), "stopped by Stop");
	}

	/**
	 * Walks the component tree depth first and joins the text of every JTextArea found. A
	 * component that is neither a text area nor a container gives "", and a text area's own
	 * children are not visited.
	 */
	private static String terminalText(Component c)
	{
		if (c instanceof JTextArea) return ((JTextArea) c).getText();
		String text = "";
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) text += terminalText(child);
		return text;
	}
}
