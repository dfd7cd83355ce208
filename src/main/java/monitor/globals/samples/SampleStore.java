/*
 * Scans an installed computer-systems directory for sample-system and sample-program .amp files
 * and loads each one through AMPFile. init runs the system scan first and the program scan second.
 * Only the loaded systems are kept, in the public sampleSystems list, which the two lookup methods
 * search in order. A system or program file that fails to load is skipped.
 */
package monitor.globals.samples;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.globals.AMPFile;

/**
 * This class loads the sample systems and sample programs found under a
 * computer systems directory and holds the list of sample systems.
 *
 * @see AMPFile
 */
public class SampleStore {

    // Constant Variables

    private static final FilenameFilter DIR_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return (new File(dir, name).isDirectory());
        }
    };
    private static final FilenameFilter AMP_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // The match ignores case, so both x.amp and X.AMP are accepted.
            return name.toLowerCase().endsWith(".amp");
        }
    };

    // Instance Variables

    /**
     * The list of sample systems.
     */
    public final List<SampleSystem> sampleSystems = new ArrayList<SampleSystem>();

    // init()

    /**
     * Loads the sample systems and sample programs installed in the given
     * directory.
     */
    public void init(String computerSystemsDirectoryPath) {
        // Computer systems
        File baseSysDir = new File(Util.standardizePath(computerSystemsDirectoryPath, false));
        // Sample programs
        File baseProgDir = new File(Util.standardizePath(computerSystemsDirectoryPath + "sample_programs", false));
        // Search for sample systems and programs
        if (baseSysDir.exists() && baseSysDir.isDirectory()) {
            // Systems are loaded before programs. A base path that is missing or is not a
            // directory skips that scan without any error.
            searchForSampleSystems(baseSysDir);
        }
        // The programs folder is formed by appending sample_programs directly to the given path,
        // with no separator added here, so the caller's path string decides where it points.
        if (baseProgDir.exists() && baseProgDir.isDirectory()) {
            searchForSamplePrograms(baseProgDir);
        }
    }

    // Private Helper Methods

    private void searchForSampleSystems(File baseCompSysDir) {
        // Find appropriate *.amp files
        File[] boardDirs = baseCompSysDir.listFiles(DIR_FILTER);
        // Expects exactly two directory levels, board then system, with the .amp files directly
        // inside each system folder. .amp files at any other depth are not found.
        for (File boardDir : boardDirs) {
            File[] systemDirs = boardDir.listFiles(DIR_FILTER);
            for (File systemDir : systemDirs) {
                File[] amps = systemDir.listFiles(AMP_FILTER);
                for (File amp : amps) {
                    try {
                        // A file that fails to load is ignored and the scan moves on, so one bad
                        // file does not hide the files after it.
                        SampleSystem sample = AMPFile.loadSampleSystem(amp);
                        sampleSystems.add(sample);
                    } catch (ConfigurationSerializeException e) {
                    }
                }
            }
        }
    } // end searchForSampleSystems()

    private void searchForSamplePrograms(File sampleProgDir) {
        // Find appropriate *.amp files; one that fails to load is skipped, as for systems
        File[] amps = sampleProgDir.listFiles(AMP_FILTER);
        for (File amp : amps) {
            try {
                // Any value returned by the load is not kept in this class; only sample systems
                // are stored.
                AMPFile.loadSampleProgram(amp);
            } catch (ConfigurationSerializeException e) {
            }
        }
    } // end searchForSamplePrograms()

    // Public Helper Methods

    /**
     * Returns the <tt>SampleSystem</tt> object by the sample title.
     */
    public SampleSystem getSampleSystemByTitle(String sampleSystemTitle) {
        // A null or empty title returns null without scanning the list.
        if (sampleSystemTitle == null || sampleSystemTitle.length() == 0) {
            return null;
        }
        for (SampleSystem sampleSystem : sampleSystems) {
            // The comparison is exact and case-sensitive. If two systems share a title, the one
            // loaded first is returned.
            if (sampleSystem.sampleText.title.equals(sampleSystemTitle)) {
                return sampleSystem;
            }
        }
        return null;
    }

    /**
     * Returns the <tt>SampleSystem</tt> object by the sample display title.
     */
    public SampleSystem getSampleSystemByDisplayTitle(String sampleSystemDisplayTitle,
            Architecture arch) {
        for (SampleSystem sampleSystem : sampleSystems) {
            // Both the display title and the same Architecture instance (compared by reference)
            // must match. A null display title never matches, so it returns null.
            if (sampleSystem.sampleText.displayTitle.equals(sampleSystemDisplayTitle)
                    && sampleSystem.architecture == arch) {
                return sampleSystem;
            }
        }
        return null;
    }

} // end class SampleStore
