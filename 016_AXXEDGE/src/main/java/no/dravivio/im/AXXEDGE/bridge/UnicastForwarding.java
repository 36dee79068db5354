/*
 * MBean for a unicast forwarding entry whose DeleteStatus is not addressed by the entry's own
 * MOID. It is addressed by a second MOID formed by appending the entry's BridgePortNumber to the
 * object id. getDot1qMoid builds that MOID once and caches it. The delete-status getter and setter
 * go through it and keep a single AxxEnum instance updated in place. getVlanId parses the VLAN id
 * from the object id and caches it.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class UnicastForwarding extends DefaultDynamicMBean {

	private static final String ATTR_DELETE_STATUS = "DeleteStatus";
	private static final String ATTR_BRIDGE_PORT_NUMBER = "BridgePortNumber";
	private static final String ENUM_DELETE_STATUS = "no.dravivio.im.AXXEDGE.bridge.UnicastForwarding:DeleteStatus";

	private MOID dot1qMoid;
	private Integer vlanId;
	private AxxEnum status;

	public UnicastForwarding(MBeanInfo info) {
		super(info);
	}
	
	public Integer getVlanId() {
		if (vlanId == null) {
		  String oid = getId().getObjectId().getId();
		  String index = oid.substring(oid.indexOf(":")+1);
		  vlanId = new Integer(index.substring(0, index.indexOf(".")));
		}
		return vlanId;
	}

	public AxxEnum getDeleteStatus() {
		Integer ival = null;
		try {
		  ival = (Integer)resource.getAttribute(getDot1qMoid(), ATTR_DELETE_STATUS, true);
		}catch (RemoteException re){ ; }
		if (ival != null){
		  if (status == null)
		    status = new AxxEnum(ival.intValue(), ENUM_DELETE_STATUS,  getContainerId());
		  else
		    status.setValue(ival.intValue());
		}
		// When the device has never returned a value, a default enum without a value is created so
		// the getter never returns null.
		if (status==null)
		  status = new AxxEnum(ENUM_DELETE_STATUS, getContainerId());
		return status;
	}

	public void setDeleteStatus(AxxEnum val) {
    Integer ival = new Integer(val.value());
		resource.setAttribute(getDot1qMoid(), ATTR_DELETE_STATUS, ival);
		// The cached enum is updated after the write so that later reads agree with what was set,
		// even if the device cannot be read.
		if (status == null)
      status = new AxxEnum(ival.intValue(), ENUM_DELETE_STATUS,  getContainerId());
    else
      status.setValue(ival.intValue());
	}

  private MOID getDot1qMoid() {
    if (dot1qMoid == null) {
      // BridgePortNumber is read once from the entry's own MOID; the result is reused for every
      // later delete-status access.
      Integer port = (Integer)resource.getAttribute(moid, ATTR_BRIDGE_PORT_NUMBER);
      dot1qMoid = new MOID(moid.getClassname(), moid.getObjectId().toString() + "."+port.toString(), moid.getResourceId());
    }
    return dot1qMoid;
  }
  

}
