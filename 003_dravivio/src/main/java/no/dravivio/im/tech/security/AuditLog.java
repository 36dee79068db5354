package no.dravivio.im.tech.security;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.db.Storage;
import no.dravivio.im.common.fabric.BatchResultIterator;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * The audit log of a network element: the records of the audit log ("auditlog" storage, written
 * for every audited operation) whose object lies on this NE's resource.
 */
public class AuditLog extends DefaultMo implements AuditLogMBean {

    private static final long serialVersionUID = 1L;

    private static Logger log = Logger.getLogger();

    /** The storage of the audit records. */
    private static final String STORAGE_ID = "auditlog";

    /** Records handed out per batch. */
    private static final int BATCH = 20;

    public AxxIterator fetchFilteredLog(NotExprFilter filter) throws MBeanException {
        List<Notification> records = new ArrayList<Notification>();
        try {
            AxxIterator all = Storage.getInstance().query(STORAGE_ID, "sql:" + filter.getFilter());
            try {
            while (all.hasNext()) {
                Notification n = (Notification) all.next();
                MOID source = n.getSource() instanceof MOID ? (MOID) n.getSource() : null;
                if (source != null && moid.getResourceId().equals(source.getResourceId())) {
                    records.add(n);
                }
            }
            } finally {
                all.close();
            }
        } catch (Exception e) {
            log.error("Query '" + filter.getFilter() + "' could not be executed", e);
            throw new MBeanException(e);
        }
        return new BatchResultIterator(records.iterator(), BATCH);
    }
}
