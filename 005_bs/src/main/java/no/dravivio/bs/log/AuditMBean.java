package no.dravivio.bs.log;

import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Management interface of the audit log (MBean "AuditLog").
 */
public interface AuditMBean extends Mo {

    /**
     * The audit records the filter selects.
     */
    AxxIterator getAuditRecords(NotExprFilter filter) throws MBeanException;

    /**
     * The names of the audited functions, sorted.
     */
    List getFunctionSet() throws MBeanException;
}
