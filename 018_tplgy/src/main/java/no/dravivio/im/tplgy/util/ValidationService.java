package no.dravivio.im.tplgy.util;

import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.thread.AxxThread;
import no.dravivio.common.util.Duration;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.common.feedback.BasicMultiStatusFeedback;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

/**
 * This class contains the basic implementation of a periodical Service that validates managed instances.
 */
public abstract class ValidationService extends DefaultBaseService {
	
	/**
	 * <p>This is the logger.</p>
	 */
	protected Logger log;
	
	/**
	 * <p>This is the thread executing the periodic task.</p> 
	 */
	private AxxThread thrd;
	
	/**
     * This is the Constructor.
     * 
     * @param log The Logger.
     */
	public ValidationService(Logger log){
		this.log = log;
	}
	
	/**
	 * This class is the actual implementation. It is started as a thread when the Service is started up.
	 * 
	 * @see Runnable
	 */
	protected class PeriodicScheduling implements Runnable {
		
		/**
		 * <p> This is a switch used for termination of the thread.</p>
		 */
		private boolean terminate = false;
		
		/**
		 * <p>This is the interval.</p>
		 */
		private long interval;
		
		/**
		 * <p>This is the initial sleep time.</p>
		 */
		private long initSleep;
		
		/**
		 * This is the constructor.
		 * 
		 * @param current The interval in milliseconds as a String.
		 * @param sleep The initial sleep in milliseconds as a String.
		 */
		public PeriodicScheduling(String current, String sleep){
			// Long.parseLong(null) also throws NumberFormatException, so a missing interval
			// property falls back to the default with the same warning.
			try{
				interval = Long.parseLong(current);
			}catch(NumberFormatException nfe){
				log.warn(new StringBuilder()
					.append("Unable to parse setting for property '").append(getIntervalProperty()).append("' (value: ").append(current).append(") - please ")
					.append("check your configuration in res/config/NMServer.services.xml\n")
					.append("Defaulting to ").append(getDefaultInterval()).append(" (").append(Duration.asString(getDefaultInterval())).append(").")
					.toString()
				);
				interval = getDefaultInterval();
			}
			
			try {
				// A missing initial-sleep property takes the default without a warning. Only an
				// unparsable value is logged.
				initSleep = null != sleep ? Long.parseLong(sleep) : getDefaultInitialSleep();
			} catch (NumberFormatException nfe) {
				log.warn(new StringBuilder()
					.append("Unable to parse setting for property '").append(getInitialSleepProperty()).append("' (value: ").append(sleep).append(") - please ")
					.append("check your configuration in res/config/NMServer.services.xml\n")
					.append("Defaulting to ").append(getDefaultInitialSleep()).append(" (").append(Duration.asString(getDefaultInitialSleep())).append(").")
					.toString()
				);
				initSleep = getDefaultInitialSleep();
			}
		}
		
		/**
		 * This method is called when the thread is started.
		 * 
		 * @see Runnable
		 */
		public void run(){
			log.info("Starting up with interval " + Duration.asString(interval) + " (" + interval + "ms).");
			try{
				log.debug("Intial sleep: " + Duration.asString(initSleep));
				// The initial sleep happens once, and then each pass validates all objects and
				// sleeps. The terminate flag is checked only after the sleep, so an interrupt
				// during a sleep ends run through the catch below.
				Thread.sleep(initSleep);
				do{
					// validate
					log.debug("Now validating");
					MOIDList objects = getObjects();
					// A single feedback instance is shared by every object in one pass.
					BasicMultiStatusFeedback fb = new BasicMultiStatusFeedback();
					Iterator iter = objects.iterator();
					while(iter.hasNext()){
						MOID m = (MOID)iter.next();
						validate(m, fb);
					}
					
					log.debug("Going to sleep.");
					Thread.sleep(interval);
					log.debug("Waking up.");
				}while(!terminate);
				
				log.debug("Terminating.");
			}
			catch(InterruptedException e){
				log.debug("Terminating after thread interruption.", e);
			}
		}
		
		/**
		 * This method forces the validation of the specified object
		 * 
		 * @param objectMoid The MOID of the object to be validated.
		 * @param fb The feedback instance to be used during validation.
		 */
		public void validate(MOID objectMoid, IMultiStatusFeedback fb){
			// The ManagementServer is looked up on first use. Failures are logged per object, so
			// one failing object does not stop the pass.
			try{
				if(log.isDebugEnabled()){
					log.debug("Validating " + IMUtil.getInstance().getLabel(objectMoid));
				}
				if(null == ms){
					ms = (ManagementServer)ServiceLocator.getInstance().lookup("ManagementServer", true);
				}
				ms.invoke(objectMoid, "validate", new Object[] {fb}, new String[] {IMultiStatusFeedback.class.getName()});
			}catch(SystemException se){
				log.warn("Exception occurred when validating: " + IMUtil.getInstance().getLabel(objectMoid), se);
			}catch(MBeanException e){
				log.warn("Exception occurred when validating: " + IMUtil.getInstance().getLabel(objectMoid), e);
			}
		}
		
		/**
		 * This method fetches the MOIDs that will be validated.
		 * 
		 * @return A MOIDList containing all the MOIDs to be validated.
		 */
		public MOIDList getObjects(){
			log.debug("Getting objects");
			MOIDList rc = new MOIDList();
			IWhere w = getWhere();
			AxxIterator it = null;
			
			try{
				it = getManager().query(getEntityType(), new String[] {"Id"}, w);
				while(it.hasNext()){
					// Rows are fetched in batches of up to 10. The iterator is closed in finally,
					// even when the query or the iteration throws.
					Object[] o = it.next_n(10);
					for(int i = 0;i < o.length;i++){
						AttributeList atts = (AttributeList)o[i];
						rc.add(atts.getValue("Id"));
					}
				}
			}finally{
				if(null != it){
					it.close();
				}
			}
			log.debug("Got " + rc.size() + " objects");
			return rc;
		}
		
		/**
		 * This method is used to terminate the thread.
		 */
		public void terminate(){
			// The flag is set before the interrupt. The interrupt cuts short a current sleep, or
			// makes the next sleep throw at once if it lands during validation.
			this.terminate = true;
			thrd.interrupt();
		}
	}
	
	/**
	 * <p>This is the instance delegating the job of executing the thread.</p>
	 */
	private PeriodicScheduling ps;
	
	/**
	 * <p>This is the interface to the ManagementServer.</p>
	 */
	private ManagementServer ms;
	
	/**
	 * This metod is called when the Service is started.
	 * @see BaseService
	 */
	@Override
	public void startup(){
		// Properties are read once at startup, and the thread is named after the service.
		ps = new PeriodicScheduling(getProperties().getProperty(getIntervalProperty()), getProperties().getProperty(getInitialSleepProperty()));
		thrd = new AxxThread(ps, getName());
		thrd.start();
		
		super.startup();
	}

	/**
	 * This metod is called when the Service is shut down.
	 * 
	 * @see BaseService
	 */
	@Override
	public void shutdown(){
		super.shutdown();
		// Stops the periodic thread after the base shutdown has run.
		ps.terminate();
	}
	
	/**
	 * This method returns the WHERE clause used to query for the MOIDs to validate.
	 * 
	 * @return The WHERE instance to be used.
	 */
	public abstract IWhere getWhere();
	
	/**
	 * This method returns the entity type to be used for the validation.
	 * 
	 * @return An integer uniquely determining the entity type.
	 */
	public abstract int getEntityType();
	
	/**
	 * This method gets the manager to be used for the SDL query that determines which instances will be 
	 * validated by this Service.
	 * 
	 * @return The instance of {@link IEntityDomainManager} that will be used as a target for the query.
	 */
	public abstract IEntityDomainManager getManager();
	
	/**
	 * This method returns the name of the property determining how often this Service will be run.
	 *
	 * @return The name of the property determining the wait between validations.
	 */
	public abstract String getIntervalProperty();
	
	/**
	 * This method returns the name of the property determining the initial wait before the Service will validate.
	 *
	 * @return The name of the property defining the initial sleep time of this Service.
	 */
	public abstract String getInitialSleepProperty();
	
	/**
	 * This method returns the default initial sleep time.
	 *
	 * @return The default initial sleep time.
	 */
	public abstract long getDefaultInitialSleep();
	
	/**
	 * This method returns the default interval to be used by this Service between instance validations.
	 * 
	 * @return The default wait time between instance validations in milliseconds.
	 */
	public abstract long getDefaultInterval();
	
}
