package monitor.systeminfo;

import org.w3c.dom.Element;

/**
 * A JTAG UART, which a terminal reaches through the JTAG hub.
 */
public class JTAGUARTTerminalComponent extends SystemComponent
{
	private final int jtagHubInstanceID;

	JTAGUARTTerminalComponent(Element module, int jtagHubInstanceID)
	{
		super(module);
		this.jtagHubInstanceID = jtagHubInstanceID;
	}

	public int getJTAGHubInstanceID() { return jtagHubInstanceID; }
}
