/*
 * Bundles a compiled Program with the SampleText that describes it, the LinkerSections type used
 * to finalize it, and optional system overrides used when its linker sections are generated. All
 * four fields are final and set once by one of two constructors, and the shorter constructor
 * leaves the overrides null. Converting one to a string shows its sample text, so a list of these
 * objects displays each sample's display title.
 */
package monitor.globals.samples;

import monitor.project.program.LinkerSections;
import monitor.project.program.Program;

public class SampleProgram {

    // Instance Variables

    /**
     * The <tt>Program</tt> object associated with the sample program.
     */
    public final Program program;
    /**
     * The <tt>SampleText</tt> object that contains information about this
     * sample program.
     */
    public final SampleText sampleText;
    /**
     * The type of linker section to use in finalizing this sample program.
     */
    public final LinkerSections.Type linkerSectionType;
    /**
     * The overridden system parameters in trying to generate the linker
     * sections for this sample program. This value can be null for most sample
     * programs.
     */
    public final monitor.project.System.SystemAMPInfo systemOverrides;

    // Constructor

    /**
     * Holds together the compiled <tt>Program</tt> object and its associated
     * text values.
     *
     * @param program
     * The compiled <tt>Program</tt> object.
     *
     * @param sampleText
     * The <tt>SampleText</tt> object that contains information about this
     * sample program.
     *
     * @param linkerSectionType
     * The type of linker section to use in finalizing this sample program.
     */
    public SampleProgram(Program program, SampleText sampleText, LinkerSections.Type linkerSectionType) {
        this.program = program;
        // The three-argument form always leaves the overrides null, so any code that reads
        // systemOverrides must handle null. Use the four-argument constructor to supply overrides.
        this.systemOverrides = null;
        this.sampleText = sampleText;
        this.linkerSectionType = linkerSectionType;
    }

    /**
     * Holds together the compiled <tt>Program</tt> object and its associated
     * text values.
     *
     * @param program
     * The compiled <tt>Program</tt> object.
     *
     * @param sampleText
     * The <tt>SampleText</tt> object that contains information about this
     * sample program.
     *
     * @param linkerSectionType
     * The type of linker section to use in finalizing this sample program.
     *
     * @param systemOverrides
     * The overridden system parameters in trying to generate the linker
     * sections for the sample program.
     */
    public SampleProgram(Program program, SampleText sampleText, LinkerSections.Type linkerSectionType,
            monitor.project.System.SystemAMPInfo systemOverrides) {
        this.program = program;
        this.sampleText = sampleText;
        this.linkerSectionType = linkerSectionType;
        this.systemOverrides = systemOverrides;
    }

    // toString()

    @Override
    public String toString() {
        // Delegates to SampleText.toString, which returns the display title. sampleText must be
        // non-null here, or this line throws a NullPointerException.
        return this.sampleText.toString();
    }

} // end class SampleProgram
