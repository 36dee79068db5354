package no.dravivio.mgt.poll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.notification.AVCNotification;

import org.quartz.JobDetail;

/**
 * The PollSubscriptionDetails object encapsulates information about all poll list entires 
 * for a polling interval.
 */
public class PollSubscriptionDetails extends JobDetail
{
  /**
   * Keys of the map returned by handleAVC.
   */
  public static final String MOID = "POLL_ENTRY_MOID";
  public static final String INTERVAL = "POLL_ENTRY_INTERVAL";
  public static final String ATTRIBUTE = "POLL_ENTRY_ATTRIBUTE";
  
  private static final long serialVersionUID = 7438980880937126926L;
  
  // Instance variables
  private LinkedHashMap intervalEntryMap = new LinkedHashMap(); // Maps polling interval to array entry list
  private String id = null;
  
  /**
   * Constructor.
   */
  public PollSubscriptionDetails()
  {
  }
  
  /**
   * Job name is the id and job group is the interval. The given list becomes the entry list for
   * that interval, and the job class is always PollSubscription.
   */
  public PollSubscriptionDetails(String id,String interval,ArrayList pollEntrySet,Class clazz)
  {
    setId(id);
    setName(id);
    setGroup(interval);
    setEntries(interval,pollEntrySet);
    setJobClass(PollSubscription.class);
  }
  
  /**
   * Add a poll entry to the entry list.
   * 
   * @param moid
   * @param attName
   */
  public PollEntry addEntry(MOID moid,String attName,String sourceId,boolean reportOnlyChanges)
  {
    // Validate parameters
    if (moid == null)
      throw new IllegalArgumentException("MOID reference can not be null");
    if (attName == null)
      throw new IllegalArgumentException("Attribute name can not be null");
    
    // Find configured poll interval - Default interval if not configured. If no configured Default get default interval.
    String interval = getInterval(moid,attName);
    // No per-attribute setting was found, so use the equipment type's "default" entry, or 30000 ms
    // if that is absent.
    if (interval == null)
      interval = getDefaultPollInterval(moid); // Get the default poll interval for this managed object
    
    // Create polling job entry
    ArrayList pollEntryList = (ArrayList) intervalEntryMap.get(interval);
    // The first entry for an interval creates its list. Putting an existing list back keeps its
    // original position in the LinkedHashMap.
    if (pollEntryList == null)
      pollEntryList = new ArrayList();
    PollEntry entry = new PollEntry(moid,attName,sourceId,interval,reportOnlyChanges);
    pollEntryList.add(entry);
    intervalEntryMap.put(interval,pollEntryList); // Replace previous
    return entry;
  }
  
  /**
   * Finds the default poll interval for a managed object in milliseconds.
   * @param moid Managed object
   * @return The default polling interval
   */
  private String getDefaultPollInterval(MOID moid)
  {
    ConfigManager cmgr = ConfigManager.Default.lookup();
    ManagementServer mgt = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer",true);
    ConfigContainer container = cmgr.getContainer("pollconfig",mgt.getEquipmentType(moid.getResourceId()),true);
    // The "default" value is used as configured, so it must already be in milliseconds, unlike
    // per-attribute entries.
    String interval = (container != null)? (String) container.get("default") : null; 
    if (interval == null)
      interval = "30000"; // Default default polling interval : 30 seconds
    return interval;
  }

  /**
   * Finds a the polling interval for an attribute of a managed object. The first entry found will overwride 
   * any super class entries. If no configured entry is found null is returned.
   * @param moid Managed object
   * @param attName Attribute name
   * @return The polling interval for this attribute or null if not found.
   */
  private String getInterval(MOID moid,String attName)
  {
    ConfigManager cmgr = ConfigManager.Default.lookup();
    ManagementServer mgt = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer",true);
    ConfigContainer container = cmgr.getContainer("pollconfig",mgt.getEquipmentType(moid.getResourceId()),true);
    String interval = null;
    // With no container, null is returned and the caller falls back to the default interval.
    if (container != null)
    {
      // Per-class entries map attribute name to an interval in seconds. The object's own class is
      // checked first, then its ancestors in set order, and the first hit wins.
      HashMap map = (HashMap) container.get(moid.getClassname());
      interval = (map != null)? (String) map.get(attName) : null;
      Set ancestors = mgt.getAncestors(moid.getClassname());
      Iterator iter = ancestors.iterator();
      // Find configured interval
      while (iter.hasNext() && interval == null)
      {
        String clazz = (String) iter.next();
        map = (HashMap) container.get(clazz);
        interval = (map != null)? (String) map.get(attName) : null;
      }        
    }
    // Appending "000" turns seconds into milliseconds as text, e.g. "15" becomes "15000".
    return (interval == null)? null : interval + "000"; // Return configured interval in millisec
  }

  public void cleanup()
  {
    intervalEntryMap.clear();
  }
  
  /**
   * Returns the live map, so changes made by the caller affect this job's entries.
   */
  public LinkedHashMap getAllEntries()
  {
    return intervalEntryMap;
  }

  public ArrayList getEntries(String interval)
  {
    return (ArrayList) intervalEntryMap.get(interval);
  }
  
  public void setEntries(String interval,ArrayList list)
  {
    intervalEntryMap.put(interval,list);
  }
  
  public void setId(String id) 
  {
    this.id = id;
  }
  
  public String getId() 
  {
    return id;
  }
  
  /**
   * Handle an AVC notification with this subscription. Locates the attribute that 
   * is reported and makes sure that this poll subscription contains that object
   * and attribute, and then returns a map with the MOID, attribute and interval.
   * 
   * @param avc AVC notification
   * @return Map with the MOID, attribute and interval for the MBean and Attribute that generated the AVC if found or null if not found.
   */
  public Map handleAVC(AVCNotification avc)
  {
    MOID moid = (MOID) avc.getSource(); // AVC managed object
    AttributeList attList = avc.getAttributeList();
    Iterator iterator = attList.iterator();
    while (iterator.hasNext())
    {
      Attribute att = (Attribute) iterator.next();
      Iterator it = intervalEntryMap.keySet().iterator();
      while (it.hasNext())
      {
        String interval = (String) it.next();
        ArrayList list = (ArrayList) intervalEntryMap.get(interval);
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
          PollEntry pollEntry = (PollEntry) iter.next();
          // A match needs both MOID equality and the same attribute name.
          if (pollEntry.getMoid().equals(moid) && pollEntry.getAttName().equals(att.getName()))
          {
            if (Logger.getLogger().isDebugEnabled())
              Logger.getLogger().debug("AVC : " + moid.toString() + " Attribute " + att.toString());
            // Return results in a map
            Map map = new HashMap();
            map.put(MOID,pollEntry.getMoid());
            map.put(ATTRIBUTE,att);
            map.put(INTERVAL,interval);
            return map;
          }
        }
      }
      
    }
    return null;
  }
  

}
