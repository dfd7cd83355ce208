/*
 * Tests downloading to the boards through DownloadSystem and the host's cable check, so both tests
 * need a board and its tools attached. The first test builds a Nios II project and then an ARM
 * project through TestSupport.newProject. It runs the download steps in order: device detection,
 * processor halt and SOF download, then the preloader for the ARM board. The second test runs
 * checkCable on a pool thread while the test thread waits for the cable dialog and presses OK on
 * the Swing event thread.
 */
package monitor.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import monitor.TestSupport;
import monitor.globals.Globals;
import monitor.project.Project;
import monitor.ui.dialogs.CableNotFoundDlg;

class DownloadSystemTest
{
	/** Both sample systems download: the FPGA is found on the cable, and the ARM one runs its preloader. */
	@Test
	void sampleSystemsDownload(@TempDir Path tmp) throws Exception
	{
		TestSupport.newProject(tmp.resolve("nios"), "DE1-SoC_Computer_Nios", "Assembly Program", "ASM_SUM", null);
		assertEquals(2, DownloadSystem.detectFPGADeviceIndex());
		assertTrue(DownloadSystem.haltProcessors());
		assertTrue(DownloadSystem.downloadSOF(Globals.gProject.system.sofFilename, "JTAG"));

		Project arm = TestSupport.newProject(tmp.resolve("arm"), "DE1-SoC_Computer_ARM", "Assembly Program", "ASM_SUM", null);
		assertTrue(DownloadSystem.downloadSOF(arm.system.sofFilename, "JTAG"));
		assertTrue(DownloadSystem.runHPSPreloader(Globals.gPreloaders.getPreloaderByBoard(arm.system.board)));
	}

	/** A cable that is not connected opens the cable dialog; the cable chosen there is used. */
	@Test
	void missingCableIsChosenInTheDialog(@TempDir Path tmp) throws Exception
	{
		TestSupport.newProject(tmp.resolve("cable"), "DE1-SoC_Computer_Nios", "Assembly Program", "ASM_SUM", null);
		// This cable name is not attached, so checkCable cannot find it.
		Globals.gProject.system.cableName = "USB-Blaster [9-9]";
		// checkCable runs asynchronously so the test thread stays free to find and click the
		// dialog it opens.
		CompletableFuture<Boolean> checked = CompletableFuture.supplyAsync(Globals.gHost::checkCable);
		Window dialog = null;
		// Polls up to 100 times, sleeping 100 ms after every pass, which is about 10 seconds in
		// all, for a CableNotFoundDlg that is showing.
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100))
			dialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof CableNotFoundDlg && w.isShowing()).findFirst().orElse(null);
		// Copied into an effectively final local so the lambda can capture it.
		Window dlg = dialog;
		SwingUtilities.invokeAndWait(() -> find(dlg, "OK").doClick());
		assertTrue(checked.get());
		// The cable confirmed with OK must now be the one stored in the project.
		assertEquals("DE-SoC [1-1]", Globals.gProject.system.cableName);
	}

	/**
	 * Depth-first search for a button with exactly this text, going down into nested containers,
	 * and null when none matches.
	 */
	private static JButton find(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JButton && text.equals(((JButton) child).getText())) return (JButton) child;
			// A match found inside a child container is searched for again so it can be returned.
			if (child instanceof Container && find((Container) child, text) != null) return find((Container) child, text);
		}
		return null;
	}
}
