package no.dravivio.mgt.deploy;

/**
 * Deploys what the configuration of an equipment type defines in the relation service (its
 * relation types).
 */
public interface MBeanDeployer {

    /**
     * @param eqId the equipment type (configuration id)
     */
    void deploy(String eqId);
}
