/*
 * Turns an OSI circuit's number into a readable port label: circuit 10 is the management port, and
 * any other circuit becomes a DCC-R or DCC-M label for an SDH slot and port, or "NA" if that SDH
 * port is absent.
 */
package no.dravivio.im.AXXEDGE.osi;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class OSICircuit extends DefaultDynamicMBean {

	// Constructors
	public OSICircuit(MBeanInfo info) {
		super(info);
	}

	// API
	public String getPortReference()
	{
		String ref = "NA";
		int cn = ((Integer) resource.getAttribute(moid, "CircuitNumber")).intValue();
		if (cn == 10)
		{
			return "ManagementPort";
		}
		else
		{
			// Circuits from 11 on: 16 per slot, two per port (DCC-R, then DCC-M).
			int remaind = cn - 11;
			// Example: circuit 28 gives remaind 17, slot 17/16+1 = 2, port (17%16)/2+1 = 1, and
			// remaind is odd, so the label is "DCC-M (2/1)".
			int slot    = remaind/16 + 1;
			int port    = (remaind%16)/2 + 1;
			boolean dccR  = remaind%2 == 0;

			// Validate port exists.
			MOID newMoid = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:" + slot + "." + port, moid.getResourceId());
			// Asks the server for an SDH port with index slot.port on this circuit's resource; no
			// match yields "NA".
			MOIDList test = context.getManagementServer().queryMBeans(newMoid);
			if (test.size() == 0)
			{
				return ref;
			}

			if (dccR)
			{
				ref = "DCC-R (" + slot + "/" + port + ")";
			}
			else
			{
				ref = "DCC-M (" + slot + "/" + port + ")";
			}
		}
		return ref;
	}
}
