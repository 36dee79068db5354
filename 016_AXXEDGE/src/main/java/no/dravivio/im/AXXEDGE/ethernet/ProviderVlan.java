/*
 * Bean for a port's provider VLAN settings. It refuses to enable provider tags or protocol
 * tunneling on a port that has a UNI instance. It also reports attributes with narrowed access
 * when the port is a UNI or its LANX layer is 2. Slot and port come from this bean's numeric
 * index, split as index/16 + 1 and index%16, and are used for both the lanx and the uni lookups.
 * isUNI is evaluated afresh on every call, so the check follows the current UNI instances.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class ProviderVlan extends DefaultDynamicMBean {

	private static final String ATTR_LAYER = "Layer";
	private static final String ATTR_PROVVLANID = "ProviderVlanID";
	/**
	 * lanx MOID built on the first getPortMoid call and reused afterwards.
	 */
	private MOID PORT_GHOST = null;

	public ProviderVlan(MBeanInfo info) {
		super(info);
	}

	public void setProviderTags(AxxEnum val){
	    // Only the value 1 is checked; any other value is stored even while the port is a UNI.
	    if(val.value()==1 && isUNI()){
	        String msg = "Cannot enable provider tags since the port is allready used as UNI";
		    throw new AttributesOperationException(msg);
	    }
		defaultSetObject("ProviderTags", val);
	}

	public void setProtocolTunneling(AxxEnum val){
	    // Same UNI guard as setProviderTags, applied to ProtocolTunneling.
	    if(val.value()==1 && isUNI()){
	        String msg = "Cannot enable protocol tunneling since the port is allready used as UNI";
		    throw new AttributesOperationException(msg);
	    }
		defaultSetObject("ProtocolTunneling", val);
	}

    @Override
    public MBeanInfo getMBeanInfo(){
        // Access changes are made on the clone, not on the info returned by the superclass.
        MBeanInfo info = (MBeanInfo)super.getMBeanInfo().clone();
        if(isUNI()){
            // all attributes are read-only while the port is used as UNI
            MBeanAttributeInfo[] att_info = info.getAttributes();
            for(int i = 0; i < att_info.length; i++){
                info.getAttribute(att_info[i].getName()).setAccess(1);
            }
        }
        else if(getLayer().intValue()==2){
            info.getAttribute(ATTR_PROVVLANID).setAccess(1);
        }
        return info;
    }

	protected Integer getLayer(){
	/* Layer attribute present under LANX class. [indirect attribute]
	 * MOID is [lanx:<slot>.<port>]
	 */
		return (Integer)resource.getAttribute(getPortMoid(), ATTR_LAYER);
	}
	
	protected MOID getPortMoid(){
		if(PORT_GHOST == null){
            String oid=moid.getObjectId().getId();
            // Parses the text after the first colon as an int; index 21 gives lanx:2.5 (21/16 + 1
            // = 2, 21%16 = 5).
            Integer index = new Integer(Integer.parseInt(oid.substring(oid.indexOf(":") + 1)));

            PORT_GHOST = new MOID(LANX.class.getName(),
					 "lanx:"+ 
					 (index.intValue()/16 + 1) + "." +
					 (index.intValue()%16),
                                                                     getId().getResourceId());
		}
		return PORT_GHOST;
	}
	
    private boolean isUNI(){
        boolean isUNI = false;
        // With the ethernetservices feature off no lookup is made and the port is never treated as
        // UNI.
        if (resource.getFeatures(false).isEnabled("ethernetservices")) {
            int idx = MOIDUtil.parseIntIndexAt(moid, 1);
            // Same slot and port split as getPortMoid, so index 21 looks up uni:2.5.
            int slot = (idx/16 + 1);
            int port = idx % 16;
            MOID uni = new MOID("no.dravivio.im.AXXEDGE.es.UNI", "uni:"+slot+"."+port,
                                moid.getResourceId());
            try {
                Object test = resource.getAttribute(uni, "UniName");
                // a null value means there is no uni:a.b instance
                isUNI = test!=null;
            }
            // no UNI instance found
            catch(RemoteException re){
                isUNI = false;
            }
        }
        return isUNI;
    }
}
