package monitor.systeminfo;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One module of a Qsys system, as described by a module element of the .sopcinfo file: its name,
 * kind, parameters and embedded-software assignments.
 */
public class SystemComponent
{
	protected final String name;
	protected final String kind;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Map<String, String> assignments = new HashMap<String, String>();

	protected SystemComponent(Element module)
	{
		name = module.getAttribute("name");
		kind = module.getAttribute("kind");
		for (Node n = module.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			if (e.getTagName().equals("parameter"))
				parameters.put(e.getAttribute("name"), SystemInfo.childText(e, "value"));
			else if (e.getTagName().equals("assignment"))
				assignments.put(SystemInfo.childText(e, "name"), SystemInfo.childText(e, "value"));
		}
	}

	/** Used for components that have no module element (e.g. the semihosting terminal). */
	protected SystemComponent(String name, String kind)
	{
		this.name = name;
		this.kind = kind;
	}

	public String getName()
	{
		return name;
	}

	/** The value of the named parameter, or null. */
	protected String getParameter(String parameterName)
	{
		return parameters.get(parameterName);
	}

	/** The value of the named assignment (e.g. embeddedsw.CMacro.RESET_ADDR), or null. */
	protected String getAssignment(String assignmentName)
	{
		return assignments.get(assignmentName);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
