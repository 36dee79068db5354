package no.dravivio.im;

import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

/**
 * createDomain rejects null or empty ids and returns null for the default domains.
 */
public interface AXXTMNMBean {

    /**
     *
     * @param user username
     * @param community community
     * @param ip ip of Equipment
     */
    public MOID connect(String user, String community, String ip);

    public String getProdName();

    /**
     * @param domainId new domain id
     */
    public MOID createDomain(String domainId) throws OperationException, MBeanException;
}
