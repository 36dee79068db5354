/*
 * Model for the AXXLINK and AXXLINK_IP types, built on AXX155R2. It points the three MOID getters
 * at AXXLINK managed-object classes, so everything AXX155R2.initAttributes builds uses the AXXLINK
 * management-interfaces object. It then registers the default-gateway, in-band and management-port
 * IP attributes a second time under the same keys and groups. These use the numbers 1006, 1007 and
 * 1006 where AXX155R2 uses 6, 7 and 6.
 */
package no.dravivio.bs.mcn.ne;

import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

public class AXXLINK extends AXX155R2
{
	
	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------

	public AXXLINK() throws MBeanException
	{
	}

	// ----------------------------------------------------------------------
	// Class metthods
	// ----------------------------------------------------------------------

	public static String[] getNeTypes()
	{
		String[] res = {"AXXLINK", "AXXLINK_IP"};
		return res;
	}
	
	// ----------------------------------------------------------------------
	// Protected methods
	// ----------------------------------------------------------------------

	protected MOID getManagementIFMOID() {return new MOID("no.dravivio.im.AXXLINK.management.ManagementInterfaces", "managementInterfaces", getResourceId());};
	protected MOID getOSIMOID() {return new MOID("no.dravivio.im.AXXLINK.osi.OSI", "osi", getResourceId());};
	protected MOID getMgtPortMOID() {return new MOID("no.dravivio.im.AXXLINK.device.ManagementPort", "mgmtPort", getResourceId());};

	protected void initAttributes() throws MBeanException
	{
		// The DCC tables and the gateway-enable attribute come only from this superclass call,
		// already built on the AXXLINK MOID through the overridden getter.
		super.initAttributes();
		MOID mgt = getManagementIFMOID();

		// IpDefaultGateway
		GWIP gwIp = new GWIP(mgt, "IpDefaultGateway", 
						 new String[] {"DefaultGatewayInterface", "DefaultGatewayIpAddress"}, 1006);
		// Same key, group and field as the gateway registration in AXX155R2, but with 1006 in
		// place of 6.
		add(gwIp, 
			"GATEWAYTABLE.IPADDRESS", 
			"MANAGEMENT_PORT", "DefaultGatewayIpAddress");

		// Osi.IpAddress (In-band IP address)
		OsiIpAddress osiIpAddress = 
			new OsiIpAddress(mgt, "Osi.IpAddress", 
							 new String[] {"Id", "IfIndex", "IpAddress", "SubnetMask"}, 1007);
		// One shared instance again backs both the address key and the subnet-mask key.
		add(osiIpAddress, 
			"OSIIPTABLE.MGTIPTABLE.IPADDRESS", 
			"GLOBAL_OSI_SETTINGS", "IpAddress");
		add(osiIpAddress, 
			"OSIIPTABLE.MGTIPTABLE.SUBNETMASK", 
			"GLOBAL_OSI_SETTINGS", "SubnetMask");

		// ManagementInterfaces.IpAddress
		MgtIpAddress mgtIpAddress = 
			new MgtIpAddress(mgt, "ManagementPort.IpAddress", 
							 new String[] {"Id", "IpAddress", "SubnetMask", "IfIndex"}, 1006);
		// As in the superclass, the management-port pair is added with addToEnd and shares one
		// instance.
		addToEnd(mgtIpAddress, 
				 "MGTIPTABLE.IPADDRESS", 
				 "MANAGEMENT_PORT", "IpAddress");
		addToEnd(mgtIpAddress, 
				 "MGTIPTABLE.SUBNETMASK", 
				 "MANAGEMENT_PORT", "SubnetMask");
	}
}
