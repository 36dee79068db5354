/*
 * Serves WAN cross connects on one network element: it lists them, creates, modifies and deletes
 * them, and keeps the LCAS channel status of the VC group in step. Queries take one of two routes.
 * When the fabric's bulk transfer table is ready, rows come from that table. Otherwise the element
 * is queried per port, and the cross connect rows are joined to that port's channel rows. Either
 * way, each row then passes through a chain of closures that add direction, LCAS, sequence number,
 * usage and SNCP status values. Writes check SNCP and protection rules first and handle auto
 * structuring around the resource call.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.ethernet.VCGroup;
import no.dravivio.im.AXXEDGE.ethernet.WANX;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.im.common.bulk.XcTable2;
import no.dravivio.im.common.fabric.BatchResultIterator;
import no.dravivio.im.common.fabric.FillEmptyClosure;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.util.AttributeModifyClosure;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;

/**
 * Registers for the bidirectional, upstream and downstream WAN cross connect classes. The closures
 * held in fields are built once and reused by every query on this handler.
 */
public class WanXcHandler extends AbstractXcTypeHandler {
	
	static Logger log=Logger.getLogger();
	
    /**
     * VC group attribute read in two places: value 1 makes AddWithinLcas load per-channel LCAS
     * bits, and value 4 is the value isSingleVCNoVCat tests.
     */
    protected static final String ATTR_LCAS_MODE =
        "LcasOperationalMode";

    private static final String UPWANXC_CLASS =
        UpWANXC.class.getName();

    private static final String DOWNWANXC_CLASS =
        DownWANXC.class.getName();

    /**
     * Class queried on the element for downstream rows; changeDownXcQueryClass rewrites each row's
     * Id to a DownWANXC MOID.
     */
    private static final String DOWNWANXC_QUERY_CLASS =
        "no.dravivio.im.AXXEDGE.xc.DownWANXCQuery";

    private static final String WANCHANNEL_CLASS =
        "no.dravivio.im.AXXEDGE.xc.WanChannel";

    /**
     * Row indices into channelSelect and addDirection, and the dataType values chosen in query.
     */
    private static final int T_BIDIR = 0;
    private static final int T_UPSTR = 1;
    private static final int T_DOWNSTR = 2;

    /**
     * Enum constraint name for the SourceXcUsage and SinkXcUsage values built in query.
     */
    protected static final String XC_USAGE_CONSTRAINT = "GuiXcUsage";
    private Closure spcbklmSplit = new SPCBKLMSplitter();
    private Closure spcbklmCreate = new SPCBKLMCreator();
    private AutoStructureHandler ash = new AutoStructureHandler();
    protected SncpStatusClosure sncpClosure = null;
    protected RxSeqNumberClosure rsnClosure = null;

    /**
     * Channel columns to select for each T_ value; the downstream row reads WithinCapDown, which
     * renameDownCap later turns into WithinCapacity.
     */
    private String[][] channelSelect = {
        {"SlotA", "PortA", "CBKLMA", "Channel", "WithinCapacity", "RxSeqNumber"},
        {"SlotA", "PortA", "CBKLMA", "Channel", "WithinCapacity", "RxSeqNumber"},
        {"SlotA", "PortA", "CBKLMA", "Channel", "WithinCapDown", "RxSeqNumber"}
    };
    /**
     * Direction enum per T_ value: 2 for bidirectional, and 1 for both unidirectional kinds, so
     * downstream rows also carry 1.
     */
    private Closure[] addDirection = {
        new AddAttributeClosure("Direction",
                                new AxxEnum(2, "Direction")),
        new AddAttributeClosure("Direction",
                                new AxxEnum(1, "Direction")),
        new AddAttributeClosure("Direction",
                                new AxxEnum(1, "Direction"))
    };
    private Closure removeId = new AttributeModifyClosure("Id", null);
    /**
     * Gives downstream channel rows the same WithinCapacity name that the other two channelSelect
     * rows use.
     */
    private Closure renameDownCap = new AttributeModifyClosure("WithinCapDown",
        "WithinCapacity");


    /**
     * Maps a row from the downstream query class to a DownWANXC identity. Take an oid "xInv:P.Q",
     * where P is the leading part that StringUtil.substring cuts from the index with '.' and 7,
     * and Q is the rest. It becomes "x:Q.P": "Inv" is dropped from the prefix and the two index
     * parts swap places. The prefix must contain "Inv", or the delete call gets index -1.
     * ProtectedTp 3 is turned back into 2, which undoes the 2-to-3 mapping that create applies to
     * downstream connects.
     */
    private Closure changeDownXcQueryClass = new Closure() {
        public void execute(Object arg) {
            AttributeList list = (AttributeList)arg;
            MOID moid = (MOID)list.getValue("Id");
            if (moid != null) {
                String oid = moid.getObjectId().getId();
                String idx = StringUtil.substringFrom(oid, ':', 1);
                String idx1 = StringUtil.substring(idx, '.', 7);
                String idx2 = idx.substring(idx1.length()+1);
                StringBuffer sb = new StringBuffer(
                    StringUtil.substring(oid, ':', 1));
                int invIdx = sb.indexOf("Inv");
                sb.delete(invIdx, invIdx+3);
                sb.append(":").append(idx2).append(".").append(idx1);
                oid = sb.toString();
                MOID newMoid =
                    new MOID(DOWNWANXC_CLASS, oid, moid.getResourceId());
                list.set("Id", newMoid);
            }
            AxxEnum protTp = (AxxEnum)list.getValue("ProtectedTp");
            if (protTp != null && protTp.value() == 3)
                protTp.setValue(2);
        }
    };

    /**
     * Takes the select info from the WANCrossConnect MBean. The SNCP status and RxSeqNumber
     * closures are bound to this context and shared by every later call.
     */
    public WanXcHandler(MBeanContext context) {
        addSupportedClass(WANXC.class.getName());
        addSupportedClass(UPWANXC_CLASS);
        addSupportedClass(DOWNWANXC_CLASS);
        setSelectInfoFromMBean("no.dravivio.im.AXXEDGE.xc.WANCrossConnect",
                               context);
        sncpClosure = new SncpStatusClosure(context);
        rsnClosure = new RxSeqNumberClosure(context);
    }

    /**
     * Builds the row iterator in stages. The bulk table is tried first; if it gives nothing, the
     * element is queried per port. A usage closure then adds SourceXcUsage and SinkXcUsage, and
     * the result goes into a chain. After that come SNCP status, a one-row limit in single-VC
     * mode, empty-value filling and a filter that drops rows whose Channel is 0. If no port is
     * found on the element route, the chain stays empty.
     */
    public AxxIterator query(String[] select, IWhere where) {
        ChainedAxxIterator chain = new ChainedAxxIterator();
        AxxIterator iter = null;
        XcWhere xcWhere = null;

        if (where instanceof XcWhere) {
            xcWhere = (XcWhere)where;
        } else {
            // Any where that is not an XcWhere is cast to AttributeList, so other IWhere types
            // fail here.
            xcWhere = new XcWhere((AttributeList)where);
        }

        // Null means the bulk table was disabled, not initialised or failed, and selects the
        // per-port element route below.
        iter = bulkQuery(xcWhere);
        if (iter != null) {
            PortInfo portInfo = getPortInfo(where);
            // LCAS bits only apply to ports that are not bidirectional.
            if (portInfo != null && !portInfo.isBidir())
                iter = new AxxIteratorWrapper(iter,
                    new AddWithinLcas(portInfo));

            if(portInfo != null) iter = new AxxIteratorWrapper(iter, rsnClosure);
            // XcTable2 keeps no Direction for a bidirectional xc or a channel without one (its
            // direction column is the stream): the port's, as the NE query below gives it.
            if (portInfo != null) {
                iter = new AxxIteratorWrapper(iter, new AttributeModifyClosure("Direction", null));
                // The bulk route only ever yields bidirectional or upstream Direction values,
                // never T_DOWNSTR.
                iter = new AxxIteratorWrapper(iter, addDirection[portInfo.isBidir() ? T_BIDIR : T_UPSTR]);
            }
            iter = new AxxIteratorWrapper(iter, new MBeanCreateClosure(getContext()));
        } else {
            // Per-port element route; without a matching port, iter stays null and no rows come
            // back.
            PortInfo portInfo = getPortInfo(where);
            if (portInfo != null) {
                ManagedResource res = getContext().getResource();
                int layer = portInfo.getLayer();
                String oidctx = layerString[layer];

                Integer dir = getFilterInt(where, "Direction");
                // A bidirectional port gives T_BIDIR. A unidirectional port with a Direction
                // filter of 2 gives T_DOWNSTR. With no Direction filter, or a filter of 1, it
                // gives T_UPSTR.
                int dataType = portInfo.isBidir() ? T_BIDIR :
                    dir != null && dir.intValue() != 1 ? T_DOWNSTR : T_UPSTR;
                String queryClass = null;
                switch (dataType) {
                case T_BIDIR:
                    queryClass = WANXC.class.getName();
                    break;
                case T_UPSTR:
                    queryClass = UPWANXC_CLASS;
                    break;
                case T_DOWNSTR:
                    queryClass = DOWNWANXC_QUERY_CLASS;
                    break;
                default:
                    log.warn("Unknown 'dataType' in 'query' method:" + dataType);
                    break;
                }
                // iter is always null on this branch, so this block runs whenever a port was
                // found.
                if (iter == null) {
                    // Channels are filtered by slot and port only, whatever else the caller's
                    // where held.
                    xcWhere = new XcWhere(portInfo.getSlot(),
                                          portInfo.getPort());
                    AxxIterator channelIter = res.getIterator(
                        WANCHANNEL_CLASS, oidctx, xcWhere, channelSelect[dataType]);
                    // When the element returns no channel iterator, a default channel list is
                    // generated from the port's layer.
                    if (channelIter == null)
                        channelIter = createChannels(layer, portInfo.getPort());
                    channelIter = new AxxIteratorWrapper(channelIter, spcbklmCreate);
                    channelIter = new AxxIteratorWrapper(channelIter, removeId);
                    // A channel without a cross connect has no B, Protection and ProtectedTp yet;
                    // it gets the empty ones WanXcLoader gives it (the join keeps a connect's own).
                    channelIter = new AxxIteratorWrapper(channelIter, new Closure() {
                        public void execute(Object arg) {
                            AttributeList att = (AttributeList)arg;
                            att.add("B", ZERO_SPCBKLM);
                            att.add("Protection", ZERO_SPCBKLM);
                            att.add("ProtectedTp", new AxxEnum(1, "WanProtectedTp", getContainerId(getContext())));
                            att.add("Description", "");
                        }
                    });
                    // Reads RxSeqNumber from the matching channel MBean, whose class follows A's
                    // layer. For example, layer 2 with A printed "1/2/3" gives a WANVC3Channel
                    // with oid "vc3Channel:1.2.3". A RemoteException leaves the row's RxSeqNumber
                    // as the channel query gave it.
                    channelIter = new AxxIteratorWrapper(channelIter, new Closure() {
                    	public void execute(Object arg) {
                    		AttributeList att = (AttributeList)arg;
                    		SPCBKLM a = (SPCBKLM)att.getValue("A");
                    		String oidChannel = "vc12Channel:";
                    		String chClass;
                    		switch (a.getCbklm().getLayer()) {
                            case 1: chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";  break;
                            case 2: chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";  oidChannel = "vc3Channel:"; break;
                            case 3: chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";  oidChannel = "vc4Channel:"; break;
                            default: chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel"; break;
                            }

                    		String oid = oidChannel + a.toString().replace('/','.');
                    		MOID id = new MOID(chClass, oid, getContext().getResource().getRID());	
                    		if(id != null && id instanceof MOID) {
                    			Integer rxSequenceNo = null;
                    			try {
                    				rxSequenceNo = (Integer)getContext().getResource().getAttribute(id, "RxSeqNumber",true);
                    				att.set("RxSeqNumber",rxSequenceNo);
                    			} catch(RemoteException re){}
                    		}

                    	}
                    });

                    // Cross connect rows for the chosen class. CreateEnumClosure then builds enum
                    // values from that class's MBean info.
                    iter = res.getIterator(queryClass, oidctx, xcWhere, null);
                    MBeanInfo info =
                        getBeanInfo(getContext(), queryClass);
                    iter = new AxxIteratorWrapper(iter, new CreateEnumClosure(
                        info, getContainerId(getContext())));

                    // Bidirectional rows are joined to channels by Channel, and unidirectional
                    // rows by their A endpoint.
                    String joinOn = "Channel";
                    switch (dataType) {
                    case T_BIDIR:
                        break;
                    case T_UPSTR:
                        joinOn = "A";
                        channelIter = new AxxIteratorWrapper(channelIter, new AddWithinLcas(
                            portInfo));
                        break;
                    case T_DOWNSTR:
                        joinOn = "A";
                        // Only downstream rows need their Id and ProtectedTp mapped back; upstream
                        // channels get the LCAS bits instead.
                        iter = new AxxIteratorWrapper(iter, changeDownXcQueryClass);
                        channelIter = new AxxIteratorWrapper(
                            channelIter, renameDownCap);
                        break;
                    default:
                        log.warn("Unknown 'dataType' in 'query' method:" + dataType);
                        break;
                    }

                    iter = new AxxIteratorWrapper(iter, spcbklmCreate);
                    iter = new AxxIteratorWrapper(iter, new MBeanCreateClosure(getContext()));
                    iter = new JoinIteratorsWrapper(iter, channelIter, joinOn);
                }

                // Set after the join, so every row on this route carries the Direction of its
                // dataType.
                iter = new AxxIteratorWrapper(iter, addDirection[dataType]);
                iter = new AxxIteratorWrapper(iter, getFillEmptyClosure());

            }
        }
        // Finds the channel MBean for each row and copies its usage values. The channel type comes
        // from the VC group's VcatType, or from A's layer when that read fails. For example,
        // VcatType 3 on "vcgroup:1.2" means WANVC4Channel with oid "vc4Channel:" plus A. If A is
        // not an SPCBKLM, both lookups fail and the row is left unchanged.
        if (iter != null) {
        	iter = new AxxIteratorWrapper(iter, new Closure(){
        		public void execute(Object arg) {
        			AttributeList att = (AttributeList)arg;
        			ManagedResource mr = getContext().getResource();
        			MOID m = null;
        			SPCBKLM tpa = null;
        			Integer slotA = null;
        			Integer portA = null;
	       			SPCBKLM a = (SPCBKLM) att.getValue("A");
	        		if(a instanceof SPCBKLM) {
	        			tpa = a;
						slotA = tpa.getSlot();
						portA = tpa.getPort();
					}
            
					MOID vcgMoid = new MOID(VCGroup.class.getName(), "vcgroup:" + slotA + "." + portA,
                            mr.getRID());
					Integer concatenationType = null;
					try {
						concatenationType = (Integer)mr.getAttribute(vcgMoid, "VcatType", true);
                    } catch (Exception e) {}
                    if (concatenationType == null) {
						try {
							concatenationType = (Integer)(a.getCbklm().getLayer());
                    	} catch (Exception e) {}
                     }
                    if(concatenationType == null) return;

                    String oidChannel = "vc12Channel:";
                    String chClass;

                    switch (concatenationType) {
                    case 1: chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";  break;
                    case 2: chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";  oidChannel = "vc3Channel:"; break;
                    case 3: chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";  oidChannel = "vc4Channel:"; break;
                    default: chClass = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel"; break;
                    }
                    String oid = oidChannel + a.toString().replace('/','.');
                    m = new MOID(chClass, oid, mr.getRID());	
                    if(m != null && m instanceof MOID) {
                        try {
                            Integer source = null;
                            // Only RemoteException is caught, so the value read must be an
                            // Integer.
                            source = (Integer)mr.getAttribute(m, "SourceXcUsage",true);
                            att.set("SourceXcUsage",new AxxEnum(source.intValue(),XC_USAGE_CONSTRAINT,getContainerId(getContext())));
                        } catch(RemoteException re){}
                    }                 
                    if(m != null && m instanceof MOID) {
                        try {
                            Integer sink = null;
                            sink = (Integer)mr.getAttribute(m, "SinkXcUsage",true);
                            att.set("SinkXcUsage",new AxxEnum(sink.intValue(),XC_USAGE_CONSTRAINT,getContainerId(getContext())));
                        } catch(RemoteException re){}
                    }
                }
            });
            // The chain holds at most this one iterator; when iter is null it stays empty.
            chain.add(iter);
        }
        iter = chain;
        // SNCP status is computed only when all attributes are requested or SncpStatus is among
        // them.
        if(select == null || isSelected(select, "SncpStatus"))
            iter = new AxxIteratorWrapper(iter,sncpClosure);

        // The one-row limit only applies to port-level queries: a where that is not an
        // AttributeList, or one that names a Port.
        if (where != null &&
            (!(where instanceof AttributeList) ||
             ((AttributeList)where).getValue("Port") != null)) {
            PortInfo portInfo = getPortInfo(where);
            if (isSingleVCNoVCat(portInfo)) {
                // The counter lives in this predicate instance, one per query call. The first row
                // passes, and each later row is logged and dropped.
                iter = new AxxIteratorWrapper(iter, new Predicate() {
                    int counter = 0;
                    public boolean evaluate(Object arg) {
                        if (counter > 0) {
                            log.error("More than one channel returned from NE when LcasOperationalMode is singleVcNoVcat");
                            return false;
                        }
                        else {
                            counter++;
                            return true;
                        }
                    }
                });
            }
        }

        iter = new AxxIteratorWrapper(iter, getFillEmptyClosure());
        // Channel 0 rows are dropped; a missing Channel value keeps the row.
        iter = new AxxIteratorWrapper(iter, new Predicate() {
            public boolean evaluate(Object arg) {
                if (arg instanceof AttributeList) {
                    Integer channel =
                        (Integer)((AttributeList)arg).getValue("Channel");
                    if (channel != null && channel.intValue() == 0)
                        return false;
                }
                return true;
            }

        });
        return iter;
    }

    /**
     * True only when the port's VC group reports mode 4. A failed read or a null port gives false.
     */
    private boolean isSingleVCNoVCat(PortInfo portInfo) {
        if (portInfo != null) {
            ManagedResource mr = getContext().getResource();
            String index = "" + portInfo.getSlot() + "." + portInfo.getPort();
            MOID vcgMoid = new MOID(VCGroup.class.getName(), "vcgroup:" + index,
                                    mr.getRID());
            Integer lcasMode = null;
            try {
                lcasMode =
                    (Integer)mr.getAttribute(vcgMoid, ATTR_LCAS_MODE, true);
            } catch (RemoteException re) {
                // Do nothing
            }
            return lcasMode != null && lcasMode.intValue() == 4;
        }
        return false;
    }


    /**
     * Adds LcasChannelStatus to each row from a bit array that the constructor reads once per
     * query.
     */
    public class AddWithinLcas implements Closure {
        private ByteArray array;

        public AddWithinLcas(PortInfo portInfo) {
            ManagedResource mr = getContext().getResource();
            // The layer name in angle brackets is the context prefix of the WANX oid below.
            String ctx = "<" + no.dravivio.im.common.xc.XcConstants.layerString[portInfo.getLayer()] + ">";
            String index = "" + portInfo.getSlot() + "." + portInfo.getPort();
            MOID vcgMoid = new MOID(VCGroup.class.getName(), "vcgroup:" + index,
                                    mr.getRID());
            Integer lcasMode = null;

            try {
                lcasMode =
                    (Integer)mr.getAttribute(vcgMoid, ATTR_LCAS_MODE, true);
            } catch (RemoteException re) {
                // Do nothing
            }
            array = null;
            // Only mode 1 loads the array; in any other mode, or on a failed read, array stays
            // null and execute adds nothing.
            if (lcasMode != null &&
                lcasMode.intValue() == 1) {

                MOID portMoid =
                    new MOID(WANX.class.getName(),
                             ctx + "wanx:" + portInfo.getSlot() + "." +
                             portInfo.getPort(), mr.getRID());
                try {
                    array = (ByteArray)mr.getAttribute(portMoid,
                        "LcasChannelStatus");
                } catch (Exception e) {
                    log.warn(
                        "Unable to read lcas settings for " +
                        portMoid, e);
                }
	        }
        }

        /**
         * Bits are 0-based while channels start at 1, so channel 3 reads index 2. A row without a
         * Channel gets FALSE.
         */
        public void execute(Object arg) {
            Boolean flag = Boolean.FALSE;
            AttributeList list = (AttributeList)arg;
            if (array != null) {
                Integer channel = (Integer)list.getValue("Channel");
	            if (channel != null)
	                flag = array.get(channel.intValue() - 1);
	            list.add("LcasChannelStatus", flag);

            }
        }
    }

    /**
     * Returns the table's WAN rows when the fabric's bulk transfer is enabled and its table is
     * initialised. Otherwise it returns null, and query falls back to the element. Exceptions are
     * logged and also give null.
     */
    private AxxIterator bulkQuery(XcWhere where) {
        AxxIterator result = null;
        XcTable2 table = null;

        try {
            MOID fabricId = getFabric().getId();
            BulkTransferMBean bulk = (BulkTransferMBean)
                IMLookup.getBulkTransfer(fabricId);
            if (bulk != null && bulk.isEnabled()) {
                table = (XcTable2)bulk.bulkXcData();
                if (table != null && table.tableInited()) {
                    result = table.queryWan(where);
                    table.dispose();
                } else {
                    log.warn("BulkTransfer failed. Will try SNMP.");
                }
            }
        } catch (Exception e) {
            log.error("bulkQuery failed!", e);
        } finally {
            if (table != null) table.dispose();
        }

        return result;
    }

    /**
     * Uses the Id's attributes when an Id is given. Otherwise it takes the first fabric row for
     * Slot and Port, or null when there is none. where must be an AttributeList.
     */
    private PortInfo getPortInfo(IWhere where) {
        AttributeList list = (AttributeList) where;
        MOID id = (MOID)list.getValue("Id");
        PortInfo portInfo = null;
        if (id != null) {
            portInfo = (PortInfo)getFabric().getAttributes(id, null);
        } else {
            IWhere pwhere = getWhere((Integer) list.getValue("Slot"),
                                     (Integer) list.getValue("Port"));
            AxxIterator iter = getFabric().query(100, null, pwhere);
            if (iter.hasNext())
                portInfo = (PortInfo)iter.next_n(1)[0];
        }
        return portInfo;
    }

    /**
     * A ProtectedTp other than 1 on a unidirectional connect needs the "sncp_unidirectional"
     * feature enabled for this fabric; otherwise the write is refused.
     */
    private void validateSNCP(MOID moid, AttributeList atts)
        throws MBeanException {

        Attribute protTpAtt = atts.getAttribute("ProtectedTp");
        if (protTpAtt != null) {
            AxxEnum protTp = (AxxEnum) protTpAtt.getValue();
            if (protTp.value() != 1 &&
                isUnidirectional(moid, atts)) {
                ManagementServer server =
                    getContext().getManagementServer();
                if (!server.isEnabled(getFabric().getId(),
                                      "sncp_unidirectional")) {
                    throw new AttributesOperationException(
                        "SNCP on unidirectional cross connects are not supported for this NE");
                }
            }
        }
    }

    /**
     * On create (moid null), any Direction attribute counts as unidirectional, whatever its value.
     * For existing objects, the class decides.
     */
    private static boolean isUnidirectional(MOID moid, AttributeList atts) {
        if (moid == null) {
            Attribute direction = atts.getAttribute("Direction");
            if (direction != null)
                return true;
        } else if (moid.getClassname().equals(UPWANXC_CLASS) ||
                   moid.getClassname().equals(DOWNWANXC_CLASS)) {
            return true;
        }
        return false;
    }

    /**
     * Order matters. The lists are validated and structured first. When ProtectedTp is set to 1
     * and auto unstructure is on, the current Protection is read before the write changes it. It
     * is freed only after super.setAttributes returns, so a failed write frees nothing.
     */
    @Override
    public AttributeList setAttributes(MOID moid, AttributeList atts)
        throws MBeanException {
        validateSetAttributes(moid, atts);
        validateSNCP(moid, atts);
        ash.ensureStructured(getContext(), 72, atts);
        AxxEnum protTp = (AxxEnum)atts.getValue("ProtectedTp");
        SPCBKLM protTpToUnstructure = null;
        if (protTp != null && protTp.value() == 1 &&
            ash.autoUnstructureEnabled(getContext())) {
            AttributeList xcData =
                getAttributes(moid, new String[] { "Protection"});
            protTpToUnstructure = (SPCBKLM)xcData.getValue("Protection");
        }

        AttributeList result = super.setAttributes(moid, atts);
        if (protTpToUnstructure != null && !protTpToUnstructure.isEmpty())
            ash.unstructureFree(getContext(), protTpToUnstructure);
        return result;
    }


    /**
     * ProtectedTp 2 needs a non-empty SPCBKLM Protection in the same list. A missing Protection
     * counts as invalid.
     */
    private void validateSetAttributes(MOID moid, AttributeList atts) {
        boolean error = false;
        StringBuffer msg = new StringBuffer();
        Attribute protectedTp = atts.getAttribute("ProtectedTp");
        if (protectedTp != null && protectedTp.getValue() instanceof AxxEnum) {
            AxxEnum ptp = (AxxEnum)protectedTp.getValue();

            if (ptp.value() == 2) {
                error = true;
                Attribute tpProt = atts.getAttribute("Protection");
                if (tpProt != null && tpProt.getValue() instanceof SPCBKLM) {
                    SPCBKLM tpProtCbklm = (SPCBKLM) tpProt.getValue();
                    error = tpProtCbklm.isEmpty();
                }
            }
        }

        if (error)
            msg.append("Please specify a valid Protection value");

        if (error)
            throw new AttributesOperationException(msg.toString());
    }

    /**
     * Creates the connects in order and stops at the first failure. Results created before the
     * failure are kept, and the failure is added as an AttributesOperationException. Each success
     * is re-read with every MBean attribute name, plus LcasChannelStatus for upstream input.
     */
    public AxxIterator batchCreate(AttributeList[] parameters, IStatusFeedback fb)
        throws MBeanException, IllegalArgumentException {
        if (parameters.length == 0)
            return new EmptyIterator();
        List res = new ArrayList();
        for (int i = 0; i < parameters.length; i++) {
            try {
                AttributeList attList = parameters[i];
                MOID moid = create(attList, fb);
                MBeanAttributeInfo[] attInfos =
                    BSUtil.getInstance().getMgtService().getMBeanInfo(moid).getAttributes();
                boolean lcasEnabled = isUpstream(attList.getNames());
                String[] attNames = new String[lcasEnabled ?
                    attInfos.length + 1 : attInfos.length];
                // An info named LcasChannelStatus takes the previous name instead. For example,
                // infos [A, LcasChannelStatus, B] with upstream input give [A, A, B,
                // LcasChannelStatus].
                for (int j = 0; j < attInfos.length; j++) {
                    MBeanAttributeInfo attInfo = attInfos[j];
                    if (attInfo.getName().equalsIgnoreCase("LcasChannelStatus"))
                        attNames[j] = attNames[j - 1];
                    else
                        attNames[j] = attInfo.getName();
                }
                if (lcasEnabled)
                    attNames[attInfos.length] = "LcasChannelStatus";
                AttributeList createdAttList = getAttributes(moid, attNames);
                MoAttributeList moList = new MoAttributeList(moid,
                    createdAttList);
                res.add(moList);
            } catch (Exception e) {
                log.error("batchCreate failed.", e);
                AttributesOperationException e2 =
                    new AttributesOperationException(e.getMessage());
                res.add(e2);
                break;
            }
        }
        return new BatchResultIterator(res.iterator(), 1);

    }

    /**
     * Resolves the port and its VC group, then picks the class from the port's direction. When B
     * is empty and LcasChannelStatus and Channel are given, it only writes the VC group's LCAS bit
     * and returns null. Otherwise it creates the object on the element, registers it with the
     * management server and then writes the bit. A may be an SPCBKLM or a bare port number.
     */
    public MOID create(AttributeList params, IStatusFeedback fb)
        throws MBeanException, IllegalArgumentException {

        validateSNCP(null, params);

        Object a = params.getValue("A");

        SPCBKLM tpa = null;
        Integer slotA = null;
        Integer portA = null;

        if(a instanceof SPCBKLM) {
        	tpa = (SPCBKLM)a;
			slotA = tpa.getSlot();
			portA = tpa.getPort();
        } else
        	portA = (Integer)a;


        // Read before spcbklmSplit runs; its layer selects the creation context, so B must be
        // present.
        SPCBKLM tpb = (SPCBKLM)params.getValue("B");

        // Split into separate fields here, so the params sent to the resource no longer hold the
        // combined endpoints.
        spcbklmSplit.execute(params);

        MOID vcgMoid = null;

        try {
            XcWhere where = new XcWhere(slotA, portA);
            AxxIterator portIter = getFabric().query(100, null, where);
            PortInfo portInfo = null;
            if (portIter.hasNext())
                portInfo = (PortInfo)portIter.next_n(1)[0];

            // No fabric port for the slot and port: the VC group's parent relation gives the port
            // instead. With several relations, each is logged and the first is used.
            if (portInfo == null) {

                vcgMoid = new MOID(VCGroup.class.getName(),
                                   "vcgroup:" + tpa.getSlot() + "." +
                                   tpa.getPort(), getContext().getResource().getRID());
                RelationResult[] rels =
                    getContext().getRelationService().getReferencedMBeans(
                                                                          "AXXRelation", "child", vcgMoid, "parent", null);
                if (rels.length > 1) {
                    StringBuffer buf = new StringBuffer(
                                                        "WARN:" + rels.length + " relations:");
                    for (int i = 0; i < rels.length; i++) {
                        buf.append("\n  " + rels[i].getRelationId());
                    }
                    log.warn(buf.toString());
                }
                MOID portMoid = rels[0].getMOID();
                where = new XcWhere(portMoid);
                portIter = getFabric().query(100, null, where);
                if (portIter.hasNext())
                    portInfo = (PortInfo)portIter.next_n(1)[0];

            } else {

                MOID portMoid = portInfo.getPortId();
                vcgMoid = getVCGroup(portMoid);
            }

            int layer = tpb.getCbklm().getLayer();
            String clname = null;

            Boolean within = (Boolean)params.getValue("LcasChannelStatus");

            if (portInfo.isBidir()) {
	            clname = WANXC.class.getName();

            } else {

                Integer wandir = getFilterInt(params, "Direction");
	            boolean upstream = false;

	            if (wandir != null)
	                upstream = wandir.intValue() == 1;
	            else
	                upstream = isUpstream(params.getNames());

	            clname = upstream ? UPWANXC_CLASS : DOWNWANXC_CLASS;
	            // Direction is always 1 in the params; the chosen class tells upstream from
	            // downstream.
	            params.set("Direction", new AxxEnum(1, "Direction"));
                if (!upstream) {
                    AxxEnum protTp = (AxxEnum)params.getValue("ProtectedTp");
                    if (protTp != null && protTp.value() == 2) {
                        // The enum is cloned so the caller's ProtectedTp object is left unchanged.
                        // Downstream stores protected TP 2 as 3, which changeDownXcQueryClass
                        // reverses on query.
                        protTp = (AxxEnum)protTp.clone();
                        protTp.setValue(3);
                        params.set("ProtectedTp", protTp);
                    }
                }

	        }
            MOID result = null;
            ash.ensureStructured(getContext(), 72, params);
            Integer channel = (Integer) params.getValue("Channel");
            if (SPCBKLM.EMPTY.equals(tpb) && within != null &&
                channel != null && vcgMoid != null) {
                ByteArray array =
                    (ByteArray)getResource().getAttribute(vcgMoid, "LcasChannelStatus");
                // Channel numbers start at 1, so channel 5 sets bit index 4. The whole array is
                // read and written back.
                array.set(channel.intValue() - 1, within);
                getResource().setAttribute(vcgMoid, "LcasChannelStatus", array);
            } else {
                // Drops values that are derived from channels or related objects, so they are not
                // sent as create parameters.
                if(tpa != null) params.removeAttribute("Channel");
	            params.removeAttribute("RxSeqNumber");
	            params.removeAttribute("WithinCapacity");
	            params.removeAttribute("OperStatus");
	            params.removeAttribute("Id");
	            params.removeAttribute("LcasChannelStatus");
	            params.removeAttribute("BNE");
	            params.removeAttribute("PNE");
	            params.removeAttribute("SncpStatus");
	            result = getResource().create(clname, layerString[layer], params);
	            try {
	                // Registration that finds the object already present is not an error.
	                getContext().getManagementServer().create(result, null, null);
	            } catch(InstanceAlreadyExistsException iaee) {}

                if (within != null && channel != null && vcgMoid != null) {
                    ByteArray array =
                        (ByteArray)getResource().getAttribute(vcgMoid, "LcasChannelStatus");
                    array.set(channel.intValue() - 1, within);
                    getResource().setAttribute(vcgMoid, "LcasChannelStatus", array);
                    params.add("LcasChannelStatus", within);
                }
	        }
            return result;
        } catch (RelationNotFoundException rnfe) {
	        throw new MBeanException(rnfe, "Could not find port for vc group " + vcgMoid);
        }
    }

    /**
     * Input counts as upstream exactly when it names LcasChannelStatus, in any case.
     */
    private static boolean isUpstream(String[] valueNames) {
        for (int i = 0; i < valueNames.length; i++) {
            if (valueNames[i].equalsIgnoreCase("LcasChannelStatus"))
                return true;
        }
        return false;
    }

    /**
     * The protection fields are read before deletion, since the object is gone afterwards, and are
     * used to free structure after the delete. Always returns null.
     */
    public AttributeList delete(MOID victim, Boolean c, IStatusFeedback fb)
        throws MBeanException, IllegalArgumentException {

        AttributeList autoData = null;
        boolean doUnstruct = ash.autoUnstructureEnabled(getContext());

        if (doUnstruct) {
	        autoData = getContext().getResource().getAttributes(
	            victim, new String[] { "SlotProtection", "PortProtection", "CBKLMProtection" });
        }

        AttributeList result = null;

        ManagedResource res = getContext().getResource();
        res.delete(victim);
        try {
            getContext().getManagementServer().delete(victim);
        } catch(InstanceNotFoundException infe) {}
        if (doUnstruct) {
        	ash.unstructureFree(getContext(), victim, autoData);
        }

        return result;
    }

    /**
     * First VCGroup child of the port, or null when there is none or the lookup fails.
     */
    private MOID getVCGroup(MOID portMoid) {
        MOID vcgMoid = null;
        try {
            RelationResult[] rels =
                getContext().getRelationService().getReferencedMBeans(
                "AXXRelation", "parent", portMoid, "child",
                VCGroup.class.getName());
            if (rels != null && rels.length > 0 )
                vcgMoid = rels[0].getMOID();
        } catch (Exception e) {
            log.warn("Unable to get VCGroup for " +
                     portMoid, e);
        }
        return vcgMoid;
    }

    /**
     * Default channel rows when the element lists none: 50 for layer 1, 3 for layer 2, 1 for layer
     * 3, and none for any other layer. Each row holds Channel 1..n and A as the port number; every
     * other WanChannel attribute is filled empty.
     */
    private AxxIterator createChannels(int layer, int port) {
        MBeanAttributeInfo[] attInfos =
            getAttInfos(getContext(), WANCHANNEL_CLASS);
        int channels = 0;
        switch (layer) {
        case 1:
            channels = 50;
            break;
        case 2:
            channels = 3;
            break;
        case 3:
            channels = 1;
            break;
        default:
            log.warn("Unknown 'layer' in createChannels method:" + layer);
            break;
        }
        Collection result = new ArrayList();
        for (int i=1; i <= channels;i++) {
            AttributeList list = new AttributeList();
            list.add("Channel", new Integer(i));
            list.add("A", new Integer(port));
            result.add(list);
        }
        AxxIterator iter = new AxxIteratorWrapper(result);
        iter = new AxxIteratorWrapper(iter, new FillEmptyClosure(attInfos));
        return iter;
    }

    /**
     * A BNE or PNE read that comes back as an Exception is replaced by a null value. SNCP status
     * is then added to every result.
     */
    @Override
    public AttributeList getAttributes(MOID moid, String[] attributes)
		throws OperationException{
    	AttributeList rc = super.getAttributes(moid,attributes);

    	Attribute bne = rc.getAttribute("BNE");
    	if (bne != null && bne.getValue() instanceof Exception) {
    		bne = new Attribute("BNE",null);
    		rc.removeAttribute("BNE");
    		rc.add(bne);
    	}
    	Attribute pne = rc.getAttribute("PNE");
    	if (pne != null && pne.getValue() instanceof Exception) {
    		pne = new Attribute("PNE",null);
    		rc.removeAttribute("PNE");
    		rc.add(pne);
    	}

    	sncpClosure.execute(rc);
    	return rc;
	}
}
