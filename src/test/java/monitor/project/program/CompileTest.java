package monitor.project.program;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import monitor.TestSupport;
import monitor.globals.Globals;

class CompileTest
{
	/** The Nios II sample compiles and converts to a HEX file for the on-chip memory. */
	@Test
	void niosProgramCompilesToHex(@TempDir Path tmp) throws Exception
	{
		Path dir = tmp.resolve("nios hex");
		TestSupport.newProject(dir, "DE1-SoC_Computer_Nios", "Assembly Program", "ASM_SUM", null);
		assertTrue(TestSupport.compile());
		assertTrue(Files.isRegularFile(dir.resolve("sum.elf")));
		assertTrue(Globals.gProject.program.convertProgToHex());
		try (Stream<Path> files = Files.list(dir))
		{
			Path hex = files.filter(f -> f.toString().endsWith(".hex")).findFirst().orElseThrow();
			assertTrue(Files.readAllLines(hex).get(0).startsWith(":04000000"), "Intel HEX words from address 0");
		}
	}

	/** The ARM sample compiles and is wrapped into U-Boot images that mkimage lists. */
	@Test
	void armProgramMakesUBootImage(@TempDir Path tmp) throws Exception
	{
		Path dir = tmp.resolve("arm uboot");
		TestSupport.newProject(dir, "DE1-SoC_Computer_ARM", "Assembly Program", "ASM_SUM", null);
		assertTrue(TestSupport.compile());
		assertTrue(Globals.gProject.program.generateUBootSDBinaries());
		Process p = new ProcessBuilder("mkimage", "-l", dir.resolve("setup_environment.bin").toString()).redirectErrorStream(true).start();
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("Script"));
	}

	/** A C syntax error fails the compile instead of giving a program. */
	@Test
	void syntaxErrorFailsCompile(@TempDir Path tmp) throws Exception
	{
		Path dir = tmp.resolve("arm_bad");
		TestSupport.newProject(dir, "DE1-SoC_Computer_ARM", "C Program", "C_JTAG_UART", null);
		Files.writeString(dir.resolve("jtag_uart.c"), "int main(void) { return 0 }\n");
		assertFalse(TestSupport.compile());
		assertFalse(Files.exists(dir.resolve("jtag_uart.axf")));
	}
}
