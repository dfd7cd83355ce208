/*
 * Supplies the Nios II tool commands for assembly programs. One is an nios2-elf-as call with the
 * SDK and project include paths. The other is an nios2-elf-ld argument list that places sections
 * from the project's linker sections and the CPU's reset and exception addresses. Both builders
 * read the current project through Globals, so a project with a program and a CPU must be loaded
 * first.
 */
package monitor.architecture.nios2.program.types;

import java.util.ArrayList;
import java.util.List;

import monitor.Util;
import monitor.architecture.nios2.program.NIIProgramOptionsTypeAsm;
import monitor.globals.Globals;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.types.ProgramTypeAsm;
import monitor.systeminfo.ProcessorComponent;

/**
 * Nios II Assembly language program type.
 */
public final class NIIProgramTypeAsm extends ProgramTypeAsm {
	public static final NIIProgramTypeAsm INSTANCE = new NIIProgramTypeAsm();

	private NIIProgramTypeAsm() {
		super(new NIIProgramOptionsTypeAsm());
	}

	@Override
	public String getLinkerScript() {
		return "nios_as_build.ld";
	}

	@Override
	protected String[] composeGenerateAsmObjFilesCmd() {
        String projectDirectory = Globals.gProject.path;
		
		// Two slots are left null, one after the include paths and one after -o; they must be set
		// before the array can be run.
		String[] as_params = new String[] {
			"nios2-elf-as", "--gstabs",
			"-I", '"' + Globals.gHost.getNiosRootDir("components/altera_nios2/sdk/inc", false) + '"',
			"-I", '"' + projectDirectory + '"', null, "-o", null
		};
		
		return as_params;
	}

	@Override
	protected List<String> composeLinkAsmObjFilesCmd(final String outputFileName) {
		List<String> ldParams = new ArrayList<String>();
		ProcessorComponent selectedCPU = Globals.gProject.system.cpu;
		LinkerSections sections = Globals.gProject.program.linkerSections;
		
		// A value of -1 from these getters counts as no address when placing .exceptions and
		// .reset.
		long exceptionAddress = selectedCPU.getExceptionAddress();

		long resetAddress = selectedCPU.getResetAddress();

		LinkerSection theSection = sections.get(".text");
		long textSectionStart;
		
		if (theSection != null) {
			textSectionStart = theSection.baseAddress.longValue();
		} else {
			// Without a .text section, code starts past whichever address is higher. Reset 0x0 and
			// exception 0x20 give 0x20 + 0x1e0 = 0x200; reset 0x1000 and exception 0x20 give
			// 0x1020.
			textSectionStart = (resetAddress > exceptionAddress) ? (resetAddress + 0x20) : (exceptionAddress + 0x1e0);
		}

		theSection = sections.get(".data");
		long dataSectionStart;
		if (theSection != null) {
			dataSectionStart = theSection.baseAddress.longValue();
		} else {
			// Without a .data section, data starts where code starts.
			dataSectionStart = textSectionStart;
		}

		// Specify the GNU linker.
		ldParams.add("nios2-elf-ld");

		// Define the memory symbols.
		ldParams.add("--defsym");
		ldParams.add("nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
		ldParams.add("--defsym");
		ldParams.add("nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));
		
		// Assign a starting base address to the exceptions section.
		theSection = sections.get(".exceptions");
		if ((theSection != null) && (exceptionAddress != -1)) {
			ldParams.add("--section-start");
			ldParams.add(".exceptions=0x" + Util.longToHex(exceptionAddress, 0));
		}

		// Assign a starting base address to the reset section.
		theSection = sections.get(".reset");
		if ((theSection != null) && (resetAddress != -1)) {
			ldParams.add("--section-start");
			ldParams.add(".reset=0x" + Util.longToHex(resetAddress, 0));
		}

		// Take care of the rest of the linker sections.
		for (LinkerSection section : sections) {
			// Every other section, .exceptions and .reset included, gets --section-start at its
			// own base address, written as plain hex.
			if (section.name.equals(".data") || section.name.equals(".text")) {
				// Already taken care of.
				continue;
			}

			ldParams.add("--section-start");
			ldParams.add(section.name + "=0x" + section.baseAddress.toString(16));
		}

		// Define the application's entry point.
		ldParams.add("-e");
		// Both -e and -u use the start symbol from the program options.
		ldParams.add(Globals.gProject.program.options.startSymbol);

		// Force the start symbol to be treated as undefined.
		ldParams.add("-u");
		ldParams.add(Globals.gProject.program.options.startSymbol);

		// Force quoting in case the path contains any spaces.
		ldParams.add("--script");
		ldParams.add('"' + Globals.gHost.getMonitorProgramRootDir(
			"build/nios_as_build.ld", true
		) + '"');

		return ldParams;
	}
}
