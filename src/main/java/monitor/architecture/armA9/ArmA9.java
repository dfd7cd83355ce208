/*
 * Describes the ARM Cortex-A9 target as a single shared instance. It covers the supported program
 * types, the memory layout (4-byte words, 32-bit addresses, little-endian, 1/2/4-byte elements),
 * the default linker section layout, makefile text for the arm-altera-eabi toolchain, and the
 * objcopy command that turns the ELF output into SREC. The makefile, linker and SREC methods read
 * the current project from Globals.gProject, so a project, its program and its system CPU must be
 * set before they run. Loading is delegated to the GDB debugger, so it relies on the session's
 * debugger being the one built by createDebugger.
 */
package monitor.architecture.armA9;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.Endianness;
import monitor.architecture.arm.ui.instruction.ArmInstructionDisplayManager;
import monitor.architecture.armA9.debugger.gdb.ArmA9GDBDebugger;
import monitor.architecture.armA9.program.types.ArmA9ProgramTypeAsm;
import monitor.architecture.armA9.program.types.ArmA9ProgramTypeBinary;
import monitor.architecture.armA9.program.types.ArmA9ProgramTypeC;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.types.ProgramType;
import monitor.project.program.types.ProgramTypeNone;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentInterfaceConnection;

public final class ArmA9 extends Architecture
{
	public static final String NAME = "ARM Cortex-A9";
	/**
	 * The constructor is private, so INSTANCE below is the only object of this class.
	 */
	private ArmA9() {}
	
	/**
	 * @see Architecture#getProgramTypes()
	 */
	@Override
	protected List<ProgramType> getProgramTypes()
	{
		// A new list is built on each call; ProgramTypeNone comes first, followed by the assembly,
		// C and binary types.
		ArrayList<ProgramType> programTypes = new ArrayList<ProgramType>();
		
		// add supported program types
		programTypes.add(ProgramTypeNone.INSTANCE);
		programTypes.add(ArmA9ProgramTypeAsm.INSTANCE);
		programTypes.add(ArmA9ProgramTypeC.INSTANCE);
		programTypes.add(ArmA9ProgramTypeBinary.INSTANCE);
		
		return programTypes;
	}
	
	/** 
	 * ARM Cortex-A9 word size is equal to 4 bytes
	 * 
	 * @see Architecture#getMemoryWordSize()
	 */
	@Override
	public int getMemoryWordSize() { return 4; }
	
	/**
	 * ARM Cortex-A9 memory addresses use full 32-bits
	 * 
	 * @see Architecture#getMemoryAddressSize()
	 */
	@Override
	public int getMemoryAddressSize() { return 4; }
	
	/**
	 * @see Architecture#getMemoryElementSizes()
	 */
	@Override
	public int[] getMemoryElementSizes() { return MEMORY_ELEMENT_SIZES; }
	
	/**
	 * @see Architecture#getMemoryElementSizeName(int)
	 */
	@Override
	public String getMemoryElementSizeName(int elemSize)
	{
		// Accepts only the byte sizes in MEMORY_ELEMENT_SIZES; any other value, such as 8, throws
		// instead of returning a name.
		switch (elemSize)
		{
		case 1: return "byte";
		case 2: return "half-word";
		case 4: return "word";
		default: throw new IllegalArgumentException("Invalid ARM Cortex-A9 memory element size.");
		}
	}
	
	/**
	 * ARM Cortex-A9 uses little-endian
	 * 
	 * @see Architecture#getEndianness()
	 */
	@Override
	public Endianness getEndianness() { return Endianness.LITTLE; }
	
	@Override
	public InstructionDisplayManager createInstructionDisplayManager()
	{
		// Each call returns a new, separate manager rather than a shared one.
		return new ArmInstructionDisplayManager();
	}
	
	/**
	 * @see Architecture#setDefaultLinkerSections(List, ProcessorComponent, Type)
	 */
	@Override
	public boolean setDefaultLinkerSections(List<LinkerSection> linkerSections, ProcessorComponent cpu,
										    LinkerSections.Type type)
	{
		// The public overload always asks for a stack section to be included.
		return setDefaultLinkerSections(linkerSections, cpu, type, true);
	}
	
	/**
	 * @see Architecture#setDefaultLinkerSections(List, ProcessorComponent, Type, boolean)
	 */
	@Override
	protected boolean setDefaultLinkerSections(List<LinkerSection> linkerSections, ProcessorComponent cpu,
										       LinkerSections.Type type, boolean includeStackSection)
	{
		// With no CPU, nothing is added to linkerSections and false is returned.
		if (cpu == null) return false;
		
		// determine default start address
		long textBaseAddress = cpu.getResetAddress();
		SystemComponentInterfaceConnection memoryConnection = cpu.getResetConnection();
		
		// For the Exceptions layout, 64 bytes at the reset address are reserved for the vector
		// table; for example, reset 0x0 gives .vectors 0x0–0x3F and moves .text to 0x40.
		if (type.equals(LinkerSections.Type.Exceptions))
		{
			// exception vector table section
			long vectorBaseAddress = cpu.getResetAddress();
			long vectorEndAddress = vectorBaseAddress + 63;
			LinkerSection vectorSection =
				LinkerSection.create(".vectors", memoryConnection, vectorBaseAddress, vectorEndAddress, true, true);
			
			linkerSections.add(vectorSection);
			
			// adjust text start address
			textBaseAddress = vectorEndAddress + 1;
		}
		
		// text section
		LinkerSection textSection =
			LinkerSection.create(".text", memoryConnection, textBaseAddress, true, false);
		// Without a stack the text section is added as is; otherwise addStackLinkerSection
		// receives it along with an 8-byte alignment.
		if (!includeStackSection) linkerSections.add(textSection);
		else
			// add stack 8-byte aligned
			addStackLinkerSection(8L, linkerSections, textSection);
		
		// Returns true whenever a CPU was given, whatever the layout type.
		return true;
	}
	
	/**
	 * @see Architecture#writeMakefilePrograms(FileWriter, String)
	 */
	@Override
	public final boolean writeMakefilePrograms(FileWriter makefile, String lineSeparator) throws IOException
	{
		// as program
		makefile.write("AS\t\t:= arm-altera-eabi-as");
		// Each tool variable ends with the line separator the caller supplies, so the makefile
		// matches the host's line endings.
		makefile.write(lineSeparator);
		
		// cc program
		makefile.write("CC\t\t:= arm-altera-eabi-gcc");
		makefile.write(lineSeparator);
		
		// ld program
		makefile.write("LD\t\t:= arm-altera-eabi-ld");
		makefile.write(lineSeparator);
		
		// obj copy program
		makefile.write("OC\t\t:= arm-altera-eabi-objcopy");
		makefile.write(lineSeparator);
		
		return true;
	}
	
	/**
	 * @see Architecture#writeMakefileASFlags(FileWriter)
	 */
	@Override
	protected final void writeMakefileASFlags(FileWriter makefile) throws IOException
	{
		// write assembler include directory
		String compilerDir = "$$GNU_ARM_TOOL_ROOTDIR";
		// In make, "$$" becomes a literal "$", so the shell, not make, expands
		// GNU_ARM_TOOL_ROOTDIR.
		compilerDir = Util.standardizePath(compilerDir + "/arm-altera-eabi/include", false);
		
		// Flags are appended to a line the caller has started, so each one begins with a space.
		makefile.write(" -mfloat-abi=soft -march=armv7-a -mcpu=cortex-a9 --gstabs");
		makefile.write(" -I \"" + compilerDir + '"');
	}
	
	/**
	 * @see Architecture#writeMakefileCCFlags(FileWriter)
	 */
	@Override
	protected final void writeMakefileCCFlags(FileWriter makefile) throws IOException
	{
		makefile.write(" -mfloat-abi=soft -march=armv7-a -mtune=cortex-a9 -mcpu=cortex-a9");
	}
	
	/**
	 * @see Architecture#writeMakefileLDFlags(FileWriter)
	 */
	@Override
	protected final void writeMakefileLDFlags(FileWriter makefile) throws IOException
	{
		// When the program has no linker sections, no linker flags are written at all.
		LinkerSections sections = Globals.gProject.program.linkerSections;
		if (sections == null) return;
		
		ProcessorComponent selectedCPU = Globals.gProject.system.cpu;
		
		// find text and stack section size
		LinkerSection textSection = sections.get(".text");
		LinkerSection stackSection = sections.get(".stack");
		
		// if no text section is present, find out where it can start
		long textSectionStart;
		
		long stackTop;
		long availableMemorySize;
		// Without a .text section, the layout is assumed to be a 64-byte vector table at the reset
		// address followed by text.
		if (textSection == null)
		{
			long resetAddress = selectedCPU.getResetAddress();
			// If there is also no .stack section, the stack top is placed 8 bytes below the end of
			// the 16 KB block holding the reset address; for example, reset 0x100 gives stack top
			// 0x3FF8 and text start 0x140.
			textSectionStart = resetAddress + 64;
			
			// find stack top
			if (stackSection == null)
			{
				// place it at the end of the 16kB page
				stackTop = (resetAddress & ~0x3fffL) | 0x3ff8L;
			}
			else
			{
				stackTop = stackSection.baseAddress.longValue();
			}
			
			// text section goes till stack section
			if (stackTop > textSectionStart)
			{
				// Text may then fill the space up to the stack top; in the example above that is
				// 0x3FF8 - 0x140 = 0x3EB8 bytes.
				availableMemorySize = stackTop - textSectionStart;
			}
			else
			{
				// use default, text section will "overlap" the stack
				availableMemorySize = 16319;
			}
		}
		else
		{
			// With a .text section, its base address is used directly as the program start.
			textSectionStart = textSection.baseAddress.longValue();
			
			// find stack and available memory sizes
			if (stackSection == null)
			{
				// Without a .stack section, the last 8 bytes of the text region are held back, and
				// the stack top sits where they begin; for example, text at 0x40 of size 0x1000
				// gives 0xFF8 bytes available and stack top 0x1038.
				availableMemorySize = textSection.size.longValue() - 8;
				stackTop = textSectionStart + availableMemorySize;
			}
			else
			{
				// With a .stack section, the whole text size is available and the stack top is the
				// stack section's base.
				availableMemorySize = textSection.size.longValue();
				stackTop = stackSection.baseAddress.longValue();
			}
		}
		
		// write linker script parameters
		makefile.write(" --defsym");
		// These --defsym symbols pass the program start, usable size and initial stack pointer to
		// the linker script.
		makefile.write(" arm_program_mem=0x" + Util.longToHex(textSectionStart, 0));
		makefile.write(" --defsym");
		makefile.write(" arm_available_mem_size=0x" + Util.longToHex(availableMemorySize, 0));
		makefile.write(" --defsym");
		makefile.write(" __cs3_stack=0x" + Util.longToHex(stackTop, 0));
		
		// write other memory sections
		for (LinkerSection section : sections)
		{
			// .text and .stack are already given through the symbols above; every other section,
			// such as .vectors, is placed by its own --section-start.
			if (section.name.equals(".text") || section.name.equals(".stack")) continue;
			
			makefile.write(" --section-start ");
			makefile.write(section.name + "=0x" + section.baseAddress.toString(16));
		}
	}
	
	/**
	 * @see Architecture#writeMakefileLDScript(FileWriter)
	 */
	@Override
	protected final void writeMakefileLDScript(FileWriter makefile) throws IOException
	{
		// write linker script
		String linkerScript = Globals.gProject.program.type.getLinkerScript();
		// -T is added only when the program type names a script; the script is located under the
		// monitor's build directory, and its path is converted for the shell command line.
		if (linkerScript != null)
			makefile.write(" -T" +
				'"' + NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir("build/" + linkerScript, true)) + '"');
	}
	
	/**
	 * @see Architecture#escapeLDScriptInFlags()
	 */
	@Override
	public final boolean escapeLDScriptInFlags()
	{
		return false;
	}
	
	/**
	 * @see Architecture#getELFExtension()
	 */
	@Override
	public String getELFExtension()
	{
		return ".axf";
	}
	
	/**
	 * @see Architecture#composeGenerateSRECFileCmd(String, String)
	 */
	@Override
	public String[] composeGenerateSRECFileCmd(String elfFileName, String srecFileName)
	{
		// compose objcopy parameters
		String[] objcopyParams = new String[]
		{
			"cd", Globals.gProject.path, ";",
			"arm-altera-eabi-objcopy",
			"-O", "srec",
			'"' + elfFileName + '"',
			'"' + srecFileName + '"'
		};
		
		// The tokens form a shell sequence: change into the project directory, then run objcopy
		// with both file names quoted so that paths with spaces survive.
		return objcopyParams;
	}
	
	/**
	 * @see Architecture#loadProgram(boolean)
	 */
	@Override
	public boolean loadProgram(boolean connectOnly)
	{
		// use the GDB debugger way
		return ((ArmA9GDBDebugger)Globals.gDebuggingSessionManager.getDebugger()).loadProgram(connectOnly);
	}
	
	/**
	 * @see Architecture#createDebugger()
	 */
	@Override
	public Debugger createDebugger()
	{
		// loadProgram casts the session's debugger to ArmA9GDBDebugger, so the session must hold
		// an object created here for that cast to succeed.
		return new ArmA9GDBDebugger();
	}
	
	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		return NAME;
	}
	
	public static final ArmA9 INSTANCE = new ArmA9();
	
	/**
	 * getMemoryElementSizes returns this array itself, so every caller shares it; its values are
	 * the byte sizes that getMemoryElementSizeName accepts.
	 */
	public static final int[] MEMORY_ELEMENT_SIZES = new int[] { 1, 2, 4 };
}
