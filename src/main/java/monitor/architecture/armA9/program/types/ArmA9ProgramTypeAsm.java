/*
 * Supplies the ARM Cortex-A9 assembly build settings through one shared instance: a fixed linker
 * script name, an assembler argument array and a linker argument list. The assembler array holds
 * two null entries, at index 9 and index 11 (one before and one after "-o"), which the code here
 * never fills. The linker list reads the project's CPU reset address, start symbol and linker
 * sections from the globals and turns them into ld options.
 */
package monitor.architecture.armA9.program.types;

import java.util.ArrayList;
import java.util.List;

import monitor.Util;
import monitor.architecture.armA9.program.ArmA9ProgramOptionsTypeAsm;
import monitor.globals.Globals;
import monitor.host.NiosIIShell;
import monitor.project.program.LinkerSection;
import monitor.project.program.LinkerSections;
import monitor.project.program.types.ProgramTypeAsm;
import monitor.systeminfo.ProcessorComponent;

/**
 * ARM Assembly-type program types.
 *
 */
public final class ArmA9ProgramTypeAsm extends ProgramTypeAsm {
  /**
   * The only instance; the private constructor means every use goes through this field.
   */
  public static final ArmA9ProgramTypeAsm INSTANCE = new ArmA9ProgramTypeAsm();

  private ArmA9ProgramTypeAsm() {
    super(new ArmA9ProgramOptionsTypeAsm());
  }

  @Override
  public String getLinkerScript() {
    return "altera-socfpga-unhosted-as.ld";
  }

  @Override
  protected String[] composeGenerateAsmObjFilesCmd() {
    String projectDirectory = Globals.gProject.path;
    // The include directory is resolved through the GNU_ARM_TOOL_ROOTDIR
    // environment variable.
    String compilerDir = "$GNU_ARM_TOOL_ROOTDIR";

    // The variable reference stays as literal text here; only the include subdirectory is appended
    // before the path is standardized.
    compilerDir = Util.standardizePath(compilerDir + "/arm-altera-eabi/include", false);
    String[] asParams = { "arm-altera-eabi-as", "-mfloat-abi=soft", "-march=armv7-a",
        "-mcpu=cortex-a9", "--gstabs", "-I", '"' + compilerDir + '"', "-I",
        '"' + projectDirectory + '"', null, "-o", null };
    return asParams;
  }

  @Override
  protected List<String> composeLinkAsmObjFilesCmd(String outputFileName) {
    // The .text section is placed explicitly; every other linker section
    // is given its own start address.
    ProcessorComponent selectedCPU = Globals.gProject.system.cpu;
    long resetAddress = selectedCPU.getResetAddress();

    // Set the start and size of the .text section, which is the section
    // allocated for general program instructions.
    List<String> ldParams = new ArrayList<>();
    ldParams.add("arm-altera-eabi-ld");
    // "-e" makes the start symbol the entry point and "-u" forces ld to treat it as undefined, so
    // the object that defines it is linked in.
    ldParams.add("-e");
    ldParams.add(Globals.gProject.program.options.startSymbol);
    ldParams.add("-u");
    ldParams.add(Globals.gProject.program.options.startSymbol);

    long textSectionStart;
    long availableMemorySize;
    LinkerSections sections = Globals.gProject.program.linkerSections;
    LinkerSection textSection = sections.get(".text");
    // A .text section in the project overrides the defaults; its base and size are used as given.
    if (textSection != null) {
      textSectionStart = textSection.baseAddress.longValue();
      availableMemorySize = textSection.size.longValue();
    } else {
      // Set some defaults.
      textSectionStart = resetAddress + 64;
      // Defaults: with a reset address of 0x0, text starts at 0x40 and the size is 16*1024-4 =
      // 16380 (0x3FFC).
      availableMemorySize = 16 * 1024 - 4;
    }
    ldParams.add("--defsym");
    ldParams.add("arm_program_mem=0x" + Util.longToHex(textSectionStart, 0));
    ldParams.add("--defsym");
    ldParams.add("arm_available_mem_size=0x" + Util.longToHex(availableMemorySize, 0));

    // Add in all the other sections.
    for (LinkerSection section: sections) {
      if (!section.name.equals(".text")) {
        ldParams.add("--section-start");
        // Each non-.text section becomes its own --section-start option, for example .data=0x4000
        // for a base of 0x4000.
        ldParams.add(section.name + "=0x" + section.baseAddress.toString(16));
      }
    }

    // The path is quoted so that a root directory containing spaces survives as one argument.
    ldParams.add("-T\"" + NiosIIShell.processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir(
        "build/" + "altera-socfpga-unhosted-as.ld", true)) + '"');

    return ldParams;
  }
}
