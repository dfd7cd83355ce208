/*
 * Base behaviour for program types built from one or more user files: it reports that files are
 * required, allows any number of them, and treats a program as compilable only when at least one
 * file is given. When compilable, writeMakefileTargets emits a compile target that depends on the
 * SREC file, plus a rule converting the ELF into that SREC; subclasses add the rules that produce
 * the ELF. generateSRECFile does the same ELF-to-SREC step directly by running the architecture's
 * objcopy command and then checking that the file appeared under the project path. The public
 * patterns classify lines of tool output as warnings or errors.
 */
package monitor.project.program.types;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.globals.Globals;
import monitor.globals.Makefile;
import monitor.globals.samples.SampleSystem;
import monitor.host.NiosIIShell;
import monitor.project.program.ProgramFiles;
import monitor.project.program.ProgramOptionsType;

/**
 * Abstract base class for all program types that consists or is generated from
 * one or more files.
 */
public abstract class ProgramTypeHasFiles extends ProgramType {
   
   // patterns used to recognize assembler, compiler, linker and make messages
   public static final Pattern AS_MESSAGES        = Pattern.compile(".+: Assembler messages:\\s*");
   public static final Pattern LD_WARN            = Pattern.compile("nios2-elf-ld: warning: .+");
   /**
    * The middle group is either " error:" or " warning:" in any letter case, or empty, so both
    * "main.c:12: Warning: unused x" and "main.c:12: undefined symbol" match.
    */
   public static final Pattern GCC_AS_WARN_ERROR  = Pattern.compile(".+:\\d+:(?i: (error|warning):|) .+");
   /**
    * Case matters only for the first letter: "error" and "Error" match anywhere in the line,
    * "ERROR" does not, and "compilation terminated" matches as a plain substring.
    */
   public static final Pattern MAKEFILE_ERROR     = Pattern.compile(".*([eE]rror|compilation terminated).*");
   /**
    * Matches the closing line gcc prints when linking fails, such as "collect2: ld returned 1 exit
    * status"; any number of status digits is accepted.
    */
   public static final Pattern GCC_LD_ERROR       = Pattern.compile("collect2: ld returned \\d+ exit status");
   
   private static final String STR_FIRST_SOURCE_MSG = "First source file is used to determine the name of the binary program file.";
   
   // -------------------------------------------------------------------------
   // Constructor
   // -------------------------------------------------------------------------
   
   // a ctor for program types that can't be customized by the user
   protected ProgramTypeHasFiles(String name, String description) {
      super(name, description);
   }
   
   // a ctor for program types that can have their options customized by the user
   protected ProgramTypeHasFiles(String name, String description, ProgramOptionsType optionsType) {
      super(name, description, optionsType);
   }
   
   // -------------------------------------------------------------------------
   // Methods used to determine what data this program type uses / requires
   // -------------------------------------------------------------------------

   @Override
   public boolean requiresFiles() {
      return true;
   }

   @Override
   public int fileLimit() {
      // unlimited files for program types that use files
      return -1;
   }

   @Override
   public boolean isCompilable(ProgramFiles files) {
      
      // A null list and an empty list are treated alike, and the error is logged as a side effect,
      // so it also appears whenever writeMakefileTargets checks the current project.
      if(files == null || files.size() == 0) {
         Logger.info("Program is not compilable because no source files have been specified.", Logger.MSG_ERROR_COLOR);
         return false;
      } else {
         return true; // no reason not to compile
      }
   }
   
   @Override
   public ProgramFiles getDefaultFiles(SampleSystem sampleSystem, String projectPath) {
      
      // by default no sample programs are mapped to each type so return an empty instance
      return new ProgramFiles(null, this, projectPath);
   }
   
   // -------------------------------------------------------------------------
   // Methods to assist in generating Makefile targets / rules
   // -------------------------------------------------------------------------
   
   @Override
   public String getSourceFilesTitleMsg() {
      return STR_FIRST_SOURCE_MSG;
   }
   
   @Override
   public boolean writeMakefileTargets(FileWriter makefile, String lineSeparator) throws IOException {
      
      String elfFileName = getELFFileName();
      String srecFileName = getSRECFileName();
      
      // compilation rule
      makefile.write(Makefile.Target.COMPILE + ": ");
      // Checks the global project's files rather than a parameter. When the rule is skipped, the
      // compile target is left with no dependency and nothing else is written, yet true is still
      // returned.
      if(!isCompilable(Globals.gProject.program.files)) {
         return true; // skip rule because we don't want to compile anything
      }
      // The compile target depends only on the SREC file, so make reaches the ELF through the SREC
      // rule's prerequisite.
      makefile.write(srecFileName);
      makefile.write(lineSeparator);
      makefile.write(lineSeparator);
      
      // generate srec file rule
      makefile.write(srecFileName + ": " + elfFileName);
      makefile.write(lineSeparator);
      // Deletes any old SREC before regenerating. In this recipe $@ is the SREC and $< the ELF, so
      // with the names prog.srec and prog.elf the next line converts prog.elf into prog.srec.
      makefile.write("\t$(RM) $@");
      makefile.write(lineSeparator);
      makefile.write("\t$(OC) $(OCFLAGS) $< $@");
      makefile.write(lineSeparator);
      
      return true;
   }
   
   // -------------------------------------------------------------------------
   // Helper methods to aid other ProgramType subclasses
   // -------------------------------------------------------------------------
   
   protected boolean generateSRECFile() {
      
      String elfFileName = getELFFileName();
      String srecFileName = getSRECFileName();
      // The architecture builds the argument list, so the tool and its flags can differ per
      // architecture.
      String[] objcopyParams = Globals.gProject.arch.composeGenerateSRECFileCmd(elfFileName, srecFileName);
      
      BufferedReader in;
      Process objcopyProc;
      ProcessBuilder objcopyProcBuilder;
      String line;
      boolean errorFound = false;
      
      // start objcopy to generate SREC file
      try {
         objcopyProcBuilder     = NiosIIShell.executeCommand(objcopyParams);
         objcopyProc            = objcopyProcBuilder.start();
         
         // The command is logged only after the process has already started.
         Logger.info(NiosIIShell.combineCommandParts(objcopyParams), Logger.MSG_CMD_COLOR);
         
         // report any errors that objcopy prints
         in = new BufferedReader(new InputStreamReader(objcopyProc.getInputStream()));
         // Every line the process prints on this stream counts as an error, and a run that prints
         // nothing counts as success.
         while((line = in.readLine()) != null) {
            Logger.info(line, Logger.MSG_ERROR_COLOR);
            errorFound = true;
         }
         in.close();
         
      } catch (Exception e) {
         // Any exception while starting the process or reading its output returns false before the
         // file check.
         Logger.info("Error running arm-altera-eabi-objcopy / nios2-elf-objcopy. (" + e + ")", Logger.MSG_ERROR_COLOR);
         return false;
      }
      
      // check if the SREC file was generated correctly
      if(!errorFound) {
         // The project path is joined directly with the file name, so it must end with a separator
         // for this lookup to find the file.
         File srecFile = new File(Globals.gProject.path + srecFileName);
         
         // A silent run still fails if the SREC is missing or is a directory.
         if(!srecFile.exists() || !srecFile.isFile()) {
            return false;
         } else {
            Logger.info("SREC generated at " + Globals.gProject.path + srecFileName + ".", Logger.MSG_INFO_COLOR);
         }
      }
      
      // True exactly when nothing was printed and the SREC file was found.
      return !errorFound;
   }
}
