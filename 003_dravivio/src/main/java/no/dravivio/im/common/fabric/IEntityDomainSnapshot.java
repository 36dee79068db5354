package no.dravivio.im.common.fabric;

/**
 * A snapshot of an entity domain that can be queried and managed like the domain itself, reports
 * its age and can be flushed.
 */
public interface IEntityDomainSnapshot extends IQuery, IEntityDomainManager {
    /**
     * @return age of snapshot
     */
    public long getAge();
    public void flush();
}
