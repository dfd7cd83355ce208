package monitor.systeminfo;

import org.w3c.dom.Element;

/**
 * An on-chip memory, whose contents can be initialized from a HEX file.
 */
public class OnchipMemoryComponent extends SystemComponent
{
	OnchipMemoryComponent(Element module) { super(module); }

	/** The initialization file name the system gives the memory (may hold $${FILENAME}); null or empty if none. */
	public String getMemoryInitializationFileName()
	{
		return getParameter("initializationFileName");
	}
}
