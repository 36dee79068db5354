package no.dravivio.im.AXXEDGE.management;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.ContainerUtil;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.TableRef;

/**
 * Implementation of logic for DCC stuff.
 * This class implements logic for the IP address.
 */

public class DCC extends no.dravivio.im.AXXEDGE.sdh.DCC {
    protected TableRef ipAddress = null;
    private TableRef ipAddressPpp = null;
    private TableRef ipAddressOsi = null;
    protected static final String ATTR_IPADDRESS      = "IpAddress";
    protected static final String ATTR_IFINDEX        = "IfIndex";
    private static final String [] IP_ATTLIST = {"MspUsage", "IpEncapsulation", "Mode"};

    /**
     * Constructor
     */
    public DCC(MBeanInfo info) {
        super(info);
    }

    /**
     * Return a reference to the IP object.
     * This method handles manipulation of the OID to find the correct
     * IP address for the various PPP DCC modes.
     */
    public TableRef getIpAddress() {
        // get MspUsage, IpEncap... and DccMode.
        AttributeList list = resource.getAttributes(moid, IP_ATTLIST);
        int mspUsage    = ((Integer)list.getAttribute("MspUsage").getValue()).intValue();
        int lDccIpEncap  = ((Integer)list.getAttribute("IpEncapsulation").getValue()).intValue();
        int lDccMode      = ((Integer)list.getAttribute("Mode").getValue()).intValue();

        // are we working in PPP IP mode ?
        if (mspUsage == 3 &&
            lDccIpEncap == 2 &&
            lDccMode == 2) {
            // Each of the three references is resolved once and then cached. A later mode change
            // selects another cache, but a cached reference is never refreshed.
            if (ipAddressPpp == null) {
                String newOid = moid.getObjectId().getId();
                // The instance part after the first ':' is replaced by the interface index, e.g.
                // "x:5" with getIfIndex() 12 becomes "x:12". Without a ':' the whole id is
                // replaced.
                newOid = newOid.substring(0, newOid.indexOf(":") + 1) + getIfIndex();
                MOID newMoid = new MOID(moid.getClassname(), newOid, moid.getResourceId());
                newMoid = (MOID)resource.getAttribute(newMoid, ATTR_IPADDRESS);
                ipAddressPpp = new TableRef(newMoid);
            }
            return ipAddressPpp;
        // Are we working in OSI mode ?
        } else if (lDccMode == 3) {
            if (ipAddressOsi == null) {
                String newOid = moid.getObjectId().getId();
                // OSI mode always uses the fixed index 1001.
                newOid = newOid.substring(0, newOid.indexOf(":") + 1) + "1001";
                MOID newMoid = new MOID(moid.getClassname(), newOid, moid.getResourceId());
                newMoid = (MOID)resource.getAttribute(newMoid, ATTR_IPADDRESS);
                ipAddressOsi = new TableRef(newMoid);
            }
            return ipAddressOsi;
        // none of the above: use standard address.
        } else {
            if (ipAddress == null) {
                String newOid = moid.getObjectId().getId();
                // Here IfIndex is read from the device for this MO instead of through
                // getIfIndex().
                newOid = newOid.substring(0, newOid.indexOf(":") + 1) + resource.getAttribute(moid, ATTR_IFINDEX);
                MOID newMoid = new MOID(moid.getClassname(), newOid, moid.getResourceId());
                newMoid = (MOID)resource.getAttribute(newMoid, ATTR_IPADDRESS);
                ipAddress = new TableRef(newMoid);
            }
        }
        return ipAddress;
    }

    /**
     * Called when this MO is deleted.
     */
    @Override
    public void onDelete() {
        // Parent cleanup runs first. Only IP references that were resolved are non-null and
        // deleted.
        super.onDelete();
        ManagementServer server = context.getManagementServer();
        if (ipAddress != null) {
            ContainerUtil.delete(server, ipAddress.getMoid());
        }
        if (ipAddressPpp != null) {
            ContainerUtil.delete(server, ipAddressPpp.getMoid());
        }
    }

}
