/*
 * Abstract equipment bean that builds a display label from the equipment's Location attribute and
 * exposes its IP interfaces. getLabel reads Location at most once per 30 seconds and makes it
 * unique against other equipment's labels by adding "_n" suffixes. It falls back to the resource
 * id and sends a label change notification whenever the label differs from the previous one.
 * onCreate seeds the location cache and the suffix counter from the Label stored on the NE bean,
 * and setLocation refreshes the cache directly. getIPInterfaces lazily creates a table bean whose
 * rows come from the inner IpInterfaceTable, and getManagementIP resolves the management address
 * and caches it through GeneralNE.
 */
package no.dravivio.im;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.StringUtil;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

import org.apache.log4j.Logger;

public abstract class AXXEquipment extends EquipmentRoot {
	private static final Logger log = Logger.getLogger("im.common.AXXEquipment");

	/**
	 * Static, so label computation and the uniqueness check against other equipment are serialized
	 * across all instances.
	 */
	private static Object globalLabelLock = new Object();
	
	/**
	 * 30 000 ms between Location reads; the 5 000 ms value is added when backdating after a failed
	 * read.
	 */
	private static final long locationCacheTimeout = 1000*30;
	private static final long failedOperationCache = 1000*5;
	
	/**
	 * Label from the previous getLabel call, used to detect a change.
	 */
	private String previousLabel = null; 
	private String locationCache = null;
	private long locationCacheTS = 0;
	
	private String label = null;
	/**
	 * Suffix counter for duplicate locations: it is reset to 1 when the plain location is free and
	 * kept across calls otherwise.
	 */
	private int labelSeq = 1;

	public AXXEquipment(MBeanInfo mBeanInfo) {
		super(mBeanInfo);
	}

	public String getLabel() {
		synchronized (globalLabelLock) {
			String loc = null;
			// First: if dirty - cache invalid
			long now = System.currentTimeMillis();
			// The timestamp starts at 0, so the first call always reads the device.
			if ((now - locationCacheTS) > locationCacheTimeout) {
				// Location is read with a timeout argument of 300; a null or non-String result
				// counts as a failed read.
				Object val = getAttributeWithTimeout("Location",300);
				
				if(val!=null && (val instanceof String))
					loc = ((String) val);
				else
					loc = null;

				if (loc != null) {
					locationCache = loc;
					locationCacheTS = now;
				} 
				else{
					loc = locationCache;
					// Backdating by 35 000 ms puts the timestamp past the timeout, so the next
					// call reads Location again while the old cached value is used for now.
					locationCacheTS = now-(locationCacheTimeout+failedOperationCache); //We will need to retry
				}
			} else {
				loc = locationCache;
			}

			if ((loc != null) && (!"".equals(loc))) {
				// Build set to test against
				Set otherLabels = getOtherLabels();

				// Use the location unless another equipment already has it
				if (!otherLabels.contains(loc)) {
					label = loc;
					labelSeq = 1;
				} else {

					// find new label
					String tryLabel = loc + "_" + labelSeq;
					// Example: if "Oslo" and "Oslo_1" are both taken, labelSeq goes to 2 and the
					// label becomes "Oslo_2".
					while (otherLabels.contains(tryLabel)) {
						tryLabel = loc + "_" + (++labelSeq);
					}
					label = tryLabel;
				}
			}

			// label is null only when no location has ever given a label, and an empty location
			// also forces the resource id; a null location keeps the previous label.
			if ((label == null) || ("".equals(loc))) {
				// There is no suiting location set in the network element
				MOID moid = getId();
				RID rid = moid.getResourceId();
				label = rid.getId();
			}

			// True on the first call, because previousLabel is still null.
			boolean changed = !((previousLabel != null) && previousLabel
					.equals(label));
			previousLabel = label;

			if (changed) {
				// notify
				sendLabelAVC();
			}
			return label;
		}
	}
	
	/**
	 * Returns the last computed label without reading the device; it is null until getLabel has
	 * run.
	 */
	public String fetchCachedLabel(){
		return label;
	}

	public void onCreate() {
		super.onCreate();
		// Try to set the label according to the label saved on the cached NE object
		try {
			MOID ne = getNeMoid();
			if (ne != null) {
				String label = (String) context.getManagementServer()
						.getAttribute(ne, "Label");
				// If the text after the separator is not an integer, the whole stored label is
				// used as the location; the timestamp stays 0, so getLabel still reads Location
				// first.
				String loc = StringUtil.substring(label, '_', 1);
				String seqStr = StringUtil.substringFrom(label, '_', 1);
				try {
					labelSeq = Integer.parseInt(seqStr);
				} catch (NumberFormatException nfe) {
					loc = label; // We had some number misplaced
				}

				locationCache = loc;
			}
		} catch (Exception e) {
			// Failures are only logged, and the label notification is sent anyway.
			log.warn("Failed getting cached label from NE", e);
		}

		sendLabelAVC();
	}
	
	public void onDelete() {
		super.onDelete();
	}

	public TableRef getIPInterfaces() {
		// Get table moid if it exists
		MOID tableMoid = new MOID("no.dravivio.mgt.AxxMBTable", moid
				.getObjectId()
				+ ".IPAddresses", moid.getResourceId());

		MOIDList list = context.getManagementServer().queryMBeans(tableMoid);

		if (list.size() == 0) {

			try {
				String[] signature = { AxxMBTable.RowProvider.class.getName(),
						"int" };

				AxxMBTable.RowProvider rowProvider = new IpInterfaceTable();

				// The arguments match the signature: the row provider and an int 0.
				Object[] params = { rowProvider, new Integer(0) };

				context.getManagementServer().create(tableMoid, params,
						signature);

			} catch (OperationException e) {
				// Creation failures are only logged, and a TableRef to the missing table is still
				// returned.
				log.error("getIPInterfaces", e);
			} catch (MBeanException e) {
				log.error("getIPInterfaces", e);
			}
		}
		return new TableRef(tableMoid);
	}
	

	public String getManagementIP() {
		String c = super.getAttribute("CurrentIP").toString();
		// The cache is keyed by the CurrentIP string; a null or empty entry starts a fresh lookup.
		String retval = GeneralNE.getCachedManagementIP(c);

		if (retval == null || retval.equals("")) {
			retval = c;

			MOID queryMOID = new MOID(null, "managementInterfaces", moid
					.getResourceId());

			MOIDList list = context.getManagementServer().queryMBeans(
					queryMOID);

			// Exactly one management interface bean is required; zero or several leave CurrentIP
			// as the result.
			if (list != null && list.size() == 1) {
				AttRef mgtPort;
				
				try {
					mgtPort = (AttRef) context.getManagementServer()
							.getAttribute(list.getMOID(0),
									"ManagementPort");

					TableRef ipAddr = (TableRef) context
							.getManagementServer().getAttribute(
									mgtPort.getMoid(), "IpAddress");
							
					AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy
							.createInstance(ipAddr.getMoid(),
									context.getManagementServer());

					MOID[] rows = table.getRows();

					// Use the first management interface
					if (rows != null && rows.length > 0) {
						Object o = 	context.getManagementServer()
						.getAttribute(rows[0], "IpAddress");
	
						retval = o.toString();
					}
							
				} catch (MBeanException me) {
					// Bean and class-loading failures are rethrown as ApplicationException and
					// EnvironmentException.
					throw new ApplicationException(me.getMessage(), me);
				} catch (ClassNotFoundException e) {
					throw new EnvironmentException(e.getMessage(), e);
				}
			}

			// The result is stored even when it fell back to CurrentIP.
			GeneralNE.setCachedManagementIP(c, retval);
		}
		
		return retval;
	}

	public void setLocation(String loc) {
		// The cache is made fresh and previousLabel is set to loc; the label itself is recomputed
		// on the next getLabel call.
		super.setLocation(loc);

		// If set we should use this as well
		locationCacheTS = System.currentTimeMillis();
		locationCache = loc;
		previousLabel = loc;
		sendLabelAVC();
	}
	
	/**
	 * 
	 * Looks up the MOID of the NE this equipment belongs to.
	 */

	protected MOID getNeMoid() {
		RID rid = context.getResource().getRID();
		// Matches on the NE class and the object id "NE:" plus this resource's id, with no
		// resource id set; returns null when nothing matches.
		MOID query = new MOID(NE.class.getName(), "NE:" + rid.getId(),
				null);
		MOIDList list = context.getManagementServer().queryMBeans(query);

		// Use the first matching NE
		MOID result = null;
		if (!list.isEmpty()) {
			result = list.getMOID(0);
		}
		return result;
	}
	
	protected Object retryGetIfNull(MOID m, String att_name) {
		// Defaults: poll for up to 15 000 ms, once every 1 000 ms.
		return retryGetIfNull(m,att_name,15000,1000);
	}

	protected Object retryGetIfNull(MOID m, String att_name, long max, long interval) {
		Object result = null;

		try {
			long start = System.currentTimeMillis();
			boolean keepLooking = true;
			while (keepLooking) {
				// With the defaults, about 15 reads happen: a read, a 1 s sleep, and the elapsed
				// time is checked until it reaches 15 000 ms. Interrupted sleeps are ignored.
				result = resource.getAttribute(m, att_name, true);

				if (result != null)
					keepLooking = false;
				if (keepLooking) {
					try {
						Thread.sleep(interval);
					} catch (InterruptedException ie) {
					}
					long now = System.currentTimeMillis();

					keepLooking = max > (now - start);
				}
			}

			if (result == null)
				log.warn("Unable to get " + att_name + " from " + m.getResourceId()
						+ " within " + max + "ms");

		} catch (Throwable th) {
			// Any Throwable is logged, and the last value read, possibly null, is returned.
			log.error("retryRead failed :" +att_name +", "+ m.getResourceId(), th);
		}

		return result;
	}

	/**
	 * Supplies the IP table rows, one MOID per address, with the address string as object id.
	 */
	public class IpInterfaceTable implements AxxMBTable.RowProvider {

		public MOID[] getRows(ManagedResource managedResource) {
			String equipmentType = managedResource.getEquipmentType();
			// The METRO and OMS1410 prefixes are tested first because "AXXMETRO" also starts with
			// "AXX"; other types return null, which the iterator turns into no rows.
			if(equipmentType.startsWith("AXXMETRO") || equipmentType.startsWith("OMS1410")){				
				MOID[] moidArray = getAxxMetroRows(managedResource);
				if(moidArray==null || moidArray.length==0){
					// If no ip found - setting it to equal initialIP
					String initialIP = AXXEquipment.super.getAttribute("CurrentIP").toString();
					MOID eqMOID = new MOID(getRowClassname(),initialIP,managedResource.getRID());
					MOID[] myMoids = {eqMOID};
					moidArray = myMoids;
				}
				return moidArray;				
			}
			else if (equipmentType.startsWith("AXX") || equipmentType.startsWith("ONS")) {
				MOID[] moidArray = getAxxEdgeRows(managedResource);
				if(moidArray==null || moidArray.length==0){
					// If no ip found - setting it to equal initialIP
					String initialIP = AXXEquipment.super.getAttribute("CurrentIP").toString();
					MOID eqMOID = new MOID(getRowClassname(),initialIP,managedResource.getRID());
					MOID[] myMoids = {eqMOID};
					moidArray = myMoids;
				}
				return moidArray;
			} else
				return null;
		}

		public AxxIterator getRowIterator(ManagedResource managedResource, String[] fields) {
			// Recreate the iterator on each request
			MOID[] moid = getRows(managedResource);
			List list = new ArrayList();
			if(moid!=null) {
				for (int i = 0; i < moid.length; i++) {
					list.add(new MoAttributeList(moid[i]));
				}	
			}
			
			return new AxxIteratorWrapper(list);
		}
		
		public String getRowClassname() {
			return "no.dravivio.im.common.ip.IPInterfaces";
		}

		public AxxIntConstraint getRowsConstraint() {
			return null;
		}

		public AxxIterator getAttributes(ManagedResource managedResource, String[] fields) {
			return getRowIterator(managedResource,fields);
		}

		protected MOID[] getAxxEdgeRows(ManagedResource managedResource) {
			MOID[] moidArray = null;
			try {
				// Needs exactly one bean with object id "ip" on this resource, otherwise null is
				// returned.
				MOID queryMOID = new MOID(null, "ip", moid.getResourceId());
				MOIDList list = context.getManagementServer().queryMBeans(
						queryMOID);
				if (list == null || list.size() != 1)
					return moidArray;
				
				// There should only be one management interface
				TableRef ipInterface = (TableRef) context
				.getManagementServer().getAttribute(list.getMOID(0),
								"IpInterface");
				
				MOID ipMOID = ipInterface.getMoid();
				AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(
						ipMOID, context.getManagementServer());
				
				MOID[] rows = table.getRows();
				
				IPAddress[] ips = new IPAddress[rows.length];
				moidArray = new MOID[rows.length];
				for (int i = 0; i < rows.length; i++) {
					ips[i] = (IPAddress) context.getManagementServer()
					.getAttribute(rows[i], "InterfaceIpAddress");
					moidArray[i] = new MOID(getRowClassname(), ips[i].toString(),
							managedResource.getRID());											
				}
		
			} catch (CommunicationException ce) {
			} catch (Exception e) {
				log.error("getAxxEdgeRows", e);
			}
			return moidArray;
		}

		protected MOID[] getAxxMetroRows(ManagedResource managedResource) {
			MOID[] moidArray = null;
			try {
				// Same lookup as the edge case, but by object id "73" and the "IpAddress"
				// attribute.
				MOID queryMOID = new MOID(null, "73", moid.getResourceId());
				MOIDList list = context.getManagementServer().queryMBeans(
						queryMOID);
				if (list == null || list.size() != 1)
					return moidArray;
				
				// There should only be one management interface
				TableRef ipInterface = (TableRef) context
				.getManagementServer().getAttribute(list.getMOID(0),
						"IpInterface");
				
				MOID ipMOID = ipInterface.getMoid();
				AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(
						ipMOID, context.getManagementServer());
				
				MOID[] rows = table.getRows();
				
				IPAddress[] ips = new IPAddress[rows.length];
				moidArray = new MOID[rows.length];
				for (int i = 0; i < rows.length; i++) {
					ips[i] = (IPAddress) context.getManagementServer()
					.getAttribute(rows[i], "IpAddress");
					moidArray[i] = new MOID(getRowClassname(), ips[i].toString(),
							managedResource.getRID());											
				}
				// IP unnumbered: duplicate addresses collapse to a single row
				if (ips.length > 1 && ips[0].equals(ips[1])) {
					moidArray = new MOID[] { moidArray[0] };
					log.debug("Found duplicates, ip unnumbered");
				}
			} catch (CommunicationException ce) {
			} catch (Exception e) {
				log.error("getAxxMetroRows", e);
			}
			return moidArray;
		}
	}
}
