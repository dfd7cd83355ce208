package monitor.project.program.types;

import monitor.project.program.ProgramOptions;
import monitor.project.program.ProgramOptionsType;

/**
 * Abstract base class for program types built from files with compile options.
 */
public abstract class ProgramTypeHasOptions extends ProgramTypeHasFiles {

   protected ProgramTypeHasOptions(String name, String description, ProgramOptionsType optionsType) {
      super(name, description, optionsType);
   }

   @Override
   public boolean requiresOptions() {
      return true;
   }

   @Override
   public ProgramOptions getDefaultOptions() {
      return optionsType.getDefaultOptions();
   }
}
