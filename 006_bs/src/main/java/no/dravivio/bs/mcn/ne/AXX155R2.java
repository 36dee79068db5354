/*
 * Network-element model for the AXX155_R2 type. It overrides the three MOID getters so that they
 * point at AXX155_R2 managed-object classes. initAttributes first runs the superclass, then adds
 * two DCC tables and several IP attributes that are read from and written to different places. The
 * default gateway, in-band address and management-port address are each one object registered
 * under one or two keys. GWEnable turns the Boolean gateway flag into an Enabled/Disabled
 * enumeration.
 */
package no.dravivio.bs.mcn.ne;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.oldimpl.IMAttribute;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

public class AXX155R2 extends MCNModel
{
	
	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------

	public AXX155R2() throws MBeanException
	{
	}

	// ----------------------------------------------------------------------
	// Class metthods
	// ----------------------------------------------------------------------

	public static String[] getNeTypes()
	{
		String[] res = {"AXX155_R2"};
		return res;
	}
	
	// ----------------------------------------------------------------------
	// Protected methods
	// ----------------------------------------------------------------------

	protected MOID getManagementIFMOID() {return new MOID("no.dravivio.im.AXX155_R2.management.ManagementInterfaces", "managementInterfaces", getResourceId());};
	protected MOID getOSIMOID() {return new MOID("no.dravivio.im.AXX155_R2.osi.OSI", "osi", getResourceId());};
	protected MOID getMgtPortMOID() {return new MOID("no.dravivio.im.AXX155_R2.device.ManagementPort", "mgmtPort", getResourceId());};

	protected void initAttributes() throws MBeanException
	{
		super.initAttributes();

		MOID mgt = getManagementIFMOID();
		String[] dccAtts;
		// Unlike some other models, neither column list has an "IpAddress" column; "LapdRole" is
		// added only when the "osi" feature is on.
		if (isFeatureEnabled("osi")) {
			String[] atts = {"Id", "DccType", "Description", "Port", "Mode",
							 "LapdRole"};
			dccAtts = atts;
		} else {
			String[] atts = {"Id", "DccType", "Description", "Port", "Mode"};
			dccAtts = atts;
		}
		add(new DCCTable("DccTable", "DCC_CHANNELS",
						 mgt, "Dcc", dccAtts, null));
		add(new ActiveDCCTable("ACTIVEDCCTABLE", "ACTIVE_DCC_CHANNELS",
							   mgt, "Dcc", dccAtts, null));

		//
		// Add IP-related attributes that must be set differently than the
		// attributes get.
		//

		// IpDefaultGateway
		GWIP gwIp = new GWIP(mgt, "IpDefaultGateway", 
							 new String[] {"DefaultGatewayInterface", "DefaultGatewayIpAddress"}, 6);
		// The gateway attribute is registered under key "GATEWAYTABLE.IPADDRESS" in group
		// "MANAGEMENT_PORT" and is bound to its "DefaultGatewayIpAddress" field.
		add(gwIp, 
			"GATEWAYTABLE.IPADDRESS", 
			"MANAGEMENT_PORT", "DefaultGatewayIpAddress");

		// Osi.IpAddress (In-band IP address)
		OsiIpAddress osiIpAddress = 
			new OsiIpAddress(mgt, "Osi.IpAddress", 
							 new String[] {"Id", "IfIndex", "IpAddress", "SubnetMask"}, 7);
		// One OsiIpAddress instance is registered twice: here for the address and below for the
		// subnet mask. Both keys therefore work on the same object.
		add(osiIpAddress, 
			"OSIIPTABLE.MGTIPTABLE.IPADDRESS", 
			"GLOBAL_OSI_SETTINGS", "IpAddress");
		add(osiIpAddress, 
			"OSIIPTABLE.MGTIPTABLE.SUBNETMASK", 
			"GLOBAL_OSI_SETTINGS", "SubnetMask");

		// Osi.GatewayEnable
		add(new GWEnable("GATEWAY", 
						 "GLOBAL_OSI_SETTINGS", 
						 mgt, "Osi.GatewayEnable"));

		// ManagementInterfaces.IpAddress
		MgtIpAddress mgtIpAddress = 
			new MgtIpAddress(mgt, "ManagementPort.IpAddress", 
							 new String[] {"Id", "IpAddress", "SubnetMask", "IfIndex"}, 6);
		// The management-port address and mask are also one shared instance, but they are
		// registered with addToEnd instead of add.
		addToEnd(mgtIpAddress, 
				 "MGTIPTABLE.IPADDRESS", 
				 "MANAGEMENT_PORT", "IpAddress");
		addToEnd(mgtIpAddress, 
				 "MGTIPTABLE.SUBNETMASK", 
				 "MANAGEMENT_PORT", "SubnetMask");
	}

	// ----------------------------------------------------------------------
	// Inner classes
	// ----------------------------------------------------------------------

	protected class GWEnable extends IMAttribute
	{
		public GWEnable(String name, String group, MOID root, String imAtt)
		{
			super(name, group, root, imAtt);
		}

		/**
		 * Maps the inherited Boolean to an enumeration: true gives 1 "Enabled" and false gives 2
		 * "Disabled". The superclass value is cast and unboxed, so it must be a non-null Boolean.
		 */
		public Object getValue()
		{
			AxxEnum ret = null;
			Boolean bolVal = (Boolean)super.getValue();
			if (bolVal.booleanValue()) {
				ret = new AxxEnum(1, "Enabled");
			} else {
				ret = new AxxEnum(2, "Disabled");
			}
			return ret;
		}
	}

}
