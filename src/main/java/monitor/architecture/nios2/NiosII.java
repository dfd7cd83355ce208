/*
 * Describes the Nios II target as a single shared instance: its program types, its memory layout
 * (4-byte words, 32-bit addresses, little-endian, 1/2/4-byte elements), the default linker
 * sections, makefile text for the nios2-elf toolchain and the objcopy command that turns the ELF
 * into SREC. The makefile and SREC methods read the current project from Globals.gProject.
 */
package monitor.architecture.nios2;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.nios2.debugger.systemconsole.NiosIISystemConsoleDebugger;
import monitor.architecture.nios2.program.types.NIIProgramTypeAsm;
import monitor.architecture.nios2.program.types.NIIProgramTypeBSP;
import monitor.architecture.nios2.program.types.NIIProgramTypeBinary;
import monitor.architecture.nios2.program.types.NIIProgramTypeC;
import monitor.architecture.nios2.ui.instruction.NInstructionDisplayManager;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeNone;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

/**
 * Only INSTANCE exists, because the class is final and its constructor is private.
 */
public final class NiosII extends Architecture
{
	public static final String NAME = "Nios II";

	private NiosII() {}

	@Override
	protected List<ProgramType> getProgramTypes()
	{
		// Each call builds a new list, so callers may change it; they receive the types in the
		// order set here, with ProgramTypeNone first.
		ArrayList<ProgramType> programTypes = new ArrayList<ProgramType>();
		programTypes.add(ProgramTypeNone.INSTANCE);
		programTypes.add(NIIProgramTypeAsm.INSTANCE);
		programTypes.add(NIIProgramTypeC.INSTANCE);
		programTypes.add(NIIProgramTypeBSP.INSTANCE);
		programTypes.add(NIIProgramTypeBinary.INSTANCE);
		return programTypes;
	}

	/**
	 * Both sizes are in bytes, giving 4-byte words and 32-bit addresses.
	 */
	@Override
	public int getMemoryWordSize() { return 4; }

	@Override
	public int getMemoryAddressSize() { return 4; }

	/**
	 * Returns the shared array itself, so every caller sees any change to its entries.
	 */
	@Override
	public int[] getMemoryElementSizes() { return MEMORY_ELEMENT_SIZES; }

	@Override
	public String getMemoryElementSizeName(int elemSize)
	{
		// Accepts exactly the sizes in MEMORY_ELEMENT_SIZES; any other size, such as 8, throws
		// IllegalArgumentException.
		switch (elemSize)
		{
		case 1: return "byte";
		case 2: return "half-word";
		case 4: return "word";
		default: throw new IllegalArgumentException("Invalid Nios II memory element size.");
		}
	}

	@Override
	public Endianness getEndianness() { return Endianness.LITTLE; }

	@Override
	public InstructionDisplayManager createInstructionDisplayManager()
	{
		return new NInstructionDisplayManager();
	}

	@Override
	public boolean setDefaultLinkerSections(List<LinkerSection> linkerSections, ProcessorComponent cpu,
										    LinkerSections.Type type)
	{
		return setDefaultLinkerSections(linkerSections, cpu, type, false);
	}

	/**
	 * Basic: .text from the reset address to the end of its memory. Exceptions: .reset (32 bytes at
	 * the reset address) and .exceptions (0x1e0 bytes at the exception address) come first and
	 * .text follows them. The stack grows down from the end of .text, so no stack section is made.
	 */
	@Override
	protected boolean setDefaultLinkerSections(List<LinkerSection> linkerSections, ProcessorComponent cpu,
										       LinkerSections.Type type, boolean includeStackSection)
	{
		// Without a CPU, or without a memory at its reset address, the list is left untouched and
		// false tells the caller that no defaults were set.
		if (cpu == null) return false;
		SystemComponentInterfaceConnection memory = cpu.getResetConnection();
		if (memory == null) return false;

		long textBase = cpu.getResetAddress();
		long exceptionAddress = cpu.getExceptionAddress();
		// An exception address of -1 skips this branch, so even the Exceptions type gets the basic
		// layout.
		if (type.equals(LinkerSections.Type.Exceptions) && exceptionAddress != -1)
		{
			// End addresses are inclusive: reset + 0x1f spans 32 bytes and exception + 0x1df spans
			// 0x1e0 bytes.
			linkerSections.add(LinkerSection.create(".reset", memory, textBase, textBase + 0x1f, true, true));
			linkerSections.add(LinkerSection.create(".exceptions", memory, exceptionAddress, exceptionAddress + 0x1df, true, true));
			// .text starts after whichever block ends later: reset 0x0 with exception 0x20 gives
			// max(0x20, 0x200) = 0x200, and reset 0x1000 with exception 0x20 gives 0x1020.
			textBase = Math.max(textBase + 0x20, exceptionAddress + 0x1e0);
		}
		LinkerSection textSection = LinkerSection.create(".text", memory, textBase, true, false);
		if (includeStackSection) addStackLinkerSection(8L, linkerSections, textSection);
		else linkerSections.add(textSection);
		return true;
	}

	@Override
	public final boolean writeMakefilePrograms(FileWriter makefile, String lineSeparator) throws IOException
	{
		// Each tool variable is tab-aligned and ends with the caller's line separator; the method
		// always returns true.
		makefile.write("AS\t\t:= nios2-elf-as" + lineSeparator);
		makefile.write("CC\t\t:= nios2-elf-gcc" + lineSeparator);
		makefile.write("LD\t\t:= nios2-elf-ld" + lineSeparator);
		makefile.write("OC\t\t:= nios2-elf-objcopy" + lineSeparator);
		return true;
	}

	@Override
	protected final void writeMakefileASFlags(FileWriter makefile) throws IOException
	{
		// --gstabs emits stabs debug information, and the SDK include path is quoted so a
		// directory with spaces stays one argument.
		makefile.write(" --gstabs -I \"" + Globals.gHost.getNiosRootDir("components/altera_nios2/sdk/inc", false) + '"');
	}

	@Override
	protected final void writeMakefileCCFlags(FileWriter makefile) throws IOException
	{
		// The flags follow the current project's CPU, each with a leading space so it appends to
		// the flag line; a CPU with a multiplier but no divider gives " -mhw-mul -mno-hw-div".
		ProcessorComponent cpu = Globals.gProject.system.cpu;
		makefile.write(cpu.hasHardwareMultiply() ? " -mhw-mul" : " -mno-hw-mul");
		makefile.write(cpu.hasHardwareDivide() ? " -mhw-div" : " -mno-hw-div");
		makefile.write(" -DSYSTEM_BUS_WIDTH=32 -DALT_SINGLE_THREADED");
	}

	/**
	 * Program, data and stack symbols for the linker script, then a --section-start for every
	 * section other than .text and .data.
	 */
	@Override
	protected final void writeMakefileLDFlags(FileWriter makefile) throws IOException
	{
		LinkerSections sections = Globals.gProject.program.linkerSections;
		// Without linker sections, no LD flags are written.
		if (sections == null) return;
		ProcessorComponent cpu = Globals.gProject.system.cpu;

		long reset = cpu.getResetAddress(), exception = cpu.getExceptionAddress();
		LinkerSection text = sections.get(".text"), data = sections.get(".data");
		// Without .text, the start follows the later of the reset and exception blocks: reset 0x0
		// with exception 0x20 gives 0x20 + 0x1e0 = 0x200.
		long textStart = (text != null) ? text.baseAddress.longValue()
			: (reset > exception) ? reset + 0x20 : exception + 0x1e0;
		// The stack top is one past the inclusive end of .text, so an end of 0x3FFF gives 0x4000;
		// without .text it lies 0x1000 bytes above the start.
		long stackTop = (text != null) ? text.endAddress.longValue() + 1 : textStart + 0x1000;
		// With no .data section, data shares the program memory start.
		long dataStart = (data != null) ? data.baseAddress.longValue() : textStart;

		makefile.write(" --defsym nasys_program_mem=0x" + Util.longToHex(textStart, 0));
		makefile.write(" --defsym nasys_data_mem=0x" + Util.longToHex(dataStart, 0));
		makefile.write(" --defsym nasys_stack_top=0x" + Util.longToHex(stackTop, 0));
		for (LinkerSection section : sections)
		{
			// Only .text and .data go out as symbols; any other section, e.g. .reset at 0, becomes
			// " --section-start .reset=0x0" in lowercase, unpadded hex.
			if (section.name.equals(".text") || section.name.equals(".data")) continue;
			makefile.write(" --section-start " + section.name + "=0x" + section.baseAddress.toString(16));
		}
	}

	@Override
	protected final void writeMakefileLDScript(FileWriter makefile) throws IOException
	{
		// Program types without a linker script add no -T option.
		String linkerScript = Globals.gProject.program.type.getLinkerScript();
		if (linkerScript != null)
			makefile.write(" -T\"" +
				NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir("build/" + linkerScript, true)) + '"');
	}

	@Override
	public final boolean escapeLDScriptInFlags()
	{
		return false;
	}

	@Override
	public String getELFExtension()
	{
		return ".elf";
	}

	/**
	 * The cd and ";" words run objcopy inside the project directory, so relative ELF and SREC
	 * names resolve there; the quotes keep names with spaces whole.
	 */
	@Override
	public String[] composeGenerateSRECFileCmd(String elfFileName, String srecFileName)
	{
		return new String[]
		{
			"cd", Globals.gProject.path, ";",
			"nios2-elf-objcopy",
			"-O", "srec",
			'"' + elfFileName + '"',
			'"' + srecFileName + '"'
		};
	}

	/**
	 * Loading is done by the session's debugger, the one createDebugger built.
	 */
	@Override
	public boolean loadProgram(boolean connectOnly)
	{
		// Needs a live session, because getDebugger returns null before createDebugger has run and
		// after endSession.
		return Globals.gDebuggingSessionManager.getDebugger().loadProgram(connectOnly);
	}

	/**
	 * Each call gives a new debugger; DebuggingSessionManager ends the old session before asking
	 * for one.
	 */
	@Override
	public Debugger createDebugger()
	{
		return new NiosIISystemConsoleDebugger();
	}

	@Override
	public String toString()
	{
		return NAME;
	}

	public static final NiosII INSTANCE = new NiosII();

	/**
	 * Element sizes are in bytes, smallest first.
	 */
	public static final int[] MEMORY_ELEMENT_SIZES = new int[] { 1, 2, 4 };
}
