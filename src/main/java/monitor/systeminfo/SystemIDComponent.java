package monitor.systeminfo;

import org.w3c.dom.Element;

/**
 * The system ID peripheral: holds the system's ID and generation timestamp.
 */
public class SystemIDComponent extends SystemComponent
{
	SystemIDComponent(Element module) { super(module); }

	public String getID() { return getParameter("id"); }

	public String getTimestamp() { return getParameter("timestamp"); }
}
