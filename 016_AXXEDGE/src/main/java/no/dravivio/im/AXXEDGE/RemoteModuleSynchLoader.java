/*
 * Keeps the remote modules stored under a group root in step with the module table read from a
 * device over SNMP, then tidies the topology links that point at them. queryMBeans picks the root
 * and calls load, which stores the root, resource and management server in fields that
 * loadNewAXX10s and its helpers then read. loadNewAXX10s compares the stored children with the MIB
 * rows. It deletes the subtrees of obsolete modules and builds a fixed tree of child objects for
 * each new one. It links each new module's SDH port to the edge SDH port and finally runs
 * compactLinks on the modules still present. The compacting flag makes load do nothing while a
 * compaction is running.
 */
package no.dravivio.im.AXXEDGE;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableUtil;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;

import org.apache.log4j.Category;

public abstract class RemoteModuleSynchLoader extends Loader {
	
	
	private static Category cat = Category.getInstance("im.AXXEDGE.AXX10Loader");

	/**
	 * Codes read from the axx10DeviceModuleExpectedType column; getAXX10sFromMIB ignores rows with
	 * any other value.
	 */
	private static final int REMMODULE_AXX10BASIC = 2;
	private static final int REMMODULE_AXX11 = 3;

	/**
	 * Subclasses supply the module class names and base object ids; getAXX10sFromMIB appends the
	 * row index string directly to the base id. The constructor calls init, which calls these
	 * getters, so they must not depend on subclass fields set later.
	 */
	public abstract String getAXX10Class();
	public abstract String getAXX10BaseOid();
	public abstract String getAXX11Class();
	public abstract String getAXX11BaseOid();
    /**
     * When true for a new module, loadNewAXX10s also builds legacy ports 11 and 12 with their E1D
     * and VC12 children.
     */
    public abstract boolean hasLegacyPorts(MOID axx10);


	private ManagementServer server;
	private SnmpResource snmpResource;
	/**
	 * Group MOID whose "child" relations hold the stored modules; set by queryMBeans and load, and
	 * read by every later step.
	 */
	private MOID root; 
	/**
	 * True only while compactLinks runs; load and compactLinks both skip their work while it is
	 * set.
	 */
	private boolean compacting = false;
    
    public RemoteModuleSynchLoader() {
        super();
    	init();
	}
    
    /**
     * Registers the group class alone, paired with each module class and paired with null, and
     * each module class and the generic remote module class on their own, through the inherited
     * registerPattern.
     */
    public void init()
    {
        registerPattern("no.dravivio.im.AXX10.AXX10Group", getAXX10Class());
        registerPattern("no.dravivio.im.AXX10.AXX10Group", getAXX11Class());
        registerPattern("no.dravivio.im.AXX10.AXX10Group", null);
        registerPattern("no.dravivio.im.AXX10.AXX10Group");
		registerPattern(getAXX10Class());
		registerPattern(getAXX11Class());
		registerPattern("no.dravivio.im.RemoteModule");

    }

	/**
	 * Only the first path element is used. A non-group MOID is replaced by a group MOID with a
	 * fixed id on the same resource. The list is read after load, so it includes modules created
	 * there, but if a compaction is running it is just the stored list.
	 */
	public MOIDList queryMBeans(QueryPath query) {
		
		MOID qroot = query.getQueryPathElements()[0].getElementMOID();
		if(!qroot.getClassname().equals("no.dravivio.im.AXX10.AXX10Group")) {
			root = new MOID("no.dravivio.im.AXX10.AXX10Group", "<AXX10>remoteGroup", qroot.getResourceId());
		} else {
			root = qroot;
		}
		load(resource, root);
		return getExistingAXX10s();
	}

    
    /**
     * The resource must be an SnmpResource; otherwise the error is logged and nothing is loaded,
     * though root has already been replaced.
     */
    public void load(ManagedResource managedResource, MOID nroot) {
    	if(!compacting) {
	    	try {
				this.root = nroot;
	            this.snmpResource = (SnmpResource)managedResource;
	            ServiceLocator locator = ServiceLocator.getInstance();
	            this.server = (ManagementServer) locator.lookup("ManagementServer", true);

				loadNewAXX10s();
	        } catch(ClassCastException ex) {
	        	cat.error("loadAXX10: ManagedResource was not SNMPResource....", ex);
	        	return;
	        }
    	}
    }

	/**
	 * Runs as one synchronized pass: read stored modules, read the MIB, delete obsolete modules,
	 * create new ones, then compact links for the modules still listed.
	 */
	private synchronized void loadNewAXX10s() {
		
		RID rid = root.getResourceId();
		
        MOIDList oldList = getExistingAXX10s();
        
        MOID local[] = new MOID[oldList.size()];
        oldList.toArray(local);
        MOID fromMib[] = null;
    	// A disconnected resource leaves fromMib null, which the next step treats like a failed
    	// read.
    	if(snmpResource.isConnected()) {
            fromMib = getAXX10sFromMIB();
        }
        
        // When disconnected or the MIB read fails, the MIB view is replaced by the stored list, so
        // no module counts as obsolete or new and only link compaction runs.
        if(null == fromMib) {
        	fromMib = local;
        }
        
        // Check for old entries
        MOID obsolete[] = TableUtil.getObsoleteEntries(local, fromMib);
        
        // Remove all previously abducted remote modules.
        for (int i = 0; i < obsolete.length; i++) {
			// getSubtree is inherited; each item in the obsolete module's subtree is removed from
			// the container DB along with every AXXRelation that references it. A failure on one
			// item is logged and the loop goes on with the next.
			MOIDList children = getSubtree(obsolete[i]);
			Iterator iter = children.iterator();
			while (iter.hasNext()) {
				MOID item = (MOID) iter.next();
				try {
					// Delete from ContainerDB
					resource.getContainerDB().delete(item);
					
					// Remove all relations where this MOID is part.
					RelationResult[] results = snmpResource.getRelationDB().getReferencedMBeans("AXXRelation", "*", item, "*", "*");
					for (int r = 0; r < results.length; r++) {
						snmpResource.getRelationDB().removeRelation(results[r].getRelationId());	
					}
				} catch (Exception ex) {
					cat.error("Error when deleting " + item, ex);
				}
			}
		}
        
        // Create new AXX10/AXX11
        MOID [] allNew = TableUtil.getNewEntries(local, fromMib);
        
        // Each new module is built inside its own try, so an exception stops the rest of that
        // module's tree but not the other modules; InvalidRelationIdException is logged only at
        // debug level.
        for(int i = 0; i < allNew.length; i++) {
        	try {
                MOID axx10moid=null;
                // doCreate returns the template when the object already exists, so a module left
                // half-built by an earlier run is completed rather than failing.
                axx10moid = doCreate(allNew[i]);
				addRelation(root, axx10moid);
                // Creating child MOIDS.
                String   index = axx10moid.getObjectId().toString();
                // Child ids are built from the text after the first colon; an object id "x:5"
                // gives index "5" and children such as "<AXX10>bridge:5". With no colon indexOf
                // gives -1 and the whole id is used.
                index = index.substring(index.indexOf(":") + 1);
                
                // Create bridge
                MOID bridge = null;
                MOID template = new MOID("no.dravivio.im.AXX10.bridge.Bridge", "<AXX10>bridge:" + index, rid);
                bridge = doCreate(template);
                addRelation(axx10moid, bridge);
                
                // Create device
                template = new MOID("no.dravivio.im.AXX10.device.Device", "<AXX10>device:" + index, rid);
                MOID device = doCreate(template);
                addRelation(axx10moid, device);

                // Create alarm ports
                String ALM_BASE =  "<AXX10>alarmPort:" + index + ".";
				// Four alarm ports, suffixes 1 to 4, related to the device rather than to the
				// module.
				for(int almCnt = 1; almCnt < 5; almCnt++) {
                	template = new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", ALM_BASE + almCnt, rid);
	                MOID almport = doCreate(template);
	                addRelation(device, almport);
                }
                
                // Create ethernet lan ports
                String LAN_BASE = "<AXX10>lan:" + index + ".";
				// LAN ports take suffixes 6 to 9 and PDH ports 2 to 5, so each port number on the
				// module appears only once.
				for(int lanCnt = 6; lanCnt < 10; lanCnt++) {
                	template = new MOID("no.dravivio.im.AXX10.ethernet.LANPort", LAN_BASE + lanCnt, rid);
	                MOID lanport = doCreate(template);
	                addRelation(axx10moid, lanport);
                }
                
                // Create PDH ports with E1 and VC12
                String PDH_BASE = "<AXX10>pdh:" + index + ".";
				String PDH_E1_BASE = "<AXX10>e1:" + index + ".";
				String PDH_VC12_BASE = "<AXX10>vc12:" + index + ".";
				// Each PDH port gets a chain port, then E1, then VC12, all sharing the same
				// suffix.
				for(int pdhCnt = 2; pdhCnt < 6; pdhCnt++) {
                	template = new MOID("no.dravivio.im.AXX10.pdh.PDHPort", PDH_BASE + pdhCnt, rid);
	                MOID pdhport = doCreate(template);
	                addRelation(axx10moid, pdhport);
	                
	                template = new MOID("no.dravivio.im.AXX10.pdh.E1", PDH_E1_BASE + pdhCnt, rid);
	                MOID e1part = doCreate(template);
	                addRelation(pdhport, e1part);
	                
	                template = new MOID("no.dravivio.im.AXXEDGE.pdh.VC12", PDH_VC12_BASE + pdhCnt, rid);
	                MOID vc12part = doCreate(template);
	                addRelation(e1part, vc12part);

                }

                // Create legacy PDH ports
                if (hasLegacyPorts(axx10moid))
                {
                    String PDH_LEGPORT_BASE = "<AXX10>ld:" + index + ".";
                    String PDH_LEGE1_BASE = "<AXX10>e1d:" + index + ".";
                    for(int pdhCnt = 11; pdhCnt <= 12; pdhCnt++) {
                        template = new MOID("no.dravivio.im.AXX10.pdh.LegacyPort", PDH_LEGPORT_BASE + pdhCnt, rid);
                        MOID pdhport = doCreate(template);
                        addRelation(axx10moid, pdhport);
                        
                        template = new MOID("no.dravivio.im.AXX10.pdh.E1D", PDH_LEGE1_BASE + pdhCnt, rid);
                        MOID e1part = doCreate(template);
                        addRelation(pdhport, e1part);

                        // Legacy VC12 objects reuse the ordinary vc12 id base; their suffixes 11
                        // and 12 do not collide with the PDH suffixes 2 to 5.
                        template = new MOID("no.dravivio.im.AXXEDGE.pdh.VC12", PDH_VC12_BASE + pdhCnt, rid);
                        MOID vc12part = doCreate(template);
                        addRelation(e1part, vc12part);
                    }
                }
	                
	            // The SDH tree is SDHPort, then RS, with DCC and MS below RS, then AUG1, AU4 and
	            // VC4, then 3 TUG3 each with 7 TUG2 each with 3 TU12, which makes 63 TU12 objects.
	            String sdhIndex = index + ".1";
                //**********************************************
	            //*********** sdh *****************************
	            //**********************************************
	            template = new MOID("no.dravivio.im.AXX10.sdh.SDHPort", "<AXX10>sdh:"
	                    +sdhIndex, rid);
	            MOID  sdhMoid = doCreate(template);
	            addRelation(axx10moid, sdhMoid);
	            
	            //**********************************************
	            //*********** sdh.rs ***************************
	            //**********************************************
	            template = new MOID("no.dravivio.im.AXX10.sdh.RS", "<AXX10>rs:"+sdhIndex, rid);
	            MOID rsMoid = doCreate(template);
	            addRelation(sdhMoid, rsMoid);
	            
	            template = new MOID("no.dravivio.im.AXX10.sdh.DCC", "<AXX10>dccR:" + index + ".1", rid);
	            MOID dccRMoid = doCreate(template);
	            addRelation(rsMoid, dccRMoid);
	            
	            //**********************************************
	            //*********** sdh.ms ***************************
	            //**********************************************
	            template = new MOID("no.dravivio.im.AXX10.sdh.MS", "<AXX10>ms:"+sdhIndex, rid);
	            MOID msMoid = doCreate(template);
	            addRelation(rsMoid, msMoid);
	            
	            //**********************************************
	            //*********** sdh.aug1 ***************************
	            //**********************************************
	            String augIndex = index + ".1.1.1.0.0.0" ;
	            template = new MOID("no.dravivio.im.AXX10.sdh.AUG1", "<AXX10>aug1:"+augIndex, rid);
	            MOID aug1Moid = doCreate(template);
	            addRelation(msMoid, aug1Moid);
	            
	            //**********************************************
	            //*********** sdh.au4 ***************************
	            //**********************************************
	            template = new MOID("no.dravivio.im.AXX10.sdh.AU4", "<AXX10>au4:"+augIndex, rid);
	            MOID au4Moid = doCreate(template);
	            addRelation(aug1Moid, au4Moid);
	            
	            //**********************************************
	            //*********** sdh.vc4 ***************************
	            //**********************************************
	            template = new MOID("no.dravivio.im.AXX10.sdh.VC4", "<AXX10>vc4:"+augIndex, rid);
	            MOID vc4Moid = doCreate(template);
	            addRelation(au4Moid, vc4Moid);
	            
	            //**********************************************
	            //*********** sdh.tug3-x ***************************
	            //**********************************************
		            String tug3Index = "<AXX10>tug3:" + index+".1.1.1." ;
		            String tug2Index = "<AXX10>tug2:" + index+".1.1.1." ;
		            String tu12Index = "<AXX10>tu12:" + index+".1.1.1." ;

		            // For index "5" the second TUG3 is "<AXX10>tug3:5.1.1.1.2.0.0", its third TUG2
		            // "<AXX10>tug2:5.1.1.1.2.3.0" and that TUG2's first TU12
		            // "<AXX10>tu12:5.1.1.1.2.3.1".
		            for(int tug3 = 0; tug3 < 3; tug3++) {
		    	        template = new MOID("no.dravivio.im.AXX10.sdh.TUG3", tug3Index+(tug3+1) +".0"+".0", rid);
			    	    MOID tug3Moid = doCreate(template);
		                addRelation(vc4Moid, tug3Moid);
		                
		    	            String TUG2_BASE =tug2Index+(tug3+1)+".";
		    			for(int tug2 = 0; tug2 < 7; tug2++) {
		        	        template = new MOID("no.dravivio.im.AXX10.sdh.TUG2",  TUG2_BASE+(tug2+1)+".0", rid);
			    	        MOID tug2Moid = doCreate(template);
			                addRelation(tug3Moid, tug2Moid);
			                
			    	            String TU12_BASE =tu12Index+(tug3+1)+"."+(tug2+1)+".";
			    	        
				            for(int tu12 = 0; tu12 < 3; tu12++) {
				    	        template = new MOID("no.dravivio.im.AXX10.sdh.TU12",  TU12_BASE+(tu12+1), rid);
					    	    MOID tu12Moid = doCreate(template);
					            addRelation(tug2Moid, tu12Moid);
				            }
		    	        
		    			}
			    	        
		            }
	           
	            //**********************************************
	            //*********** ethernet wan ***************************
	            //**********************************************
	            template = new MOID("no.dravivio.im.AXX10.ethernet.WANPort",
	                    "<AXX10>wan:" +index+".10", rid);
	            MOID wanport = doCreate(template);
	            addRelation(axx10moid, wanport);

	            MOID wanch=null;
	            String wcIndex = index+".10.1."; //ethwan.?.10.1.c.b.k.l.m
	            // Fifty WAN channels numbered 0 to 49; for index "5", channel 0 becomes
	            // "5.10.1.1.1.1.1.1" and channel 49 becomes "5.10.1.1.1.3.3.2".
	            for(int wanChanCnt=0; wanChanCnt < 50; wanChanCnt++) {
	                    template = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel", "<AXX10>vc12Channel:"
	                    		+wcIndex+getCBKLM(wanChanCnt), rid);
			                wanch = doCreate(template);
			                addRelation(wanport, wanch);
			            
	            }
	            // Runs last, after the SDH port exists; its returned link MOID is not used here.
	            createLinks(axx10moid, sdhMoid);

            } catch(InvalidRelationIdException ex) {
                cat.debug(ex.getClass().getName() + " caught when loading new AXX10s", ex);
			} catch(Exception ex) {
                cat.error(ex.getClass().getName() + " caught when loading new AXX10s", ex);
            }
        }
        
		// Compact links from AXX10 using ANe only
        MOID actual[] = null;
        List actuals = new ArrayList();
        List obsoleteList = Arrays.asList(obsolete);
        
        // The modules kept for compaction are the MIB list without the obsolete ones, compared
        // with MOID.equals. When the MIB was not read this is the stored list.
        for(int i = 0; i < fromMib.length; i++) {
        	MOID m = fromMib[i];
        	if(!obsoleteList.contains(m)) {
        		actuals.add(m);
        	}
        }
        actual = new MOID[actuals.size()];
        actuals.toArray(actual);

        compactLinks(actual);

	}

	/**
	 * Any MBeanException other than InstanceAlreadyExistsException propagates to the per-module
	 * catch in loadNewAXX10s.
	 */
	private MOID doCreate(MOID template) throws MBeanException    		
	{
		MOID rc=null;
		try {
			rc= server.create(template, null, null);
		} catch (InstanceAlreadyExistsException ex) {
			rc= template;
		}
		return rc;
	}

	/**
	 * allNew holds the modules still present, not only new ones. The flag is set first so that a
	 * load started during compaction does nothing, and it is cleared in the finally.
	 */
	private void compactLinks(MOID allNew[]) {

    	if(!compacting) {
    		compacting = true;
    		try {
        	IEntityDomainManager	linkManager = (IEntityDomainManager) IMLookup.getLinkManager();
        	
        	if (null != linkManager) {
        		final String LINK_X_ID_cNE_Z = "Id";
        		final String LINK_X_ATTR_aNe_Z = "ANe";
        		final String LINK_X_ATTR_zNE_Z = "ZNe";
        		final String LINK_X_ATTR_zPort_Z = "ZPort";
        		final String LINK_X_ATTR_aPort_Z = "APort";

        		String select[] = {
        				LINK_X_ID_cNE_Z, 
        				LINK_X_ATTR_aNe_Z, 
        				LINK_X_ATTR_aPort_Z,
        				LINK_X_ATTR_zPort_Z,
        				LINK_X_ATTR_zNE_Z
    			};
        		// Only links whose A end NE is the edge root "eqroot" on this root's resource are
        		// read.
        		MOID edge = new MOID(AXXEDGE648.class.getName(), "eqroot", root.getResourceId());
        		AttributeList where = new AttributeList();
        		where.set("QueryType", new Integer(64));
        		where.set(LINK_X_ATTR_aNe_Z, edge);
    			List lAllNew = Arrays.asList(allNew);
    			final Stack delete = new Stack();

            	AxxIterator it = linkManager.query(1, select, where); 
        		
    			try {
    				while (it.hasNext()) {
    					// Links are read three at a time. An exception stops the scan, but the
    					// links already pushed are still deleted below.
    					Object[] o = it.next_n(3);
    					for (int j = 0; j < o.length; j++) {
    						AttributeList l = (AttributeList) o[j];
    						MOID z = (MOID)l.getValue(LINK_X_ATTR_zNE_Z);
    						// With no Z NE, the NE is derived from the Z port id: "sdh:5.1" gives
    						// "5" (after the colon, before the last dot) and so "axx10:5" for a
    						// port class containing "AXX10.sdh". Other classes fall back to the
    						// first "eqroot" on the port's resource. A null Z port throws and ends
    						// the scan.
    						if(null == z) {
    							MOID zp = (MOID) l.getValue(LINK_X_ATTR_zPort_Z);
    							String sp = zp.getObjectId().getId();
    							sp = sp.substring(sp.indexOf(':') + 1);
    							sp= sp.substring(0, sp.lastIndexOf('.'));
    							if(-1 < zp.getClassname().indexOf("AXX10.sdh") ) {
    								z = new MOID("no.dravivio.im.AXX10.AXX10", "axx10:" + sp, zp.getResourceId());
    							} else if(-1 < zp.getClassname().indexOf("AXX11.sdh")) {
    								z = new MOID("no.dravivio.im.AXX10.AXX11", "axx11:" + sp, zp.getResourceId());
    							}
    							if(null == z) {
    								// try to resolve to a valid moid on the server
    								MOID m = new MOID(null, "eqroot", zp.getResourceId());
    								MOIDList ml = server.queryMBeans(m);
    								if(! ml.isEmpty()) {
    									z = ml.getMOID(0);	
    								}
    							}
    						}
    						// A link is queued only when its Z end is a remote module on this
    						// root's resource that is not in the current list.
    						if(isRemoteModule(z) && root.getResourceId().equals(z.getResourceId()) && !lAllNew.contains(z)) {
    							delete.push(l.getValue(LINK_X_ID_cNE_Z));
    						}
    					}
    				}
    			} catch (Exception e) {
					cat.warn("Failed to remove dead links for axx10s " + edge.getResourceId(), e);
    			} finally {
    				if (null != it) {
        				it.close();
    				}
    			}
    			
    			// Deletions run under SubjectUtil.doSystemAction; a failure on one link is logged
    			// and the loop moves on to the next.
    			PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
        			public Object run() throws Exception {
        	        	while(!delete.isEmpty()) {
        	        		MOID link = (MOID) delete.pop();
        	    			cat.info("Deleting dangling link: " + link.getObjectId().getId());
        					try {
                        		linkManager.delete(link, Boolean.TRUE, null);
        					} catch (MBeanException e) {
            					cat.warn("Failed to remove link: " + link, e.getTargetException());
        					} catch (IllegalArgumentException e) {
            					cat.error("Invalid argument type: " + e);
							}
        	        	}
    	           		return null;
    	            }
        		};        		
        		
				try {
               		SubjectUtil.doSystemAction(action);
				} catch (Throwable e) {
					cat.warn("Failed to remove links for abducted remote modules.", e);
				}

        	}
    		} finally {
				// Reset in a finally block, so an exception thrown past the inner catches does not
				// leave later loads and compactions skipped.
				compacting = false;
    		}
    	}
	}

	/**
	 * True only for the two exact module class names; null gives false.
	 */
	private boolean isRemoteModule(MOID z) {
		boolean rc = false;
		if(null != z) {
			String clsName = z.getClassname();
			rc = clsName.equals("no.dravivio.im.AXX10.AXX10");
			if(!rc) {
				rc = clsName.equals("no.dravivio.im.AXX10.AXX11");
			}
		}
		return rc; 
	}

	// Couples AXX10 and AXXEDGE
    private MOID createLinks(final MOID axx10moid, final MOID axx10Port) 
    {    	
    	PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				MOID link = null;
				IEntityDomainManager	linkManager = (IEntityDomainManager) IMLookup.getLinkManager();
				if (null != linkManager)
				{
					AttributeList create = new AttributeList();
					String   slotPort = axx10moid.getObjectId().getId();
		            slotPort = slotPort.substring(slotPort.indexOf(':') + 1);
					MOID edgePort = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:" + slotPort, axx10moid.getResourceId()); 
					MOIDList ml = server.queryMBeans(edgePort);
					// The first match is taken as the A end; any exception from this lookup leaves
					// run, is logged by the outer catch, and null is returned.
					edgePort = ml.getMOID(0);
					
					create.add("Type", new Integer(0));
					create.add("UserLabel", "Auto created link for " + axx10moid.getObjectId());
					create.add("APort", edgePort);
					create.add("ZPort", axx10Port);
					create.add("Direction", new AxxEnum(Constants.PTP_DIR_BIDIRECTIONAL.intValue(), "no.dravivio.im.tplgy.link.PTP:Direction"));
					create.add("PhysicalMedia", new AxxEnum(Constants.OPTICAL.intValue(), "no.dravivio.im.tplgy.link.TopologyLink:PhysicalMedia"));
					create.add("LayerRate", new AxxEnum(25, "no.dravivio.im.AXXCOMMON.LayerRate"));
					create.add("Origin", new AxxStringEnum("system", "no.dravivio.im.tplgy.link.Origin"));
					
					try { // Check for existing link!
                    	// The same attribute list is used as the search filter and as the create
                    	// arguments, so an existing link with identical attributes is reused
                    	// instead of duplicated.
                    	AxxIterator it = linkManager.query(1, new String[]{"Id"}, create);
						try
						{
							while(it.hasNext() && null == link) {
								Object[] o = it.next_n(2);
								for (int i = 0; i < o.length && null == link; i++) {
									link = (MOID)((AttributeList)o[i]).getValue("Id");
								}
							}
						} finally {
							if (null != it) {
								it.close();
							}
						}

						if(null == link) {
							link = linkManager.create(0, create, null);
							// After creation the list is cleared and Origin alone is set again
							// through setAttributes.
							create.clear();
							create.add("Origin", new AxxStringEnum("system", "no.dravivio.im.tplgy.link.Origin"));
							linkManager.setAttributes(link, create);
	
							cat.info("Created topological link between " + edgePort.getObjectId()
									+ " and " + axx10Port.getObjectId() + " on " + edgePort.getResourceId());
						}
	                } catch (InstanceAlreadyExistsException ex) {
						// Ignore
                    } catch(Exception ex) {
                        cat.error("Failed to create topological link between " + edgePort.getObjectId()
								+ " and " + axx10Port.getObjectId() + " on " + edgePort.getResourceId(), ex);
                    }
				}
				return link;
			}
		};
		
		MOID rc = null;
		try {
			rc = (MOID) SubjectUtil.doSystemAction(action);
		} catch (Throwable e) {
			cat.warn("Failed to createLinks links for abducted remote modules.", e);
		}
		
		return rc;
	}

	/**
	 * Returns the MOIDs that root refers to as "child" in AXXRelation; null results or a missing
	 * relation give an empty list, the latter logged as an error.
	 */
	private MOIDList getExistingAXX10s() {
        MOIDList list = new MOIDList();
        try {
            RelationResult[] results = resource.getRelationDB().getReferencedMBeans("AXXRelation", "parent", root, "child", null);
            if(results != null && results.length > 0) {
                for(int i = 0; i < results.length; i++) {
                    list.add(results[i].getMOID());
                }
            }
        } catch(RelationNotFoundException rnfEx) {
            cat.error("Error when trying to load MOIDs!", rnfEx);
        }
        return list;
    }
    
    /**
     * Returns null on any exception, which loadNewAXX10s treats like a disconnected resource. It
     * returns an empty array when the table has no rows.
     */
    private MOID[] getAXX10sFromMIB() {
        try {
            String colOids[] = {
				"axx10DeviceModuleExpectedType"
            };
            SnmpTable remModuleTable = snmpResource.getAdapter().getTable("axx10DeviceModuleTable", colOids, -1, null);
            SnmpTable idxModuleTable = snmpResource.getAdapter().getIndexTable("axx10DeviceModuleEntry", null);
                     
            if(remModuleTable.getRowCount() > 0) {
				ArrayList holder = new ArrayList();
                
                // Rows are paired by position: row i of the index table is taken as the index of
                // row i of the type table. A null type throws, and the catch then returns null.
                for(int i = 0; i < remModuleTable.getRowCount(); i++) {
                	Integer modType = (Integer) remModuleTable.getValueAt(i, 0);
                	// Type 2 gives a module of the AXX10 class and type 3 one of the AXX11 class,
                	// each on root's resource.
                	if(modType.intValue() == REMMODULE_AXX10BASIC) {                    	
                		holder.add(new MOID(getAXX10Class(), getAXX10BaseOid() + idxModuleTable.getValueAt(i, 0), 
                    			root.getResourceId()));
                	} else if(modType.intValue() == REMMODULE_AXX11){
                        holder.add(new MOID(getAXX11Class(), getAXX11BaseOid() + idxModuleTable.getValueAt(i, 0), 
                                root.getResourceId()));
                	}
                }
                
                MOID retval[] = new MOID[holder.size()];
				holder.toArray(retval);
                return retval;
            }
        } catch(Exception ex) {
            cat.error("Caught " + ex.getClass().getName(), ex);
            return null;
        }
        
        // An empty result while connected makes every stored module obsolete, so an empty table
        // read deletes all existing modules and their subtrees.
        return new MOID[0];
    }

	// Maps a channel number to its "1.1.k.l.m" index suffix
	private static String getCBKLM(int value) {
		char dot = '.' ;
		StringBuffer buffer = new StringBuffer("1.1.");
		int k = value/21;
		buffer.append(k+1).append(dot);
		
		value-= k*21;
		
		int l = value/3;
		buffer.append(l+1).append(dot);

		value-= l*3;
		buffer.append(value+1);
		return buffer.toString();
	}
}
