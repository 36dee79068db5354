/*
 * Bean for an RMON alarm row whose AlarmVariable is stored as one object identifier that combines
 * the monitored variable and an interface index. RMONSourceHelper converts between that identifier
 * and the AxxEnum variable plus IfIndex exposed as AlarmVariable and DataSource. setAttributes
 * takes those two attributes out and fills a missing one from the stored identifier. It then
 * writes the combined identifier and passes the rest to the default handling. Interface indexes
 * are mapped to slot and port through ghost objects of this class, with a split into 16 ports per
 * slot as fallback. The event getters return references to event beans and create those beans when
 * needed.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IfIndex;
import no.dravivio.im.common.ObjectIdentifier;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

public class RMONAlarm  extends DefaultDynamicMBean {

    private static Category cat = Category.getInstance( "im.AXXEDGE.ethernet.RMONAlarm" );
    
	private static final String ATTR_SOURCE = "AlarmVariable";
	private static final String ATTR_SOURCE_INDEX = "DataSource";
	private static final String ATTR_STATUS = "Status";
	private static final String ATTR_FALLINGEVENT = "FallingEvent";
	private static final String ATTR_RISINGEVENT = "RisingEvent";

	protected static final String ATTR_ISWAN = "IsWAN";
	protected static final String ATTR_ISLAN = "IsLAN";
	protected static final String ATTR_ISWANX = "IsWANX";
	protected static final String ATTR_ISLANX = "IsLANX";
	
	protected static final String ATTR_WANINDEX = "WanIfIndex";

	public RMONAlarm(MBeanInfo info) {
		super(info);
	}

    @Override
    public synchronized AttributeList setAttributes(AttributeList attributes) throws MBeanException, OperationException {

		// Status 3 while the source data is being set
		resource.setAttribute(moid, ATTR_STATUS, new Integer(3));
		try {
		
		Attribute source = attributes.removeAttribute(ATTR_SOURCE);
		Attribute srcIdx = attributes.removeAttribute(ATTR_SOURCE_INDEX);
		
		// Either attribute alone triggers a rewrite; the other half is read from the stored
		// identifier so the pair stays consistent.
		if(source != null || srcIdx != null){
		    AxxEnum attEnum = null;
		    IfIndex attIdx = null;
		    // A value present in the request leaves the matching local null here, so the next two
		    // checks take it from the request instead.
		    if(source == null){
		        attEnum = getAlarmVariable();
		    }
		    if(srcIdx == null){
		        attIdx = getDataSource();
		    }
		    if(attEnum == null){
		        attEnum = (AxxEnum)source.getValue();
		    }
		    if(attIdx == null){
		        // Resolves a slot and port given without a positive index into an ifIndex before
		        // the identifier is built.
		        attIdx = _getDataSource((IfIndex)srcIdx.getValue());
		    }
		    
			Integer idx = new Integer(attIdx.getIfIndex());
		
			ObjectIdentifier oi = RMONSourceHelper.getInstance().getObjectIdentifier(attEnum, idx);
			
			// A null identifier leaves the stored source unchanged and is only logged; the two
			// attributes are still returned below as if set.
			if (oi != null) {
				_setSource(oi);
			}
			else {
				cat.error(" Unable to edit alarm source ["+attEnum+","+attIdx+"]");
			}

			// Both attributes were removed from the list passed to super.setAttributes, so they
			// are rebuilt from the resolved values and appended to its result.
			source = new Attribute(ATTR_SOURCE, attEnum);
			srcIdx = new Attribute(ATTR_SOURCE_INDEX, attIdx);
		}

        AttributeList atts = super.setAttributes(attributes);

		if (source != null) {
		    atts.add(source);
		}
		if (srcIdx != null) {
		    atts.add(srcIdx);
		}
		return atts;
		} finally {
			// Runs whether the update succeeds or throws, so Status 3 never outlives the call.
			resource.setAttribute(moid, ATTR_STATUS, new Integer(1));
		}
    }

	public AxxEnum getAlarmVariable() {
		ObjectIdentifier oi = (ObjectIdentifier)resource.getAttribute(moid, ATTR_SOURCE);

		return RMONSourceHelper.getInstance().getSourceEnum(oi, getContainerId());
	}

	public IfIndex getDataSource() {
	    ObjectIdentifier oi = (ObjectIdentifier)resource.getAttribute(moid, ATTR_SOURCE);
	    // The helper extracts the index half of the stored identifier; a null result fails when
	    // unboxed on the next line.
	    Integer ifIndex = RMONSourceHelper.getInstance().getSourceIndex(oi);
	    return _getDataSource(ifIndex.intValue());
	}
	
	protected IfIndex _getDataSource(int idx){
		
		int slot = 0;
		boolean isWan;
		boolean isLan;
		
		IfIndex ifIndex=new IfIndex(idx);
		
        // Only for non link aggregation interfaces!
        if (!ifIndex.isLinkAggregation()) {
			//Get the slot
			slot = (ifIndex.getIfIndex()-1)/16 + 1 ;
	        
			//Get WAN port
			int wanPort = _getPort(ATTR_ISWAN, idx);
	        if (wanPort == 0) {
	            wanPort = _getPort(ATTR_ISWANX, idx);
	        }

			int lanPort = 0;
			
			// Get LAN port
			if (wanPort == 0) {
		        lanPort = _getPort(ATTR_ISLAN, idx);
		        if(lanPort ==0){
		            lanPort = _getPort(ATTR_ISLANX, idx);
		        }
	        }

	        isWan = (wanPort != 0);
	        isLan = (lanPort != 0);

	        ifIndex.setWan(isWan);
       		ifIndex.setLan(isLan);
       		
	        if (isWan) {
	    	    ifIndex.setSlotPort(slot,wanPort);
	        }
	        else if (isLan) {
	    	    ifIndex.setSlotPort(slot,lanPort);
	        }
	        else {
		        // None found. Set a default one.
	    	    ifIndex.setSlotPort((ifIndex.getIfIndex()-1)/16 + 1,
	    	                        (ifIndex.getIfIndex()-1)%16 + 1);
	        }
        }
	    return ifIndex;
	}

	protected IfIndex _getDataSource(IfIndex ifIdx){
		int ifIndex = ifIdx.getIfIndex();
		
        // Only an index of 0 or below is resolved; a positive index is returned as given.
        if (ifIndex <= 0 && ifIdx != null) {

			int slotI = ifIdx.getSlot();
			int portI = ifIdx.getPort();
			
            // Both slot and port are needed to address the ghost:slot.port object.
            if (slotI == 0 || portI == 0) {
                throw new AttributesOperationException("Unable to add VLAN port. BridgePortNumber: Slot or port missing");
            }
            MOID newMoid = new MOID(moid.getClassname(),
                "ghost:" + slotI + "." + portI,
			moid.getResourceId());
			
			Object ifInd = null;
			try {
                ifInd = resource.getAttribute(newMoid, ATTR_WANINDEX,
                                              true);
			} 
			catch(RemoteException re){}
			// A failed or null lookup falls back to arithmetic with ports above 8 folded down by
			// 8: slot 2 port 11 gives 16 + 3 = 19.
			if(ifInd == null){
                //Old calculation of ifindex.
                int portAdd = portI > 8 ? portI-8 : portI;
                ifIndex = (slotI - 1) * 16 + (portAdd);
            }
			else{
                ifIndex = ((Integer)ifInd).intValue();
            }
        }
		ifIdx.setIfIndex(ifIndex);
		return ifIdx;
	}

	protected int _getPort(String portType, int ifNumber){

		int returnedPort = 0;
		MOID newMoid = new MOID(moid.getClassname(),
			"ghost:"+ifNumber,
			moid.getResourceId());

		Object val = null;
 		try{
                    val = resource.getAttribute(newMoid, portType, true);
		}
                // no instance found
		catch(RemoteException re){}
		
		// A RemoteException or a null value leaves 0, which the caller reads as no port of this
		// type.
		if(val != null){
			returnedPort = ((Integer)val).intValue();
		}

		return returnedPort;
	}
    
	public void _setSource(ObjectIdentifier val){
		// Writes the identifier directly, without the Status bracketing that setAttributes adds.
		defaultSetObject(ATTR_SOURCE, val);
	}

	public AttRef getFallingEvent(){
		return _getEventRef(ATTR_FALLINGEVENT);
	}

	public AttRef getRisingEvent(){
		return _getEventRef(ATTR_RISINGEVENT);
	}

	/**
	 * Return AttRef to the RMONEvent containing the event action for an event.
	 * 
	 * @param att
	 */
	protected AttRef _getEventRef(String att){
            MOID newMoid = (MOID)resource.getAttribute(this.moid, att);
            try {
                Object probe = null;
                try {
                    // Reading Owner probes whether the referenced event row exists.
                    probe = resourceGetAttribute(newMoid, "Owner");
                }
                // a missing instance leaves probe null
                catch (RemoteException re) {}
                if (probe == null) {
                    // With no Owner the returned AttRef wraps null.
                    newMoid = null;
                } else {
                    // create the MBean if it is not registered yet
                    MOIDList list = context.getManagementServer().queryMBeans(newMoid);
                    // A null list skips creation; only an empty result causes create.
                    if (list != null && list.size() == 0) {
                        context.getManagementServer().create(newMoid, null, null);
                    }
                }
            } catch (Exception e) {
                // Any other failure is logged and yields an empty AttRef instead of propagating.
                cat.error("_getAttRef [" + att + "]", e);
                return new AttRef();
            }
            return new AttRef(newMoid);
	}
}
