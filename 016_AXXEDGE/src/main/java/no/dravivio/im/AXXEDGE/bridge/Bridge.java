/*
 * MBean for a bridge that converts the device's stored forwarding-table limits into the values
 * users see, and checks a new after-reset limit against the summed count column of dot1qFdbEntry.
 * After an accepted change, it asks the user through the context callback whether to restart the
 * device. Stored limits are always one higher than displayed ones: both getters subtract 1 and the
 * setter adds 1. The VLAN count is taken from the row count of the vlanEntry index table.
 */
package no.dravivio.im.AXXEDGE.bridge;

import java.util.ArrayList;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.Msg;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtActions;
import no.dravivio.mgt.cb.NoAction;
import no.dravivio.mgt.cb.SetAttributesAction;

/**
 * MBean class for Bridge
 *
 */

public class Bridge extends DefaultDynamicMBean {
    private static final String ATTR_FORW = "BridgeForwardingMaxEntries";
    private static final String ATTR_FORW_AFTER =
        "BridgeForwardingMaxEntriesAfterReset";
    private static final String ATTR_RESTART = "Restart";

    // Table and columns in the Unicast MAC address Forwarding Table
    private static final String UNIC_SIZE_TABLE = "dot1qFdbEntry";
    /**
     * Only one column is requested, so each table row yields its count at column index 0.
     */
    private final String[] UNIC_SIZE_COLS =
        new String[] {"dot1qFdbDynamicCount"};

    public static final String BRIDGE_ADD_VLAN = "ADD_VLAN";

    private static final Logger cat = Logger.getLogger();


    public Bridge(MBeanInfo info) {
        super(info);
    }


    /**
     * A stored 1025 is shown as 1024; a null or non-Integer value gives 0.
     */
    public Integer getBridgeForwardingMaxEntries() {
        Object val = resourceGetAttribute(moid, ATTR_FORW);
        if (val != null && val instanceof Integer)
            return new Integer(((Integer)val).intValue() - 1);
        else
            return new Integer(0);
    }

    public Integer getBridgeForwardingMaxEntriesAfterReset() {
        Object val = resourceGetAttribute(moid, ATTR_FORW_AFTER);
        if (val != null && val instanceof Integer)
            return new Integer(((Integer)val).intValue() - 1);
        else
            return new Integer(0);
    }

    /**
     * Example: if the counts sum to 50, a value of 50 is rejected with
     * AttributesOperationException, while 51 is stored as 52 and then followed by the restart
     * prompt.
     */
    public void setBridgeForwardingMaxEntriesAfterReset(Integer val) {
        int test = readMgmtUnicastEntries();
        if (val.intValue() > test) {
            resource.setAttribute(moid, ATTR_FORW_AFTER, new Integer(val.intValue() + 1));
            propmtForRestart();
        } else {
            String message =
                "The value must be greater than the number of static \n";
            message += "MAC address in the UnicastForwarding table. The current \n";
            message += "value is " + test + ".";
            throw new AttributesOperationException(message);
        }
    }

    /**
     * Sums the entry counts of the unicast forwarding table.
     * @return the summed count, or the sum so far if reading fails
     */
    private int readMgmtUnicastEntries() {
        int total = 0;
        try {
            SnmpAdapter adapter = ((SnmpResource)resource).getAdapter();
            SnmpTable cntrs = adapter.getTable(UNIC_SIZE_TABLE,
                                               UNIC_SIZE_COLS,-1,null);
            for (int i = 0; i < cntrs.getRowCount(); i++) {
                // Each cell is cast to Long; a failed cast, or a failed table read, ends in the
                // catch below.
                Long cnt = (Long)cntrs.getValueAt(i,0);

                total += cnt.intValue();
            }
        } catch (Exception ex) {
            // The failure is only logged, so the setter then compares against the partial or zero
            // total.
            cat.error("Unable to read size of UnicastTable!");
        }
        return total;
    }

    /**
     * Builds a user message with two choices: a SetAttributesAction that writes Restart=1 on this
     * bridge, or a NoAction. Both are handed to the callback of the user context.
     */
    private void propmtForRestart() {
        String text =
            "Device must be restarted before the change has any effect.\n";
        text += "Do you want to restart the device?";
        AttributeList setAtts = new AttributeList();
        setAtts.add(new Attribute(ATTR_RESTART,1));
        AttributeHolder holder =
        new AttributeHolder(moid,setAtts, false);
        ArrayList holderList = new ArrayList();
        holderList.add(holder);
        SetAttributesAction saa = new SetAttributesAction();
        saa.setAttributes(holderList);
        MgtActions actions = new MgtActions(new Msg(Msg.USER,1,text));
        actions.addActions(saa);
        actions.addActions(new NoAction());
        context.getUserContext().getCallback().callback(actions);
    }

    /**
     * The result is the number of rows in the vlanEntry index table read through the SNMP adapter.
     */
    public Integer getNumberOfVlans() {
        SnmpTable table =
        ((SnmpResource)resource).getAdapter().getIndexTable(
        "vlanEntry", null);
        return new Integer(table.getRowCount());
    }
}
