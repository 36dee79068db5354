/*
 * Network-element model for the two AXX155E type strings. After the superclass has set up its
 * attributes, it adds two DCC channel tables rooted at the management-interfaces object. Both
 * tables get the same column list, which gains "LapdRole" only when the "osi" feature is enabled.
 */
package no.dravivio.bs.mcn.ne;

import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

public class AXX155E extends MCNModel
{
	
	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------

	public AXX155E() throws MBeanException
	{
	}

	// ----------------------------------------------------------------------
	// Class methods
	// ----------------------------------------------------------------------

	public static String[] getNeTypes()
	{
		// A new array is built on every call, so a caller that changes the returned array does not
		// affect later calls.
		String[] res = {"AXX155E", "AXX155E_3_0"};
            return res;
	}

	protected void initAttributes() throws MBeanException
	{
		super.initAttributes();

		MOID mgt = getManagementIFMOID();
		String[] dccAtts;
		if (isFeatureEnabled("osi")) {
			String[] atts = {"Id", "DccType", "IpAddress", "Description", "Port", "Mode",
							 "LapdRole"};
			dccAtts = atts;
		} else {
			String[] atts = {"Id", "DccType", "IpAddress", "Description", "Port", "Mode"};
			dccAtts = atts;
		}
		// The one dccAtts array is handed to both tables, so they always show the same columns.
		add(new DCCTable("DccTable", "DCC_CHANNELS",
						 mgt, "Dcc", dccAtts, null));
		add(new ActiveDCCTable("ACTIVEDCCTABLE", "ACTIVE_DCC_CHANNELS",
						mgt, "Dcc", dccAtts, null));
		
	}
}
