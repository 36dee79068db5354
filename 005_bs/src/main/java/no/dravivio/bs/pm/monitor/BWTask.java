/*
 * Collects bandwidth utilization for one port on each scheduled run and passes it to the task's
 * listener as a PM record notification. execute first checks for an RMON probe on the port; if
 * there is none it sets one up and reports nothing this round. On METRO equipment the utilization
 * comes ready-made from a collector MBean, fetched by sample index; on other equipment it is
 * computed from the newest RMON history row's packet and octet counters and the port speed. The
 * prevSampleIdx field carries the last consumed sample index between runs so a sample is not
 * reported twice.
 */
package no.dravivio.bs.pm.monitor;

import java.util.Date;

import no.dravivio.bs.pm.PMListener;
import no.dravivio.bs.pm.PMScheduler;
import no.dravivio.bs.pm.PMTask;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.notification.PMRecordNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

public class BWTask extends PMTask {
	
	/**
	 * Static, so every task instance draws record sequence numbers from the same generator.
	 */
	private static SequenceNumberGenerator numGen = SequenceNumberGenerator.getInstance();
	/**
	 * -1 means no usable index: the METRO path then asks for the last available sample, and the
	 * edge path treats any history index as new.
	 */
	private Long prevSampleIdx = new Long(-1);

	private static final int MEGA = 1000000;
	
	public void execute() throws Exception 
	{
		long start = System.currentTimeMillis();
		PMListener listener = getListener();
		if (listener != null) {
            ManagementServer server = getManagementServer();
            MOID port = getSource();
            if (BWMonitor.rMNONProbeExists(server, port)) {            	
            	// The network element is the first MBean matched by an "eqroot" query on the
            	// source's resource id; getMOID(0) relies on at least one match.
            	MOID ne = server.queryMBeans(new MOID(null, "eqroot", getSourceRID())).getMOID(0);            	
                boolean isMetro = server.getEquipmentType(ne.getResourceId()).equals("AXXMETRO");
                PMRecordNotification rec = (isMetro) ? calculateMETRO_BWU(server, ne, port) :
                	calculateEDGE_BWU(server, ne, port, start);
                // rec is null when no new sample was ready or the port speed was unknown, and then
                // the listener is not called.
                if (rec != null)
                	listener.handlePMData(rec);
            } else {
            	PMScheduler.log.warn("RMON probe did not exist. Setting up a new one and waits one interval");
            	// No record is produced in the run that creates the probe; a later run finds the
            	// probe and collects.
            	BWMonitor.setupRMONProbe(server, port, getInterval());	            	
            }
		}
		// Work time is recorded even when there is no listener and nothing was collected.
		setWorkTime(System.currentTimeMillis() - start);		
		if (PMScheduler.log.isDebugEnabled()) {
			String msg = Thread.currentThread().getName() + " -> " + getSource() + ",BWU collection time:" + getWorkTime() + " ms";		
			PMScheduler.log.debug(msg);						
		}
	}

	private MoAttributeList getMetroUtilizationData(ManagementServer server, MOID port, Long sampleIdx) 
		throws OperationException, MBeanException	
	{
        // One collector MBean per resource id; the port itself is passed as an argument to
        // getUtilization.
        MOID bwuCollectorMoid = new MOID("no.dravivio.im.AXXMETRO.pm.BWUCollector", "BWUCollector", port.getResourceId());
        Object[] args = { port, sampleIdx };
        // The signature array must list the argument types in the same order as args.
        String[] sigs = { MOID.class.getName(), Long.class.getName() };
        return (MoAttributeList)server.invoke(bwuCollectorMoid, "getUtilization", args, sigs);
	}
	
	private PMRecordNotification calculateMETRO_BWU(ManagementServer server, MOID ne, MOID port) throws Exception 
	{
		PMRecordNotification rec = null;
		// Asks for the sample after the last one consumed, e.g. prev 41 requests 42; while prev is
		// -1 the -1 itself is passed, which requests the last available sample.
		Long curSampleIdx = prevSampleIdx; 
		if(prevSampleIdx.intValue() != -1)
			curSampleIdx = new Long(prevSampleIdx.longValue() + 1);
		Float util = null;
		long time = 0L;
		
		try {			
			MoAttributeList utilList = getMetroUtilizationData(server, port, curSampleIdx);
			util = (Float)utilList.getValue("Utilization");
			time = ((Date)utilList.getValue("StartTime")).getTime();
			// Stores the index the collector returned, which may differ from the one requested.
			prevSampleIdx = (Long)utilList.getValue("SampleIndex");
			
		} catch(Exception e1) {
			if (PMScheduler.log.isDebugEnabled()) {
				PMScheduler.log.debug("Failed collecting BWU data for " + getSource(), e1);
			}            					            			
			// Seems the probe has been restarted. Check if value can be found with the last available index.
			try {
				// Second attempt with -1 to learn the latest available index.
				MoAttributeList utilList = getMetroUtilizationData(server, port, new Long(-1));
				// Change state to WAIT and set index reference to last available
				Long aSampleIdx = (Long)utilList.getValue("SampleIndex");				
				// Latest beyond requested (e.g. requested 42, latest 57) means samples were
				// skipped, so the task waits and restarts from the latest; latest at or below
				// requested (e.g. 10 after a probe restart) is taken as this run's value.
				if(curSampleIdx.compareTo(aSampleIdx) < 0) {
					if(PMScheduler.log.isDebugEnabled())
						PMScheduler.log.debug("Waits a period for " + getSource());						
					setState(2); // WAIT
					// The prevSampleIdx is not usefull any longer...
					prevSampleIdx = new Long(-1);					
				} else {
					if (PMScheduler.log.isDebugEnabled())
						PMScheduler.log.debug("The value were found during second attempt for " + getSource());
					util = (Float)utilList.getValue("Utilization");
					time = ((Date)utilList.getValue("StartTime")).getTime();
					prevSampleIdx = (Long)utilList.getValue("SampleIndex");						
				}			
			} catch(Exception e2) {
				// Any failure of the second attempt also forgets the index, so the next run starts
				// from the last available sample.
				setState(2); // WAIT
				prevSampleIdx = new Long(-1);
			}							
		}
		if(util != null) {			
			// Slot and port numbers are read from index positions 1 and 2 of the port MOID.
			int slotNum = MOIDUtil.parseIntIndexAt(port, 1);
			int portNum = MOIDUtil.parseIntIndexAt(port, 2);
			rec = createRecord(ne, port, slotNum, portNum, util.floatValue(), getInterval(), time);
		}		
		return rec;
	}	
		
	private PMRecordNotification calculateEDGE_BWU(ManagementServer server, MOID ne, MOID port, long sampleTime)
		throws Exception 
	{
		PMRecordNotification rec = null;
		// -1 means the port is not up or its speed could not be read; no record is made.
		double speed = getPortSpeed(server, port);
		// Error
		if(speed == -1.0)
			return rec;
		IfIndex srcIfIdx = BWMonitor.createIfIndex(port);
        AxxMBTableMBean rmonTbl = BWMonitor.getRMONTable(server, port.getResourceId());
        // All RMON rows are scanned; a later matching row that yields a record replaces an earlier
        // one.
        MOID[] rows = rmonTbl.getRows(); 
        for (int i = 0; i < rows.length; i++) {
            MOID row = rows[i];
            IfIndex ifIdx = (IfIndex)server.getAttribute(row, "DataSource");                
            // Slot and port come from the row's data source, not from the port MOID.
            int slotNum = ifIdx.getSlot();
            int portNum = ifIdx.getPort();
            // Match
            if (BWMonitor.compare(srcIfIdx, ifIdx)) {
            	int interval = getInterval();
            	// Speed = 0 means port is disconnected
            	if(speed == 0.0) {
                	// A disconnected port is reported as 0 without reading history, so
                	// prevSampleIdx is left unchanged.
                	float util = 0.0f;
                	rec = createRecord(ne, port, slotNum, portNum, util, interval, sampleTime);            		
            	} else {
            		TableRef tblRef = (TableRef)server.getAttribute(row, "HistoryStatistics");
                    AxxMBTableMBean histTbl = (AxxMBTableMBean)MBeanProxy.createInstance(tblRef.getMoid(), server); 
                    MOID[] histRows = histTbl.getRows();
                    if(histRows.length > 0) {
                    	// Only the first history row is read and taken as the current sample.
                    	MOID histRow = histRows[0];
                    	Integer curSampleIdx = (Integer)server.getAttribute(histRow, "SampleIndex");
                    	// An unchanged index means no new history bucket yet; the Integer index is
                    	// compared by long value against the stored Long.
                    	if(prevSampleIdx.longValue() != curSampleIdx.longValue()) {
                    		prevSampleIdx = new Long(curSampleIdx.longValue());
                            Long totPackets = (Long)server.getAttribute(histRow, "TotalPackets");
                            Long totOctets = (Long)server.getAttribute(histRow, "TotalOctets");
                    		float util = calculateUtilization(
                    				totPackets.longValue(), totOctets.longValue(), speed, interval);
                    		// The record's time is the start of this run, not the history row's
                    		// time.
                    		rec = createRecord(ne, port, slotNum, portNum, util, interval, sampleTime); 
                    	} else {
                    		setState(2); // WAIT
                    	}                     		 
                    } else {
                    	setState(2); // WAIT
                    }
            	}                                 
            } 
        }		
		return rec;
	}

	private PMRecordNotification createRecord(MOID ne, MOID port, 
			int slotNum, int portNum, float util, int interval, long time) 
	{
		// Typed with BWMonitor.TYPE, sourced from the port, and numbered from the shared
		// generator.
		PMRecordNotification r = new PMRecordNotification(BWMonitor.TYPE, port, numGen.getSequnceNumber());
		r.setMeMoid(ne);
        r.setSlot(slotNum);
        r.setPort(portNum);
        r.setSampleTime(time);                				
		r.setSampleValue(util);
		r.setSampleInterval(interval);
		return r;
	}

	private float calculateUtilization(long totalPackets, long totalOctets, double portSpeed, int interval) {
	    // We assume that a packets consists 20 pseudo-header
	    double dividend = ((totalPackets * 20 + totalOctets) * 8);
	    // Bits the port could carry in the interval. Example: 1000 packets and 1,230,000 octets
	    // give 10,000,000 bits; at 10,000,000 bit/s over 60 s the divisor is 600,000,000, so util
	    // is about 1.667%.
	    double divisor = interval*portSpeed ;
	    // Calculate 
	    float util = (float)(dividend / divisor * 100.0D);
	    // Expand to 0.05 engineering float
	    util += 0.05F;
	    util *= 10.0F;
	    int tmp = (int)util;
	    util = tmp / 10.0F;
	    // Fix if over 100 percent
	    if (util > 100.0F)
	    	util = 100.0F;
	    return util;
	  }	
	  
	/**
	 * Takes the text before the first 'M', trims it, turns a decimal comma into a point and scales
	 * by MEGA, e.g. "2,048 Mbit/s" gives 2,048,000. An empty string or one without 'M' gives -1; a
	 * non-numeric prefix throws NumberFormatException.
	 */
	private static double parseSpeedStr(String speedStr) {
		int idx;
		double speed = -1.0;
		if (!(speedStr.equals(""))) {
			idx = speedStr.indexOf('M');
			if (idx != -1) {
				String s = speedStr.substring(0, idx);
				s = s.trim();
				s = s.replace(',', '.');
				speed = Double.parseDouble(s) * MEGA;
			}
		}				
		return speed;
	}
	
	// TODO: Move implementation as standardized interface method in ME?
	private double getPortSpeedFromVcGroup(ManagementServer server, MOID port) throws Exception {	
        // Stays -1 when the port has no VC group child.
        double speed = -1;
		ServiceLocator sl = ServiceLocator.getInstance();
        RelationService rs = (RelationService)sl.lookup("RelationService", true);
        // Looks up children of the port that are VC groups; only the first result is used.
        RelationResult[] resSet = rs.getReferencedMBeans(
        		"AXXRelation", "parent", port, "child", "no.dravivio.im.AXXEDGE.ethernet.VCGroup");
        if (resSet.length > 0) {
        	RelationResult res = resSet[0];
        	MOID vcGroup = res.getMOID();
    		AxxEnum conCat = (AxxEnum)server.getAttribute(vcGroup, "Concatenation");
    		AttRef attRef = (AttRef)server.getAttribute(vcGroup, "Bandwidth");
    		MOID bwMoid = attRef.getMoid();
    		AxxEnum speedObjVal = null;
    		// The concatenation setting picks which capacity attribute of the bandwidth MBean
    		// holds the speed.
    		if(conCat.value() == 20) // CONTIGOUS				
    			speedObjVal = (AxxEnum)server.getAttribute(bwMoid, "OperCapacity");    					    			
    		else
    			speedObjVal = (AxxEnum)server.getAttribute(bwMoid, "OperCapacityDownstream");
    		if(speedObjVal != null) {		    			
    			speed = parseSpeedStr(speedObjVal.getLabel());				
    		}
        }		
		return speed;
	}
	  	
	private double getPortSpeed(ManagementServer server, MOID port) throws Exception {
		// Stays -1 unless the port is up and a speed is found.
		double speed = -1; // Error
		AxxEnum operStatus = null;
		try {
			operStatus = (AxxEnum)server.getAttribute(port, "OperStatus");
		} catch(InstanceNotFoundException e) {
			// Some ports will not be instantiated until touched. Buah!
			int slotNum = MOIDUtil.parseIntIndexAt(port, 1);
			// Looks up the slot MBean named "slot:" plus the slot index from the port MOID.
			MOIDList l = server.queryMBeans(new MOID(null, "slot:" + slotNum, port.getResourceId()));			
			if(l.size() > 0) {
				MOID slot = l.getMOID(0);
				ServiceLocator sl = ServiceLocator.getInstance();
				RelationService rs = (RelationService)sl.lookup("RelationService", true);
				// The relation lookup's result is discarded; the re-read relies only on what the
				// call does on the server. If the port still cannot be found, the exception from
				// the re-read propagates.
				rs.getReferencedMBeans("AXXRelation", "parent", slot, "child", "*");
				// Re-read the value
				operStatus = (AxxEnum)server.getAttribute(port, "OperStatus");  
			}			
		}				
		if(operStatus != null && operStatus.value() == 1) {	 // UP
			// Order matters: "lanx" and "wanx" ids also start with "lan" and "wan", so the x
			// variants must be tested first.
			if(isLanx(port)) {
				AxxEnum layer = (AxxEnum)server.getAttribute(port, "Layer");
				// A layer value of 1 leaves the speed at -1.
				if(layer.value() != 1) { // != TRANSPARENT						
					AttRef attRef = (AttRef)server.getAttribute(port, "Settings");
					MOID lanxSettings = attRef.getMoid();
		    		AxxEnum speedObjVal = (AxxEnum)server.getAttribute(lanxSettings, "OperatingStatus");
		    		if(speedObjVal != null) {		    			
		    			speed = parseSpeedStr(speedObjVal.getLabel());				
		    		}					
				}
			} else if(isWanx(port)) {				
				speed = getPortSpeedFromVcGroup(server, port);				
			} else if(isLan(port)) {
				Object speedObjVal = server.getAttribute(port, "PortSpeed");
				if(speedObjVal != null) {
					String speedVal = speedObjVal.toString(); 
					if(!speedVal.equals("")) {
						// Drops the last character and parses the rest as whole megabits, e.g.
						// "100M" gives 100,000,000.
						String s = speedVal.substring(0, speedVal.length() - 1);
						speed = (double)Integer.parseInt(s) * MEGA;
					}					
				}
			} else if(isWan(port)) {
				AttRef attRef = (AttRef)server.getAttribute(port, "Bandwidth");
				MOID bwMoid = attRef.getMoid();
				AxxEnum speedObjVal = (AxxEnum)server.getAttribute(bwMoid, "OperCapacity");
				if(speedObjVal != null) {		    			
					speed = parseSpeedStr(speedObjVal.getLabel());				
				}				
			} else {
				// Propagates out of execute, so no record is made and the work time is not
				// recorded.
				throw new RuntimeException("Unknow port type : " + port.toString());
			}
		}
		return speed;
	}	
	
	private boolean isLan(MOID port) {
		return port.getObjectId().getId().startsWith("lan");
	}
	
	private boolean isWan(MOID port) {
		return port.getObjectId().getId().startsWith("wan");
	}
	
	private boolean isLanx(MOID port) {
		return port.getObjectId().getId().startsWith("lanx");
	}

	private boolean isWanx(MOID port) {
		return port.getObjectId().getId().startsWith("wanx");
	}
		  
	public String toString() {
		// TIMEFORMAT and the start and end times are inherited from PMTask.
		return "BWU Monitor Task [port=" + getSourceLabel()	+ ",start=" + TIMEFORMAT.format(getStartTime()) + 
			",end=" + TIMEFORMAT.format(getEndTime()) + ",interval=" + getInterval() + " sec]";
		}		
}
