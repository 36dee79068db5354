package no.dravivio.im.common.fabric;

/**
 * Management interface of an entity domain manager MBean.
 */
public interface IEntityDomainManagerMBean extends IEntityDomainManager {
}
