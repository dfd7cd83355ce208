/*
 * A sample computer system shipped with the program: its architecture, text, the system itself,
 * the default program settings per program type, and the sample programs that run on it (added by
 * AMPFile.loadSampleProgram). toString shows the display title.
 */
package monitor.globals.samples;

import java.util.ArrayList;
import java.util.List;

import monitor.architecture.Architecture;
import monitor.project.program.Program;
import monitor.project.program.types.ProgramType;

public class SampleSystem {

    public final Architecture architecture;
    public final SampleText sampleText;
    public final monitor.project.System system;
    public final List<SampleProgram> samplePrograms = new ArrayList<SampleProgram>();
    private final List<Program> programDefaults;

    public SampleSystem(Architecture architecture, SampleText sampleText, monitor.project.System system,
            List<Program> programDefaults) {
        this.architecture = architecture;
        this.sampleText = sampleText;
        this.system = system;
        this.programDefaults = programDefaults;
    }

    public void addSampleProgram(SampleProgram sampleProgram) {
        samplePrograms.add(sampleProgram);
    }

    /**
     * The system's default settings for programs of the given type, or null when it has none.
     */
    public Program getProgramDefaults(ProgramType type) {
        for (Program program : programDefaults) {
            if (program.type == type) {
                return program;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return sampleText.toString();
    }
}
