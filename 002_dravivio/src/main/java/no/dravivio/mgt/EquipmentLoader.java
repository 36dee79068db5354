package no.dravivio.mgt;

/**
 * Loads the MBeans and relations of an equipment configuration into a resource.
 */
public interface EquipmentLoader {

    /**
     * @param rid the resource, null for the default one
     * @param eqId the id of the equipment configuration
     * @return the root MBean, or null
     */
    MOID load(RID rid, String eqId);
}
