package no.dravivio.im.AXXEDGE.management;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.im.AXXEDGE.slot.ShelfUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * DCC transparency of one DCC channel (object id "transparency:slot.port.channel"): the channel
 * (DCC_A) is cross connected to another DCC channel (DCC_B) instead of being terminated in the
 * network element. DCC_B is chosen among the channels of the DCC channel mode table, leaving out
 * the channel itself and the slots that hold inband modules; "0.0.0" means no transparency. The
 * peer is kept on the NE as slot, port and channel (attributes PeerSlot, PeerPort, PeerChannel).
 * Subclasses give the table and module filter of their NE type.
 */
public class Transparency extends DefaultDynamicMBean {

    private static final Logger log = Logger.getLogger();

    /** The DCC_B key for "no transparency". */
    public static final String NONE = "0.0.0";

    protected static final String ATTR_PEER_SLOT = "PeerSlot";
    protected static final String ATTR_PEER_PORT = "PeerPort";
    protected static final String ATTR_PEER_CHANNEL = "PeerChannel";

    private static final String[] PEER_ATTS = {ATTR_PEER_SLOT, ATTR_PEER_PORT, ATTR_PEER_CHANNEL};

    public Transparency(MBeanInfo info) {
        super(info);
    }

    /** MIB name of the DCC channel mode table. */
    protected String dccTableOid() {
        return "axxEdgeDcnDccChannelModeTable";
    }

    /**
     * The index columns of the DCC channel mode table: slot, SDH port, DCC channel.
     */
    protected String[] dccTableColumnOids() {
        return new String[] {
            "axxEdgeDcnDccChannelModeSlot",
            "axxEdgeDcnDccChannelModeSdhPort",
            "axxEdgeDcnDccChannelModeDccChannel"
        };
    }

    /**
     * @return per slot (index 0 is slot 1) true when the slot holds an inband module, whose DCC
     *         channels can't be made transparent. A slot that can't be read stays false.
     */
    protected boolean[] resolveModuleFilter(SnmpAdapter adapter) {
        boolean[] filter = new boolean[4];
        for (int i = 0; i < filter.length; i++) {
            try {
                Integer exp = (Integer) adapter.getAttribute("axxEdgeModuleExpectedModule." + (i + 1), null);
                filter[i] = exp != null && ShelfUtil.isInbandModule(exp.intValue());
            } catch (RemoteException re) {
                // slot not readable, kept
            }
        }
        return filter;
    }

    /**
     * The DCC channel of this transparency.
     */
    public MOID getDCC_A() {
        return dccMoid(MOIDUtil.getIndexPart(getId()));
    }

    /**
     * The channel this one is cross connected to, with the channels that may be chosen.
     */
    public AxxMOIDEnum getDCC_B() {
        AttributeList peer = resource.getAttributes(getId(), PEER_ATTS);
        String key = toKey(peer.getValue(ATTR_PEER_SLOT), peer.getValue(ATTR_PEER_PORT),
                peer.getValue(ATTR_PEER_CHANNEL));
        AxxMOIDEnumConstraint constraint = createPeerConstraint();
        if (!constraint.containsValue(key)) {
            constraint.addValue(key, dccMoid(key), key);
        }
        AxxMOIDEnum value = new AxxMOIDEnum("DCC_B");
        value.setDynamicConstraint(constraint);
        value.setValue(key);
        return value;
    }

    /**
     * Writes the chosen peer channel to the NE; "0.0.0" ends the transparency.
     */
    public void setDCC_B(AxxMOIDEnum peer) {
        String key = peer.value() == null ? NONE : peer.value();
        String[] parts = key.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("DCC_B must be slot.port.channel, not " + key);
        }
        AttributeList list = new AttributeList();
        for (int i = 0; i < PEER_ATTS.length; i++) {
            list.add(PEER_ATTS[i], Integer.valueOf(parts[i]));
        }
        resource.setAttributes(getId(), list);
        sendAVC("DCC_B", peer);
    }

    /**
     * "0.0.0" and every DCC channel of the table outside the filtered slots, but this one.
     */
    protected AxxMOIDEnumConstraint createPeerConstraint() {
        AxxMOIDEnumConstraint constraint = new AxxMOIDEnumConstraint("DCC_B");
        constraint.addValue(NONE, NONE, "No transparency");
        SnmpAdapter adapter = ((SnmpResource) resource).getAdapter();
        String own = MOIDUtil.getIndexPart(getId());
        try {
            boolean[] filter = resolveModuleFilter(adapter);
            SnmpTable table = adapter.getTable(dccTableOid(), dccTableColumnOids(), -1, null);
            for (int row = 0; table != null && row < table.getRowCount(); row++) {
                Object slot = table.getValueAt(row, 0);
                String key = toKey(slot, table.getValueAt(row, 1), table.getValueAt(row, 2));
                int s = ((Number) slot).intValue();
                boolean filtered = s >= 1 && s <= filter.length && filter[s - 1];
                if (!filtered && !key.equals(own)) {
                    constraint.addValue(key, dccMoid(key), key);
                }
            }
        } catch (RemoteException re) {
            log.debug("DCC channel table of " + getId() + " not readable", re);
        }
        return constraint;
    }

    /**
     * The DCC MBean of a channel index; channel 1 is the regenerator section DCC (dccR), any other
     * the multiplex section DCC (dccM).
     */
    protected MOID dccMoid(String index) {
        String prefix = index.endsWith(".1") ? "dccR:" : "dccM:";
        return new MOID(DCC.class.getName(), prefix + index, getId().getResourceId());
    }

    private static String toKey(Object slot, Object port, Object channel) {
        if (slot == null || port == null || channel == null) {
            return NONE;
        }
        return slot + "." + port + "." + channel;
    }
}
