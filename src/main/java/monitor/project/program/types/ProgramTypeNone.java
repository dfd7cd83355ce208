/*
 * Program type for a project with no program: it has no extensions, no ELF path and no object
 * dump, reports that it can never compile, and compile() always fails. The only file it offers is
 * a fixed blank.srec from the monitor program's root directory, supplied as a sample-program file
 * so that something can still be loaded. Because isCompilable returns false, the inherited
 * writeMakefileTargets writes only a compile target with no dependency. A single shared instance
 * is created eagerly through the private constructor.
 */
package monitor.project.program.types;

import monitor.architecture.generic.debugger.objdump.Objdump;
import monitor.globals.Globals;
import monitor.globals.samples.SampleSystem;
import monitor.project.program.ProgramFiles;

/**
 * Specifies that this project does not have an associated program. This type of
 * project can be used to debug a system without loading a program into it
 * first.
 */
public final class ProgramTypeNone extends ProgramTypeHasFiles {
   
   // a global reference to a single instance of this type
   public static final ProgramTypeNone INSTANCE = new ProgramTypeNone();
   
   public static final String NAME = "No Program";
   public static final String DESCRIPTION = "Specifies that this project does not have an associated program. This type of project "
                                            + "can be used to debug a system without loading a program into it first.";
   
   // -------------------------------------------------------------------------
   // Constructor
   // -------------------------------------------------------------------------

   private ProgramTypeNone() {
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
   public final String getSRECFileName() {
      // The same fixed name is used to build the default file path below and by inherited code
      // that asks for an SREC name.
      return "blank.srec";
   }

   @Override
   public ProgramFiles getDefaultFiles(SampleSystem sampleSystem, String projectPath) {
      
      // generate the blank.srec file reference that can be loaded when using this type
      ProgramFiles.ProgramFile blankProgramFile = new ProgramFiles.ProgramFile(Globals.gHost.getMonitorProgramRootDir() + getSRECFileName(),
                                                     ProgramFiles.FileType.SOURCE, ProgramFiles.FileSource.SAMPLE_PROGRAM,
                                                     Globals.gHost.getMonitorProgramRootDir());
      
      // add the blank.srec to the list of loadable files for this program type
      ProgramFiles blankProgramFiles = new ProgramFiles(blankProgramFile);
      
      // Unlike the base class, the list holds one entry whose path and directory both point at the
      // monitor root. The path is formed by plain concatenation, so the root directory string must
      // end with a separator.
      return blankProgramFiles;
   }

   @Override
   public final boolean isCompilable(ProgramFiles files) {
      // Overriding here also skips the base class's logged "no source files" error, since that
      // message lives only in the overridden method.
      return false; // don't support compilation since no sources will ever exist
   }
   
   // -------------------------------------------------------------------------
   // Methods used to compile this program
   // -------------------------------------------------------------------------

   @Override
   protected final boolean compile(boolean clean) {
      // Callers get false without any build being attempted, whatever the clean flag says.
      return false; // unsupported
   }
   
   // -------------------------------------------------------------------------
   // Methods used to manipulate the target system's program
   // -------------------------------------------------------------------------

   @Override
   public final Objdump getObjectDump() {
      return null;
   }
}
