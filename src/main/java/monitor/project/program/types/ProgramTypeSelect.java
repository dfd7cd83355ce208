/*
 * Placeholder program type shown until the user picks a real one: every file name, path and
 * extension query returns null, compile() always returns false and there is no object dump. Its
 * Makefile output is only an empty compile target, so running make compile does nothing. It
 * extends ProgramType directly and is used through the single INSTANCE created eagerly by the
 * private constructor.
 */
package monitor.project.program.types;

import java.io.FileWriter;
import java.io.IOException;

import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Makefile;

/**
 * Placeholder program type used until the user selects an actual program type.
 */
public final class ProgramTypeSelect extends ProgramType {
   
   // a global reference to a single instance of this type
   public static final ProgramTypeSelect INSTANCE = new ProgramTypeSelect();
   
   public static final String NAME = "Select a program type...";
   public static final String DESCRIPTION = "Select a program type from the drop-down menu above.";
   
   // -------------------------------------------------------------------------
   // Constructor
   // -------------------------------------------------------------------------

   private ProgramTypeSelect() {
      super(NAME, DESCRIPTION);
   }
   
   // -------------------------------------------------------------------------
   // Methods used to determine what data this program type uses / requires
   // -------------------------------------------------------------------------

   @Override
   protected final String getFileExtensionText() {
      return null;
   }

   @Override
   public final String[] getFileExtensions() {
      return null;
   }

   @Override
   public final String getELFFilePath() {
      return null;
   }

   @Override
   public final String getSRECFilePath() {
      return null;
   }

   @Override
   public final String getSRECFileName() {
      // The null name never reaches the Makefile, because writeMakefileTargets below writes no
      // file names.
      return null;
   }
   
   // -------------------------------------------------------------------------
   // Methods to assist in generating Makefile targets / rules
   // -------------------------------------------------------------------------
   
   @Override
   public final boolean writeMakefileTargets(FileWriter makefile, String lineSeparator) throws IOException {
      
      // simple compile rule that does not need a dependency since there will be no compilable files
      makefile.write(Makefile.Target.COMPILE + ": ");
      // The target line is closed and nothing follows, so the rule has neither prerequisites nor a
      // recipe; true reports that writing succeeded.
      makefile.write(lineSeparator);
      return true;
   }
   
   // -------------------------------------------------------------------------
   // Methods used to compile this program
   // -------------------------------------------------------------------------
   
   @Override
   protected final boolean compile(boolean clean) {
      // Callers receive false without any build being attempted; the clean flag is ignored.
      return false; // unsupported
   }
   
   // -------------------------------------------------------------------------
   // Methods used to manipulate the target system's program
   // -------------------------------------------------------------------------

   @Override
   public final Objdump getObjectDump() {
      // Callers must handle a null dump while this placeholder is selected.
      return null;
   }
}
