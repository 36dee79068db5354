package no.dravivio.im.mgttable;

import java.sql.Connection;

import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;

/**
 * The SQL gateway of the server (object id "SQLGW"): JDBC access to the management information,
 * e.g. for reports.
 */
public interface SQLGWMBean extends Mo {

    /**
     * A connection whose tables hold the management information of a resource. The caller closes
     * it.
     *
     * @param rid the resource (NE); null for the server's own resource
     * @throws MBeanException when no connection can be made
     */
    Connection getConnection(RID rid) throws MBeanException;
}
