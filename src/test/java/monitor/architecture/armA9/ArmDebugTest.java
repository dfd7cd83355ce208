/*
 * Runs the ARM assembly sample under the debugger from project creation to reset. TestSupport
 * builds each project in a JUnit temporary directory, compiles it, loads it and starts a session,
 * and the test then checks symbols, source breakpoints, registers, stepping, memory and reset.
 * endSession runs after every test, so each test opens a session of its own. The second test
 * chains three projects: the assembly build yields sum.axf and sum.srec, a copy of the .axf
 * becomes an ELF program, and the SREC is used directly as a program with nothing to compile.
 */
package monitor.architecture.armA9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import monitor.TestSupport;
import monitor.architecture.arm.debugger.instruction.GeneralInstruction;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.SourceLevelBreakpointManager;
import monitor.globals.Globals;

class ArmDebugTest
{
	/**
	 * Runs even when an assertion fails, so a broken test does not leave a session open for the
	 * next one.
	 */
	@AfterEach
	void disconnect() { Globals.gDebuggingSessionManager.endSession(); }

	/** The assembly sample runs under the GDB server to a source breakpoint with the sum it computed. */
	@Test
	void breakpointStopsWithComputedRegisters(@TempDir Path tmp) throws Exception
	{
		// A null file list makes newProject take the chosen sample's own files.
		TestSupport.newProject(tmp.resolve("arm_sum"), "DE1-SoC_Computer_ARM", "Assembly Program", "ASM_SUM", null);
		assertTrue(TestSupport.compile());
		Debugger d = TestSupport.load();

		// An unknown symbol gives null rather than an exception; DebugViews.parseAddress relies on
		// that to report a missing symbol.
		assertNotNull(d.getSymbols().getSymbolAddress("LOOP"));
		assertNull(d.getSymbols().getSymbolAddress("NO_SUCH_SYMBOL"));
		assertFalse(GeneralInstruction.getInstructions().isEmpty(), "disassembly listed");
		// Passes if any file's lines in the session's source code map, joined, contain "ldr".
		assertTrue(d.getSourceCode().sourceCodeMap.values().stream().anyMatch(l -> String.join("\n", l).contains("ldr")));

		String source = Globals.gProject.path + "sum.s";
		SourceLevelBreakpointManager lines = new SourceLevelBreakpointManager();
		assertFalse(lines.toggleBreakpoint(source, 3), "no code on a blank line");
		assertTrue(lines.toggleBreakpoint(source, 13));
		// continueExec returns false when a breakpoint stops the run; the Stop test in
		// NiosDebugTest shows true for a run ended by Stop.
		assertFalse(d.continueExec(), "stopped by the breakpoint");
		Registers r = d.getRegisters();
		assertEquals(BigInteger.valueOf(55), r.getValue(0));
		assertEquals(BigInteger.valueOf(11), r.getValue(1));

		// The program counter is read before the step, because a single step must advance it by
		// exactly one 4-byte instruction.
		BigInteger pc = r.getValue(r.getProgramCounterID());
		assertTrue(d.singleStep());
		assertEquals(pc.add(BigInteger.valueOf(4)), r.getValue(r.getProgramCounterID()));
	}

	/** An "ELF or SREC File" program: an .elf converts; an SREC is loaded from its file, runs, and Reset loads it again. */
	@Test
	void srecProgramLoadsRunsAndResets(@TempDir Path tmp) throws Exception
	{
		TestSupport.newProject(tmp.resolve("arm_asm"), "DE1-SoC_Computer_ARM", "Assembly Program", "ASM_SUM", null);
		assertTrue(TestSupport.compile());
		String srec = Globals.gProject.path + "sum.srec";
		// Copies the .axf from the first project under a .elf name; compiling the ELF project must
		// then produce sum.srec named after that input file.
		Path elf = Files.copy(Path.of(Globals.gProject.path, "sum.axf"), tmp.resolve("sum.elf"));
		TestSupport.newProject(tmp.resolve("arm_elf"), "DE1-SoC_Computer_ARM", "ELF or SREC File", null, List.of(elf.toString()));
		assertTrue(TestSupport.compile());
		assertTrue(Files.isRegularFile(Path.of(Globals.gProject.path, "sum.srec")), "an .elf file is converted under its own name");
		// The third project points at the SREC that the first project's build wrote, so it has
		// nothing to compile.
		TestSupport.newProject(tmp.resolve("arm_srec"), "DE1-SoC_Computer_ARM", "ELF or SREC File", null, List.of(srec));
		assertFalse(Globals.gProject.program.isCompilable(), "nothing to build");
		Debugger d = TestSupport.load();

		Registers r = d.getRegisters();
		assertEquals(BigInteger.ZERO, r.getValue(r.getProgramCounterID()), "pc at the SREC's start address");
		assertEquals(BigInteger.valueOf(0xe3a00000L), d.readMemoryValues(BigInteger.ZERO, 1, 4)[0], "mov r0, #0 loaded");
		d.getBreakpoints().addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, BigInteger.valueOf(0x18));
		assertFalse(d.continueExec());
		assertEquals(BigInteger.valueOf(55), r.getValue(0));

		// Reset reloads the program, so the program counter returns to the SREC's start address 0.
		assertTrue(d.resetSystem());
		assertEquals(BigInteger.ZERO, d.getRegisters().getValue(r.getProgramCounterID()));
	}
}
