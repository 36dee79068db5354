package no.dravivio.im;

import java.io.Serializable;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.SnmpEqLoader;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.relation.RelationService;

/**
 * Managed object for an EMS; equipment added through it is related to it as children. context and
 * resource are transient, so after deserialization they stay null until setContext runs again.
 * owner, emsVersion and type start with fixed defaults, and emsVersion and type have no setters
 * here.
 */
public class EMS extends DefaultMo implements EMSMBean, Serializable {

    protected transient ManagedResource resource = null;
    protected transient MBeanContext context = null;

    protected MOID id;
    protected String name;
    protected String userLabel;
    protected String owner = "NO OWNER";
    protected String emsVersion = "2.0";
    protected String type = "GOODGUY";


    /**
     * Creates a new EMS object.
     */
    public EMS() {
        super();

    }


    /**
     * @return the id
     */
    public MOID getId() {
        return id;
    }


    /** Sets the id.
     * 
     * @param id The id to set
     */
    public void setId(MOID id) {
        this.id = id;
    }


    /**
     * Sets the context and the resource it holds.
     * 
     * @param ctx the context
     */
    public void setContext(MBeanContext ctx) {
        // ctx must not be null; resource keeps what ctx returned at this call.
        context = ctx;
        resource = ctx.getResource();
    }


    /**
     * Add a new equipment
     * 
     * @param ipNo -
     *           the ip number
     * @return the equipment moid
     */
    public MOID addEquipment(String ipNo) {
        // Returns the loaded equipment's MOID, or null if it already exists, the SNMP load gives
        // nothing, or the relation cannot be created. This EMS's id becomes the parent of the
        // relation, so setId must have been called first.
        ServiceLocator locator = ServiceLocator.getInstance();

        ManagementServer mServerHome = (ManagementServer)locator.lookup("ManagementServer", false);
        RelationService relationservice = (RelationService)locator.lookup("RelationService", false);
        // Check if it exists already
        RID qrid = new RID(ipNo);
        MOIDList ids = mServerHome.queryMBeans(new MOID(null, null, qrid));
        // Any MBean found for this resource id counts as existing, so a second call with the same
        // ipNo returns null before any SNMP load.
        if (ids.size() != 0) {
            return null;
        } else {

            /*
             * Load the equipment over SNMP and relate it to this EMS. The EMS has the
             * role parent and the equipment the role child.
             */
            SnmpProperties prop = new SnmpProperties(ipNo, "public");
            SnmpEqLoader snmpLoader = new SnmpEqLoader(prop, new RID(ipNo));
            MOIDList parentList = new MOIDList();
            snmpLoader.setParents(parentList);

            MOID eqMres = snmpLoader.load();
            if (eqMres == null)
                return null;

            try {
                // The relation name is "EMS-ManagedElement" followed by ipNo, e.g.
                // "EMS-ManagedElementX" for ipNo "X", giving one name per equipment address.
                relationservice.createRelation("EMS-ManagedElement" + ipNo, "EMS-ManagedElement", "parent", id, "child",
                                                 eqMres);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;

            }

            return eqMres;

        }


    }


    /**
     * Remove a existing equipment
     * 
     * @param equipmentId
     * @return true if removed, false otherwise
     */
    public boolean removeEquipment(RID equipmentId) {
        // Any exception from the container gives false, and nothing is logged.
        ServiceLocator locator = ServiceLocator.getInstance();
        MBeanContainer mbC = (MBeanContainer)locator.lookup("MBeanContainer", true);

        try {
            mbC.deleteMResource(equipmentId);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * @return what's my name?
     */
    public String getName() {
        return name;
    }


    /**
     * @param pName The name to set.
     */
    public void setName(String pName) {
        name = pName;
    }


    /**
     * @return Returns the userLabel.
     */
    public String getUserLabel() {
        return userLabel;
    }


    /**
     * @param pUserLabel The userLabel to set.
     */
    public void setUserLabel(String pUserLabel) {
        userLabel = pUserLabel;
    }


    /**
     * @return Returns the owner.
     */
    public String getOwner() {
        return owner;
    }


    /**
     * @param pOwner The owner to set.
     */
    public void setOwner(String pOwner) {
        owner = pOwner;
    }


    /**
     * @return the EmsVersion
     */
    public String getEmsVersion() {
        return emsVersion;
    }


    /**
     * @return the EMS type
     */
    public String getType() {
        return type;
    }


}
