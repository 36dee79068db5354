/*
 * Builds, for one slot of a managed resource, the list of PMMOID objects whose performance data is
 * to be collected, choosing the builders by the slot's ExpectedModule code. getPMObjects
 * dispatches to builders for SDH ports, PDH VC12 or VC3 ranges, WAN VC12 channels, mapper VC
 * groups and remote AXX10 units in the same slot. A code with no entry falls back to the
 * superclass. Every object id is a string assembled from the slot number and fixed index suffixes,
 * and some builders read helper attributes from the resource to decide which ids to include.
 */
package no.dravivio.im.AXXEDGE.pm;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.im.common.pm.PMDataCollectorResult;
import no.dravivio.im.common.pm.PMMOID;
import no.dravivio.im.common.pm.PMMOIDList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

public class G826SNMPCollector extends no.dravivio.im.common.pm.G826SNMPCollector implements CollectorConstants {

    /**
     * Uses the category name of the common collector, so this subclass logs under the same
     * category as its superclass.
     */
    private static Category cat
            = Category.getInstance("im.common.pm.G826SNMPCollector");

	/**
	 * Selector passed to getPMObjectsFromPdh. Any value other than PDH_E1 is treated as VC3 there.
	 */
	protected static final int PDH_E1 = 0;
	protected static final int PDH_E3 = 1;

    /* Attributes in Slot */
	private static final String ATTR_EXPMOD = "ExpectedModule";
    /* help attr in sdh helper */
	protected static final String ATTR_A1S = "A1S";
	protected static final String ATTR_MAPMODE = "MapperMode";
	protected static final String ATTR_CAT_MODE = "ConcatMode";
    protected static final String ATTR_CAT_TYPE = "ConcatType";
	
	/**
	 * Separator appended in the WAN buffers. The truncation by 5 characters after each k.l.m
	 * suffix relies on this being a single character.
	 */
	protected char dot = '.';
	
	
	
	/**
	 * Returns slot:1 to slot:4, all bound to the resource's RID. The list is fixed and not queried
	 * from the resource.
	 */
	protected MOIDList querySlotMoids(ManagedResource resource) {
		MOIDList slotMoids = new MOIDList();
		slotMoids.add(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", 
				"slot:1", resource.getRID()));
		slotMoids.add(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", 
				"slot:2", resource.getRID()));
		slotMoids.add(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", 
				"slot:3", resource.getRID()));
		slotMoids.add(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", 
				"slot:4", resource.getRID()));
		
		return slotMoids;
		
	}
	
	/**
	 * Reads ExpectedModule with the three-argument getAttribute. On a RemoteException the error is
	 * logged and expMod stays null. A null code yields an empty array, and the superclass is not
	 * consulted.
	 */
	protected PMMOID[] getPMObjects(MOID slot, ManagedResource resouce, PMDataCollectorResult res) {
		PMMOIDList retval = new PMMOIDList();
		// find out if we need to optimize...
		Integer expMod = null;
		try {
			expMod = (Integer)resouce.getAttribute(slot, ATTR_EXPMOD, true);
		}catch (RemoteException re) {
			cat.error("Could not retrieve " + ATTR_EXPMOD + " for " + slot.toString(), re);
		}
		
		
		if (expMod != null) {
			switch (expMod.intValue()) {
				case 2:
				case 4:
				case 5:
				case 6:
					retval.add(getPMObjectsFromSdh(expMod.intValue(), slot, resouce));
				break;
				// Code 3 adds its SDH objects plus WAN channels for ports 9 to 16. That is 8 ports
				// times 50 channels, 400 WAN objects.
				case 3:
					retval.add(getPMObjectsFromSdh(expMod.intValue(), slot, resouce));
					retval.add(getPMObjectsFromWan(slot, 9,16));
				break;
				// These codes contribute no objects.
				case 7:
				case 8:
				case 9:
				case 22:
				break;
				case 10:
					retval.add(getPMObjectsFromWan(slot,5,8));
				break;
				case 11:
					retval.add(getPMObjectsFromPdh(slot,1,6, PDH_E3));
				break;
				case 12:
					retval.add(getPMObjectsFromPdh(slot,1,8, PDH_E1));
				break;
				case 13:
				case 35:
					retval.add(getPMObjectsFromPdh(slot,1,21, PDH_E1));
				break;
				case 14:
					retval.add(getPMObjectsFromPdh(slot,1,63, PDH_E1));
				break;
				case 15:
					retval.add(getPMObjectsFromPdh(slot,1,21, PDH_E1));
					retval.add(getPMObjectsFromPdh(slot,22,24, PDH_E3));
				break;
				case 16:
					retval.add(getPMObjectsFromWan(slot,1,8));
				break;
				// Code 17 adds VC12 ports 3 to 23, then the SDH set for code 17: ports 1 to 2 at
				// STM type 1, plus remote units when the feature is on.
				case 17:
					retval.add(getPMObjectsFromPdh(slot,3,23, PDH_E1));
					retval.add(getPMObjectsFromSdh(expMod.intValue(), slot, resouce));
				break;
				case 18:
					retval.add(getPMObjectsFromPdh(slot,1,3, PDH_E3));
				break;
				case 19:
				case 20:
					retval.add(getPMObjectsFromMapper(slot, expMod.intValue(), resouce));
				break;
				case 21:
					retval.add(getPMObjectsFromSdh(expMod.intValue(), slot, resouce));
				break;
				case 23:
					retval.add(getPMObjectsFromSdh(expMod.intValue(), slot, resouce));
				break;
				case 24:
					retval.add(getPMObjectsFromSdh(expMod.intValue(), slot, resouce));
				break;
				case 25:
					retval.add(getPMObjectsFromPdh(slot,1,16, PDH_E1));
				break;
				case 26:
					retval.add(getPMObjectsFromMapper(slot, expMod.intValue(), resouce));
				break;
				case 27:
					retval.add(getPMObjectsFromMapper(slot, expMod.intValue(), resouce));
				break;
				case 28:
					retval.add(getPMObjectsFromPdh(slot,1,3, PDH_E3));
				break;
				case 29:
					retval.add(getPMObjectsFromMapper(slot, expMod.intValue(), resouce));
				break;
				case 30:
					retval.add(getPMObjectsFromPdh(slot,1,32, PDH_E1));
				break;
				case 31:
				case 32:
				case 33:
				case 34:
					retval.add(getPMObjectsFromSdh(expMod.intValue(), slot, resouce));
				break;
				
				// Only unlisted codes reach the superclass, and they also pass along the collector
				// result res.
				default:
					cat.warn("getPMObjects not optimized for module " + 
						expMod + ", " + slot.toString());
					retval.add(super.getPMObjects(slot, resouce, res));
				break;
			}
		}
		
		return retval.toPMMOIDArray();
	}
	
	/**
		Collects the PM objects of all vcgroups of a mapper module
	*/
	protected PMMOIDList getPMObjectsFromMapper(MOID slot, int moduleType, ManagedResource resource) {
		// For each VC group the concatenation value is derived as follows. If Concatenation is 1,
		// the value is VcatType, or 0 when VcatType is null. Otherwise, including when
		// Concatenation is null, the value is 1. The result is whatever getPMObjectsFromVCG
		// returns for each group.
		PMMOIDList retval = new PMMOIDList();
		// find vcgroups
		
		MOIDList vcgs = getVCGsFromMapper(slot, moduleType, resource);
		for (int i = 0; i <vcgs.size();i++) {
			MOID vcg = vcgs.getMOID(i);
			//get the CT
            int value = 0;
            Integer CAT_MODE = (Integer)resource.getAttribute(vcg, "Concatenation");
            if (CAT_MODE != null && CAT_MODE.intValue() == 1) {
                Integer CAT_TYPE = (Integer)resource.getAttribute(vcg, "VcatType");
                if (CAT_TYPE != null) {
                    value = CAT_TYPE.intValue();
                }
            } else {
                value = 1;
            }
			
			retval.add(getPMObjectsFromVCG(vcg,value, moduleType, resource));
		}
		
		return retval;
	}
	
	/**
	 * Returns an empty list in this class, so getPMObjectsFromMapper yields no objects unless this
	 * hook is overridden.
	 */
	protected PMMOIDList getPMObjectsFromVCG(MOID vcg, int cType,int mType, ManagedResource resource) {
		return new PMMOIDList();
	}
	
	/**
	 * Codes 26 and 27 give VC groups 5 to 8, and code 29 gives group 2, without any query. The
	 * other codes are read from helper attributes. getPMObjects also routes codes 19 and 20 here,
	 * and they take that counting path.
	 */
	protected MOIDList getVCGsFromMapper(MOID slot,int moduleType, ManagedResource resource) {
		
		MOIDList retval = new MOIDList();
		
		String slotNr = no.dravivio.mgt.MOIDUtil.getIndexAt(slot,1);
		String vcgBaseOid = "vcgroup:" + slotNr +'.';
		
		RID rid = slot.getResourceId();
    
    // Stays true only for the fixed-list codes. The default branch clears it so the helper-based
    // counting below runs.
    boolean hasStaticSet = true;
    
    switch (moduleType) {
      case 26:
      case 27:
        for (int i = 5; i <= 8; i++) {
        retval.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", vcgBaseOid + i, slot.getResourceId()));
        }
      break;
      case 29:
        retval.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", vcgBaseOid + "2", slot.getResourceId()));
        
      break;
      default:
        //required by following code
        hasStaticSet = false;
      break;
    }
    
    //found it
    if (hasStaticSet) {return retval;}
    
		//ok, start counting...
		MOID helper = new MOID("no.dravivio.im.AXXCOMMON.pm.G826Commons",
			"helper:" + slotNr, rid);
			
		// WANX_COUNT is read from helper:<slot>. If it is null, or has a value other than 1, 8 or
		// 14, the method returns an empty list.
		Integer mode = (Integer)resource.getAttribute(helper,"WANX_COUNT");
		
		if (mode != null) {
			switch(mode.intValue()) {
				case 1:
					//add 3 and 4
					retval.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", vcgBaseOid + 3, slot.getResourceId()));
					retval.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", vcgBaseOid + 4, slot.getResourceId()));
				break;
				
				case 8:
					//add 9-16
					for (int i = 9 ;i<=16;i++) {
						retval.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", vcgBaseOid + i, slot.getResourceId()));
					}
					
					//check LANX layer of 17-24
					for (int i = 17; i <= 24; i++) {
						
						// Helper index i-16 maps VC group 17 to helper:<slot>.1 and group 24 to
						// helper:<slot>.8. A group is added only when that helper's LANX_LAYER is
						// 1.
						MOID layerHelper = new MOID("no.dravivio.im.AXXCOMMON.pm.G826Commons",
							"helper:" + slotNr + "." + (i-16), rid);
						
						Integer lanxLayer = (Integer)resource.getAttribute(layerHelper,"LANX_LAYER");
						if (lanxLayer != null && lanxLayer.intValue() == 1) {
							retval.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", vcgBaseOid + i, slot.getResourceId()));
						}
					}
				break;
				
				case 14:
					//add 9-16 regardless, assume they are fix...
					for (int i = 9 ;i<=16;i++) {
						retval.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", vcgBaseOid + i, slot.getResourceId()));
					}
					
					//check LANX - flex module may hold 2 extra vcgs
					for (int i = 17; i <= 18; i++) {
						
						// Same mapping as in case 8, but only groups 17 and 18 are checked. Groups
						// 19 to 24 are then added unconditionally.
						MOID layerHelper = new MOID("no.dravivio.im.AXXCOMMON.pm.G826Commons",
							"helper:" + slotNr + "." + (i-16), rid);
						
						Integer lanxLayer = (Integer)resource.getAttribute(layerHelper,"LANX_LAYER");
						if (lanxLayer != null && lanxLayer.intValue() == 1) {
							retval.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", vcgBaseOid + i, slot.getResourceId()));
						}
					}
					
					//and, the six last must be included...
					for (int i = 19; i<=24; i++) {
						retval.add(new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", vcgBaseOid + i, slot.getResourceId()));
					}
				break;
				
				default:
					//we don't care
				break;
			}
		}
		
		return retval;
		
	}
	
	
	
	/**
	 * start and end are inclusive, and start greater than end gives an empty list. Example for
	 * slot 3, E1, range 1 to 2: vc12:3.1.1.1.1.1.1 and vc12:3.2.1.1.1.1.1. For VC3 with index 22
	 * the id is vc3:3.22.1.1.1.0.0.
	 */
	protected PMMOIDList getPMObjectsFromPdh(MOID slot,int start, int end, int type) {
		PMMOIDList retval = new PMMOIDList();
		
		String oidString = getSlotNrAsString(slot);
		if (type == PDH_E1) {
			oidString = "vc12:" + oidString + '.';
		}else {
			oidString = "vc3:" + oidString + '.';
		}
		
		
		for (int i = start; i <= end;i++) {
			if (type == PDH_E1) {
				retval.add(new PMMOID(
					new MOID("no.dravivio.im.AXXEDGE.pdh.VC12", oidString + i + ".1.1.1.1.1",
						slot.getResourceId())));
			}else {
				retval.add(new PMMOID(
					new MOID("no.dravivio.im.AXXEDGE.pdh.VC3", oidString + i + ".1.1.1.0.0",
						slot.getResourceId())));
			}
		}
		
		
		return retval;
	}
	
	/**
	 * Each port in start..end gets ids of the form vc12Channel:<slot>.<port>.1.1.k.l.m. The 63
	 * possible k.l.m combinations are cut off at 50 per port.
	 */
	protected PMMOIDList getPMObjectsFromWan(MOID slot, int start, int end) {
		
		PMMOIDList retval = new PMMOIDList();
		
		// assume max 50 vc12 per port
		
		
		
		StringBuffer oidBuffer = new StringBuffer();
		//special for wan
		oidBuffer.append("vc12Channel:").append(getSlotNrAsString(slot)).append(dot);
			
		
		
		
		for (int i = start; i <= end;i++) {
			
			// keep "vc12Channel:" plus a one digit slot number and the dot
			oidBuffer.setLength(14);
			
			//add port..no/path/Ds/Es
			oidBuffer.append(i).append(".1.1.");
			
			//add the rest
			int cnt = 0;
			// With the cap of 50: k=1 and k=2 give 21 each, totalling 42. Then k=3 adds l=1 and
			// l=2 (48) and l=3 with m=1 and 2, so the last id ends in 3.3.2.
			for (int k = 1;k <= 3;k++) {
				for (int l =1 ;l <= 7;l++) {
					for (int m =1;m<=3 && cnt < 50;m++) {
						cnt++;
						oidBuffer.append(k).append(dot).append(l).append(dot).append(m);
						retval.add(
							new PMMOID(
								new MOID("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel",
									oidBuffer.toString(), slot.getResourceId())));
						// k, l and m are single digits, so k.l.m is exactly 5 characters. Removing
						// them restores the port prefix for the next combination.
						oidBuffer.setLength(oidBuffer.length()-5);
					}
				}
			}
		}
		return retval;
	}
	
	protected PMMOIDList getPMObjectsFromSdh(int module, MOID slot, ManagedResource resource) {
		
		PMMOIDList retval = new PMMOIDList();
		
		
		
		// The remotemodules feature is read once before the switch, even for codes that never use
		// it.
		boolean includeRemote = resource.getFeatures(false).isEnabled("remotemodules");
		
		
		// Codes 2, 17 and 23 give ports 1 to 2 at STM type 1. Codes 3 and 31 give ports 1 to 8 at
		// type 1, and 4 and 24 give ports 1 to 2 at type 4. Codes 5 and 32 give ports 1 to 4 at
		// type 4, 6 and 33 give port 1 at type 16, and 34 gives ports 1 to 4 at type 1. Remote
		// units are added only for codes 2, 3, 17 and 31. Any other code, including 21, returns an
		// empty list.
		switch (module) {
			case 2:
				retval.add(getPMObjectsFromSdh(1,2,1,slot,resource));
				if (includeRemote) {
					retval.add(getPMObjectsFromRemoteModules(slot, resource));
				}
			break;
			
			case 3:
				retval.add(getPMObjectsFromSdh(1,8,1,slot,resource));
				if (includeRemote) {
					retval.add(getPMObjectsFromRemoteModules(slot, resource));
				}
			break;
			
			case 4:
				retval.add(getPMObjectsFromSdh(1,2,4,slot,resource));
			break;
			
			case 5:
				retval.add(getPMObjectsFromSdh(1,4,4,slot,resource));
			break;
			
			case 6:
				retval.add(getPMObjectsFromSdh(1,1,16,slot,resource));
			break;
			
			case 17:
				retval.add(getPMObjectsFromSdh(1,2,1,slot,resource));
				if (includeRemote) {
					retval.add(getPMObjectsFromRemoteModules(slot, resource));
				}
			break;
			
			case 23:
				retval.add(getPMObjectsFromSdh(1,2,1,slot,resource));
			break;
			
			case 24:
				retval.add(getPMObjectsFromSdh(1,2,4,slot,resource));
			break;
			
			case 31:
				retval.add(getPMObjectsFromSdh(1,8,1,slot,resource));
				if (includeRemote) {
					retval.add(getPMObjectsFromRemoteModules(slot, resource));
				}
			break;
			
			case 32:
				retval.add(getPMObjectsFromSdh(1,4,4,slot,resource));
			break;
			
			case 33:
				retval.add(getPMObjectsFromSdh(1,1,16,slot,resource));
			break;
			
			case 34:
				retval.add(getPMObjectsFromSdh(1,4,1,slot,resource));
			break;
			
			default:
			break;
		}
		return retval;
	}
	
	/**
	 * For each port from firstPort to lastPort, RS and MS objects are always added. Up to stmType
	 * VC4 positions c.b are then checked, so type 4 checks 1.1 to 1.4 and type 16 checks all 16
	 * positions. The ids are bound to the resource's RID rather than the slot's.
	 */
	protected PMMOIDList getPMObjectsFromSdh(int firstPort, int lastPort, int stmType, MOID slot, ManagedResource resource) {
		
		PMMOIDList sdhpms = new PMMOIDList();
		RID rid = resource.getRID();
		
		String slotNr = getSlotNrAsString(slot);
		
		for (int i = firstPort;i<=lastPort;i++) {
		
			String sp = slotNr + '.' + i;
			
			sdhpms.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.sdh.RS",
				"rs:" + sp, rid)));
				
			sdhpms.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.sdh.MS",
				"ms:" + sp, rid)));
			
			int cnt = 0;
			
			//add vc4's
			for (int c=1;c<=4 && cnt < stmType;c++) {
				// The cnt guard stops both loops once stmType positions have been visited, across
				// the c and b loops together.
				for (int b=1;b<=4 && cnt < stmType;b++) {
					cnt++;
					
					String spcb = sp + '.' + c + '.' + b;
					
					MOID helper = new MOID("no.dravivio.im.AXXCOMMON.pm.G826Commons",
						"helper:" + spcb + ".0.0.0", rid);
					
					// A VC4 is added only when its helper's A1S equals 3. A null value is logged
					// and that position is skipped.
					Integer a1s = (Integer)resource.getAttribute(helper, ATTR_A1S);
					if (a1s == null) {
						cat.error("Could not retrieve A1S");
					}else {
						if (a1s.intValue() == 3) {
							sdhpms.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.sdh.VC4",
								"vc4:" + spcb + ".0.0.0", rid)));
						}
					}
				}
			}
		}
		return sdhpms;
	}
	
	/**
	 * Queries the resource with an AXX10 class MOID and a null instance. Each returned MOID whose
	 * index 1 equals the slot's index 1 contributes its PDH, SDH and WAN objects, with index 2
	 * used as the port.
	 */
	protected PMMOIDList getPMObjectsFromRemoteModules(MOID slot, ManagedResource resource) {
		PMMOIDList retval = new PMMOIDList();
		
		// Query for AXX10, then filter the ones from 
		// current slot.
		
		MOID axx10 = new MOID("no.dravivio.im.AXX10.AXX10", null, resource.getRID());
		
		MOIDList allAXX10s = resource.queryMBeans(axx10);
		
		int slotNr = MOIDUtil.parseIntIndexAt(slot, 1);
		
		for (int i = 0; i<allAXX10s.size();i++) {
			MOID theAxx10 = allAXX10s.getMOID(i);
			// get unit 
			int edgeSlot = MOIDUtil.parseIntIndexAt(theAxx10,1);
			if (slotNr == edgeSlot) {
				//add related ports
				int edgePort = MOIDUtil.parseIntIndexAt(theAxx10, 2);
				retval.add(getPMObjectsFromRemoteModulesPdh(edgeSlot, edgePort, resource.getRID()));
				retval.add(getPMObjectsFromRemoteModulesSdh(edgeSlot, edgePort, resource.getRID()));
				retval.add(getPMObjectsFromRemoteModulesWan(edgeSlot, edgePort, resource.getRID()));
			}
		}
		return retval;
	}
	
	
	/**
	 * Three ids per unit. For example, edge slot 2 and port 3 give <AXX10>rs:2.3.1,
	 * <AXX10>ms:2.3.1 and <AXX10>vc4:2.3.1.1.1.0.0.0.
	 */
	protected PMMOIDList getPMObjectsFromRemoteModulesSdh(int edgeSlot, int edgePort, RID rid) {
		String prefix = "<AXX10>";
		String portIdx = edgeSlot + "." + edgePort + ".1";
		
		PMMOIDList retval = new PMMOIDList();
		
		retval.add(new PMMOID(new MOID("no.dravivio.im.AXX10.sdh.RS",
			prefix + "rs:" + portIdx, rid)));
				
		retval.add(new PMMOID(new MOID("no.dravivio.im.AXX10.sdh.MS",
			prefix + "ms:" + portIdx, rid)));
		
		retval.add(new PMMOID(new MOID("no.dravivio.im.AXX10.sdh.VC4",
				prefix + "vc4:" + portIdx +".1.1.0.0.0", rid)));
		
		return retval;
	}
	
	protected PMMOIDList getPMObjectsFromRemoteModulesPdh(int edgeSlot, int edgePort, RID rid) {
		String prefix = "<AXX10>";
		String portIdxBase = edgeSlot + "." + edgePort + ".";
		
		PMMOIDList retval = new PMMOIDList();
		
		// Only entries 2 to 5 are read by the loop below, so the first two entries are never used.
		String[] pmIdx = {"","","1.1.1.3.3.3", "1.1.1.3.4.1", "1.1.1.3.4.2", "1.1.1.3.4.3"};
		
		for (int i = 2; i <6;i++) {
			MOID pmMOID = new MOID("no.dravivio.im.AXX10.pdh.VC12", prefix + "vc12:" + portIdxBase + pmIdx[i],
				rid);
			
			MOID reportMOID = new MOID("no.dravivio.im.AXXEDGE.pdh.VC12", prefix + "vc12:" + portIdxBase + i,
				rid);			
				
			// Each pair puts the AXX10 id built from pmIdx first and the AXXEDGE id ending in the
			// loop index second. For edge slot 2 and port 3 with i=2, the pair is
			// <AXX10>vc12:2.3.1.1.1.3.3.3 and <AXX10>vc12:2.3.2.
			retval.add(new PMMOID(pmMOID, reportMOID));
		}
		
		return retval;
		
	}
	
	
	/**
	 * Builds 50 pairs of WAN channel ids that differ only in their middle part. For edge slot 2
	 * and port 3, the first pair is <AXX10>vc12Channel:2.3.1.1.1.1.1.1 as the first argument and
	 * <AXX10>vc12Channel:2.3.10.1.1.1.1.1.1 as the second.
	 */
	protected PMMOIDList getPMObjectsFromRemoteModulesWan(int edgeSlot, int edgePort, RID rid) {
		PMMOIDList retval = new PMMOIDList();
	
		
		StringBuffer reportOidBuffer  = new StringBuffer();
		reportOidBuffer.append("<AXX10>").append("vc12Channel:");
		reportOidBuffer.append(edgeSlot).append(dot).append(edgePort);
		reportOidBuffer.append(dot);
		
		StringBuffer pmOidBuffer = new StringBuffer();
		pmOidBuffer.append(reportOidBuffer.toString());
			
		// Runs exactly once, with i fixed at 10.
		for (int i = 10; i <= 10; i++) {
			// keep prefix plus one digit slot and port numbers with their dots
			reportOidBuffer.setLength(23);
			pmOidBuffer.setLength(23);
			
			//add port..no/path/Ds/Es
			reportOidBuffer.append(i).append(dot).append(1).append(".1.1.");
			pmOidBuffer.append(1).append(".1.1.");
			
			//add the rest
			int cnt = 0;
			for (int k = 1;k <= 3;k++) {
				for (int l =1 ;l <= 7;l++) {
					for (int m =1;m<=3 && cnt < 50;m++) {
						cnt++;
						reportOidBuffer.append(k).append(dot).append(l).append(dot).append(m);
						MOID reportMoid = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel",
									reportOidBuffer.toString(), rid);
						// Truncation happens right after the id string is taken, so each buffer is
						// back at its port prefix before the next combination.
						reportOidBuffer.setLength(reportOidBuffer.length()-5);
						pmOidBuffer.append(k).append(dot).append(l).append(dot).append(m);
						MOID pmMoid = new MOID("no.dravivio.im.AXX10.ethernet.WANVC12Channel",
									pmOidBuffer.toString(), rid);
						pmOidBuffer.setLength(pmOidBuffer.length()-5);
								
						retval.add(new PMMOID(pmMoid,reportMoid));
					}
				}
			}
		}
		return retval;
		
	}
	

    /**
     * Returns true only when interval is 0 and history is between 1 and 16. For example, (0,16) is
     * true, while (0,17) and (1,5) are false.
     */
    protected boolean isValidHistorcalIndex(int interval, int history) {
       if (interval == 0) {
         return ((history > 0) && (history < 17));
       }
  
       return false;
  }
    
}
