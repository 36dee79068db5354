/*
 * Holds the attribute names, feature name and table IDs that the VLAN client passes to management
 * lookups. Compound names join their parts with '.', so VLANMAXENTRIES is
 * "VlanType.VlanMaxEntries" and GVRPVLANMAXENTRIES is "VlanType.Gvrp.GvrpVlanMaxEntries".
 */
package no.dravivio.client.appl.vlan;

public class VLANConstants {
    public static final String VLANTYPE = "VlanType";
    public static final String VLANTYPEAFTERRESET = "VlanTypeAfterReset";
    public static final String VLANPORT = "VlanPort";
    public static final String GVRP = "Gvrp";
    public static final String GVRP_FEATURE = "gvrp";
    public static final String GVRPPORT = "GvrpPort";
    public static final String GVRPENABLE = "GvrpEnable";
    public static final String EUDP = "EthernetDefinedProtocol";
    public static final String VLANMAXENTRIES = VLANTYPE + '.' + "VlanMaxEntries";
    public static final String VLANMAXENTRIESAFTERRESET = VLANTYPE + '.' + "VlanMaxEntriesAfterReset";
    public static final String GVRPVLANMAXENTRIES = VLANTYPE + '.' + GVRP + '.' + "GvrpVlanMaxEntries";
    public static final String GVRPVLANMAXENTRIESAFTERRESET = VLANTYPE + '.' + GVRP + '.' + "GvrpVlanMaxEntriesAfterReset";
    public static final String GVRPPORTCONSTRAINTS = "no.dravivio.im.AXXEDGE.bridge" + '.' + "GVRPPort";

    /*
* VLan Provider
*/
    public static final String QINQ = "QinQ";
    /**
     * QinQPanel_L1L2 reads these two as table attributes under the object that the QINQ attribute
     * reference points to.
     */
    public static final String QINQ_L1 = "Layer1Port";
    public static final String QINQ_L2 = "Layer2Port";

    /*
 * Table IDs
 */
    public static final String PROVIDERVLAN = "ProviderVlan";
    public static final String VLANTABLE = "VLAN";
}
