/*
 * IPX interface bean that computes three derived values on demand. getCircuit parses the text
 * after the last dot of this object's id. getInterfaceNumber reads InterfaceNumber from the
 * resource. getNodeIpxAddress builds a sibling MOID that keeps everything up to the first colon
 * and ends with that interface number, then reads NodeIpxAddress from it.
 */
package no.dravivio.im.AXXEDGE.ipx;

import no.dravivio.im.common.MacAddress;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

/**
 * IPXInterface
 */
public class IPXInterface extends DefaultDynamicMBean {

	private Integer circuit;
	private Integer interfaceNumber;
	private MOID    nodeIpxMoid;
	private MacAddress nodeIpxAddress;


	String ATT_INTERFACENUMBER = "InterfaceNumber";
	String ATT_NODEIPXADDRESS  = "NodeIpxAddress";

	public IPXInterface(MBeanInfo info) {
		super(info);
	}

	public Integer getCircuit() {
		if (this.circuit == null) {
			String circIdx = this.moid.getObjectId().getId();
			circIdx = circIdx.substring(circIdx.lastIndexOf(".")+1);
			// For an id "A:1.5" this gives 5; a non-numeric tail throws NumberFormatException.
			this.circuit = new Integer(circIdx);
		}
		return this.circuit;
	}

	public Integer getInterfaceNumber() {
		if (this.interfaceNumber == null) {
			this.interfaceNumber = (Integer)resource.getAttribute(moid, ATT_INTERFACENUMBER);
		}
		return this.interfaceNumber;
	}

	public MacAddress getNodeIpxAddress() {
 		if (nodeIpxMoid == null) nodeIpxMoid = getNodeIpxMoid();
 		// resolve nodeipxaddress
 		if (nodeIpxMoid != null) {
 			// Unlike the other values, the address is read again on every call.
 			nodeIpxAddress = (MacAddress)resource.getAttribute(nodeIpxMoid, ATT_NODEIPXADDRESS);
 		}

		// Falls back to a default MacAddress, so callers never receive null.
		if (nodeIpxAddress == null) nodeIpxAddress = new MacAddress();
 		return nodeIpxAddress;
 	}


	/**
 	 * get the moid of the interface instance given by the interface number.
 	 * @return MOID
 	 */
 	private MOID getNodeIpxMoid() {
 		if (this.nodeIpxMoid == null) {
 			// resolve interface class and instance
		 	Integer ifIndex = getInterfaceNumber();

			String newOid = this.moid.getObjectId().getId();
			// An id "Cls:2.7" with interface number 4 becomes "Cls:4".
			newOid = newOid.substring(0, newOid.indexOf(":")+1) + ifIndex.toString();
			this.nodeIpxMoid = new MOID(this.moid.getClassname(), newOid, this.moid.getResourceId());
		}
 		return this.nodeIpxMoid;
 	}

}
