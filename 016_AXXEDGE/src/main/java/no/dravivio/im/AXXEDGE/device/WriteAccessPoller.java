/*
 * Tracks whether this device's user currently has write access and publishes that, along with the
 * EM connection status, as attribute value change notifications. Only in UMA mode, and only if the
 * profile allows it, onCreate starts a looping task on a shared thread pool that repeatedly reads
 * the write-access poll attribute and the EM connection status through the management server. The
 * write-access getter compares each fresh value with the cached writeAccess field and, on a
 * change, flips the write_access feature and emits a CraftConnectionStatus notification. onCreate
 * also schedules one delayed initial notification. onDelete detaches the listener and stops the
 * loop.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.uma.UmaClient;
import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.filter.TypeFilter;

import org.apache.log4j.Category;

public class WriteAccessPoller extends DefaultDynamicMBean implements
		IMC {

	private static final String THREAD_POOL_NAME = "GlobalThreadPool";

	private static final String ATT_CURRENT_WRITE_ACCESS_POLL_ATT = "CurrentWriteAccessPollAtt";

	private static final String ATT_EM_CONNECTION_STATUS =  "EMConnectionStatus";
	
	private static final String ATT_CRAFT_CONNECTION_STATUS = "CraftConnectionStatus";
	
	private static final String EN_CRAFT_CONNECTION_STATUS = "CraftConnectionStatus";
	
	private static final String EN_EM_CONNECTION_STATUS = "EmConnectionStatus";

	private static final String ATT_SHOW_POPUP = "ShowPopup";

	private static final String CN_UMA_EXTENDED = "no.dravivio.il.uma.UmaExtended";
	
	private static Category cat = Category
			.getInstance("im.AXXEDGE.device.WriteAccessPoller");

	/**
	 * Assigned only when onCreate gets past the UMA and enabled checks; otherwise it stays null,
	 * which onDelete checks for.
	 */
	WriteAccessPollerRunnable poller;

	
	/**
	 * Lets onDelete end the polling loop, which plain Runnable cannot do.
	 */
	private interface WriteAccessPollerRunnable extends Runnable {
		public void stop();
	}
	
	
	public WriteAccessPoller(MBeanInfo info) {
		super(info);
	}

	/**
	 * Starts true, so a first poll that also reads true changes nothing and sends nothing.
	 */
	private boolean writeAccess = true; 
	
	private boolean guestUser = false;
	
	/**
	 * Stays false unless onCreate reaches the profile read below.
	 */
	private boolean popupsEnabled = false; 
	
	public void onCreate() {
		super.onCreate();

		// Outside UMA mode no poller, listener or initial notification is set up.
		if (!isUmaMode())
			return;
		
		 if(guestUser= checkGuestUser());
	
		
		// Boolean(String) is true only for "true" in any letter case, so any other value disables
		// polling.
		boolean enabled = new Boolean(ApplicationRunner.getCurrentProfile()
				.getProperty("WriteAccessPoller.Enabled", "true")).booleanValue();
		if (!enabled)
			return;

		// Guest users never get popups
		popupsEnabled = new Boolean(ApplicationRunner.getCurrentProfile()
				.getProperty("WriteAccessPoller.popups.Enabled", "true")).booleanValue() && !guestUser;

		AxxThreadPool tp = AxxThreadPoolFactory.get(THREAD_POOL_NAME);
		// Copied into a final local so the anonymous runnable can capture it.
		final MOID wap = moid;


		poller =
		new WriteAccessPollerRunnable() {


			// Volatile so the write in stop(), made from another thread, is seen by the loop.
			public volatile boolean running = true;

			// The profile value is in seconds, so the default "30" becomes 30000 ms; a non-numeric
			// value throws while onCreate builds this runnable.
			private long pollInterval = new Long(ApplicationRunner
					.getCurrentProfile()
					.getProperty("WriteAccessPoller.Interval", "30"))
					.longValue()
					* 1000;

			public void run() {
				// Read failures and interrupts are only printed, and the loop carries on. Only
				// stop() ends it, and only once the current sleep has finished.
				while (running) {
					try {
						IMLookup.getMS().getAttribute(wap,
								ATT_CURRENT_WRITE_ACCESS_POLL_ATT);
						IMLookup.getMS().getAttribute(wap,
								ATT_EM_CONNECTION_STATUS);
					} catch (OperationException oe) {
						oe.printStackTrace();
					} catch (MBeanException mbe) {
						mbe.printStackTrace();
					}

					try {
						Thread.sleep(pollInterval);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}

			public void stop() {
				running = false;
			}


		};

		tp.invokeLater(poller);

		// Every notification that passes this filter reaches handleNotification, which casts it to
		// EventNotification.
		NotificationHandler handler = context.getNotificationHandler();
		if(handler != null){
			TypeFilter scope = new TypeFilter(9);
			handler.addNotificationListener(this, scope, null);
		}
		try{
		 // Runs before the status values below are captured, so any change it makes to writeAccess
		 // is in the snapshot.
		 IMLookup.getMS().getAttribute(moid, ATT_CURRENT_WRITE_ACCESS_POLL_ATT);
		}catch (OperationException oe) {
            cat.error(oe, oe);
        }
        catch (MBeanException mbe) {
            cat.error(mbe, mbe);
        }
        // These values are fixed now, so the delayed task sends them rather than the state at send
        // time. The local popupsEnabled shadows the field with the same snapshot.
        final AxxEnum craftConnectionStatus = getCraftConnectionStatus();
        final AxxEnum emConnectionStatus = (AxxEnum)getAttribute(ATT_EM_CONNECTION_STATUS);
        final boolean popupsEnabled = this.popupsEnabled;
        Runnable runnable = new Runnable(){
        	public void run(){
        			AttributeList atts = new AttributeList();
                    atts.add(new Attribute(EN_CRAFT_CONNECTION_STATUS, craftConnectionStatus));
                    atts.add(new Attribute(ATT_EM_CONNECTION_STATUS,emConnectionStatus));
                    long seq = SequenceNumberGenerator.getInstance()
                            .getSequnceNumber();
                    AVCNotification avc = new AVCNotification(moid, seq, atts);
                    AttributeList addAtts = new AttributeList();
                    addAtts.add(new Attribute(ATT_SHOW_POPUP, popupsEnabled));
                    avc.addAdditionalInfo(addAtts);
                    // The handler is fetched when the task runs; if there is none, nothing is
                    // sent.
                    WriteAccessPoller.this.notificationListener = context.getNotificationHandler();
                    if (notificationListener != null) 
                        notificationListener.handleNotification(avc, null);
        		}
        };
        tp.invokeLater(runnable,5000);
	}

	public boolean isUmaMode() {

      	// UMA mode means UmaClient reports itself a client of this resource's id.
      	return UmaClient.isClientOf(getId().getResourceId().getId());


	}

	public void onDelete() {
		NotificationHandler handler = context.getNotificationHandler();
		if(handler != null)
			handler.removeNotificationListener(this);

		if (poller != null) 
			poller.stop();
		
	}


	public AxxEnum getCraftConnectionStatus() {
		// Starts at 1, becomes 2 with write access, and a guest is forced back to 1 even when
		// writeAccess is true.
		AxxEnum rc = new AxxEnum(1,EN_CRAFT_CONNECTION_STATUS,getContainerId());
		if(writeAccess)
			rc.setValue(2);
		if(guestUser)
			rc.setValue(1);
			
		
		return rc;
		
		
	}
	
	public boolean getCurrentWriteAccess() {
		
		// Outside UMA mode write access is always reported, whatever the field holds.
		if (!isUmaMode())
		return true;
		else
			return writeAccess;		 
	}
	
	
	/**
	 * Explicit sets never ask for a popup.
	 */
	public void setCraftConnectionStatus(AxxEnum value){
		AttributeList addAtts = new AttributeList();
        addAtts.add(new Attribute(ATT_SHOW_POPUP, false));
		sendAVC(ATT_CRAFT_CONNECTION_STATUS, value, addAtts);
	}
	
	public void setEMConnectionStatus(AxxEnum value){
		// Only the numeric value is kept; it is rewrapped with this MBean's enum name and
		// container id.
		AxxEnum rc = new AxxEnum(value.value(),EN_EM_CONNECTION_STATUS,getContainerId());
		AttributeList addAtts = new AttributeList();
        addAtts.add(new Attribute(ATT_SHOW_POPUP, false));
		sendAVC(ATT_EM_CONNECTION_STATUS, rc, addAtts);
	}
	
	/**
	 * Unlike the poll path, this does not touch the write_access feature.
	 */
	public void setCurrentWriteAccess(boolean writeAccess){
		
		this.writeAccess = writeAccess;
		if(writeAccess){
			setCraftConnectionStatus(new AxxEnum(2));
		}else{
			setCraftConnectionStatus(new AxxEnum(1));
		}
		
	}
	
	
	public boolean getCurrentWriteAccessPollAtt() {
		
		Boolean rc = null;
		try{
			// Any failure, including a wrong type, counts as write access granted.
			rc = (Boolean) resource.getAttribute(moid, ATT_CURRENT_WRITE_ACCESS_POLL_ATT);
		}catch (Exception e) {
			cat.warn(e);
			rc = Boolean.TRUE;
		} 
		
		// Acts only on a change. For example, cached true and read false: the feature is disabled,
		// the NE MBean reruns updateFeatures, and the notification carries AccessLost true.
		if(writeAccess != rc.booleanValue()){
			writeAccess = rc.booleanValue();
			setFeature("write_access", writeAccess);
			 MOID neMoid = IMLookup.getNeMoid(moid.getResourceId());
	            try{
	                IMLookup.getMS().invoke(neMoid,"updateFeatures",null,null);
	            }catch(OperationException e){
	                cat.error(e,e);
	            }catch(MBeanException e){
	                cat.error(e,e);
	            }
	        AttributeList addAtts = new AttributeList();
	        addAtts.add(new Attribute("AccessLost", !writeAccess));
			addAtts.add(new Attribute(ATT_SHOW_POPUP, popupsEnabled));
			sendAVC(ATT_CRAFT_CONNECTION_STATUS,getCraftConnectionStatus(),addAtts);
		}
		
		
		return rc.booleanValue();
	}
	
	
	private void setFeature(String fid, boolean enable){
		// A missing or locked feature is left unchanged without notice.
		FeatureList fl = resource.getFeatures(false);
		if(fl.getFeature(fid)!= null && !fl.getFeature(fid).isLocked())
			resource.setFeatureEnabled(fid,enable); 
		
	}
	
	public AxxEnum getEMConnectionStatus() {
		// Stays 0 unless the UmaExtended MBean exists and its UmaMode is not 2; a failed read is
		// logged and 0 is kept. A notification is sent on every call, so every poll emits one.
		AxxEnum rc = new AxxEnum(0,EN_EM_CONNECTION_STATUS,getContainerId());
		
		
		MOID umaMOID = IMLookup.queryOne(new MOID(CN_UMA_EXTENDED ,
				"UmaExt.Users.device",moid.getResourceId()));

        if(umaMOID != null){
        	
        	Integer umaMode = (Integer) resource.getAttribute(umaMOID, "UmaMode");
            if(umaMode.intValue() != 2)
            	try {
					rc.setValue((Integer) resource.getAttribute(moid,ATT_EM_CONNECTION_STATUS));
				} catch (Exception e) {

					cat.error("Exception :"+e.getMessage());
				} 
        }
		sendAVC(ATT_EM_CONNECTION_STATUS, rc);    
		cat.debug("Sending EMConnectionStatus :"+ rc.toString());
		return rc;
		
	}
	
	
	
	   public void handleNotification(Notification notification, Object handback) {
		        EventNotification event = (EventNotification) notification;

		        String id = ((EventNotification) notification).getEventId();
		        // Neither event changes writeAccess. Each re-sends the current status, only when
		        // the cached state matches the branch. The first sends AccessLost false without a
		        // popup; the second uses the profile popup setting.
		        if (id.equals("2.1.45")) {
		            if (writeAccess) {
		    			AttributeList addAtts = new AttributeList();
		    	        addAtts.add(new Attribute("AccessLost", !writeAccess));
		    	        addAtts.add(new Attribute(ATT_SHOW_POPUP, false));
		    			sendAVC(ATT_CRAFT_CONNECTION_STATUS,getCraftConnectionStatus(),addAtts);

		                // The new Throwable adds a stack trace to the debug log.
		                cat.debug("Event " + event, new Throwable());
		               }
		        } else if (id.equals("2.1.46")) {
		            if (!writeAccess) {
		             	AttributeList addAtts = new AttributeList();
		    	        addAtts.add(new Attribute("AccessLost", false));
		    	        addAtts.add(new Attribute(ATT_SHOW_POPUP, popupsEnabled));
		    			sendAVC(ATT_CRAFT_CONNECTION_STATUS,getCraftConnectionStatus(),addAtts);

		                cat.debug("Event " + event, new Throwable());
		              
		            }
		        }
		    }
	   
	   

		/**
		 * Each call takes a fresh number from the shared sequence generator and looks up the
		 * handler again.
		 */
		private void sendAVC(String name, Object value ,AttributeList additionalAtts){
			AttributeList atts = new AttributeList();
			Attribute attribute = new Attribute(name, value);
			atts.add(attribute);
			long seq = SequenceNumberGenerator.getInstance()
				.getSequnceNumber();
			AVCNotification avc = new AVCNotification(moid, seq, atts);
			avc.addAdditionalInfo(additionalAtts);
			notificationListener = context.getNotificationHandler();
			if (notificationListener != null) 
				notificationListener
					.handleNotification(avc, null);
		}
	   
	   
	   private boolean checkGuestUser(){
		   boolean rc = false;
		   // Follows Device, then Users, UmaExt and UmaCurrentUser to the Category. With no
		   // Device, or on a management error (printed), the result stays false.
		   MOID moid = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.Device",null, this.moid.getResourceId()));
	       try{
	           if(moid != null){
	               moid = ((AttRef)IMLookup.getMS().getAttribute(moid,"Users")).getMoid();
	               moid = ((AttRef)IMLookup.getMS().getAttribute(moid,"UmaExt")).getMoid();
	               moid = ((AttRef)IMLookup.getMS().getAttribute(moid,"UmaCurrentUser")).getMoid();
	               // This local cat shadows the class logger inside this block.
	               AxxEnum cat = (AxxEnum)IMLookup.getMS().getAttribute(moid,"Category");
	               // Category 4 is the guest user
	               if(((Integer)cat.getValue()).intValue() == 4){

	                   
	            	   rc=true;
	               }
	                
	           }
	        }catch (OperationException e) {
	            e.printStackTrace();
	        }
	        catch (MBeanException e) {
	            e.printStackTrace();
	        }
		   
		   return rc;
	   }
	   
	   
	
}
