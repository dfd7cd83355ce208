/*
 * Holds the program-wide singletons as static fields and sets them up in one fixed order from the
 * command-line arguments. gProject is the only mutable field; it starts as null and must be
 * assigned before code such as Makefile dereferences it.
 */
package monitor.globals;

import monitor.architecture.generic.event.DebuggingSessionManager;
import monitor.globals.samples.SampleStore;
import monitor.host.HostMachineInfo;
import monitor.project.Project;
import monitor.ui.UIManager;

public class Globals
{
	public static final HostMachineInfo gHost                          = HostMachineInfo.getInstance();
	public static final PersistentData gPersistentData                 = new PersistentData();
	public static final DebuggingSessionManager gDebuggingSessionManager = new DebuggingSessionManager();
	public static Project gProject                                     = null;
    /**
     * Static initializers run in declaration order; this instance holds only the built-in values
     * until init runs.
     */
    public static final Defaults gDefaults                             = new Defaults();
    public static final Preloaders gPreloaders                         = new Preloaders();
    public static final SampleStore gSampleStore                       = new SampleStore();
    public static final UIManager gUIManager                           = new UIManager();
	
	
	private Globals() {}
	
	
	/**
	 * gDefaults.init must run before PersistentData.init, which reads START_IN_DIRECTORY from the
	 * merged defaults. The stored data must be loaded before afterInitEnableSourceLevelDebugging
	 * checks it. The UI starts last, and its init result is returned.
	 */
	public static final boolean init(String[] args)
	{
		CommandLineArguments cmdLineArgs = new CommandLineArguments(args);
		gPreloaders.init();
		gSampleStore.init(gHost.getMonitorProgramRootDir("../Computer_Systems", false));
		gDefaults.init(cmdLineArgs);
		PersistentData.init();
		gPersistentData.afterInitEnableSourceLevelDebugging();
		return gUIManager.init();
	}
}
