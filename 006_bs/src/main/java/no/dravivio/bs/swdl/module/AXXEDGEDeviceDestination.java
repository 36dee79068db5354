/*
 * Models one software-download target on an edge device, a whole device or a card in a slot, by
 * reading and writing attributes of management objects through BSUtil and the ManagementServer.
 * initBankInfo, reached through getFromEq and getSoftware, reads the equipment's software or
 * license inventory into banks and also sets activeBank, switchMoid and partNumber, which
 * getFreeBank and switchBank rely on afterwards. startDownload either switches banks or writes the
 * download request to the device's SwDownload object and hands the entry to StatusPollingThread.
 * getProgress then turns the Progress attribute and the SwdlProgress table into status on that
 * entry. handleNotification counts file-transfer events into currentFilesTransferred, which
 * startDownload resets and getProgress reports.
 */
package no.dravivio.bs.swdl.module;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.bs.swdl.AbstractDestination;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.IDownloadStatus;
import no.dravivio.bs.swdl.SWDownload;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.swdl.StatusPollingThread;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Env;
import no.dravivio.common.msg.AxxException;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;

public  class AXXEDGEDeviceDestination extends AbstractDestination implements NotificationListener
{
	public static final String EDGE_DEVICE_CLASS 				= "no.dravivio.im.AXXEDGE.device.Device";

	public static final String OID_DEVICE = "device";
	/**
	 * Attribute names used on the management objects: ADMIN_BANK is read from inventory rows by
	 * initBankInfo and written by switchBank, while most of the others are keys in the maps that
	 * startDownload, switchBank and restart write with setAttributes.
	 */
	public static final String ADMIN_BANK 		 	= "Adminbank";
	public static final String PROGRESS 		 	= "Progress";
	public static final String PROGRESS_TABLE 		= "SwdlProgress";
	public static final String SWITCH_BANK 			= "SwitchBank";
	public static final String FILE_TYPE 		 	= "FileType";
	public static final String DESTINATION 		 	= "Destination";
	public static final String FROM_IP_ADDRESS 	 	= "FromIPaddress";
	public static final String FILENAME 		 	= "SwdlFileName";
	public static final String RESTART_DATE 		= "RestartDate";
	public static final String RESTART_STATUS 		= "RestartStatus";
	public static final String SLOT_RESTART 		= "ShutdownRestart";
	public static final String PORT_NUMBER 			= "PortNumber";

	public static final String downloadStatusAtt 	= "DownloadStatus";

	public static final int PORT_NA = -1;

	
	/**
	 * Holds when no operational bank has been read. While activeBank has this value, initBankInfo
	 * adds no bank entries for a firmware or software row and switchBank does nothing.
	 */
	protected static final int BANK_NA 				= 9999;

	/**
	 * The pattern comes from the gui.dateformat setting, with a built-in default. It is used only
	 * to render scheduled restart times into status text.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Env.getInstance().getString("gui.dateformat", "yyyy/MM/dd HH:mm:ss"));
	
	protected Env config;
	/**
	 * Rebuilt from scratch by each initBankInfo or initLicenseInfo call. getFreeBank scans these
	 * SoftwareEntry rows, and getFromEq returns this same list object.
	 */
	protected ArrayList banks = new ArrayList();
	protected IDownloadStatus downloadStatus;
	
	/**
	 * Cached list returned by getSoftware. It stays null until the first call and is rebuilt only
	 * on refresh.
	 */
	protected ArrayList software;
	
	public String itemNr;

	/**
	 * Stays -1 unless setConfig finds "key", which gives 1, or "file", which gives 0.
	 */
	protected int licenseType = -1;

	public int type;

	
	protected String[] sourceNames = new String[] { "Network", "Software", "Firmware", "License" };


	/**
	 * When null, the destination is the device itself and initBankInfo reads the device's
	 * inventory. Otherwise it reads the slot's inventory, and restarts are sent to this slot
	 * object.
	 */
	protected MOID slotMoid;
	/**
	 * The inventory row whose AdminBank switchBank rewrites. It is set by initBankInfo only when
	 * an operational bank was found.
	 */
	protected MOID switchMoid;
	
	public int slotNumber;
	public int portNumber;
	
	
	/**
	 * Operational bank number taken from the OperBank attribute. It stays set between calls, so
	 * switchBank uses whatever the last initBankInfo read.
	 */
	protected int activeBank = BANK_NA;

	/**
	 * Set by startDownload from the requested restart mode. It is appended to the success message
	 * in getProgress and then cleared, so it appears only once.
	 */
	protected String restartText = "";
	
	protected String sourceName;
	/**
	 * Reset to 0 by startDownload and raised by handleNotification. getProgress shows the count
	 * while a transfer is running.
	 */
	protected int currentFilesTransferred = 0;
	
	public AXXEDGEDeviceDestination(MOID slot, int slotNumber, int portNumber, String itemNr, int type)
	{
		this.slotMoid = slot;
		this.slotNumber = slotNumber;		
		this.portNumber = portNumber;		
		this.type = type;
		this.itemNr = itemNr;	
		
        // The filter passes only event or alarm notifications whose id is "2.2.1". Any other
        // notification type leaves the id empty and is rejected.
        NotificationFilter filter = new NotificationFilter()
		{
        	private static final long serialVersionUID = -1917037587270113294L;
			Set idSet = new HashSet();			
        	{
        		idSet.add("2.2.1");
        	}
			public boolean match(Notification notification)
			{
				String notifId = "";
				if(notification instanceof EventNotification)
					notifId = ((EventNotification)notification).getEventId();
				else if(notification instanceof AlarmNotification)
					notifId = ((AlarmNotification)notification).getAlarmId();
				
				return idSet.contains(notifId);
			}        	
        };
        ManagementServer mgt = BSUtil.getInstance().getMgtService();
        // Each new instance registers itself, so every destination counts the matching events it
        // receives.
        mgt.addNotificationListener(this, filter, null);
        
	}
	
	/**
	 * Fills banks with one entry per row of the device's FeatureTable, skipping a feature labelled
	 * "bridge" in any letter case. Any exception, such as a missing Features reference or a null
	 * label, is logged and leaves banks with only the entries added before it.
	 */
	protected void initLicenseInfo() 
	{
		try 
		{
			this.banks = new ArrayList();
			String featureAtt = "Feature";
			String featureReleaseAtt = "FeatureRelease";
			String featuresAtt = "Features";
			String featureTableAtt = "FeatureTable";
			
			ManagementServer mgtService = BSUtil.getInstance().getMgtService();			
			
			MOID deviceMoid = this.getDeviceMoid();
			if(deviceMoid!=null)
			{
				AttRef features = (AttRef) mgtService.getAttribute(deviceMoid, featuresAtt);
				AttRef fTable = (AttRef) mgtService.getAttribute(features.getMoid(), featureTableAtt);			
				
				AxxMBTableMBean table = (AxxMBTableMBean)MBeanProxy.createInstance(fTable.getMoid(), mgtService);
				MOID[] rows = table.getRows();
				if(rows!=null&&rows.length>0) 				
				{
					for(int i=0;i<rows.length;i++)
					{
						Map atts = BSUtil.getInstance().getAttributes(rows[i]);
						AxxEnum fenum = (AxxEnum) atts.get(featureAtt);
						String label = fenum.getLabel();
						if(!"bridge".equals(label.toLowerCase()))
						{
							SoftwareEntry sm = new SoftwareEntry();
							sm.setType(9);
							sm.setEditable(false);
							sm.setLocation("On equipment");																
							sm.setName(label);
							String r = atts.get(featureReleaseAtt).toString();
							sm.setVersion(r);
							// release "0" means the feature is not enabled
							if("0".equals(r))
								sm.setStatus(0);
							else
								sm.setStatus(1);
							banks.add(sm);
						}
					}						
				}
			}
			else log.error("Unable to find device object!");
			
		}
		catch(Exception e) {  log.error("Unable to find license information" ,e); }
		
	}
	
	/**
	 * Queries the MBeans of class "device" under this NE's resource id and takes the first match.
	 * It returns null when the query finds nothing.
	 */
	protected MOID getDeviceMoid()
	{
		MOID deviceMoid = null;
		MOID queryMoid = new MOID(null, OID_DEVICE, ne.getResourceId());
		ManagementServer mgtService = BSUtil.getInstance().getMgtService();
		MOIDList list = mgtService.queryMBeans(queryMoid);
		if(list!=null&&list.size()>0)
			deviceMoid = list.getMOID(0);
		
		return deviceMoid;
	}
	
	/**
	 * Follows the device's SwDownload reference to the object that holds the download request and
	 * progress. Any failure is logged and gives null.
	 */
	protected MOID getSWMoid()
	{
		MOID swMoid  = null;
		BSUtil mgtUtil = BSUtil.getInstance();
		String swDownloadAtt = "SwDownload";
		try 
		{ 
			AttRef swDownload = (AttRef) mgtUtil.getAttribute(getDeviceMoid(), swDownloadAtt);
			swMoid = swDownload.getMoid();
		}
		catch(Exception ex) { log.error("Unable to get SWMoid!" , ex); }
		
		return swMoid;
	}
	
	/**
	 * Rebuilds banks. Type 3 delegates to the license reader. For the other types, it scans the
	 * software inventory table for the first row whose SwType equals seekType.
	 */
	private void initBankInfo() 
	{
		try 
		{			
			// Without a slot, type 2 seeks 2, type 1 seeks 1 and type 0 seeks 3. Any other type
			// leaves seekType at 0, so nothing is read. With a slot, the seek value is 1 whatever
			// the type.
			if(type==3)
				initLicenseInfo();
			else {
				
				banks = new ArrayList();
				
				
				BSUtil mgtUtil = BSUtil.getInstance();
				ManagementServer mgtService = mgtUtil.getMgtService();
				
				String swAtt = "Software";
				String physInvAtt = "PhysicalInventory";
				String swTypeAtt = "SwType";
				String opBankAtt = "OperBank";
				String nameAtt = "Name";
				String b1ProdNrAtt = "Bank1productNumber";
				String b1IcsAtt = "Bank1ics";
				String b2ProdNrAtt = "Bank2productNumber";
				String b2IcsAtt = "Bank2ics";
				
				// SwType values in the equipment's software inventory
				int INTFIRMWARE = 1;
				int SOFTWARE = 1;
				int FIRMWARE = 2;
				int NETWORK  = 3;
				int seekType = 0;
				
				
				MOID swMoid;
				
				MOID deviceMoid = this.getDeviceMoid();
				if(deviceMoid!=null)
				{
				
					if(slotMoid==null) 
					{
						//Searching the device's own software inventory
						AttRef physInv = (AttRef) mgtUtil.getAttribute(deviceMoid, physInvAtt);
						AttRef sw = (AttRef) mgtUtil.getAttribute(physInv.getMoid(), swAtt);
						swMoid = sw.getMoid();
						if(type==2) 	seekType = FIRMWARE;				
						else if(type==1) seekType = SOFTWARE;
						else if(type==0) seekType = NETWORK;
					}
					else
					{
						AttRef physInv = (AttRef) mgtUtil.getAttribute(slotMoid, physInvAtt);
						AttRef sw = (AttRef) mgtUtil.getAttribute(physInv.getMoid(), swAtt);
						swMoid = sw.getMoid();
						seekType = INTFIRMWARE;
					}		
					
					// A seekType of 0 skips the table entirely, leaving banks empty.
					if(seekType>0) {
					
						AxxMBTableMBean table = (AxxMBTableMBean)MBeanProxy.createInstance(swMoid, mgtService);
						MOID[] rows = table.getRows();
						if(rows!=null&&rows.length>0) 				
						{
							for(int i=0;i<rows.length;i++)
							{ 			
								try 
								{
									
									AxxEnum swType = (AxxEnum) mgtUtil.getAttribute(rows[i], swTypeAtt);
									
									// A row whose SwType cannot be read throws into the inner
									// catch, is logged and skipped, and the scan goes on to the
									// next row.
									if(swType.value()==seekType)
									{	
										Map atts = mgtUtil.getAttributes(rows[i]);
										if(seekType==NETWORK)
										{	
											SoftwareEntry sm = new SoftwareEntry();
											
											sm.setType(0);
											sm.setStatus(1);
											String seekItemNr = atts.get(b1ProdNrAtt).toString();
											// For example, name "Core ", product "ABC1" and ics
											// "R2" give "Core (ABC1)-R2". With no Bank1ics value
											// this becomes "Core (ABC1)". The result is passed to
											// AXXEDGENEModule for the name and the version.
											String nameString = atts.get(nameAtt).toString().trim()+" ("+seekItemNr+")"+(atts.get(b1IcsAtt)==null ? "" : "-"+atts.get(b1IcsAtt).toString());					
											sm.setName(AXXEDGENEModule.resolveSWName(nameString));      
											sm.setVersion(AXXEDGENEModule.resolveSWVersion(nameString)); 		
											sm.setLocation("On equipment");													
											banks.add(sm);
											// Network rows do not end the scan, so each matching
											// network row adds its own entry.
											continue;
										}
										
										AxxEnum admBank = (AxxEnum) atts.get(ADMIN_BANK);
										AxxEnum opBank = (AxxEnum) atts.get(opBankAtt);
																			
										// Stored in the field, not a local, because switchBank
										// later chooses the other bank from it.
										activeBank = opBank.value();		
										int adminBank = admBank.value();
										
										if(activeBank != BANK_NA)
										{										
											switchMoid = rows[i];
											
											String seekItemNrAtt = null;
											// Any active bank other than 1 is treated as bank 2
											// for the product number lookup.
											if(activeBank==1)
												seekItemNrAtt = b1ProdNrAtt;
											else
												seekItemNrAtt = b2ProdNrAtt;
											
											String seekItemNr = atts.get(seekItemNrAtt).toString();
											if(seekItemNr==null)
												seekItemNr = "";
		
											// Bank 1 gets status 1 when operational, 9 when it is
											// the admin bank but not yet operational, and 0
											// otherwise. Only this bank sets the 2048 feature flag
											// in the last case.
											SoftwareEntry sm = new SoftwareEntry();							
											sm.setType(1);
											String b1ProdNr = atts.get(b1ProdNrAtt).toString();
											String b1Ics = atts.get(b1IcsAtt).toString();
											if("".equals(b1ProdNr))
												sm.setName("<bank is empty>");
											else
											{								
												String swVersionString = "("+b1ProdNr+")-"+b1Ics;
												sm.setVersion(AXXEDGENEModule.resolveSWVersion(swVersionString));           
												if(activeBank==1) 									
												{
													sm.setStatus(1);										
													seekItemNr = atts.get(b1ProdNrAtt).toString();
													sm.setName(atts.get(nameAtt).toString().trim()+" ("+seekItemNr+")");
												}												
												else if(adminBank==1)
												{
													sm.setStatus(9);																					
													sm.setName("("+atts.get(b1ProdNrAtt)+") - Operational on next reset");							
												}											
												else							
												{
													sm.setStatus(0);		
													sm.setFeatures(sm.getFeatures()+2048);	
													sm.setName("("+atts.get(b1ProdNrAtt)+")");
												}
											}							
											sm.setLocation("On equipment");								
											banks.add(sm);
											
											
											
											
											// Bank 2 uses the same rules as bank 1, with type 2
											// instead of 1 and without the feature flag.
											sm = new SoftwareEntry();
											sm.setType(2);
											String b2ProdNr = atts.get(b2ProdNrAtt).toString();
											String b2Ics = atts.get(b2IcsAtt).toString();
											if("".equals(b2ProdNr))
												sm.setName("<bank is empty>");
											else
											{			
												String swVersionString = "("+b2ProdNr+")-"+b2Ics;
												sm.setVersion(AXXEDGENEModule.resolveSWVersion(swVersionString));							
												if(activeBank==2) 			
												{						
													sm.setStatus(1);
													seekItemNr = atts.get(b2ProdNrAtt).toString();
													sm.setName(atts.get(nameAtt).toString().trim()+" ("+seekItemNr+")");
												}												
												else if(adminBank==2)
												{
													sm.setStatus(9);
													sm.setName("("+atts.get(b2ProdNrAtt)+") - Operational on next reset");							
												}											
												else							
												{
													sm.setStatus(0);								
													sm.setName("("+atts.get(b2ProdNrAtt)+")");
												}
											}							
											sm.setLocation("On equipment");							
											banks.add(sm);
											
											// Strips the last two characters of the active bank's
											// product number, so a nine-character number keeps its
											// first seven. A number shorter than two characters is
											// kept as it is.
											if(seekItemNr.length() >= 2)
												seekItemNr = seekItemNr.substring(0, seekItemNr.length()-2);
											this.partNumber = seekItemNr;
										}
										
										// The first firmware or software row with the sought type
										// ends the method, even when its operational bank is
										// unset, so later rows are never examined.
										return;
									}
								}
								catch(Exception e1) 
								{  
									log.warn("Unable to find necessary information" ,e1); 
								}
							}						
						}
						else log.warn("Software Inventory is empty for NE on ip:"+ne.getResourceId());
					}
				}
				else log.error("Unable to find device object!");
			}
		}
		catch(Exception e) 
		{  
			log.error("Unable to find necessary information" ,e); 
		}
		
	}

	/**
	 * Re-reads the equipment every time and returns the banks field itself, not a copy.
	 */
	public ArrayList getFromEq() {
		initBankInfo();
		return banks;
	}

	/**
	 * On refresh or on the first call, it resets currentStatus, clears the shown status and copies
	 * a fresh equipment read. After that, it may start progress tracking for this module.
	 */
	public ArrayList getSoftware(boolean refresh) {
		
		
		if(refresh || software == null)
		{
			currentStatus = 0;
			if(downloadStatus!=null)
				downloadStatus.refreshStatus(null, module.getDownloadModuleId());
		  	software = new ArrayList();
		  
		  	ArrayList l = getFromEq();
		  	if(l!=null)
		  		software.addAll(l);		
		}
		
		//Lets check if we have an active download progress pool for this dest
		if(this.module != null)
		{
			StatusPollingThread pollingThread = StatusPollingThread.getInstance();
			SoftwareEntry statusEntry = pollingThread.getPollingEntry(this.module.getDownloadModuleId());
			// Tracking starts only when neither this module nor any other module of the same NE is
			// already being polled. This prevents a second poller for the same equipment.
			if (statusEntry == null && !pollingThread.hasAnyPollingForThisNE(this.module.getNe()))
			{
				statusEntry = new SoftwareEntry();
				statusEntry.setType(11);
				statusEntry.setModuleId(this.module.getDownloadModuleId());
			
				this.getProgress(statusEntry);	
				
				
				// Polling is added unless the single progress read gave 0, 3, 7 or 2. Otherwise
				// progress is read a second time and fed back directly.
				if(currentStatus!=0 && currentStatus!=3 && currentStatus!=7 && currentStatus!=2)				
				{	//Activate polling
					if(log.isDebugEnabled())
						log.debug("Adding polling-thread...");
					
					pollingThread.addPolling(statusEntry, this.module.getDownloadModuleId(), 3600000L);
				}
				else
				{	//Manually set the last status												
					this.getProgress(statusEntry);
					pollingThread.directFeedback(this.module.getDownloadModuleId(), statusEntry);
				}
			}
		}
		
		
		return software;
	}

	public boolean isFolder() {
		return false;
	}
	
	/**
	 * Returns the first entry with status 0, which is an inactive, non-admin bank from
	 * initBankInfo or a disabled license. For type 2, or when no such entry exists, it returns
	 * null.
	 */
	protected SoftwareEntry getFreeBank()
	{
		if(this.type != 2)
		{
			Iterator i = this.banks.iterator();
			while(i.hasNext())
			{
				SoftwareEntry m = (SoftwareEntry)i.next();
				if(m.getStatusInt() == 0)
					return m;
			}
		}
		
		return null;
	}
	
	/**
	 * Reports failure by returning the exception instead of throwing it. It returns null without
	 * doing anything when no operational bank is known.
	 */
	private Exception switchBank(SoftwareEntry entry, Date resetTime, IDownloadStatus status) 
	{			
		Exception ex = null;
		BSUtil mgtUtil = BSUtil.getInstance();
		
		if(activeBank != BANK_NA)
		{	
			try 
			{
				status.setStatusText(this.module, "Switching to bank '"+(entry.getType())+"'...");				
				entry.setStatus(6);			
				status.setStatusProgress(module, -2);
				status.refreshStatus(entry, module.getDownloadModuleId());								
				
				HashMap switchData = new HashMap();	
				// Always selects the other bank: active 1 gives 2, and any other value gives 1.
				AxxEnum bank = new AxxEnum(activeBank==1 ? 2 : 1);
				switchData.put(ADMIN_BANK, bank);			
				mgtUtil.setAttributes(switchMoid, switchData);
				
				Thread.sleep(3000);
			}
			catch(Exception e) { ex = e; } 
		
			// A failure in the switch step above is kept in ex but does not stop this restart
			// step. A later failure replaces it.
			try
			{				
				// This local variable shadows the field, so the field restartText keeps its value
				// here.
				String restartText = "";
				if(resetTime!=null)
				{
					status.setStatusText(this.module, "Restarting bank '"+(entry.getType())+"'...");				
					entry.setStatus(5);										
					status.refreshStatus(entry, module.getDownloadModuleId());			
					
					if(this.slotNumber==0)
					{
						AttRef ref = (AttRef) mgtUtil.getAttribute(getDeviceMoid(), "Restart");
						MOID restartMoid = ref.getMoid();
						HashMap restartData = new HashMap();
						
						// A device restart uses FileType 3 for type 2 and 2 for every other type.
						int resetType = 2;
						if(this.type==1)
							resetType = 2;
						else if(this.type==2)
							resetType = 3;

						AxxEnum fileType = new AxxEnum(resetType);
						restartData.put(FILE_TYPE, fileType);				
						
						int r = 1;
						// An immediate restart is recognised by matching the time of
						// SWDownload.immediateDate exactly. Any other date is treated as a
						// scheduled time and sent as RestartDate.
						if(resetTime.getTime() == SWDownload.immediateDate.getTime())
						{
							r = 2;
							restartText = "Restart completed! Equipment will be offline for some time.";
						}
						else
						{
							r = 3;
							restartData.put(RESTART_DATE, resetTime);
							restartText = "Restart scheduled to: "+dateFormat.format(resetTime);
						}
						restartData.put(RESTART_STATUS, new AxxEnum(r));				
						try {
							mgtUtil.setAttributes(restartMoid, restartData);
						} 											
						catch(Exception e) { ex = e; }
					}
					else
					{										
						HashMap restartData = new HashMap();
						AxxEnum shRes = new AxxEnum(1);
						restartData.put(SLOT_RESTART, shRes);
						
						try {
							mgtUtil.setAttributes(slotMoid, restartData);
						}
						catch(Exception e) { ex = e; }					
					}
					
					Thread.sleep(3000);
				}
				
				
				// The setAttributes failures above are caught where they happen, so these
				// completion updates still run and the caller sees the failure only through the
				// returned exception.
				status.setStatusText(this.module, "Switch bank completed! "+restartText);
				status.setStatusProgress(this.module, 100);
				
				this.currentStatus = 3;
				entry.setStatus(7);							
				status.refreshStatus(entry, module.getDownloadModuleId());	
			}
			catch(Exception e) { ex = e; }
		}
		
		return ex;
	}
	

	@Override
	public void initDownload(DownloadDataSet dataset) {
		dataset.put("Restart", "");
		if(this.type != 3 && this.type != 0)
			dataset.put("AutoSwitchBank", "");
	}
	
	
	public void startDownload(DownloadDataSet dataset, IDownloadStatus status) {
		boolean switchBank = false;
		// Only a Boolean value counts, so the empty string put by initDownload means no automatic
		// switch.
		Object switchParam = dataset.get("AutoSwitchBank");
		if(switchParam instanceof Boolean)
			switchBank = (Boolean)switchParam;
		
		startDownload((SoftwareEntry)dataset.get("SoftwareEntry"), (Date)dataset.get("Restart"), switchBank, status);
	}
	
	@Override
	public void cancelDownload(DownloadDataSet dataSet) {}
	


	
	/**
	 * A bank entry is switched instead of downloaded. Any other entry has its request written to
	 * the SwDownload object, and the entry is then either marked done or handed to the polling
	 * thread. Every failure ends in the error block at the end.
	 */
	public void startDownload(SoftwareEntry entry, Date resetTime, boolean switchBank, IDownloadStatus status) 
	{
		currentFilesTransferred = 0;
		this.currentStatus = 1;
		
		BSUtil mgtUtil = BSUtil.getInstance();
				
		Exception ex = null;
		String error = null;	
		this.downloadStatus = status;
		
		StatusPollingThread pollingThread = StatusPollingThread.getInstance();
				
		if(entry.isBank()) 
		{
			ex = switchBank(entry, resetTime, status);
			if(ex!=null)
				error = "Switch bank failed!";
		}
		else
		{			
			
			// Non-license types overwrite this status with 17 just below.
			entry.setStatus(3);
												
			String filename = null;
			if(this.type == 3)
			{			
				String text = "Downloading license '"+entry.getName()+"'...";				
				status.setStatusText(this.module, text);
			}
			else
			{
				entry.setStatus(17);
				entry.setAdditionalStatusInfo("Initiating download...");
			}
							
			filename = entry.getActualLocation();
						
			if(error == null)
			{				
				if(entry.isFile() || entry.isZip())
				{
					try 
					{
						HashMap downloadData = new HashMap();
	
						// FileType is the destination type plus one. For example, type 1 sends 2
						// and type 3 sends 4.
						AxxEnum fileType = new AxxEnum(this.type+1);
						downloadData.put(FILE_TYPE, fileType);
						
						AxxEnum destination = new AxxEnum(this.slotNumber);
						downloadData.put(DESTINATION, destination);
						
						if(portNumber!=PORT_NA)
						{
							Integer destPort = new Integer(portNumber);
							downloadData.put(PORT_NUMBER, destPort);
						}					
						
						FileTransferService fts = this.neModule.getFileTransferService();
						// FromIPaddress is derived from the file-transfer server's address and the
						// NE id by getTFTPConnectionAddress.
						String fromIp = getTFTPConnectionAddress(fts.serverIP(), this.ne.getResourceId().getId());
						downloadData.put(FROM_IP_ADDRESS, new IPAddress(fromIp));
						
						downloadData.put(FILENAME, filename);			
						
						this.restartText = "";
						// RestartStatus is 1 with no restart, 2 for the immediate date and 3 for
						// any other date. Only the scheduled case adds RestartDate.
						int r = 1;
						if(resetTime != null)
						{
							if(resetTime.getTime() == SWDownload.immediateDate.getTime())
							{
								r = 2;
								this.restartText = "Restart initiated! Equipment may be offline for some time.";
							}
							else
							{
								r = 3;
								downloadData.put(RESTART_DATE, resetTime);
								this.restartText = "Restart scheduled to: "+dateFormat.format(resetTime);
							}
						}
						downloadData.put(RESTART_STATUS, new AxxEnum(r));
						
						// SwitchBank sends 1 for an automatic switch and 2 otherwise.
						AxxEnum switchB = new AxxEnum(switchBank ? 1 : 2);
						downloadData.put(SWITCH_BANK, switchB);
						
						
						
						// The transfer is registered with the file-transfer service before the
						// request attributes are written to the equipment.
						fts.registerDownload(ne.getResourceId().toString(), DownloadModuleId.typeStrings[this.type], entry.getLocation());				
						mgtUtil.setAttributes(getSWMoid(), downloadData);
						
						
						// With the nopoll setting, the entry is reported as complete at once and
						// no polling is added.
						if(neModule.getConfig().getBoolean("nopoll", false))
						{
							this.currentStatus = 3;
							entry.setStatus(7);	
							entry.setProgress(100);
							entry.setAdditionalStatusInfo("Download Initiated. No status polling. Check tftp and NE logs for progress.");
							pollingThread.directFeedback(this.module.getDownloadModuleId(), entry);
						}
						else
						{
							// Feeds the current state to the poller and waits one second before
							// polling starts.
							pollingThread.directFeedback(this.module.getDownloadModuleId(), entry);					
							try { Thread.sleep(1000); }
							catch(Exception e) {};
										
							pollingThread.addPolling(entry, this.module.getDownloadModuleId());	
						}						
					}
					catch(AxxException e) { ex = e; error = e.getMsg().getMsg(); }
					catch(Exception e) { ex = e;  error = "Software download failed!"; }
				}
				else error = "Download for this type not supported!";
			}				
		}	

		// Every failure path ends here. It sets status 2 and progress -3, pushes the entry to the
		// poller and logs the error with its exception when there is one.
		if(error!=null) 
		{
			this.currentStatus = 2;
			//Put the error into the software entry
			entry.setStatus(2);
			entry.setProgress(-3);
			entry.setAdditionalStatusInfo(error);
			pollingThread.directFeedback(this.module.getDownloadModuleId(), entry);
			
			if(ex!=null)
				log.error(error, ex);
			else
				log.error(error);
		}			
				
	}
	
	private int lastProgress = 0;
	
	/**
	 * Reads Progress and maps it onto the entry: 0 means idle, 100 means finished and is checked
	 * against the progress table, and any other value means running. Every failure ends with
	 * status 2 and a return value of -3.
	 */
	public int getProgress(SoftwareEntry softwareEntry) 
	{		
		int progress = -1;
				
		this.currentStatus = 0;
		
		try {
		
			BSUtil mgtUtil = BSUtil.getInstance();
			
			Object att = this.retryRead(getSWMoid(), PROGRESS, 3, 2000);
			
			// When the read fails but is not an AxxException, including null after every retry
			// failed, the last known progress is reused and currentStatus stays 0.
			if(!(att instanceof AxxInteger ) && !(att instanceof Integer))				
			{
				if( att instanceof AxxException)
				{
					log.error("Unable to read progress!" , ((AxxException)att));
					this.currentStatus = 2;
				}
				else
				{
					String errType = att == null ? "null" : att.getClass().getName();
					log.warn("Unable to read progress. Got"+errType);
					
					progress = lastProgress;
				}
			}
			else
			{
			
				progress = att instanceof AxxInteger ? ((AxxInteger)att).value() : ((Integer)att).intValue();
				this.lastProgress = progress;
				
				if(progress == 0) 
				{
					this.currentStatus = 0;											
					softwareEntry.setStatus(0);
					this.restartText = "";
					softwareEntry.setAdditionalStatusInfo("Idle "+restartText);
				}
				else if(progress == 100)
				{
					try { 
						// At 100, one SwdlProgress row with DownloadStatus 2, or one unreadable
						// row, marks the whole download as failed.
						TableRef progTable = (TableRef) mgtUtil.getAttribute(getSWMoid(), PROGRESS_TABLE);				
						AxxMBTableMBean table = (AxxMBTableMBean)MBeanProxy.createInstance(progTable.getMoid(), mgtUtil.getMgtService());
						MOID[] rows = table.getRows();
							if(rows!=null&&rows.length>0) 				
							{
								for(int i=0;i<rows.length;i++)
								{ 			
									try 
									{				
										AxxEnum swType = (AxxEnum) mgtUtil.getAttribute(rows[i], downloadStatusAtt);
										if(swType.value()==2)
										{
											
											this.currentStatus = 2;
											break;
										}
									}
									catch(Exception ex) 
									{ 
										log.error("Unable to read download status!" , ex); 
										this.currentStatus = 2;
	
									}
								}
							}
							
		
							
							// With no failing row, the message gets the pending restart text once
							// and currentStatus becomes 3.
							if(this.currentStatus != 2)
							{							
								softwareEntry.setStatus(7);														
								softwareEntry.setAdditionalStatusInfo("Download successful! "+restartText);
								restartText = "";
								this.currentStatus = 3;
							}
						}
					catch(Exception e) 
					{
						log.error("Unable to read progress table!" , e);
						this.currentStatus = 2;
					}				
				}
				else 
				{
					softwareEntry.setStatus(3);
									
					this.currentStatus = 1;	
					
					String msg = "Downloading files / preparing for activation.";
					// For example, a count of 3 gives "Downloading files / preparing for
					// activation. (3 files transferred)". A count of 0 adds nothing.
					if(this.currentFilesTransferred>0)
						if(this.currentFilesTransferred==1)
							msg += " (1 file transferred)";
						else
							msg += " ("+this.currentFilesTransferred+" files transferred)";
					
					softwareEntry.setAdditionalStatusInfo(msg);
					softwareEntry.setExtendedProgress(this.currentFilesTransferred);
				}
			}
				
		} catch(Exception e) 
		{ 
			log.error("Unable to read progress!" , e);
			this.currentStatus = 2;
		}		
	
		// All failure branches meet here, so the entry's failure status and the -3 return value
		// are set in one place.
		if(this.currentStatus == 2)
		{
			
			softwareEntry.setStatus(2);
			softwareEntry.setAdditionalStatusInfo("Download failed!");
			progress = -3;
			this.restartText = "";			
		}
		
		softwareEntry.setProgress(progress);
		
		return progress;
	}
	
	/**
	 * Makes up to retries attempts and sleeps for wait milliseconds after each failed one. It
	 * returns the first value read, or null when every attempt throws. With getProgress's
	 * arguments of 3 and 2000, a read that always fails sleeps about 6 seconds in total.
	 */
	private Object retryRead(MOID m, String att, int retries, long wait)
	{
		Object val = null;
		boolean readOk = false;
		for(int read_cnt = 0; read_cnt < retries && !readOk; read_cnt++)
		{
			try
			{
				val = BSUtil.getInstance().getAttribute(getSWMoid(), PROGRESS);
				readOk = true;
			}
			catch(Exception ex)
			{
			}
			
			if(!readOk)
			{
				try { Thread.sleep(wait); } catch(Exception ex) { }
			}				
		}
		
		return val;
	}
	
	public void startUpload(SoftwareEntry module, IDownloadStatus status) 
	{	}
	
	@Override
	public void startUpload(DownloadDataSet ds, IDownloadStatus status) {
	}

	/**
	 * Reads the setting named by sourceName plus ".ltype". Values other than "key" or "file", and
	 * a null config, leave licenseType unchanged.
	 */
	public void setConfig(Env config) {
		this.config = config;
		if(config != null) {
			String type = config.getString(sourceName+".ltype", "none");
			if("key".equals(type)) {
				licenseType = 1;
			} else if("file".equals(type)) {
				licenseType = 0;
			}
		}
		
	}

	public int getLicenceType() {
		return licenseType;
	}

	public Env getConfig(Env config) {
		return  null;
	}

	/**
	 * Slot 0 restarts the whole device through its Restart object, using the same FileType and
	 * RestartStatus rules as switchBank. A card in another slot with port 0 gets ShutdownRestart.
	 * Only the device path returns true.
	 */
	public boolean restart(Date restartTime) 
	{
		BSUtil mgtUtil = BSUtil.getInstance();	
		
		if(slotNumber==0)
		{
			try
			{
				AttRef ref = (AttRef) mgtUtil.getAttribute(getDeviceMoid(), "Restart");
				MOID restartMoid = ref.getMoid();
				
				HashMap restartData = new HashMap();
				
				int resetType = 2;
				
				if(this.type ==2)
					resetType = 3;
				
				int r = 1;
				if(restartTime.getTime() == SWDownload.immediateDate.getTime())
				{	   r = 2;			   
				}
				else
				{	r = 3;		 //scheduled	
					restartData.put(RESTART_DATE, restartTime);
				}
				AxxEnum fileType = new AxxEnum(resetType);
				restartData.put(FILE_TYPE, fileType);	
				restartData.put(RESTART_STATUS, new AxxEnum(r));				
				
				mgtUtil.setAttributes(restartMoid, restartData);
				
				return true;	
			}
			catch(Exception e) 
			{
				log.error("Restart of device failed!", e); 
			}
		}
		else if(portNumber==0)
		{	
			HashMap restartData = new HashMap();
			AxxEnum shRes = new AxxEnum(1);
			restartData.put(SLOT_RESTART, shRes);
			
			try {
				mgtUtil.setAttributes(slotMoid, restartData);
			}
			catch(Exception e) { log.error("Unable to restart card in slot: "+slotNumber, e); }
		}
		else log.warn("Unable to find restrat destination. Slot="+slotNumber+", Port="+portNumber);
		
		return false;
	}

	/**
	 * Counts only events with id "2.2.1". Alarms that pass the filter are ignored here.
	 */
	public void handleNotification(Notification notification, Object handback)
	{
		if(notification instanceof EventNotification)
		{
			EventNotification en = (EventNotification)notification;
			if("2.2.1".equals(en.getEventId()))
				this.currentFilesTransferred++;
		}		
	}
	
	/**
	 * Applies handleNotification to each element in order, so every matching event in the batch
	 * raises the counter.
	 */
	public void handleNotifications(List notifications, Object handback)
	{
		Iterator iter = notifications.iterator();
		while(iter.hasNext())
		{
			handleNotification((Notification)iter.next(), handback);
		}
	}
}
