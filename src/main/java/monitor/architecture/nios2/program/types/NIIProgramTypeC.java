/*
 * Builds the single nios2-elf-gcc command that compiles and links a Nios II C program, and picks
 * the extra library source needed for a JTAG UART terminal. The command combines user compiler
 * flags, hardware multiply and divide switches taken from the CPU, include paths, macros, and
 * linker symbols for program, data and stack memory. Section placements and the project's source
 * files follow, with user linker flags last. Both methods use the CPU's terminal connections. All
 * state comes from the current project in Globals, except the library file kept in a static field.
 */
package monitor.architecture.nios2.program.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import monitor.Util;
import monitor.architecture.nios2.program.NIIProgramOptionsTypeC;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.Project;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptions;
import monitor.project.program.types.ProgramTypeC;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.systeminfo.SystemInfo;

/**
 * Nios II C language program type.
 */
public final class NIIProgramTypeC extends ProgramTypeC {
	public static final NIIProgramTypeC INSTANCE = new NIIProgramTypeC();

	private NIIProgramTypeC() {
		super(new NIIProgramOptionsTypeC());
	}

	@Override
	public boolean usesSmallCLibrary() {
		return true;
	}

	@Override
	public boolean usesEmulateUnimplInstructions() {
		return true;
	}

	@Override
	public ProgramFiles getLibFiles(Project project) {
		// Created once in a static field, so every later call and every project reuses the same
		// ProgramFile.
		if (jtagUARTLibFile == null) {
			jtagUARTLibFile = new ProgramFiles.ProgramFile(
				Globals.gHost.getMonitorProgramRootDir("amp/lib/src/niosII_jtag_uart.c", true),
				ProgramFiles.FileType.SOURCE,
				ProgramFiles.FileSource.ARCH_LIB,
				Globals.gHost.getMonitorProgramRootDir("", false)
			);
		}

		ProgramFiles libFiles = new ProgramFiles();
		ArrayList<SystemComponentInterfaceConnection> terminalConnections = project.system.cpu.getTerminalConnections();

		// One JTAG UART terminal is enough; the loop stops at the first one.
		for (SystemComponentInterfaceConnection terminalConnection : terminalConnections) {
			if (terminalConnection.getSlaveInterface().getComponent() instanceof JTAGUARTTerminalComponent) {
				libFiles = libFiles.addFile(jtagUARTLibFile);

				break;
			}
		} // for

		// With no JTAG UART terminal, null is returned rather than an empty set.
		if (libFiles.size() == 0) {
			return null;
		}

		return libFiles;
	}

	@Override
	public String getLinkerScript() {
		return "nios_cpp_build.ld";
	}

	@Override
	protected List<String> composeCompileCommand() {
		String outputFileName = getELFFilePath();
		ProgramOptions options = Globals.gProject.program.options;
		LinkerSections sections = Globals.gProject.program.linkerSections;
		SystemInfo systemInfo = Globals.gProject.system.systemInfo;
		List<String> gccParams = new ArrayList<String>();
		List<String> additionalFiles = new ArrayList<String>();
		List<String> macroDefs = new ArrayList<String>();
		
		macroDefs.add("SYSTEM_BUS_WIDTH=32");
		macroDefs.add("ALT_SINGLE_THREADED");
		// The instruction-emulation macro is defined only when the option is off.
		if (!options.emulateUnimplInstructions) {
			macroDefs.add("ALT_NO_INSTRUCTION_EMULATION");
		}

		ProcessorComponent cpu = Globals.gProject.system.cpu;
		ArrayList<SystemComponentInterfaceConnection> terminalConnections = cpu.getTerminalConnections();

		// Unlike getLibFiles, this loop does not stop at the first match. Each JTAG UART terminal
		// adds lib/jtag_uart.c and a _JTAG_UART_BASE definition in decimal with a u suffix, e.g.
		// base 4096 gives -D_JTAG_UART_BASE=4096u.
		for (SystemComponentInterfaceConnection terminalConnection : terminalConnections) {
			if (terminalConnection.getSlaveInterface().getComponent() instanceof JTAGUARTTerminalComponent) {
				additionalFiles.add(Globals.gHost.getMonitorProgramRootDir("lib/jtag_uart.c", true));
				macroDefs.add("_JTAG_UART_BASE=" + terminalConnection.getBaseAddress() + "u");
			}
		} // for

		long resetAddress = cpu.getResetAddress();
		long exceptionAddress = cpu.getExceptionAddress();
		long textSectionStart;
		long stackTop;

		LinkerSection section = sections.get(".text");
		if (section != null) {
			textSectionStart = section.baseAddress.longValue();
			// The stack top is one past the end of .text: an end address of 0x7fff gives 0x8000.
			stackTop = section.endAddress.longValue() + 1;
		} else {
			// Same default start as the assembly type, with the stack 0x1000 above it: text at
			// 0x1020 gives a stack top of 0x2020.
			textSectionStart = (resetAddress > exceptionAddress) ? (resetAddress + 0x20) : (exceptionAddress + 0x1e0);
			stackTop = textSectionStart + 0x1000;
		}

		long dataSectionStart;
		section = sections.get(".data");
		if (section != null) {
			dataSectionStart = section.baseAddress.longValue();
		} else {
			dataSectionStart = textSectionStart;
		}

		// Specify the GNU C compiler.
		gccParams.add("nios2-elf-gcc");

		// Set the compiler options.
		if ((options.compilerFlags != null) && (options.compilerFlags.length() > 0)) {
			NiosIIShell.splitIntoCommandParts(options.compilerFlags, gccParams);
		}

		// Support for any enabled hardware options.
		if (cpu.hasHardwareMultiply()) {
			gccParams.add("-mhw-mul");
		} else {
			gccParams.add("-mno-hw-mul");
		}

		// Support for any enabled hardware options.
		if (cpu.hasHardwareDivide()) {
			gccParams.add("-mhw-div");
		} else {
			gccParams.add("-mno-hw-div");
		}

		// Add the HAL include directory.
		String hal_inc_path = Globals.gHost.getNiosRootDir() + "components/altera_nios2/HAL/inc";
		hal_inc_path = Util.standardizePath(hal_inc_path, false);
		gccParams.add("-I");
		gccParams.add('"' + hal_inc_path + '"');

		// Specify the include path for the main program module.
        String projectDirectory = Globals.gProject.path;
		gccParams.add("-I");
		gccParams.add('"' + projectDirectory + '"');

		// Define the macros.
		Iterator<String> macroDefIter = macroDefs.iterator();
		while (macroDefIter.hasNext()) {
			gccParams.add("-D" + macroDefIter.next());
		}

		// Determine if there's a stack top defined in compiler options.
		boolean stackTopParamFound = false;
		// Only entries added so far are scanned: user compiler flags, hardware switches, include
		// paths and macros. A nasys_stack_top in the linker flags, appended at the end, is not
		// seen here, so the default is still defined.
		for (Iterator<String> iter = gccParams.iterator(); iter.hasNext(); ) {
			String param = iter.next();
			
			if (param.contains("nasys_stack_top")) {
				stackTopParamFound = true;
				break;
			}
		}

		// Define the standard symbols, but only if there was none in the compiler options.
		if (!stackTopParamFound) {
			gccParams.add("-Wl,--defsym");
			gccParams.add("-Wl,nasys_stack_top=0x" + Util.longToHex(stackTop, 0));
		}

		gccParams.add("-Wl,--defsym");
		gccParams.add("-Wl,nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
		gccParams.add("-Wl,--defsym");
		gccParams.add("-Wl,nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));

		// Assign a starting base address to the exceptions section.
		section = sections.get(".exceptions");
		// A value of -1 counts as no address and skips this placement.
		if ((section != null) && (exceptionAddress != -1)) {
			gccParams.add("-Wl,--section-start");
			gccParams.add("-Wl,.exceptions=0x" + Util.longToHex(exceptionAddress, 0));
		}

		// Assign a starting base address to the reset section.
		section = sections.get(".reset");
		if ((section != null) && (resetAddress != -1)) {
			gccParams.add("-Wl,--section-start");
			gccParams.add("-Wl,.reset=0x" + Util.longToHex(resetAddress, 0));
		}

		// Take care of the rest of the linker sections.
		for (LinkerSection linkerSection : sections) {
			// Every section other than .data and .text is placed at its own base address,
			// .exceptions and .reset included.
			if (linkerSection.name.equals(".data") || linkerSection.name.equals(".text")) {
				// Already taken care of.
				continue;
			}

			gccParams.add("-Wl,--section-start");
			gccParams.add("-Wl,"+ linkerSection.name + "=0x" + linkerSection.baseAddress.toString(16));
		}

		// Force quoting in case the path contains any spaces.
		gccParams.add("-Wl,--script=\"" + NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir(
			"build/nios_cpp_build.ld", true
		)) + '"');

		// Specify the name of the output ELF file.
		gccParams.add("-o");
		gccParams.add('"' + outputFileName + '"');

		for (ProgramFiles.ProgramFile file : Globals.gProject.program.files) {
			// Only the project's SOURCE files are passed, quoted, ahead of the JTAG UART sources.
			if (file.type.equals(ProgramFiles.FileType.SOURCE)) {
				gccParams.add('"' + file.absolute + '"');
			}
		} // for

		// Add any additional C source files.
		for (String file : additionalFiles) {
			gccParams.add('"' + file + '"');
		}

		// Set the linker options.
		if ((options.linkerFlags != null) && (options.linkerFlags.length() > 0)) {
			// Linker flags come last, after all input files.
			NiosIIShell.splitIntoCommandParts(options.linkerFlags, gccParams);
		}

		return gccParams;
	}
	
	/**
	 * Shared by every caller; built on the first getLibFiles call.
	 */
	private static ProgramFiles.ProgramFile jtagUARTLibFile;
}
