/*
 * Runs once over a subscription's alarm sources and initialises each with a status: 0 when objects
 * match its MOID and access is allowed, 1 when no object matches, 2 when the permission check
 * fails. cleanUp clears the execute flag, which the loop reads before each source and before each
 * init.
 */
package no.dravivio.bs.dyndata;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.Iterator;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.security.AxxAccessController;
import no.dravivio.mgt.security.MBeanPermission;

import org.apache.commons.collections.IteratorUtils;

/**
 *  Perform alarm calculation in a separate thread.
 */
class AlarmCalcTask implements Runnable, ICleanUp {
	
	 private DataSubscription sub = null;
	 /**
	  * Volatile so a cleanUp call from another thread is seen by the running loop.
	  */
	 private volatile boolean execute = true;
	 private ManagementServer mgtServer;
	    
	 public AlarmCalcTask(DataSubscription sub, ManagementServer mgtServer) {
		 this.sub = sub;
		 this.mgtServer = mgtServer;
	 }

	 public void run() {
        if(execute == true) {
	        // Iterate through alarm sources
	        Iterator almSources = IteratorUtils.filteredIterator(
	        		sub.sources(), DynamicDataServiceImpl.almSourcePred);
	        while(almSources.hasNext() && execute) {
	          AlarmNotificationSource source = (AlarmNotificationSource)almSources.next();
	          MOID moid = source.getMoid();
	          // Check if objects matching MOID exist
	          int status = 0;
	          MOIDList moidList = mgtServer.queryMBeans(moid);	
	          if(moidList.size() == 0)
	        	status = 1; // no matching objects
	  
	          // Check security
	          try {
	  	        // The read permission is only checked when a subject is present; otherwise status
	  	        // stays as the query left it.
	  	        if (SubjectUtil.hasSubject()) {
	  		      Permission perm = new MBeanPermission(source.getMoid(),
	  					  "alarm", "read");
	  		      AxxAccessController.getAccessController()
	  		          .checkPermission(perm);
	  	        }
	  	      } catch (AccessControlException e) {
	  	    	// Set after the query result, so a denied permission replaces 1 with 2.
	  	    	status = 2; // no permission to read alarms
	  	      }
	          if(execute)
	        	  source.init(status);
	        }
        }
	 }
	 
	 public void cleanUp() {
		 execute = false;
	 }
}
