package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.MacAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.TableRef;

/**
 * MBean Interface for class Bridge
 *
 */
public interface BridgeMBean extends Mo {
    /**
     * This method returns the number of VLANs that are instantiated in
     * the node.
     * @return the number of VLANs.
     */
    public Integer getNumberOfVlans();

    /**
     * Attribute getter:
     * The address of the bridge.
     * @return The address of the bridge.
     */
    public MacAddress getBridgeAddress();

    /**
     * Attribute getter:<br>
     * The type of the bridge.
     *
     * @return an AxxEnum corresponding to the bridge type
     */
    public AxxEnum getBridgeType();

    /**
     * Attribute Getter:<br>
     * The Timeout in seconds for aging out dynamically learned forwarding
     * information.
     *
     * @return the aging time in seconds
     */
    public Integer getForwardingTableAgingTime();

    /**
     * Attribute setter:<br>
     * The Timeout in seconds for aging out dynamically learned forwarding
     * information.
     *
     * @param a - the aging time in seconds
     */
    public void setForwardingTableAgingTime(Integer a);

    /**
     * Attribute getter:<br>
     * This is the maximum number of Unicast MAC addresses that will be kept in
     * the bridge's forwarding table.
     *
     * @return the number of entries in the forwarding (MAC address) table
     */
    public Integer getBridgeForwardingMaxEntries();

    /**
     * Attribute getter:<br>
     * This is the maximum number of Unicast MAC addresses that will be kept in
     * the bridge's forwarding table (after reset/restart).
     *
     * @return the number of entries in the forwarding (MAC address) table
     */
    public Integer getBridgeForwardingMaxEntriesAfterReset();

    /**
     * Attribute setter:<br>
     * This is the maximum number of Unicast MAC addresses that will be kept in
     * the bridge's forwarding table (after reset/restart).
     *
     * @param a - the number of entries in the MAC address table
     */
    public void setBridgeForwardingMaxEntriesAfterReset(Integer a);

    /**
     * Attribute Getter:<br>
     * Makes a reference to the BridgePort class's table BridgePortStatistics
     *
     * @return BridgePortStatistics TableRef
     */
    public TableRef getBridgePortStatistics();

    /**
     * Attribute Getter:<br>
     * Makes a reference to the UnicastForwarding's table "UnicastTable"
     *
     * @return UnicastTable TableRef
     */
    public TableRef getUnicastForwarding();

    /**
     * Attribute Getter:<br>
     * Makes a reference to the MacMulticast class.
     *
     * @return a AttRef corresponding to the MacMulticast class's MBean
     */
    public AttRef getMacMulticast();

    /**
     * Attribute Getter:<br>
     * Makes a reference to the SpanningTree class.
     *
     * @return a AttRef corresponding to the SpanningTree class's MBean
     */
    public AttRef getSpanningTree();

    /**
     * Attribute Getter:<br>
     * Makes a reference to the RapidSpanningTree class.
     *
     * @return a AttRef corresponding to the RapidSpanningTree class's MBean
     */
    public AttRef getRapidSpanningTree();

    /**
     * Attribute Getter:<br>
     * Makes a reference to the TrafficControl class.
     *
     * @return a AttRef corresponding to the TrafficControl class's MBean
     */
    public AttRef getTrafficControl();

    /**
     * Attribute Getter:<br>
     * Makes a reference to the VlanType class.
     *
     * @return a AttRef corresponding to the VlanType class's MBean
     */
    public AttRef getVlanType();

    /**
     * Attribute Getter:<br>
     * Makes a reference to the Qos class.
     *
     * @return a AttRef corresponding to the Qos class's MBean
     */
    public AttRef getQos();

    /**
     * Operation add:<br>
     * Operation needed for adding the Bridge class's objects
     * (e.g. VLANs, Qoss, etc.).
     *
     * @param c class name of the object to be added
     * @param a AttributeList for the object to be added
     *
     * @return the MOID of the new object
     */
    public MOID add(String c, AttributeList a);

    /**
     * Operation delete:<br>
     * Operation needed for deleting the Bridge class's objects
     * (e.g. VLANs, Qoss, etc.).
     *
     * @param m MOID of the object to be deleted
     */
    public void delete(MOID m);
}
