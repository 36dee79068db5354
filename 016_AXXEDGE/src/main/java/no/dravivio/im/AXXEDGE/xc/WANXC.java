/*
 * Models a WAN cross-connect bean whose values are mostly read live from the managed resource
 * rather than stored. Protection drives an SNCP bean's lifecycle: getSncp reads the SNCP id the
 * resource reports, creates that bean through the management server, deletes the one it replaces
 * and caches a reference to it. LCAS channel membership is a byte array held on the VC group found
 * from the A endpoint's slot and port, and getLcasBytes serves both the getter and the setter.
 * Sink and source usage come from the channel bean that getWANVCMOID picks by the A endpoint's
 * layer, with 1 as the fallback value.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.ethernet.VCGroup;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

public class WANXC extends AbstractXC {
    protected final static Logger log = Logger.getLogger();
    protected final static String ATTR_LCAS_MODE = "LcasOperationalMode";
    protected final static String ATTR_SNCP = "Sncp";
    protected final static String XC_USAGE_CONSTRAINT = "GuiXcUsage";

    /**
     * Shared empty reference meaning "no SNCP"; sncp starts out as it and is reset to it whenever
     * protection is off.
     */
    protected final static AttRef nullRef = new AttRef();
    protected AttRef sncp = nullRef;

    public WANXC(MBeanInfo info) {
        super(info);
    }

    public AttRef getSncp() {
        MOID oldSncpMoid = sncp.getMoid();
        AxxEnum protectedTp = (AxxEnum) getAttribute("ProtectedTp");
        // Any ProtectedTp value other than 1 takes the protected branch, and the SNCP id is then
        // read from the resource, not from this bean's cached state.
        if (protectedTp.value() != 1) {
            // Needs protection
            MOID id = getId();
            MOID sncpMoid = (MOID) resource.getAttribute(id, ATTR_SNCP);
            // Work is done only when the resource reports an id that differs from the cached one;
            // an unchanged id returns the cached reference, and a null id leaves the cached
            // reference untouched.
            if (sncpMoid != null && !sncpMoid.equals(oldSncpMoid)) {
                // Get SNCP or create if not found
                if (oldSncpMoid != null) {
                    // Old SNCP has been modified
                    delete(oldSncpMoid);
                }
                // Created before the reference is cached, so a later call with the same id skips
                // both deletion and creation.
                createSNCP(sncpMoid);
                sncp = new AttRef(sncpMoid);
            }
        } else {
            // No protection
            if (oldSncpMoid != null) {
               delete(oldSncpMoid);
            }
            sncp = nullRef;
        }
        return sncp;
    }

    /**
     * An already existing instance counts as success, and other MBean failures are only logged, so
     * getSncp still caches the new reference either way.
     */
    private void createSNCP(MOID sncpMoid) {
        try {
            ManagementServer server = context.getManagementServer();
            server.create(sncpMoid, null, null);
        } catch (InstanceAlreadyExistsException ex) {
            // already found, OK
        } catch (MBeanException e) {
            log.error("Failed creating " + sncpMoid, e);
        }
    }

    public Boolean getLcasChannelStatus() {
        Boolean within = Boolean.FALSE;
        ByteArray array = getLcasBytes();
        if (array.length() > 0) {
            int channel = ((Integer) getAttribute("Channel")).intValue();
            // Channel is 1-based: channel 3 reads index 2. When getLcasBytes returns an array of
            // length 0, the result stays FALSE.
            within = array.get(channel - 1);
        }
        return within;
    }

    public void setLcasChannelStatus(Boolean status) {
        ByteArray array = getLcasBytes();
        if (array.length() > 0) {
            // Get channel status and write to VCG
            int channel = ((Integer) getAttribute("Channel")).intValue();
            // Read-modify-write: the whole array for all channels is written back to the VC group,
            // with only this channel's entry changed.
            array.set(channel - 1, status);
            SPCBKLM sp = getA();
            String index = sp.getSlot() + "." + sp.getPort();
            MOID vcgMoid = new MOID(VCGroup.class.getName(), "vcgroup:" + index, resource.getRID());
            resource.setAttribute(vcgMoid, "LcasChannelStatus", array);
        }
    }

    /**
     * The VC group id is "vcgroup:" plus slot and port, so slot 3 port 2 gives "vcgroup:3.2". A
     * SystemException while reading the mode is treated like LCAS off. Only mode 1 returns the
     * stored array; any other case returns a freshly built ByteArray.
     */
    private ByteArray getLcasBytes() {
        // Get channel status from eos
        SPCBKLM sp = getA();
        String index = sp.getSlot() + "." + sp.getPort();
        MOID vcgMoid = new MOID(VCGroup.class.getName(), "vcgroup:" + index, resource.getRID());
        Integer lcasMode = null;
        try {
            lcasMode = (Integer) resource.getAttribute(vcgMoid, ATTR_LCAS_MODE);
        } catch (SystemException se) {
            // mode unknown, treated as LCAS off
        }
        ByteArray array = null;
        if (lcasMode != null && lcasMode.intValue() == 1) {
            array = (ByteArray) resource.getAttribute(vcgMoid, "LcasChannelStatus");
        } else {
            array = new ByteArray();
        }
        return array;
    }

    public AxxEnum getDirection() {
        // Direction is fixed at value 2 for every WAN cross-connect.
        return new AxxEnum(2, "Direction");
    }

    public AxxEnum getSinkXcUsage() {
        // defaults
        int free = 1;
        Integer sink = null;
        // The default is value 1; it is kept when there is no channel bean, when the read returns
        // null, or when it throws a RemoteException.
        AxxEnum sinkUsage = new AxxEnum(free, XC_USAGE_CONSTRAINT, getContainerId());

        MOID m = null;
        m = getWANVCMOID();
        if (m != null && m instanceof MOID) {
            try {
                sink = (Integer) resource.getAttribute(m, "SinkXcUsage", true);
            } catch (RemoteException re) {
                sink = null;
            }
        }
        if (sink != null) {
            sinkUsage = new AxxEnum(sink.intValue(), XC_USAGE_CONSTRAINT, getContainerId());
        }
        return sinkUsage;
    }

    public AxxEnum getSourceXcUsage() {
        // defaults
        int free = 1;
        Integer source = null;
        // Same fallback as the sink usage: value 1 unless the channel bean returns a value.
        AxxEnum sourceUsage = new AxxEnum(free, XC_USAGE_CONSTRAINT, getContainerId());

        MOID m = null;
        m = getWANVCMOID();
        if (m != null && m instanceof MOID) {
            try {
                source = (Integer) resource.getAttribute(m, "SourceXcUsage", true);
            } catch (RemoteException re) {
                source = null;
            }
        }
        if (source != null) {
            sourceUsage = new AxxEnum(source.intValue(), XC_USAGE_CONSTRAINT, getContainerId());
        }
        return sourceUsage;
    }

    protected MOID getWANVCMOID() {
        MOID wanVCMOID = null;
        String chClass;
        String oidChannel = "vc12Channel:";          // default

        // Layer 1, and any layer value not listed, maps to the VC12 channel class and prefix;
        // layer 2 maps to VC3 and layer 3 to VC4.
        switch (getA().getCbklm().getLayer()) {
            default :
            case 1 :
                chClass =
                        "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
                break;
            case 2 :
                chClass =
                        "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
                oidChannel = "vc3Channel:";
                break;
            case 3 :
                chClass =
                        "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
                oidChannel = "vc4Channel:";
                break;
        }
        // Channels-MOIDs on eos-node is one level below
        String oid = oidChannel + getA().toString().replace('/', '.');
        // The object id is the prefix plus the A endpoint's string form with '/' replaced by '.'.
        // For example, a string form of "3/2/1" at layer 1 becomes "vc12Channel:3.2.1".
        wanVCMOID = new MOID(chClass, oid, resource.getRID());
        return wanVCMOID;
    }


}
