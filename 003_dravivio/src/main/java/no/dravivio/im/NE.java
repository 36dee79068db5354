package no.dravivio.im;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * The NE object of the TMN tree ("NE:&lt;ip&gt;"): the address, community, user and type of a
 * network element, and whether it is managed ("Manage": 0 managed, 1 unmanaged). Managing it
 * loads the element under the resource id of its address and relates the element's root to this
 * object (EQ_NE_RELATION, root as parent); unmanaging it removes the element's resource.
 */
public class NE extends DefaultDynamicMBean implements GeneralNEMBean {

    private static final long serialVersionUID = 1L;

    private static Logger log = Logger.getLogger();

    /** Value of Manage for a managed NE. */
    public static final int MANAGED = 0;
    /** Value of Manage for an unmanaged NE. */
    public static final int UNMANAGED = 1;

    /**
     * The attributes the NE object holds for its equipment.
     */
    private static final Set<String> NE_ATTRIBUTES = new HashSet<String>(Arrays.asList(new String[] {
        "IPAddress", "CommunityString", "NewCommunityString", "NEType", "User", "SerialNumber", "Manage",
        "EnableTrapWhenManaged", "DisableTrapWhenUnmanaged", "IPAliases"}));

    public NE(MBeanInfo info) {
        super(info);
    }

    /**
     * @return true when the attribute is one the NE object holds for its equipment
     */
    public static boolean supportAttribute(String name) {
        return NE_ATTRIBUTES.contains(name);
    }

    /**
     * Stores the value and manages (0) or unmanages (any other value) the NE.
     */
    public void setManage(AxxEnum manage) {
        defaultSetObject("Manage", manage);
        if (manage.value() == MANAGED) {
            manage();
        } else {
            unmanage();
        }
    }

    /**
     * Started with the server: manages the NE again when it was managed.
     */
    public void startup() {
        AxxEnum manage = (AxxEnum) getAttribute("Manage");
        if (manage != null && manage.value() == MANAGED) {
            manage();
        }
    }

    public synchronized void manage() {
        String ip = (String) getAttribute("IPAddress");
        if (ip == null) {
            log.error(moid + " has no IPAddress, not managed");
            return;
        }
        RID rid = new RID(ip);
        if (isLoaded(rid)) {
            return;
        }
        String community = (String) getAttribute("CommunityString");
        String user = (String) getAttribute("User");
        String password = (String) getAttribute("Password");
        String neType = (String) getAttribute("NEType");
        MOID root = null;
        try {
            if (neType != null && neType.length() > 0) {
                SnmpProperties props = new SnmpProperties(ip, community);
                root = NeDiscovery.getInstance().load(neType, props, user, password, rid, true);
            } else {
                root = NeDiscovery.getInstance().load(ip, community, user, password, rid);
            }
        } catch (Exception e) {
            log.error("Could not load " + ip + " for " + moid, e);
        }
        if (root == null) {
            log.warn("No equipment loaded for " + moid);
            return;
        }
        try {
            context.getRelationService().createRelation(root.getObjectId() + "<->" + moid.getObjectId(),
                "EQ_NE_RELATION", "parent", root, "child", moid);
        } catch (Exception e) {
            log.error("Could not relate " + root + " to " + moid, e);
        }
    }

    public synchronized void unmanage() {
        String ip = (String) getAttribute("IPAddress");
        if (ip == null) {
            return;
        }
        RID rid = new RID(ip);
        if (!isLoaded(rid)) {
            return;
        }
        try {
            container().deleteMResource(rid);
        } catch (Exception e) {
            log.error("Could not remove the equipment of " + moid, e);
        }
    }

    private boolean isLoaded(RID rid) {
        try {
            return container().getMResource(rid) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static MBeanContainer container() {
        return (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);
    }
}
