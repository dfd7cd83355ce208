package monitor.systeminfo;

import monitor.architecture.nios2.NiosII;

import org.w3c.dom.Element;

/**
 * A Nios II processor (altera_nios2 / altera_nios2_gen2 module).
 */
public class NiosIIProcessorComponent extends ProcessorComponent
{
	NiosIIProcessorComponent(Element module, int jtagHubInstanceID)
	{
		super(module, NiosII.INSTANCE, jtagHubInstanceID);
	}
}
