package no.dravivio.im;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

/**
 * Management interface of EquipmentHolder: the name and label can be set, and the id can only be
 * read.
 */
public interface EquipmentHolderMBean extends Mo {


    /**
     * @return id of this MBean
     */
    public MOID getId();


    /**
     * @return what's my name?
     */
    public String getName();


    /**
     * @param pName what shall I be called?
     */
    public void setName(String pName);


    /**
     * @return a label for the MBean
     */
    public String getUserLabel();


    /**
     * @param pUserLabel a label for the MBean
     */
    public void setUserLabel(String pUserLabel);

}
