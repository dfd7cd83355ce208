/*
 * Describes a target processor for the monitor. Concrete subclasses supply memory sizes,
 * endianness, program types, linker-section defaults, makefile flags and debugger objects. This
 * base class derives address limits and shared formatting helpers from those answers. Callers get
 * a singleton through getArchitectureByName, then query sizes, iterate program types or convert
 * values. The word, address, instruction and register sizes a subclass returns decide how many
 * bytes each conversion helper works with. The program-type list is built lazily on first use and
 * then reused.
 */
package monitor.architecture;

import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import monitor.Util;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.nios2.NiosII;
import monitor.misc.ImmutableListIterator;
import monitor.misc.NumberFormat;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.types.ProgramType;
import monitor.systeminfo.ProcessorComponent;

//--------------------------------------------------------------------
// Architecture
//--------------------------------------------------------------------
public abstract class Architecture implements Iterable<ProgramType>
{
	//----------------------------------------------------------------
	// Factory
	//----------------------------------------------------------------
	public static Architecture getArchitectureByName(String name)
	{
		// Matching is exact and case-sensitive, so "nios ii" yields null, and a null name throws
		// NullPointerException from equals. Each known name maps to a shared singleton instance,
		// not a new object.
		if (name.equals(NiosII.NAME))
			return NiosII.INSTANCE;
		else if (name.equals(ArmA9.NAME))
			return ArmA9.INSTANCE;
		return null;
	}

	//----------------------------------------------------------------
	// Program Types
	//----------------------------------------------------------------
	public ProgramType getProgramType(String programTypeName)
	{
		// The list is fetched from the subclass on first use and kept in programTypes, which
		// iterator() shares, so later calls reuse it while it is non-null.
		if (programTypes == null)
			programTypes = getProgramTypes();

		// Names compare case-insensitively and the first match in list order wins; null means no
		// type has that name.
		for (ProgramType type : programTypes)
			if (type.name.equalsIgnoreCase(programTypeName))
				return type;

		return null;
	}

	/**
	 * Called lazily by getProgramType and iterator, never from the constructor; the list it
	 * returns is kept and reused.
	 */
	protected abstract List<ProgramType> getProgramTypes();

	private List<ProgramType> programTypes = null;

	@Override
	public Iterator<ProgramType> iterator()
	{
		if (programTypes == null)
			programTypes = getProgramTypes();

		return new ImmutableListIterator<ProgramType>(programTypes);
	}

	//----------------------------------------------------------------
	// Memory Layout
	//----------------------------------------------------------------
	public abstract int getMemoryWordSize();

	/**
	 * Counted in bytes: the constructor shifts by this value times 8 to size the address space,
	 * and the address conversion helpers use it as their width.
	 */
	public abstract int getMemoryAddressSize();

	/**
	 * The maximum value a memory address can hold
	 */
	public final BigInteger maxMemoryAddress;
	/**
	 * maxMemoryAddress+1. The maximum address to be included in ranges (so
	 * maxEndAddress-1 is the last valid memory address)
	 */
	public final BigInteger maxEndAddress;

	/**
	 * getMemoryAddressSize runs here before the subclass constructor body and field initializers,
	 * so an override must not depend on subclass instance fields.
	 */
	protected Architecture()
	{
		// For an address size of 4 bytes, 1 shifted left by 32 is 4294967296, so maxEndAddress is
		// 0x100000000 and maxMemoryAddress below is 0xFFFFFFFF.
		maxEndAddress = BigInteger.ONE.shiftLeft(getMemoryAddressSize() * 8);
		maxMemoryAddress = maxEndAddress.subtract(BigInteger.ONE);
	}

	public BigInteger getMaxMemoryAddress()
	{
		return maxMemoryAddress;
	}

	public BigInteger getMaxEndAddress()
	{
		return maxEndAddress;
	}

	/**
	 * Defaults to the memory word size; overriding it changes the width used by every instruction
	 * helper below. getRegisterSize does the same for the register helpers.
	 */
	public int getInstructionSize()
	{
		return getMemoryWordSize();
	}

	public int getRegisterSize()
	{
		return getMemoryWordSize();
	}

	public abstract Endianness getEndianness();

	public abstract int[] getMemoryElementSizes();

	public abstract String getMemoryElementSizeName(int elementSize);

	//----------------------------------------------------------------
	// Instruction Display
	//----------------------------------------------------------------
	/**
	 * Create a new instruction display manager for this architecture
	 * @return An instruction display manager for the architecture
	 */
	public abstract InstructionDisplayManager createInstructionDisplayManager();

	//----------------------------------------------------------------
	// Linker Sections
	//----------------------------------------------------------------
	public abstract boolean setDefaultLinkerSections(List<LinkerSection> linkerSections,
			ProcessorComponent cpu,
			LinkerSections.Type type);

	protected abstract boolean setDefaultLinkerSections(List<LinkerSection> linkerSections,
			ProcessorComponent cpu,
			LinkerSections.Type type, boolean includeStackSection);

	/**
	 * Take the existing .text section, shrink it, and add a new stack section at the end of its memory range, and place both in the given list of linker sections
	 * @param stackSectionSize The size of the stack section
	 * @param linkerSections The list to place the new linker sections
	 * @param textSection The existing .text section
	 */
	protected final void addStackLinkerSection(long stackSectionSize,
			List<LinkerSection> linkerSections, LinkerSection textSection)
	{
		// Example: a .text section ending at 0x3FFFFFFF with a 0x1000-byte stack yields .text
		// ending at 0x3FFFEFFF and .stack covering 0x3FFFF000 to 0x3FFFFFFF. End addresses are
		// therefore inclusive, and the stack holds exactly stackSectionSize bytes with no gap or
		// overlap.
		final BigInteger memoryEndAddress = textSection.endAddress;
		final BigInteger textEndAddress = memoryEndAddress.subtract(BigInteger.valueOf(stackSectionSize));
		// What goes into the list is the section returned by update with the lowered end, not
		// textSection itself, and it is added before the stack so the list keeps .text first.
		LinkerSection newTextSection = textSection.update(textSection.baseAddress, textEndAddress);
		linkerSections.add(newTextSection);

		// Subtracting size - 1 rather than size starts the stack one byte after the new .text end.
		final BigInteger stackBaseAddress = memoryEndAddress.subtract(BigInteger.valueOf(stackSectionSize - 1));
		LinkerSection stackSection = LinkerSection.create(".stack", textSection.memoryConnection,
				stackBaseAddress, memoryEndAddress, true, false);
		linkerSections.add(stackSection);
	}

	//----------------------------------------------------------------
	// Make Processing
	//----------------------------------------------------------------
	public abstract boolean writeMakefilePrograms(FileWriter makefile, String lineSeparator) throws IOException;
	
	protected abstract void writeMakefileASFlags(FileWriter makefile) throws IOException;

	protected abstract void writeMakefileCCFlags(FileWriter makefile) throws IOException;

	protected abstract void writeMakefileLDFlags(FileWriter makefile) throws IOException;

	protected abstract void writeMakefileLDScript(FileWriter makefile) throws IOException;

	public abstract boolean escapeLDScriptInFlags();

	/**
	 * Emits four makefile assignments in fixed order: ARCHASFLAGS, ARCHCCFLAGS, ARCHLDFLAGS and
	 * ARCHLDSCRIPT. Each is a name, a tab and ':=', then whatever the subclass hook writes, then
	 * lineSeparator. A hook should therefore write just the value, since the line end comes from
	 * here. Any IOException propagates; otherwise the result is always true.
	 */
	public final boolean writeMakefileFlags(FileWriter makefile, String lineSeparator) throws IOException
	{
		makefile.write("ARCHASFLAGS\t:=");
		writeMakefileASFlags(makefile);
		makefile.write(lineSeparator);

		makefile.write("ARCHCCFLAGS\t:=");
		writeMakefileCCFlags(makefile);
		makefile.write(lineSeparator);

		makefile.write("ARCHLDFLAGS\t:=");
		writeMakefileLDFlags(makefile);
		makefile.write(lineSeparator);

		makefile.write("ARCHLDSCRIPT\t:=");
		writeMakefileLDScript(makefile);
		makefile.write(lineSeparator);

		return true;
	}

	public abstract String getELFExtension();

	//----------------------------------------------------------------
	// Debugging Processing
	//----------------------------------------------------------------

	public abstract boolean loadProgram(boolean connectOnly);

	public abstract String[] composeGenerateSRECFileCmd(String elfFileName, String srecFileName);

	public abstract Debugger createDebugger();

	//----------------------------------------------------------------
	// Convenience Functions
	//----------------------------------------------------------------
	public BigInteger flipMemoryWordBytes(BigInteger value)
	{
		// Each helper below passes Util the width in bytes that matches its kind of value: word
		// size for memory words, address size for addresses, instruction size for instructions,
		// register size for registers.
		return Util.flipBytes(value, getMemoryWordSize());
	}

	public String convertMemoryWordValueToString(BigInteger value,
			NumberFormat numberFormat, boolean pad, boolean prefix)
	{
		return Util.convertToString(value, getMemoryWordSize(), numberFormat, pad, prefix);
	}

	public BigInteger convertStringToMemoryWordValue(String str,
			NumberFormat numberFormat)
	{
		return Util.convertFromString(str, getMemoryWordSize(), numberFormat);
	}

	public String convertMemoryAddressValueToString(BigInteger value,
			NumberFormat numberFormat, boolean pad, boolean prefix)
	{
		// Uses the address size, which can differ from the word size, so an address and a data
		// word may be formatted to different widths.
		return Util.convertToString(value, getMemoryAddressSize(), numberFormat, pad, prefix);
	}

	public BigInteger convertStringToMemoryAddressValue(String str,
			NumberFormat numberFormat)
	{
		return Util.convertFromString(str, getMemoryAddressSize(), numberFormat);
	}

	public BigInteger flipInstructionValueBytes(BigInteger value)
	{
		return Util.flipBytes(value, getInstructionSize());
	}

	public String convertInstructionValueToString(BigInteger value,
			NumberFormat numberFormat, boolean pad, boolean prefix)
	{
		return Util.convertToString(value, getInstructionSize(), numberFormat, pad, prefix);
	}

	public BigInteger convertStringToInstructionValue(String str,
			NumberFormat numberFormat)
	{
		return Util.convertFromString(str, getInstructionSize(), numberFormat);
	}

	public BigInteger flipRegisterValueBytes(BigInteger value)
	{
		return Util.flipBytes(value, getRegisterSize());
	}

	public String convertRegisterValueToString(BigInteger value,
			NumberFormat numberFormat, boolean pad, boolean prefix)
	{
		return Util.convertToString(value, getRegisterSize(), numberFormat, pad, prefix);
	}

	public BigInteger convertStringToRegisterValue(String str,
			NumberFormat numberFormat)
	{
		return Util.convertFromString(str, getRegisterSize(), numberFormat);
	}
}
