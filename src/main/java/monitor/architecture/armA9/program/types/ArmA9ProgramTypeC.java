/*
 * Builds one gcc command that compiles and links an ARM Cortex-A9 C program into the ELF file,
 * reading the options, linker sections, CPU and file list from the global project. The .text and
 * .stack sections become --defsym symbols for program memory, available size and stack top, and
 * every other section becomes a --section-start. The linker script depends on whether a .vectors
 * section exists, and getLinkerScript and composeCompileCommand each make that choice separately,
 * so both must be kept in step.
 */
package monitor.architecture.armA9.program.types;

import java.util.ArrayList;
import java.util.List;

import monitor.Util;
import monitor.architecture.armA9.program.ArmA9ProgramOptionsTypeC;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptions;
import monitor.project.program.types.ProgramTypeC;
import monitor.systeminfo.ProcessorComponent;

/**
 * ARM C/C++-type program types.
 *
 */
public final class ArmA9ProgramTypeC extends ProgramTypeC {
  /**
   * The only instance, since the constructor is private.
   */
  public static final ArmA9ProgramTypeC INSTANCE = new ArmA9ProgramTypeC();

  private ArmA9ProgramTypeC() {
    super(new ArmA9ProgramOptionsTypeC());
  }

  @Override
  public String getLinkerScript() {
    LinkerSections sections = Globals.gProject.program.linkerSections;
    LinkerSection vectorsSection = sections.get(".vectors");
    if (vectorsSection != null) {
      // A program with a .vectors section needs a different linker script.
      return "altera-socfpga-hosted-with-vectors.ld";
    } else {
      return "altera-socfpga-hosted.ld";
    }
  }

  @Override
  protected List<String> composeCompileCommand() {
    String outputFileName = getELFFilePath();

    ProgramOptions options        = Globals.gProject.program.options;
    LinkerSections sections = Globals.gProject.program.linkerSections;

    // Command parts consist of the gcc executable and the arguments necessary
    // for compiling and linking the elf file.
    List<String> gccParams = new ArrayList<>();
    gccParams.add("arm-altera-eabi-gcc");

    // Add in the compiler flags specified by the configuration.
    if (options.compilerFlags != null && options.compilerFlags.length() > 0) {
      // Only a non-empty flag string is split; user flags come before the fixed ARM flags added
      // below.
      NiosIIShell.splitIntoCommandParts(options.compilerFlags, gccParams);
    }

    // Add in the ARM specific compiler flags.
    gccParams.add("-mfloat-abi=soft");
    gccParams.add("-march=armv7-a");
    gccParams.add("-mtune=cortex-a9");
    gccParams.add("-mcpu=cortex-a9");
    gccParams.add("-Wall");

    // The -Wl option passes options to the linker where
    // - the option follows the -Wl like this -Wl,<option>
    // - multiple sub-options to a -Wl are comma-separated without spaces.
    // The -mcpu option tells the compiler the CPU that this program is
    // intended to run on.
    // The -Wall option tells the compiler to enable the common warnings.
    ProcessorComponent selectedCPU = Globals.gProject.system.cpu;

    LinkerSection textSection = sections.get(".text");
    LinkerSection stackSection = sections.get(".stack");
    LinkerSection vectorsSection = sections.get(".vectors");

    long textSectionStart;
    long availableMemorySize;
    long stackTop;
    // Four cases come from whether .text and .stack exist; each one yields a text start, an
    // available size and a stack top.
    if (textSection == null) {
      // Use the default locations.
      long resetAddress = selectedCPU.getResetAddress();
      // The text start is 64 bytes past the reset address, e.g. 0x40 for reset 0x0.
      textSectionStart = resetAddress + 64;

      // The mask clears the low 14 bits, so reset 0x0 and reset 0x1234 both give a stack top of
      // 0x3ff8.
      if (stackSection == null) {
        // With no .stack section, round the reset address down to a 16K
        // block and place the stack top near the end of that block.
        stackTop = ((resetAddress & 0xffffffffffffc000L) | 0x3ff8);
      } else {
        stackTop = stackSection.baseAddress.longValue();
      }
      // With reset 0x0, the size is 0x3ff8 - 0x40 = 0x3fb8 (16312); a stack top at or below the
      // text start would give zero or a negative size, so the fixed value is used instead.
      if (stackTop > textSectionStart) {
        availableMemorySize = stackTop - textSectionStart;
      } else {
        // Fall back to a fixed default size.
        availableMemorySize = 16319L;
      }
    } else {
      textSectionStart = textSection.baseAddress.longValue();
      // Example: a .text section at 0x100000 of size 0x10000 gives an available size of 0xfff8 and
      // a stack top of 0x10fff8.
      if (stackSection == null) {
        // Reserve the last 8 bytes of the .text section and put the stack
        // top there.
        availableMemorySize = textSection.size.longValue() - 8;
        stackTop = textSectionStart + availableMemorySize;
      } else {
        // With an explicit .stack section the whole .text size is available, and the stack top is
        // the stack section's base, not its end.
        availableMemorySize = textSection.size.longValue();
        stackTop = stackSection.baseAddress.longValue();
      }
    }
    gccParams.add("-Wl,--defsym");
    gccParams.add("-Wl,arm_program_mem=0x" + Util.longToHex(textSectionStart, 0));
    gccParams.add("-Wl,--defsym");
    gccParams.add("-Wl,arm_available_mem_size=0x" + Util.longToHex(availableMemorySize, 0));
    gccParams.add("-Wl,--defsym");
    // Each "-Wl," prefix hands the following text to the linker unchanged, so each --defsym and
    // its value are passed as separate arguments.
    gccParams.add("-Wl,__cs3_stack=0x" + Util.longToHex(stackTop, 0));

    // Skip the .text and .stack sections - we processed them above.
    for (LinkerSection section: sections) {
      // .vectors is not skipped, so it also gets a --section-start at its base address.
      if (!section.name.equals(".text") && !section.name.equals(".stack")) {
        gccParams.add("-Wl,--section-start");
        gccParams.add("-Wl," + section.name + "=0x" + section.baseAddress.toString(16));
      }
    }

    // The -T specifies the linker script to be used. The quotes around the
    // linker script file path are needed if the path contains spaces.
    String scriptFile = "altera-socfpga-hosted.ld";
    // Same choice as getLinkerScript; a change to either must be made in both.
    if (vectorsSection != null) {
      // A .vectors section requires the linker script that accounts for it.
      scriptFile = "altera-socfpga-hosted-with-vectors.ld";
    }
    gccParams.add("-T\"" + NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir(
        "build/" + scriptFile, true)) + '"');

    // Add the output argument flag followed by the quoted path of the
    // output .elf file.
    gccParams.add("-o");
    gccParams.add('"' + outputFileName + '"');

    // Add in the source files followed by optional options for the linker.
    for (ProgramFiles.ProgramFile file: Globals.gProject.program.files) {
      ProgramFiles.FileType type = file.type;
      // Only SOURCE files reach gcc; files of other types are left out of the command.
      if (type.equals(ProgramFiles.FileType.SOURCE)) {
        // Source file paths are absolute; the quotes are there in case
        // there are spaces in the paths.
        gccParams.add('"' + file.absolute + '"');
      }
    }

    // Add the user-specified linker options, if any.
    if (options.linkerFlags != null && options.linkerFlags.length() > 0) {
      // Linker flags follow the source files, the order in which gcc resolves libraries named on
      // the command line.
      NiosIIShell.splitIntoCommandParts(options.linkerFlags, gccParams);
    }

    return gccParams;
  }
}
