/*
 * An application context named "OMS" that, once initialize is called, passes new instances of the
 * MSP, MSP2, NIM, ModuleProtection and LAG actions, in that order, to the inherited add method.
 */
package no.dravivio.client.appl.oms;

import no.dravivio.client.appl.oms.cmd.LAG;
import no.dravivio.client.appl.oms.cmd.MSP;
import no.dravivio.client.appl.oms.cmd.MSP2;
import no.dravivio.client.appl.oms.cmd.ModuleProtection;
import no.dravivio.client.appl.oms.cmd.NIM;
import no.dravivio.client.gui.ApplicationContext;

public class OMSApplicationContext extends ApplicationContext
{
	public OMSApplicationContext()
	{
		super("OMS", null);
	}

	public void initialize()
	{
		add(new MSP());
		add(new MSP2());
		add(new NIM());
		add(new ModuleProtection());
		add(new LAG());
	}
}
