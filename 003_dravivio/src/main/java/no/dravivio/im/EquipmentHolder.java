package no.dravivio.im;

import java.io.Serializable;

import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * Managed object holding a name and a user label. context and resource are transient, so they are
 * null after deserialization until setContext runs again.
 */
public class EquipmentHolder extends DefaultMo implements EquipmentHolderMBean, Serializable {

    protected transient ManagedResource resource = null;
    protected transient MBeanContext context = null;

    protected MOID id;
    protected String name;
    protected String userLabel;


    /**
     * Creates a new EquipmentHolder object.
     */
    public EquipmentHolder() {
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

}
