/*
 * Checks that projects survive a save and reload through AMPFile. For one C sample and one
 * assembly sample, the file written by TestSupport.newProject is loaded again and its settings are
 * compared. A truncated project file must make loading throw.
 */
package monitor.project.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import monitor.TestSupport;
import monitor.globals.AMPFile;
import monitor.project.Project;

class ProjectTest
{
	/** A new project is saved with its files in its own folder and reopens with the same settings. */
	@Test
	void newProjectsReopenWithTheirSettings(@TempDir Path tmp) throws Exception
	{
		// Each row holds the board system, program type, sample name and the source file expected
		// in the project folder.
		for (String[] c : new String[][] { { "DE1-SoC_Computer_Nios", "C Program", "C_JTAG_UART", "jtag_uart.c" },
			{ "DE1-SoC_Computer_ARM", "Assembly Program", "ASM_SUM", "sum.s" } })
		{
			Path dir = tmp.resolve(c[0]);
			Project p = TestSupport.newProject(dir, c[0], c[1], c[2], null);
			assertTrue(new File(p.filename).isFile());
			assertTrue(Files.isRegularFile(dir.resolve(c[3])), "source copied into the project folder");

			Project q = AMPFile.loadProject(p.filename);
			assertEquals(p.arch, q.arch);
			assertEquals(c[1], q.program.type.toString());
			assertEquals(p.system.cableName, q.system.cableName);
			assertEquals(p.system.cpu.getName(), q.system.cpu.getName());
			// Only the first program file is checked against the sample's source name.
			assertEquals(c[3], q.program.files.iterator().next().name);
		}
	}

	@Test
	void damagedProjectFileIsRefused(@TempDir Path tmp) throws Exception
	{
		// Called directly because no newProject call prepares the globals in this test.
		TestSupport.start();
		Path amp = tmp.resolve("broken.amp");
		// The XML breaks off inside a closing tag, so the document cannot be parsed to its end.
		Files.writeString(amp, "<intel_fpga_monitor_program_project version=\"1.0\"><architecture>Nios II</arch");
		assertThrows(Exception.class, () -> AMPFile.loadProject(amp.toString()));
	}
}
