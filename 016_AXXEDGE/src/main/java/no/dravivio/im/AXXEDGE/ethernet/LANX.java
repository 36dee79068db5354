/*
 * Extends the LAN port bean for ports that run at layer 1 or layer 2, gating attributes on the
 * current layer and on SFP presence. currentLayer starts at L2 and is refreshed by getLayer, which
 * the layer-gated getters call first. When the device reports a changed layer, getLayer re-queries
 * every bean under this port and, for module types 19 and 27, the matching slot bean. setLayer
 * writes through and then calls getLayer, while the loop-mode setters rely on the cached layer.
 * getMBeanInfo tailors a cloned attribute set to the layer and to the module type, which
 * moduleType caches after its first non-null read.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.ArrayList;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.im.common.MacAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

public class LANX extends LANPort {

    private static final String ATTR_OPTICAL = "Optical";
	private static final String ATTR_SFP = "SFP";
	private static final String ATTR_SFP_INDEX = "SFPIndex";
	private static final String ATTR_STAT = "Statistics";
	private static final String ATTR_ASSPHYSADDR = "AssignPhysicalAddress";
	private static final String ATTR_MEDIATYPESFP = "SfpMediaType";
	private static final String ATTR_FORCELANDOWN = "ForceLanDown";
    private static final String ATTR_LLF = "LinkLossForwarding";
    private static final String ATTR_LOOPBACK = "EthernetLoopMode";

    private static final String ENUM_LAYER = "no.dravivio.im.AXXEDGE.ethernet.LANX:Layer";
    private static final String ENUM_NA = "NAEnum";
    private static final String ENUM_ASSPHYSADDR = "SwIfPhysAddressType";
    private static final String ENUM_CONNTYPE_FE = "no.dravivio.im.AXXEDGE.ethernet.LANPort:ConnectorType";
	private static final String ENUM_MEDIATYPE = "no.dravivio.im.AXXEDGE.ethernet.LANPort:MediaType";
	private static final String ENUM_ENABLED = "Enabled";

	/**
	 * Values of the Layer attribute as read and written here.
	 */
	private static final int L1 = 1;
	private static final int L2 = 2;
	
	/**
	 * Cached ExpectedModule value; it stays -1 until a non-null value is read.
	 */
	private int MODULE_TYPE = -1;
	/**
	 * Set to an empty AttRef the first time a call finds no SFP, and returned from then on without
	 * rechecking; while an SFP is present it is never set.
	 */
	private AttRef sfp = null;
	private Integer IF_IDX = null;
	/**
	 * Connector type cached by getPhysicalInterface after the first non-null read, from either the
	 * port or the ghost bean.
	 */
	private Integer CONN_TYPE = null;

    protected static final Long GE_PORTSPEED = new Long(1000000000);

    /**
     * Static list shared by every LANX; each constructor adds Statistics under the list's lock
     * only if it is absent, so it holds one entry however many ports exist.
     */
    public final static ArrayList<String> L2ATTS = new ArrayList<String>();

	/* Remember current Layer and update it when it has
	 * been changed.
	 */
	private int currentLayer;
	
    public LANX(MBeanInfo info) {
        super(info);
        synchronized (L2ATTS) {
            if (!L2ATTS.contains(LANX.ATTR_STAT)) {
                L2ATTS.add(LANX.ATTR_STAT);
            }
        }
        currentLayer = L2;
    }
    
    public AxxEnum getLayer() {
        // Layer is read on every call; a changed value updates the cache before the refresh
        // queries run.
        Integer lMode = (Integer)resource.getAttribute(moid, ATTR_LAYER);
        if (lMode.intValue() != currentLayer) {
            currentLayer = lMode;
            // Notify all attributes in this LANX port
            QueryPathElement[] paths = new QueryPathElement[2];
            // This moid followed by AnyElement matches the port and everything beneath it; the
            // query result is discarded and only the call matters.
            paths[0] = new QueryPathElement(null, null, null, moid, null);
            paths[1] = new AnyElement();
            resource.queryMBeans(new QueryPath(paths));
            
            int modType = moduleType();
            String slot_cn = null;
            // Only module types 19 and 27 map to a slot class; any other type leaves slot_cn null
            // and skips the slot query.
            switch (modType) {
                case 19:
			        slot_cn = "no.dravivio.im.AXXEDGE.slot.Slot";
                    break;
                case 27:
			        slot_cn = "no.dravivio.im.AXXCONNECT.slot.Slot";
                    break;
            }
            // Notify the slot component for this edge module
            if (slot_cn != null) {
                QueryPathElement[] repaint_ports = new QueryPathElement[2];
                // The slot index is taken from position 1 of this port's moid, e.g. slot:3, on the
                // same resource id.
                MOID slot = new MOID(slot_cn, "slot:"+MOIDUtil.getIndexAt(moid, 1), moid.getResourceId());
                repaint_ports[0] = new QueryPathElement(null, null, null, slot, null);
                repaint_ports[1] = new AnyElement();
                resource.queryMBeans(new QueryPath(repaint_ports));
            }
        }
		return new AxxEnum(currentLayer, ENUM_LAYER, getContainerId());
    }
    
    public void setLayer(AxxEnum val) {
        // Just check if value is really changed
        if (val.value() != currentLayer) {
            if (val.value() == L2) {
                // In case we are going to layer 2 then reset the loop mode first
 		        resource.setAttribute(moid, ATTR_LOOPBACK, new Integer(1));
            }
	    	resource.setAttribute(moid, ATTR_LAYER, new Integer(val.value()));
			// Rereading through getLayer keeps the cache on the device's value and runs the
			// refresh queries if the layer changed.
			getLayer();
        }
    }

	public AttRef getSFP() {
		if (sfp == null) {
			if (getSfpIndex() != null) {
				return (AttRef) defaultGetObject(ATTR_SFP);
			} else {
				sfp = new AttRef();
			}
		}
		return sfp;
    }

	public Integer getSfpIndex() {
		Integer sfpIndex = (Integer) resource.getAttribute(moid, ATTR_SFP_INDEX);
		// A zero, negative or missing index all mean no SFP and give null.
		if (sfpIndex != null && sfpIndex.intValue() > 0) {
			return sfpIndex;
		}
		return null;
    }

	public AttRef getOptical() {
		if (getSfpIndex() != null) {
			return (AttRef) defaultGetObject(ATTR_OPTICAL);
		}
		return  new AttRef();
    }

	public AttRef getStatistics() {
		// Statistics exist only at L2; at L1 an empty AttRef is returned.
		if (getLayer().value() == L2) {
		    return (AttRef) super.defaultGetObject(ATTR_STAT);
		}
		return  new AttRef();
    }

	public MacAddress getMacAddress() {
		// Layer 1 doesn't support mac address
		if (getLayer().value() == L1) {
			return new MacAddress();
		}
		return (MacAddress) resource.getAttribute(moid, ATTR_MAC_ADDR);
    }

	public Integer getIfIndex() {
		// Layer 1 doesn't support if index
		if (getLayer().value() == L1) {
			// At L1 the result is 0 without reading IfIndex.
			return new Integer(0);
		}
		IF_IDX = (Integer) resource.getAttribute(moid, ATTR_IFINDEX);
		return IF_IDX;
    }

	public AxxEnum getAssignPhysicalAddress() {
		if (getLayer().value() == L1) {
			return new AxxEnum(ENUM_NA, getContainerId());
		}
		Integer assignPhysAddr = (Integer) resource.getAttribute(moid, ATTR_ASSPHYSADDR);
		return new AxxEnum(assignPhysAddr.intValue(), ENUM_ASSPHYSADDR, getContainerId());
    }

	public String getPhysicalInterface() {
		/* Resolve the type of physical interface that the port is using. */
		Integer sfpIndex = (Integer) resource.getAttribute(moid, ATTR_SFP_INDEX);
		if(sfpIndex != null && sfpIndex.intValue() > 0) {
			String pattern = (String)resource.getAttribute(moid, ATTR_MEDIATYPESFP);
			byte[] test = pattern.getBytes();
			// The byte sum of SfpMediaType chooses the label: a sum of 0 gives N/A, and any other
			// sum gives "SFP - " followed by a media type label.
			int sum = 0;
			for(int i = 0; i < test.length; i++) {
				sum += test[i];
			}
			int mediatypeChar = 2;
			// A byte sum of 8 selects media type 1
			if(sum == 8) {
				mediatypeChar = 1;
			}
			if(sum != 0) {
				return "SFP - "+new AxxEnum(mediatypeChar, ENUM_MEDIATYPE, getContainerId()).getLabel();
			}
			return new AxxEnum(ENUM_NA, getContainerId()).getLabel();
		} else {
			// Without an SFP the connector type is read once and then reused from CONN_TYPE.
			if(CONN_TYPE == null) {
				try {
					CONN_TYPE = (Integer) resource.getAttribute(moid, ATTR_CONNECTORTYPE, false);
				} catch(RemoteException re) {
					/* gotten NP for attribute => no information from this port*/
				}
				if(CONN_TYPE == null) {
					// The ghost index is (slot-1)*16+port, e.g. slot 2 port 5 gives 21, on a moid
					// of this class's name with the same resource id.
					int idx = ((MOIDUtil.parseIntIndexAt(moid, 1)-1)*16)+(MOIDUtil.parseIntIndexAt(moid, 2));
					MOID ghost = new MOID(getClass().getName(), "ghost:"+idx, moid.getResourceId());
					try {
						CONN_TYPE = (Integer) resource.getAttribute(ghost, "DirectConnectorType", true);
					} catch(RemoteException re) {
						/*if unable to find anything, present N/A*/;
					}
					if(CONN_TYPE == null) {
						return new AxxEnum(ENUM_NA, getContainerId()).getLabel();
					}
				}
			}
			return new AxxEnum(CONN_TYPE.intValue(), ENUM_CONNTYPE_FE, getContainerId()).getLabel();
		}
    }
	
	@Override
	public MBeanInfo getMBeanInfo() {
		MBeanInfo info = (MBeanInfo) super.getMBeanInfo().clone();
		
		int modType = moduleType();
		// 8xFE_SFP only sets Layer access to 1; the two CONNECT L1 types also drop IfIndex.
		if(modType == IMC.EV_MODULETYPE__8xFE_SFP) {
			info.getAttribute(ATTR_LAYER).setAccess(1);
		} else {
			if(modType == IMC.EV_MODULETYPE__CONNECT_4xFE_L1_SMAP || modType == IMC.EV_MODULETYPE__CONNECT_1xGE_L1_SMAP) {
				info.getAttribute(ATTR_LAYER).setAccess(1);
				info.removeAttribute(ATTR_IFINDEX);
			} else {
				// For other modules, L1 drops IfIndex, and L2 or an unreadable Layer drops
				// EthernetLoopMode.
				Integer currentLayer = (Integer) resource.getAttribute(moid, ATTR_LAYER);
				if(currentLayer != null && currentLayer.intValue() == L1) {
					info.removeAttribute(ATTR_IFINDEX);
				} else {
					info.removeAttribute(ATTR_LOOPBACK);
				}
				if(modType == IMC.EV_MODULETYPE__2xGE_SMAP) {
					int port = MOIDUtil.parseIntIndexAt(moid, 2);
					// On 2xGE_SMAP ports 1 and 2, WanxPorts 0 sets Layer access to 1 on both
					// ports, and WanxPorts 1 does so on port 2 only.
					if(port == 1 || port == 2) {
						Integer wanxPorts = (Integer) resource.getAttribute(moid, "WanxPorts", true);
						if(wanxPorts.intValue() == 0 || (wanxPorts.intValue() == 1 && port == 2)) {
							info.getAttribute(ATTR_LAYER).setAccess(1);
						}
					}
				}
			}
		}
		return info;
	}
	
	private int moduleType() {
		// A null ExpectedModule leaves -1, so the read is repeated on the next call.
		if(MODULE_TYPE == -1) {
            Integer expMod = (Integer) resource.getAttribute(moid, ATTR_EXPMOD);
            if(expMod != null) {
    			MODULE_TYPE = expMod.intValue();
            }
		}
		return MODULE_TYPE;
	}
	
	public AxxEnum getForceLanDown() {
		// Only Layer 1 supports this property
		if (getLayer().value() == L2) {
			return new AxxEnum(ENUM_NA, getContainerId());
		}
		Integer forceLanDown = (Integer) resource.getAttribute(moid, ATTR_FORCELANDOWN);
		return new AxxEnum(forceLanDown.intValue(), ENUM_ENABLED, getContainerId());
	}

	public AttRef getLinkLossForwarding() {
		// LLF is only available in Layer 1
		if (getLayer().value() == L1) {	
			return (AttRef) super.defaultGetObject(ATTR_LLF);
		}
		return new AttRef();
	}
	
	public void setEthernetLoopMode(AxxEnum val) {
		// check if Layer is set to L1 first
		if (currentLayer == L1) {
			resource.setAttribute(moid, ATTR_LOOPBACK, new Integer(val.value()));
		} else {
			String message=" Port needs to operate on Layer 1 in order to support loopback.";
			throw new AttributesOperationException(message);
		}
	}

	public void setAdminLoopMode(AxxEnum val) {
		// check if Layer is set to L1 first
		if (currentLayer == L1) {
			resource.setAttribute(moid, "AdminLoopMode", new Integer(val.value()));
		} else {
			String message=" Port needs to operate on Layer 1 in order to support loopback.";
			throw new AttributesOperationException(message);
		}
	}
}
