/*
 * Utility methods used by the link code to look up equipment roots, links and opposite ports, to
 * convert and check enumerated rates, and to count VC12 capacity on SDH ports. getNeFromPTP
 * queries the ManagementServer and records in a shared static map which ports already had a
 * missing NE logged. getXcedVc12s picks an NE type from the port's class name and then counts
 * either rows from the cross-connect fabric or the administrative status of sibling ports.
 * getLinkForPort and getOppositePort go through the LinkManager, the second building on the first.
 */
package no.dravivio.im.tplgy.link;

import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.IXCQuery;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.relation.RelationService;

public class LinkUtility 
{
	private static final Logger log = Logger.getLogger();
	/**
	 * Locates the NE (equipment root) for the given port.
	 * A single resourceId can contain multiple NEs, so for AXX10 SDH ports
	 * the NE is picked by matching the port's object id against the
	 * object ids of the NEs with the same resourceId.
	 * A missing NE is logged once per port.
	 */
	public static MOID getNeFromPTP(final ManagementServer ms,final MOID port)
	{
		// The lookup is wrapped as an action so that it can be run through
		// SubjectUtil.doSystemAction below.
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				MOID rc = null;
				// By default the query asks for the object id "eqroot" under the port's resource
				// id with no class; AXX10 SDH ports instead query by NE class and match on a
				// suffix of the object id.
				String oid = "eqroot";
				String cls = null;
				String chk = null;
				if(port.getClassname().equals("no.dravivio.im.AXX10.sdh.SDHPort")){
					cls = "no.dravivio.im.AXX10.AXX10";
					oid = null;
					chk = port.getObjectId().getId();
					// Keeps the text after the first ':' and before the last '.', so an id such as
					// "sdh:3.1" yields "3".
					chk = chk.substring(chk.indexOf(':')+1);
					chk = chk.substring(0,chk.lastIndexOf('.'));
				}
				MOID eqMoid = new MOID(cls,oid,port.getResourceId());
				MOIDList root = ms.queryMBeans(eqMoid); 		
				if(null!=root && 0<root.size()){
					if(null==chk){
						rc = root.getMOID(0);
					}else{
						Iterator iter = root.iterator();
						// Stops at the first NE whose object id ends with the suffix; if none
						// match, null is returned without logging.
						while(iter.hasNext() && null==rc){
							MOID m = (MOID)iter.next();
							if(m.getObjectId().getId().endsWith(chk)){
								rc = m;
							}
						}
					}			
				}else{
					// The map is shared by all callers, so access is synchronized; the entry is
					// stored even when debug logging is off, so that port is not logged later
					// either.
					synchronized(loggedPortError){
						if(!loggedPortError.containsKey(port.toString())){
							if(Logger.getLogger().isDebugEnabled()){
								Logger.getLogger().debug(
										"Couldn't find the equipment root (NE) for the port: " + port + "\n" +
										"No object found for "+eqMoid + ".\n" +
										"This normally means that the NE containing the SDH Port hasn't been" +
										" discovered properly.");
							}
							loggedPortError.put(port.toString(),new Date());
						}
					}
				}
				return rc;
			}
		};
		MOID result = null;
		try {
			// A null port skips the lookup and returns null.
			if(null!=port)
				result = (MOID)SubjectUtil.doSystemAction(action);
			return result;
		} catch (SystemException ex) {
			// SystemException passes through unchanged; any other failure, checked or not, is
			// wrapped in an ApplicationException naming the port.
			throw  ex;
		} catch (Throwable t) {
			throw new ApplicationException("Unhandled exception when getting NE from PTP: "+port,t);
		}
		
	}
	/**
	 * Keyed by port.toString(), holding the time of the first failed lookup; entries are only ever
	 * added.
	 */
	private static HashMap loggedPortError = new HashMap();
	
	/**
	 * Builds a new MOID with the same class and resource id, carrying the object id in its
	 * toString form; a null object id stays null.
	 */
	public static MOID convertMoid(MOID m){
    	MOID rc = null;
    	String oid = null;
    	OID o = m.getObjectId();
    	if(null!=o)oid = o.toString();
    	rc = new MOID(m.getClassname(),oid,m.getResourceId());
    	return rc;
    }

	/**
	 * Compares class names for exact equality, so a subclass name does not pass.
	 */
	public static void assertClass(MOID moid, String argName, String className)
	throws IllegalArgumentException
	{
		String moidsClass = moid.getClassname();
		if(!moidsClass.equals(className)) {
			throw new IllegalArgumentException("Argument '"+argName+"' must " +
					"be of class " + className + " (was "+moidsClass+")");
		}
	}
	
	/**
	 * For the LayerRate constraint the integer value is cast straight to a short; for the SDH rate
	 * constraints only the label decides, in lower-case or hyphenated form, and the value appears
	 * only in the error text.
	 */
	public static LayerRate enumToLayerRate(AxxEnum lr)
    throws IllegalArgumentException
	{
		LayerRate rc = null;
		Integer value = (Integer)lr.getValue();
		//first we check to see if it is the "correct" value (from an EMS Link perspective)
		if("no.dravivio.im.AXXCOMMON.LayerRate".equals(lr.getConstraintId())){
			rc = LayerRate.from_short((short)value.intValue());
		}else if("no.dravivio.im.AXXEDGE.sdh.SDHPort:SdhRate".equals(lr.getConstraintId()) || 
				"SDH_RATE".equals(lr.getConstraintId())){
			String label = lr.getLabel();
			if("stm1".equals(label) ||
					"STM-1".equals(label)){
				rc = LayerRate.LR_MS_STM1;
			}else if("stm4".equals(label) ||
					"STM-4".equals(label)){
				rc = LayerRate.LR_MS_STM4;
			}else  if("stm16".equals(label) ||
					"STM-16".equals(label)){
				rc = LayerRate.LR_MS_STM16;
			}else{
				throw new IllegalArgumentException("Enumerator with constraint " +
						"'no.dravivio.im.AXXEDGE.sdh.SDHPort:SdhRate' and label " +
						"'"+label+"' (value = "+value+")?");
			}
		}else{
			throw new IllegalArgumentException("Argument enumerator must have constraint " +
					"'no.dravivio.im.AXXCOMMON.LayerRate' or " +
					"'no.dravivio.im.AXXEDGE.sdh.SDHPort:SdhRate'");
		}
		
		return rc;
	}
	
	/**
	 * Returns a LayerRate enum with value 0 when the input is null, has a null value or a value
	 * outside 1 to 3; otherwise value 1, 2 or 3 maps to STM-1, STM-4 or STM-16, e.g. value 2 gives
	 * an enum holding LR_MS_STM4.value().
	 */
	public static AxxEnum sdhRateToLayerRate(AxxEnum rate)
    throws IllegalArgumentException
	{
		AxxEnum rc = rc = new AxxEnum(0,"no.dravivio.im.AXXCOMMON.LayerRate");; 
		if(null!=rate){
			// check if we have an EMS-link value already (then we're good)
			if("no.dravivio.im.AXXCOMMON.LayerRate".equals(rate.getConstraintId())){
				rc = rate;
			}else{
				Integer rateValue = (Integer)rate.getValue();
				if(null!=rateValue){
					switch(rateValue){
					case 1: 
						rc = new AxxEnum(LayerRate.LR_MS_STM1.value(),"no.dravivio.im.AXXCOMMON.LayerRate");
						break;
					case 2: 
						rc = new AxxEnum(LayerRate.LR_MS_STM4.value(),"no.dravivio.im.AXXCOMMON.LayerRate");
						break;
					case 3: 
						rc = new AxxEnum(LayerRate.LR_MS_STM16.value(),"no.dravivio.im.AXXCOMMON.LayerRate");
						break;
					}

				}
			}
		}
		
		return rc;
	}
	
	public static void assertConstraint(AxxEnum ev, String attr, String constraint){
		if(!constraint.equals(ev.getConstraintId()))
			throw new IllegalArgumentException(
					"Argument '"+attr+"' must have constraint "+
					constraint+", was "+ev.getConstraintId());
	}

	/**
	 * Builds a query MOID with only the resource id set and lets IMLookup resolve the NE.
	 */
	public static final MOID getNeMoidFromRID(RID rid)
	{
		MOID rc = null;
	    MOID queryMoid = new MOID(null, null, rid);
	    rc = IMLookup.getNeMoid(queryMoid);
		return rc;
	}
	
	/**
	 * Links obj as "child" of the LinkManager object in the DBResource resource under an
	 * AXXRelation named by userLabel; any failure from the relation service propagates.
	 */
	protected static void createdLinkFabricRelation(RelationService rs, String userLabel, MOID obj) throws Exception {
		rs.createRelation(
				userLabel,
				"AXXRelation",
				"parent",
				new MOID(LinkManager.class.getName(), "LinkManager", new RID("DBResource")),
				"child",
				obj);
	}
    private static final int STM1_VC12_COUNT = 63;
    
    /**
     * Returns -1 and logs a warning when the constraint is not LayerRate or the value is not one
     * of the three handled.
     */
    public static int getVc12Count(AxxEnum rate){
    	int rc = -1;
    	if("no.dravivio.im.AXXCOMMON.LayerRate".equals(rate.getConstraintId())){
    		switch(rate.value()){
    		case 25:
    			rc = STM1_VC12_COUNT; // 63
    			break;
    		case 26:
    			rc = 4 * STM1_VC12_COUNT; // 252
    			break;
    		case 27:
    			rc = 16 * STM1_VC12_COUNT; // 1008
    			break;
    		default:
    			log.warn("getVc12Count cannot handle "+rate);
    		}
    	}else{
    		log.warn("getVc12Count got enum with contraints "+
    				rate.getConstraintId()+", expected "+
    				"no.dravivio.im.AXXCOMMON.LayerRate");
    	}
    	return rc;
    }

    /**
     * getNeType returns these, and getXcedVc12s switches on their literal values 1 and 2.
     */
    private static final int NETYPE_AXXEDGE = 1;
    private static final int NETYPE_AXX155R2 = 2;
    /**
     * Returns the number of cross-connected VC12s on 
     * the given SDHPort. Returns -1 if the NE type is unknown. 
     */
    public static int getXcedVc12s(MOID port) {
		int rc = -1;
		// An unrecognised class name gives type 0, which falls to the default and returns -1.
		switch(getNeType(port)){
		case 1:
			rc = getXcedVc12s_AXXEDGE(port);
			break;
		case 2:
			rc = getXcedVc12s_AXX155R2(port);
			break;
		default:
			log.warn("getXcedVc12s() cannot handle NE type: "+port);
		}
		return rc;
	}


	/**
	 * Counts the Layer of every cross-connect with XcType 3151 whose A end is this port, using the
	 * old cross-connect fabric of the port's NE.
	 */
	private static int getXcedVc12s_AXXEDGE(MOID port) {
		int rc = 0;
		IXCQuery fab =(IXCQuery) IMLookup.getOldXcFabric(IMLookup.getNeMoid(port));

        String[] select = { "Id", "Layer" };
        AttributeList where = new AttributeList();
        where.add("XcType", new Integer(3151));
        where.add("A", port);
        AxxIterator it = fab.query(select,where);
        rc += countVc12s('A', it);
        it.close();
        where.clear();
		return rc;
	}

	/**
	 * Reads rows one at a time and adds 1, 21 or 63 for Layer values 1, 2 or 3, ignoring other
	 * values; rows with layers 1, 1 and 3 give 65.
	 */
	private static int countVc12s(char end, AxxIterator it) {
		int ac = 0;
		while (it.hasNext()) {
			Object[] o = it.next_n(1);
			if (0 < o.length) {
                AttributeList l = (AttributeList) o[0];
                AxxEnum rate = (AxxEnum)l.getValue("Layer");
                // layer value: 1 = one VC12, 2 = 21 VC12s, 3 = 63 VC12s
                switch(rate.value()){
                case 1:
                	ac++;
                	break;
                case 2:
                	ac += 21;
                	break;
                case 3:
                	ac += 63;
                	break;
                }
			}
		}

		return ac;
	}

	/**
	 * Returns -1 if the port's AdminStatus is not 1 or any read fails; otherwise half the
	 * AdministrativeBandwidth value by integer division plus one per enabled PDH port, so
	 * bandwidth 10 with two enabled PDH ports gives 7.
	 */
	private static int getXcedVc12s_AXX155R2(MOID port) {
		int rc = -1;
		int total = 0;
		try{
			AxxEnum en = (AxxEnum) getServer().getAttribute(port, "AdminStatus");
			if(1 == en.value()){
				// half of the administrative bandwidth of WAN port wan:5
				MOID wanPort=new MOID("no.dravivio.im.AXX155_R2.ethernet.WANPort","wan:5",port.getResourceId());
				// The WAN port's Bandwidth attribute holds another MOID, which is read for the
				// administrative value.
				MOID wanBw = (MOID) getServer().getAttribute(wanPort,"Bandwidth");
				AxxEnum bwVal = (AxxEnum) getServer().getAttribute(wanBw,"AdministrativeBandwidth");
				total += (bwVal.value()/2);
				// one for each enabled PDH port pdh:1 to pdh:4
				for(int j=1; j<5; j++){
					MOID pdhPort = new MOID("no.dravivio.im.AXX155_R2.pdh.PDHPort","pdh:"+j,port.getResourceId());
					AxxEnum pdhEn = (AxxEnum) getServer().getAttribute(pdhPort, "AdminStatus");
					if(1 == pdhEn.value()){
						total += 1;
					}
				}
				rc = total;
			}
		}catch(Exception e){
			log.error("Got exception when getting count of cross-connected VC12s on "+port);
		}
    
		return rc;
	}
	
	private static ManagementServer getServer()
	{
		ManagementServer rc = null;
		// Looked up through the ServiceLocator on each call rather than cached.
		rc = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
		    
		return rc;
	}
	
	private static int getNeType(MOID port){
		int rc = 0;
		String clsName = port.getClassname();
		// Substring checks run in this order; AXXEDGE and AXX155E classes share one type, and no
		// match leaves 0.
		if(-1 < clsName.indexOf("AXXEDGE")){
			rc = NETYPE_AXXEDGE;
		}else if(-1 < clsName.indexOf("AXX155E")){
			rc = NETYPE_AXXEDGE;
		}else if (-1 < clsName.indexOf("AXX155_R2")){
			rc = NETYPE_AXX155R2;
		}
		return rc;
	}

	
	public static MOID getLinkForPort(MOID port){
		LinkManagerMBean lm = (LinkManagerMBean)IMLookup.getLinkManager();
		MOID rc = null;
		AttributeList where = new AttributeList();
		where.set("AnyPort",port);
		AxxIterator it = null;
		try{
			// Only the Id of the first matching link is used; the iterator is closed in the
			// finally block even if the query or read throws.
			it = lm.query(LinkManagerMBean.KIND_LINK, 
					new String[]{"Id"}, where);
			while(it.hasNext() && null==rc){
				Object[] o = it.next_n(1);
				if(0<o.length){
					rc = (MOID) ((AttributeList)o[0]).getValue("Id");
				}
			}
		}finally{
			if(null!=it){
				it.close();
			}
		}
		return rc;
	}
	
	
	public static MOID getOppositePort(MOID port){
		MOID linkOpposingPort = null;
		MOID link = getLinkForPort(port);
		if(null!=link){
			LinkManagerMBean lm = (LinkManagerMBean)IMLookup.getLinkManager();
			AttributeList linkAtts = lm.getAttributes(link,new String[]{"APort","ZPort"});
			Iterator iter = linkAtts.iterator();
			while(iter.hasNext() && null == linkOpposingPort){
				Attribute att = (Attribute)iter.next();
				// Attribute values that are Throwables mark failed reads and are skipped; the
				// first end that differs from the given port wins, so a link with this port at
				// both ends yields null.
				if(!(att.getValue() instanceof Throwable) && 
						!port.equals(att.getValue())){
					linkOpposingPort = (MOID)att.getValue();
				}
			}
		}
		return linkOpposingPort;
	}
}
