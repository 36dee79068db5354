package no.dravivio.bs.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.db.Storage;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.audit.AuditFunction;
import no.dravivio.mgt.audit.AuditLog;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * This mbean serves up the records and audited functions of the audit log
 */
public class Audit extends DefaultMo implements AuditMBean {
    /**
     * The core <code>Logger</code> service.
     */
	private static Logger log = Logger.getLogger();

	/**
	 * The storage id used to retrieve this storage.
	 */
	private static final String STORAGE_ID = "auditlog";

	/**
	 * MBEan method
	 * @throws MBeanException if the query could not be executed
	 */
	public AxxIterator getAuditRecords(NotExprFilter filter)
	        throws MBeanException {
		try {
            return Storage.getInstance().query(STORAGE_ID, "sql:" + filter.getFilter());
		}
		catch (Exception e) {
			log.error("Query '" + filter.getFilter() + "' could not be executed", e);
			throw new MBeanException(e);
		}
	}
	
    /**
     * MBean method.
     * Get a list of Strings showing all the functions being audited
     */
    public List getFunctionSet() throws MBeanException {
        
        Map funcMap = AuditLog.getInstance().getFunctions();
        //create a new list to return, sorted below
        List l = Collections.synchronizedList(new ArrayList(funcMap.size()));

        //collect the names of the audited functions
        Iterator iter = funcMap.values().iterator();
        while(iter.hasNext()) {
            AuditFunction af = (AuditFunction)iter.next();
            String funcName = af.getFunction();
            l.add(funcName);
        }            

        Collections.sort(l);
            
        return l;
    }
		
}
