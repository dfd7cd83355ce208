/*
 * Base for program types that link object files with a linker script: it reports that linker
 * sections and a Makefile are needed and supplies a newly constructed LinkerSections as the
 * default. Its final writeMakefileTargets appends, after the parent's rules, a rule linking
 * $(OBJS) into the ELF, pattern rules compiling .c and .s sources into objects, and a clean
 * target.
 */
package monitor.project.program.types;

import java.io.FileWriter;
import java.io.IOException;

import monitor.globals.Makefile;
import monitor.project.program.LinkerSections;
import monitor.project.program.ProgramOptionsType;

/**
 * Abstract base class for all program types that use a linker script file.
 */
public abstract class ProgramTypeHasLinkerSections extends ProgramTypeHasOptions {

   // -------------------------------------------------------------------------
   // Constructor
   // -------------------------------------------------------------------------

   protected ProgramTypeHasLinkerSections(String name, String description, ProgramOptionsType optionsType) {
      super(name, description, optionsType);
   }

   // -------------------------------------------------------------------------
   // Methods used to determine what data this program type uses / requires
   // -------------------------------------------------------------------------

   @Override
   public boolean requiresLinkerSections() {
      return true; // by default, this type requires linker sections to be set by the user
   }

   @Override
   public LinkerSections getDefaultLinkerSections() {
      
      // by default, return a new LinkerSections instance
      return new LinkerSections();
   }
   
   @Override
   public boolean usesMakefile() {
      return true; // by default, subclasses of this type need a Makefile
   }

   // -------------------------------------------------------------------------
   // Methods to assist in generating Makefile targets / rules
   // -------------------------------------------------------------------------
   
   @Override
   public final boolean writeMakefileTargets(FileWriter makefile, String lineSeparator) throws IOException {
      
      // The ELF and SREC names are captured once and reused by the link and clean rules. The
      // parent's return value is not checked, so every rule below is written whatever the parent
      // produced.
      String elfFileName = getELFFileName();
      String srecFileName = getSRECFileName();
         
      // let parent method generate its rules for compiling the program
      super.writeMakefileTargets(makefile, lineSeparator);
      
      // space out between previous rules and current new rules
      makefile.write(lineSeparator);
      
      // write a Makefile rule to link all object files to an ELF
      makefile.write(elfFileName + ": $(OBJS)");
      makefile.write(lineSeparator);
      makefile.write("\t$(RM) $@");
      makefile.write(lineSeparator);
      // When usesCompilerForLinking() is true, the compiler driver performs the link with
      // $(LDFLAGS); otherwise the linker is called directly. Either way all objects are passed and
      // $@ names the ELF.
      if(usesCompilerForLinking()) {
         makefile.write("\t$(CC)");
      } else {
         makefile.write("\t$(LD)");
      }
      makefile.write(" $(LDFLAGS) $(OBJS) -o $@");
      makefile.write(lineSeparator);
      makefile.write(lineSeparator);
      
      // write a Makefile rule to compile C source files knowing header file
      // dependencies to an object file
      makefile.write("%.c.o: %.c $(HDRS)");
      makefile.write(lineSeparator);
      makefile.write("\t$(RM) $@");
      makefile.write(lineSeparator);
      // Object names keep the source extension, so main.c builds main.c.o. $< is the .c file, and
      // every object is rebuilt when any file in $(HDRS) changes.
      makefile.write("\t$(CC) $(CCFLAGS) $< -o $@");
      makefile.write(lineSeparator);
      makefile.write(lineSeparator);
      
      // write a Makefile rule to compile assembler source files knowing header
      // file dependencies to an object file
      makefile.write("%.s.o: %.s $(HDRS)");
      makefile.write(lineSeparator);
      makefile.write("\t$(RM) $@");
      makefile.write(lineSeparator);
      // Assembly sources follow the same scheme, for example start.s becomes start.s.o through
      // $(AS) with $(ASFLAGS).
      makefile.write("\t$(AS) $(ASFLAGS) $< -o $@");
      makefile.write(lineSeparator);
      makefile.write(lineSeparator);
      
      // write a clean target
      makefile.write(Makefile.Target.CLEAN + ": ");
      makefile.write(lineSeparator);
      // With an ELF named prog.elf and an SREC named prog.srec, this recipe becomes "$(RM)
      // prog.srec prog.elf $(OBJS)"; the clean target itself has no prerequisites.
      makefile.write("\t$(RM) " + srecFileName + " " + elfFileName + " $(OBJS)");
      makefile.write(lineSeparator);
      
      return true;
   }
}
