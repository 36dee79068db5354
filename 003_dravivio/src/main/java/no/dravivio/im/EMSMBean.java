package no.dravivio.im;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;

/**
 * Management interface of EMS. addEquipment returns null when nothing was added, and
 * removeEquipment returns false on any failure. EmsVersion and Type can only be read.
 */
public interface EMSMBean extends Mo {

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


    /**
     * @return who's my master
     */
    public String getOwner();


    /**
     * @param pOwner who's my master
     */
    public void setOwner(String pOwner);


    /**
     * @return the EmsVersion
     */
    public String getEmsVersion();


    /**
     * @return the EMS type
     */
    public String getType();


    /**
     * Add a new equipment
     * 
     * @param ipNo -
     *           the ip number
     * @return the equipment moid
     */
    public MOID addEquipment(String ipNo);


    /**
     * Remove a existing equipment
     * 
     * @param equipmentId - the equipment to remove
     * @return true if successfull, false otherwise
     */
    public boolean removeEquipment(RID equipmentId);

}
