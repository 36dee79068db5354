package no.dravivio.im.tech.security;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Management interface of the audit log of a network element.
 */
public interface AuditLogMBean extends Mo {

    /**
     * The audit records (AuditRecordNotifications) of the NE the filter selects.
     */
    AxxIterator fetchFilteredLog(NotExprFilter filter) throws MBeanException;
}
