/*
 * Reads and rewrites the SDH multiplex structure below a port of a network element through the
 * management server. It also removes the cross-connects and NIMs that a new structure would
 * invalidate. applyStructure is the main path: under a pessimistic lock on the entry point and
 * inside a system action, it checks for MSP protection and gathers the affected cross-connects and
 * NIMs. It then deletes them with auto-unstructuring switched off, applies each MoModification
 * through the per-level applyStructure methods, and re-reads the result. getStructure walks down
 * from an SDH port, AUG4, AUG1 or TUG3 MOID, building child MOIDs from the slot and port parsed
 * out of object ids. Static helpers reach the cross-connect fabrics and the NIM manager as proxies
 * through a lazily cached management server.
 */
package no.dravivio.im.AXXEDGE.sdh.struct;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.util.AsciiWheel;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.sdh.NIMManagerMBean;
import no.dravivio.im.AXXEDGE.xc.DADXC;
import no.dravivio.im.AXXEDGE.xc.DCXC;
import no.dravivio.im.AXXEDGE.xc.DownWANXC;
import no.dravivio.im.AXXEDGE.xc.ECCXC;
import no.dravivio.im.AXXEDGE.xc.NewXCFabricMBean;
import no.dravivio.im.AXXEDGE.xc.UpWANXC;
import no.dravivio.im.AXXEDGE.xc.XCFabricMBean;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.MoModification;
import no.dravivio.im.common.XcInfo;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.im.common.struct.StructureTargetMismatchException;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.lock.LockingService;
import no.dravivio.mgt.lock.LockingStrategy;

import org.apache.log4j.Category;

public class SDHStructureManager extends DefaultDynamicMBean implements SDHStructureManagerMBean{
	private static Category cat =
											Category.getInstance("im.AXXEDGE.sdh.struct.SDHStructureManager");

	/**
	 * Fully qualified class names, compared exactly against MOID class names in getStructure and
	 * applyStructure to pick the handler for each level.
	 */
	public final static String SDHPORT_CLASS = "no.dravivio.im.AXXEDGE.sdh.SDHPort";
	public final static String AUG1_CLASS = "no.dravivio.im.AXXEDGE.sdh.AUG1";
	public final static String TUG3_CLASS = "no.dravivio.im.AXXEDGE.sdh.TUG3";
	public final static String AUG4_CLASS = "no.dravivio.im.AXXEDGE.sdh.AUG4";
	
	/**
	 * Values of the SdhRate AxxEnum switched on in getStructureSDH; each one decides how many AUG
	 * entry points are built below the port.
	 */
	private static final int SDHRATE_STM1  = 1; // STM-1
	private static final int SDHRATE_STM4  = 2; // STM-4
	private static final int SDHRATE_STM16 = 3; // STM-16
	
	/**
	 * Compared case-insensitively in removeXc to send these cross-connect types to the newer
	 * fabric.
	 */
	private static final String UPWANXC_CLASS = UpWANXC.class.getName();
	private static final String DOWNWANXC_CLASS = DownWANXC.class.getName();
	
	/**
	 * Attribute names read or written on the managed objects; Structure holds each level's AxxEnum
	 * structuring value.
	 */
	private static final String ATTR_STRUCT = "Structure";
	private static final String ATTR_SDHRATE = "SdhRate";
	private static final String ATTR_ADMINSTATUS = "AdminStatus";

	public SDHStructureManager(MBeanInfo i) {
		super(i);
	}

	/**
	 * Runs XcIteratorManager inside SubjectUtil.doSystemAction to list the cross-connects that
	 * applying toApply at entryPoint would affect. Any Throwable is logged and the empty iterator
	 * is returned instead, so a caller cannot tell a failure from no matches.
	 */
	public AxxIterator getAffectedXCs(final MOID entryPoint, final Structure toApply) { 
		AxxIterator rc = EmptyIterator.getInstance();
		if (cat.isDebugEnabled()) { cat.debug("getAffectedXCs( " + entryPoint + ")"); }
		
		final PrivilegedExceptionAction<AxxIterator> action = new PrivilegedExceptionAction<AxxIterator>() {
			public AxxIterator run() throws Exception {
				XcIteratorManager xcMan = new XcIteratorManager();
				AxxIterator iter = xcMan.getAffectedXcs(toApply, entryPoint);
				return iter;
			}
		};
		
		try {
			rc = (AxxIterator) SubjectUtil.doSystemAction(action);
		} catch (Throwable e) {
			cat.error("Exception during getAffectedXCs( " + entryPoint + ": ", e);
		}
		
		if (cat.isDebugEnabled()) { cat.debug("Returning iterator: " + rc); }
		return rc;
	}
	
	/**
	 * Same pattern as getAffectedXCs, but with NIMIteratorManager. applyStructure takes its NIM
	 * list from here, so a failure during lookup means no NIMs are removed rather than the apply
	 * stopping.
	 */
	public AxxIterator getAffectedNIMs(final MOID entryPoint, final Structure toApply) { 
		AxxIterator rc = EmptyIterator.getInstance();
		if (cat.isDebugEnabled()) { cat.debug("getAffectedXCs( " + entryPoint + ")"); }
		
		final PrivilegedExceptionAction<AxxIterator> action = new PrivilegedExceptionAction<AxxIterator>() {
			public AxxIterator run() throws Exception {
				NIMIteratorManager nimMan = new NIMIteratorManager();
				AxxIterator iter = nimMan.getAffectedNIMs(toApply, entryPoint);
				return iter;
			}
		};
		
		try {
			rc = (AxxIterator) SubjectUtil.doSystemAction(action);
		} catch (Throwable e) {
			cat.error("Exception during getAffectedXCs( " + entryPoint + ": ", e);
		}
		
		if (cat.isDebugEnabled()) { cat.debug("Returning iterator: " + rc); }
		return rc;
	}
	
	///////////////////////////////////////////////
	//  Percentage progress counter
	public class ProgressCalc {
		/**
		 * total is the number of steps in the whole run; current is the number already done.
		 */
		private int total;
		private int current = 0;
		
		public ProgressCalc(int _total, int _current) {
			total = _total;
			current = _current;
		}
		
		/**
		 * Counts one more step and returns the share done as a truncated whole percent: with total
		 * 20, the fifth call gives 5/20*100 = 25. In applyStructure, total counts every XC, NIM
		 * and command, and each one calls this once, so inc is never called with total 0 and the
		 * result stays within 0 to 100.
		 */
		public int inc() {
			current++;
			return (int)(((float)current/(float)total)*100.0);
		}
	}

	/**
	 * Deletes one cross-connect on the resource of root, after advancing the shared progress count
	 * and posting a readable label to the callback.
	 */
	protected void removeXc(MOID root, XcInfo xc, ProgressCalc p, IStatusFeedback callback) {
		callback.setStatusProgress(p.inc());
		String infoString = ""; 
		// The label depends on the reason code: 1 shows the first A endpoint, 2 the first B
		// endpoint, 4 both; any other code falls back to toString. The indexed array must hold at
		// least one element for the chosen code.
		if (1 == xc.getReason()) {
			infoString = xc.getA()[0].toString() + " (A)";
		} else if (2 == xc.getReason()) {
			infoString = xc.getB()[0].toString() + " (B)";
		} else if (4 == xc.getReason()) {
			infoString = "P [A: " + xc.getA()[0] + ", B: " + xc.getB()[0] + "]";
		} else {
			infoString = xc.toString();
		}
		
		if (cat.isDebugEnabled()) { cat.debug("Removing XC: " + infoString); }
		callback.setStatusText("Removing cross connect: " + infoString);
		try {
			String xcClassname = xc.getMoid().getClassname(); 
			// These classes, plus any whose name contains BCXC, are deleted through the newer
			// fabric proxy; every other class goes to the older XCFabricMBean by MOID.
			if (xcClassname.equalsIgnoreCase(UPWANXC_CLASS)
					|| xcClassname.equalsIgnoreCase(DOWNWANXC_CLASS)
					|| xcClassname.contains("BCXC")
					|| xcClassname.equalsIgnoreCase(DADXC.class.getName())
					|| xcClassname.equalsIgnoreCase(ECCXC.class.getName())
					|| xcClassname.equalsIgnoreCase(DCXC.class.getName())) {
				// If no newXcFabric MBean is found for the resource, the proxy is null and the
				// call throws NullPointerException. The generic catch below turns that into
				// EnvironmentException.
				NewXCFabricMBean fabric = (NewXCFabricMBean) getNewXcFabric(root);
				fabric.delete(xc.getMoid(), Boolean.FALSE, null);
			} else {
				XCFabricMBean fabric = (XCFabricMBean)getXcFabric(root);
				fabric.deleteXC(xc.getMoid());
			}
		} catch (SystemException se) {
			throw new ApplicationException(se.getMessage(), se);
		} catch (Exception e) {
			throw new EnvironmentException("Failed to remove cross-connect.", e);
		}
	}
	
	/**
	 * Deletes one NIM through the resource's nimManager proxy after advancing the progress count;
	 * the status text shows the MOID index part after nim:. Any failure becomes
	 * EnvironmentException.
	 */
	private void removeNIM(MOID root, MOID element, ProgressCalc p, IStatusFeedback callback) {
		callback.setStatusProgress(p.inc());
		String infoString = "nim:" + MOIDUtil.getIndexPart(element);
		
		if (cat.isDebugEnabled()) { cat.debug("Removing NIM: " + infoString); }
		callback.setStatusText("Removing NIM: " + infoString);
		try {
			NIMManagerMBean nimMgr = (NIMManagerMBean)getNIMManager(root);
			nimMgr.deleteNIM(element);
		} catch (Exception e) {
			throw new EnvironmentException("Failed to remove Non-Intrusive Monitor (NIM).", e);
		} 
	}

	/**
	 * Replaces the structure below entryPoint with toApply and returns the structure read back
	 * afterwards. Throws StructureTargetMismatchException when a command targets a class outside
	 * the four known levels. Most other failures surface as EnvironmentException.
	 */
	public Structure applyStructure(final MOID entryPoint, final Structure toApply,
	final IStatusFeedback callback) throws StructureTargetMismatchException, OperationException {
		// Start time, used for the elapsed milliseconds reported after all commands have run.
		long time = System.currentTimeMillis();
		Structure rc = null;
		
		final PrivilegedExceptionAction<Structure> action = new PrivilegedExceptionAction<Structure>() {
			public Structure run() throws Exception {
				// Device MOID on the same resource as the entry point; it carries the
				// AutoUnstructureOnXcDelete setting that is toggled below.
				MOID deviceMoid = new MOID("no.dravivio.im.AXXEDGE.device.Device", "device", entryPoint.getResourceId());
				// Stays null until the setting has been read, so the finally block tries to
				// restore it only once it is known.
				AxxEnum oldAutoStructVal = null;
				
				try {
					// If there is MSP protection associated with the slot/port we can't 
					// set the structure
		            Structure _rc = null;
		            // Checked before anything is read or deleted, so a protected port ends the run
		            // with no side effects.
		            if (getHasMspProtection(entryPoint).booleanValue()) {
						cat.error("Attempt to modify structure on a port with MSP protection: " + entryPoint);
		                throw new ApplicationException("MSP protection associated with this slot/port; must be removed before SDH structuring can be altered: " + IMLookup.getSlot(entryPoint) + "/" + IMLookup.getPort(entryPoint));
					}
		            
					context.getManagementServer().queryMBeans(entryPoint);
					List cmds = toApply.getApplyCommands(entryPoint);
					
					if (!toApply.getRemoveXcs()) {
						callback.setStatusText("Will not check for existing cross-connects or NIMs.");
					}
					// With removeXcs off, both iterators stay empty, so nothing is counted or
					// deleted.
					AxxIterator xcIter = new EmptyIterator();
					if (toApply.getRemoveXcs()) {
						xcIter = new XcIteratorManager().getAffectedXcs(toApply, entryPoint);
						callback.setStatusText("Gathering cross-connect info...", -2);
					}
					int xcCnt = 0;
					
					List xcInfos = new ArrayList();
					{
						AsciiWheel wheel = AsciiWheel.getWheel();
						// Drains the iterator in batches of up to ten, turning the spinner after
						// each batch. All XCs are therefore known before the progress total is
						// fixed and before any deletion starts.
						while (xcIter.hasNext()) {
							Object[] batch = xcIter.next_n(10);
							if (0 < batch.length) {
								xcCnt += batch.length;
								xcInfos.addAll(Arrays.asList(batch));
							}
							callback.setStatusText("\\kGathering cross-connect info...[" + wheel.next() + "]", -2);
						}
						callback.setStatusText("\\kGathering cross-connect info done.");
					}
					
					
					AxxIterator nimIter = new EmptyIterator();
					if (toApply.getRemoveXcs()) {
						nimIter = getAffectedNIMs(entryPoint, toApply);
						callback.setStatusText("Gathering NIM info...", -2);
					}
					int nimCnt = 0;
					
					ArrayList nimInfos = new ArrayList();
					// NIMs are drained the same way but without spinner updates.
					while (nimIter.hasNext()) {
						 Object[] batch = nimIter.next_n(10);
						 if (0 < batch.length) {
							 nimCnt += batch.length;
							 nimInfos.addAll(Arrays.asList(batch));
						 }
					}

					// Example: 3 commands, 5 XCs and 2 NIMs give a total of 10, so each step adds
					// 10 percent.
					ProgressCalc prog = new ProgressCalc(cmds.size() + xcInfos.size() + nimInfos.size(), 0);
					callback.setStatusProgress(0);
					
					
					
					// Automatic unstructuring on cross-connect deletion is temporarily disabled
					// while cross-connects are removed, so that structure which is about to be
					// applied is not deleted. The original setting is restored in the finally block.
			        oldAutoStructVal = (AxxEnum)context.getManagementServer().getAttribute(deviceMoid, "AutoUnstructureOnXcDelete");
			        // Cloned so that oldAutoStructVal keeps the value read here for the restore in
			        // finally.
			        AxxEnum newAutoStructVal = (AxxEnum)oldAutoStructVal.clone();
					
					// Switched off only when it is currently enabled and deletions will actually
					// happen.
					if (1 == oldAutoStructVal.value() && toApply.getRemoveXcs()) {
						callback.setStatusText("\nTemporarily disabling automatic unstructuring after cross-connect deletion...");
						newAutoStructVal.setValue(2);			
						context.getManagementServer().setAttribute(deviceMoid, new Attribute("AutoUnstructureOnXcDelete", newAutoStructVal));
					}
					
					
					
					
					
					
					// All XCs are deleted before the NIMs, and both before any structure command
					// runs, while auto-unstructuring is still off.
					if (toApply.getRemoveXcs()) {
						
						// Delete XCs
						for (Iterator i = xcInfos.iterator(); i.hasNext();) {
							XcInfo element = (XcInfo) i.next();
							removeXc(entryPoint, element, prog, callback);
						}
						for (Iterator i = nimInfos.iterator(); i.hasNext();) {
							MOID element = (MOID) i.next();
							removeNIM(entryPoint, element, prog, callback);
						}
					}
					
					// When the structure was copied from another object, the status line names
					// that source by resource and object id.
					String appendInfo = "";
					if (null != toApply.getOriginatingMoid()) {
						MOID originatingMoid = toApply.getOriginatingMoid(); 
						appendInfo = " (structure originates from " + originatingMoid.getResourceId() + "/" + originatingMoid.getObjectId() + ")";
					}
					
					callback.setStatusText("Applying structure on " + entryPoint.getResourceId() + "/" + entryPoint.getObjectId() + appendInfo, 0);
	
					// Commands run in list order, each dispatched on its MOID class name. A false
					// result from a handler throws RuntimeException, so later commands are
					// skipped, and nothing here reverts the ones already applied.
					for (Iterator it = cmds.iterator(); it.hasNext();) {
						MoModification cmd = (MoModification)it.next();
						if (cat.isDebugEnabled()) {cat.debug("CMD: " + cmd);}
						
						String entryPointClass = cmd.getMoid().getClassname();
						
						String msg = null;
						if (entryPointClass.equals(SDHPORT_CLASS)) {
							if (!applyStructureSDH(cmd, callback))
								msg = "Failed to apply SDH structure modification: " + cmd;
						} else if (entryPointClass.equals(AUG1_CLASS)) {
							if (!applyStructureAUG1(cmd, callback))
								msg = "Failed to apply AUG1 structure modification: " + cmd;
						} else if (entryPointClass.equals(TUG3_CLASS)) {
							if (!applyStructureTUG3(cmd, callback))
								msg = "Failed to apply TUG3 structure modification: " + cmd;
						} else if (entryPointClass.equals(AUG4_CLASS)) {
							if (!applyStructureAUG4(cmd, callback))
								msg = "Failed to apply AUG4 structure modification: " + cmd;
						} else throw new StructureTargetMismatchException(cmd.getMoid(), this.getClass().getName() + " cannot be applied to this MOID class.", toApply);
						
						if (null != msg) {
							callback.setStatusText(msg);
							cat.warn(msg);
							throw new RuntimeException(msg);
						}
						
						
						// Progress advances only after a command has succeeded.
						callback.setStatusProgress(prog.inc());
					}
					
					callback.setStatusText("Applied in " + (System.currentTimeMillis() - time) + " ms.", 0);
					
					// Enable the alarmreporting at the end
					enableAlarmReporting(entryPoint);
					
					
					// Reads the structure back from the managed objects, so the caller sees the
					// state after the changes rather than the requested one.
					_rc = getStructure(entryPoint);
					
					return _rc;					
				} catch (Exception e) {
					// Rethrown as is; the finally block still runs on this path and restores the
					// setting before the exception leaves.
					throw e;
				} finally {
					// Restore automatic unstructuring if it was enabled
					if (null != oldAutoStructVal && (1 == oldAutoStructVal.value())) {
						callback.setStatusText("\nRe-enabling automatic unstructuring after cross-connect deletion...");
						try {
							// Runs whenever the value read was 1, even if removeXcs kept it from
							// being changed. A failure is logged and reported but not rethrown, so
							// it neither hides an earlier exception nor fails a successful apply.
							context.getManagementServer().setAttribute(deviceMoid, new Attribute("AutoUnstructureOnXcDelete", oldAutoStructVal));
						} catch (MBeanException e) {
							cat.error("Failed to re-enable automatic unstructuring on " + deviceMoid, e);
							callback.setStatusText("\nFailed to re-enable automatic unstructuring after cross-connect deletion.");
						} 
					}
				}
			}
		};
		
		try {
            // Locking is prepared and taken on the entry point before the action, and released in
            // finally on every outcome, including when prepare or lock throws.
            LockingService.prepare(entryPoint, LockingStrategy.Pessimistic);
            LockingService.lock(entryPoint);
			rc = (Structure)SubjectUtil.doSystemAction(action);
		} catch (SystemException se) {
			throw se; 
        } catch (StructureTargetMismatchException stme) {
			throw stme;
		} catch (Throwable e) {
			throw new EnvironmentException("Failed to apply structure, because of " + e.getClass().getName() + " - " + e.getMessage());
		} finally {
            LockingService.unlock(entryPoint);
        }
		
		return rc;
	}
	
	/**
	 * Sets AdminStatus to 1 on the SDH port above the entry point through the inherited resource.
	 * Any Throwable is only logged at warn level.
	 */
	protected void enableAlarmReporting(MOID entryPoint) {
		try {
			MOID sdh = getSdhPortMoid(entryPoint);
			resource.setAttribute(sdh, ATTR_ADMINSTATUS, new Integer(1));
		} catch(Throwable th) {
			cat.warn("Enabling of alarmreporting failed", th);
		}		
	}


	
	/**
	 * Always returns true, so SDH port commands never stop the command loop.
	 */
	protected boolean applyStructureSDH(MoModification cmd, IStatusFeedback callback) {
		// Nothing to apply on the SDH port itself; the arguments are only logged.
		boolean rc = true;
		if (cat.isDebugEnabled()) {cat.debug("Eclipse shut-upper: " + cmd + callback);}
		return rc;
	}


	/**
	 * Rejects MOIDs whose object id does not start with aug1:. It queries the MOID and reads the
	 * named attributes before writing the whole list in one setAttributes call. Never returns
	 * false; SystemException passes through and any other exception becomes EnvironmentException.
	 */
	protected boolean applyStructureAUG1(MoModification mod, IStatusFeedback callback)
	throws OperationException, IllegalArgumentException {
		boolean rc = true;
		if (!mod.getMoid().getObjectId().toString().startsWith("aug1:")) throw new IllegalArgumentException("MOID in MoModification not an AUG1: " + mod);

		ManagementServer server = context.getManagementServer();
		
		try {
			//TODO - check what exception is thrown when the AUG1 in question already "exists"..

			//TODO - check if changing the structure of the AUG1 as part of
			// this call has as a prerequisite that the current structure (if any) be deleted first..
			callback.setStatusText("Setting attributes on " + mod.getMoid().getObjectId());
			server.queryMBeans(mod.getMoid());
			server.getAttributes(mod.getMoid(), mod.getAttributeList().getNames());
			server.setAttributes(mod.getMoid(), mod.getAttributeList());
			return rc;
		} catch (SystemException se) {
			throw se;
		} catch (Exception e) {
			throw new EnvironmentException("Failed to apply structure (AUG1).", e);
		}
	}

	
	/**
	 * Unlike the AUG1 variant, it writes first. Only on InstanceNotFoundException does it query
	 * the MOID and retry once; if the retry fails, that exception goes to the outer handlers.
	 */
	protected boolean applyStructureTUG3(MoModification mod, IStatusFeedback callback)
	throws OperationException, IllegalArgumentException {
		boolean rc = true;
		if (!mod.getMoid().getObjectId().toString().startsWith("tug3:")) throw new IllegalArgumentException("MOID in MoModification not an TUG3: " + mod);

		ManagementServer server = context.getManagementServer();
		
		try {
			//TODO - check what exception is thrown when the TUG3 in question already "exists"..

			//TODO - check if changing the structure of the TUG3 as part of
			// this call has as a prerequisite that the current structure (if any) be deleted first..
			callback.setStatusText("Setting attributes on " + mod.getMoid().getObjectId());
			try {
				server.setAttributes(mod.getMoid(), mod.getAttributeList());
			} catch (InstanceNotFoundException infe) {
				server.queryMBeans(mod.getMoid());
				server.setAttributes(mod.getMoid(), mod.getAttributeList());
			}
			return rc;
		} catch (SystemException se) {
			throw se;
		} catch (Exception e) {
			throw new EnvironmentException("Failed to apply structure (TUG3).", e);
		}
	}


	/**
	 * Dispatches on the entry point's class to the matching level reader and wraps the resulting
	 * points in an SDHStructure. Any other class throws IllegalArgumentException.
	 */
	public Structure getStructure(MOID entryPoint) {
		String entryPointClass = entryPoint.getClassname();
		List retvalue = null;
		
		//TODO: Change this to use some dispatch stuff some time
		if (entryPointClass.equals(SDHPORT_CLASS))
			retvalue = getStructureSDH(entryPoint);
		else if (entryPointClass.equals(AUG1_CLASS))
			retvalue = getStructureAUG1(entryPoint);
		else if (entryPointClass.equals(TUG3_CLASS))
			retvalue = getStructureTUG3(entryPoint);
		else if (entryPointClass.equals(AUG4_CLASS))
			retvalue = getStructureAUG4(entryPoint);
		else throw new IllegalArgumentException("Invalid entryPoint: " + entryPoint);
		
		SDHStructure rc = new SDHStructure(entryPoint, retvalue);
		
		getHasMspProtection(entryPoint);

		return rc;
	}
	
	/**
	 * Maps any level MOID to its SDH port on the same resource: for example, aug1:3.2.1.1.0.0.0
	 * gives slot 3 and port 2, hence sdh:3.2. An SDH port MOID is returned as it is.
	 */
	protected MOID getSdhPortMoid(MOID entryPoint) {
		MOID rc = entryPoint;
		if (!SDHPORT_CLASS.equals(entryPoint.getClassname())) {
			Hashtable slotPortHash = getSlotPort(entryPoint);
			int slot = ((Integer)slotPortHash.get("SLOT")).intValue();
			int port = ((Integer)slotPortHash.get("PORT")).intValue();
			String calculatedOid = "sdh:" + slot + "." + port;
			MOID calculatedSdhPort = new MOID(SDHPORT_CLASS, calculatedOid, entryPoint.getResourceId());
			rc = calculatedSdhPort;
		}
		
		return rc;
	}
	
	/**
	 * Asks the SDH port for its MSP through fetchMsp. The result is true only when that MSP's
	 * ProtectionSlotAndPort equals this entry point's slot and port. MBeanException is logged at
	 * debug level and gives false.
	 */
	public Boolean getHasMspProtection(MOID entryPoint) {
		boolean rc = false;
		MOID toQuery = getSdhPortMoid(entryPoint);
		ManagementServer server = context.getManagementServer();
		try {
			MOID mspMoid = (MOID)server.invoke(toQuery, "fetchMsp", new Object[]{}, new String[]{});
			if (null != mspMoid) {
				AttributeList al = server.getAttributes(mspMoid, new String[]{"ProtectionSlotAndPort"});
				Attribute att = al.getAttribute("ProtectionSlotAndPort");
				String mspProtectionSlotPort = att.getValue().toString();
				Hashtable slotPortHash = getSlotPort(entryPoint);
				int slot = ((Integer)slotPortHash.get("SLOT")).intValue();
				int port = ((Integer)slotPortHash.get("PORT")).intValue();
				// Example: slot 3 and port 2 compare against the string 3.2.
				if (mspProtectionSlotPort.equals("" + slot + "." + port))
					rc = true;
			}
		} catch (MBeanException mbe) {
			if (cat.isDebugEnabled()) {cat.debug("Exception during getHasMspProtection( " + entryPoint + ")", mbe);}
		}
		return Boolean.valueOf(rc);
	}
	
	/**
	 * True when the port of the entry point has no SDH rate (getStructureSDH needs one): none can
	 * be read from the NE.
	 */
	public Boolean getHasSTMRateUnprovisioned(MOID entryPoint) {
		Object rate = null;
		try {
			rate = context.getManagementServer().getAttribute(getSdhPortMoid(entryPoint), ATTR_SDHRATE);
		} catch (Exception e) {
			if (cat.isDebugEnabled()) {cat.debug("Exception during getHasSTMRateUnprovisioned( " + entryPoint + ")", e);}
		}
		// A null left by an exception, or any value that is not an AxxEnum, counts as
		// unprovisioned.
		return Boolean.valueOf(!(rate instanceof AxxEnum));
	}
	
	/**
	 * Returns the MSP reported by the SDH port as a one-element array, or an empty array when
	 * there is none or the lookup failed; failures are only logged.
	 */
	public MOID[] getAffectedMSPs(final MOID entryPoint) {
		Vector vRc = new Vector();
		MOID[] rc = new MOID[0];
		PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				Vector _rc = new Vector();
				ManagementServer server = context.getManagementServer();
				MOID toQuery = null;
				toQuery = getSdhPortMoid(entryPoint);
				MOID mspMoid = (MOID)server.invoke(toQuery, "fetchMsp", new Object[]{}, new String[]{});
				if (null != mspMoid) { _rc.add(mspMoid);
				}
				
				return _rc;
			}
		};
		
		try {
			vRc = (Vector)SubjectUtil.doSystemAction(action);
		} catch (Throwable e) {
			cat.error("getAffectedMsps caught " + e.getClass().getName(), e);
		}
		
		if (0 < vRc.size()) {
			rc = new MOID[vRc.size()];
			vRc.toArray(rc);
		}
		return rc;
	}

	/**
	 * Reads the port's SdhRate and collects the AUG4 or AUG1 points below it. It returns a
	 * one-element list whose single SDHStructurePoint, for this slot and port, holds them all.
	 */
	protected List getStructureSDH(MOID entryPoint) {
		ArrayList list = new ArrayList();
		ManagementServer server = context.getManagementServer();
		MOID[] entryPoints = null;
		
		try {
			// Check if a stmRate has ever been set
			// If not, wait for some time before throwing an exception
			// This could happen shortly after a board have been inserted in the slot
			Object o = null;
			int count = 0;
			// Up to three reads, each after a 50 ms sleep, so even a ready port costs at least 50
			// ms and a port without a rate gives up after about 150 ms.
			while((null == o || !(o instanceof AxxEnum)) && 3 > count) {
				//Give the MServer some extra time
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting; o may still be null, which
					// then leads to OperationException below.
					Thread.currentThread().interrupt();
					break;
				}
				o = server.getAttribute(entryPoint, SDHStructureManager.ATTR_SDHRATE);
				count++;
			}
		
			if ((o instanceof AxxEnum)) {
				try {
					AxxEnum sdhRate = (AxxEnum)o;
					
					// A rate outside the three known values builds no entry points and leaves the
					// child list empty.
					switch(sdhRate.value()) {
						case SDHRATE_STM1 : {
							entryPoints = buildAUG1EntryPoints(entryPoint, 1, 1);
							for (int i = 0; i < entryPoints.length; i++) {
								MOID moid = entryPoints[i];
								list.addAll(getStructureAUG1(moid));
							}
							break;
						}
						case SDHRATE_STM4 : {
							entryPoints = buildAUG4EntryPoints(entryPoint, 1);
							for (int i = 0; i < entryPoints.length; i++) {
								MOID moid = entryPoints[i];
								list.addAll(getStructureAUG4(moid));
							}
							break;
						}
						case SDHRATE_STM16 : {
							entryPoints = buildAUG4EntryPoints(entryPoint, 4);
							for (int i = 0; i < entryPoints.length; i++) {
								MOID moid = entryPoints[i];
								list.addAll(getStructureAUG4(moid));
							}
							break;
						}
					}
					
				} catch (Exception e) {
					// Errors while walking the child levels are only logged; the children gathered
					// so far are still returned.
					cat.error("getStructureSDH caught " + e.getClass().getName(), e);
				}
			} else {
				String classInfo = (o == null ? "null" : o.getClass().getName());
				throw new OperationException("Error getting SdhRate: expected AxxEnum - got " + classInfo, entryPoint);
			}
		} catch (MBeanException me) {
			cat.warn("Exception when getting structure." , me.getTargetException());
			// The target exception's class name goes into the message; the exception itself is not
			// attached.
			throw new OperationException("Exception occurred: " + me.getTargetException().getClass().getName());
		}
		
		
		Hashtable slotPortHash = getSlotPort(entryPoint);
		int slot = ((Integer)slotPortHash.get("SLOT")).intValue();
		int port = ((Integer)slotPortHash.get("PORT")).intValue();
		ArrayList tempList = new ArrayList();
		
		SDHStructurePoint sdhPoint = new SDHStructurePoint(slot, port, 0, list);
		tempList.add(sdhPoint);
		
		return tempList;
	}
	
	
	/**
	 * Returns an AUG4StructurePoint wrapping its children when the Structure attribute is
	 * writable; otherwise it returns only the children. Any failure is logged and whatever rc
	 * holds at that moment is returned.
	 */
	private List getStructureAUG4(MOID entryPoint) {
		List rc = new ArrayList();
		
		try {
			ManagementServer server = context.getManagementServer();
			String aug4NumStr = entryPoint.getObjectId().toString();
			aug4NumStr = aug4NumStr.substring(aug4NumStr.indexOf(":") + 1);
			String aug4CbklmStr = StringUtil.substringFrom(aug4NumStr, '.', 2);
			AxxEnum struct = (AxxEnum) server.getAttribute(entryPoint, ATTR_STRUCT);
			
			MBeanInfo mbi = server.getMBeanInfo(entryPoint);
			MBeanAttributeInfo mai = mbi.getAttribute(ATTR_STRUCT);
			
			List children = new ArrayList();
			switch(struct.value()) {
				// Only structure value 6 has child AUG1s. Four of them are built by writing 1 to 4
				// over the x of the appended .x.0.0.0, which sits seven characters from the end.
				case 6 : {
					String newOid = entryPoint.getObjectId().toString();
					newOid = newOid.substring(newOid.indexOf(":"));
					newOid = "aug1" + newOid;
					newOid = StringUtil.substring(newOid, '.', 3);
					char[] newCharOid = (newOid + ".x.0.0.0").toCharArray();
					
					for (int i = 1; i <= 4; i++) {
						newCharOid[newCharOid.length - 7] = (char)(i + '0');
						String aug1Oid = new String(newCharOid);
						
						MOID aug1Moid = new MOID(AUG1_CLASS, aug1Oid, entryPoint.getResourceId());
						List l = getStructureAUG1(aug1Moid);
						
						children.addAll(l);
					}
					
					break;
				}
				default : {
					//NOP
				}
			}
			
			// If the structure attribute is not writable, only the children are reported
			if (mai.isWritable()) {
				CBKLM aug4Cbklm = new CBKLM(aug4CbklmStr);
				AUG4StructurePoint aug4 = new AUG4StructurePoint(aug4Cbklm, struct.value(), children);
				// Add slot and port info
				Hashtable hash = getSlotPort(entryPoint);
				Integer slot = (Integer)hash.get("SLOT");
				Integer port = (Integer)hash.get("PORT");
				aug4.setSlot(slot);
				aug4.setPort(port);
				rc.add(aug4);
			} else rc.addAll(children);
		
		} catch (Exception e) {
			cat.error("getStructureAUG4() caught " + e.getClass().getName(), e);
		}
		
		return rc;
	}

	/**
	 * Example: slot 3, port 2 and a count of 4 give aug4:3.2.1.0.0.0.0 up to aug4:3.2.4.0.0.0.0.
	 * Writing the index as one character yields a digit only for 1 to 9; callers pass 1 or 4.
	 */
	private MOID[] buildAUG4EntryPoints(MOID entryPoint, int aug4Count) {
		Hashtable tab = getSlotPort(entryPoint);
		String slotPortStr = "" + tab.get("SLOT") + "." + tab.get("PORT");
		MOID[] retvalue = new MOID[aug4Count];
		
		String oidBase = "aug4:" + slotPortStr;
		char[] newCharOid = (oidBase + ".j").toCharArray();
		for (int j = 1; j <= aug4Count; j++) {
			newCharOid[newCharOid.length - 1] = (char)('0' + j);
			String newOid = new String(newCharOid) + ".0.0.0.0";
			retvalue[j-1] = new MOID(AUG4_CLASS, newOid, entryPoint.getResourceId());
		}
	
		return retvalue;
	}

	/**
	 * Parses the first two dot-separated fields after the colon as SLOT and PORT. For
	 * aug1:3.2.1.1.0.0.0 this gives 3 and 2; sdh:3.2, with no third field, also gives 3 and 2. A
	 * non-numeric field throws NumberFormatException.
	 */
	private Hashtable getSlotPort(MOID moid) {
		Hashtable rc = new Hashtable();
		String indexPart = moid.getObjectId().toString();
		indexPart = indexPart.substring(indexPart.indexOf(':') + 1);
		String field = indexPart.substring(0, indexPart.indexOf('.'));
		rc.put("SLOT", new Integer(Integer.parseInt(field)));
		int endIdx = indexPart.indexOf('.', field.length()+1);
		 
		if (-1 < endIdx) field = indexPart.substring(field.length()+1, endIdx);
		else field = indexPart.substring(field.length()+1);
		rc.put("PORT", new Integer(Integer.parseInt(field)));
		return rc;
	}

	/**
	 * Builds AUG1 MOIDs by writing i and j as single digits into aug1:slot.port.i.j and appending
	 * .0.0.0. The only call passes 1 and 1, which fills index 0 with, for example,
	 * aug1:3.2.1.1.0.0.0.
	 */
	private MOID[] buildAUG1EntryPoints(MOID entryPoint, int clevel, int blevel) {
		Hashtable tab = getSlotPort(entryPoint);
		String slotPortStr = "" + tab.get("SLOT") + "." + tab.get("PORT");
		
		MOID[] retvalue = new MOID[clevel*blevel];
		
		String oidBase = "aug1:" + slotPortStr;
		char[] newCharOid = (oidBase + ".i.j").toCharArray();
		for (int i = 1; i <= clevel; i++)
			for (int j = 1; j <= blevel; j++) {
				newCharOid[newCharOid.length - 1] = (char)('0' + j);
				newCharOid[newCharOid.length - 3] = (char)('0' + i);
				String newOid = new String(newCharOid) + ".0.0.0";
				retvalue[(i-1)*4 + (j-1)] = new MOID(AUG1_CLASS, newOid, entryPoint.getResourceId());
			}
		
		return retvalue;
	}


	/**
	 * Returns a one-element list with the AUG1StructurePoint for this MOID, tagged with its slot
	 * and port.
	 */
	protected List getStructureAUG1(MOID entryPoint) {
		ArrayList list = new ArrayList();
		
		try {
			ManagementServer server = context.getManagementServer();
			String aug1NumStr = entryPoint.getObjectId().toString();
			aug1NumStr = aug1NumStr.substring(aug1NumStr.indexOf(":") + 1);
			String aug1CbklmStr = StringUtil.substringFrom(aug1NumStr, '.', 2);
			AxxEnum struct = (AxxEnum) server.getAttribute(entryPoint, ATTR_STRUCT);
			
			List children = new ArrayList();
			// Structure value 3 adds three TUG3 children. Each is made by writing 1 to 3 over the
			// x of the appended .x.0.0, five characters from the end.
			if (struct.value() == 3) {
				String newOid = entryPoint.getObjectId().toString();
				newOid = newOid.substring(newOid.indexOf(":"));
				newOid = "tug3" + newOid;
				newOid = StringUtil.substring(newOid, '.', 4);
				char[] newCharOid = (newOid + ".x.0.0").toCharArray();
				
				for (int i = 1; i <= 3; i++) {
					newCharOid[newCharOid.length - 5] = (char)(i + '0');
					String tug3Oid = new String(newCharOid);
					
					MOID tug3Moid = new MOID(TUG3_CLASS, tug3Oid, entryPoint.getResourceId());
					List l = getStructureTUG3(tug3Moid);
					
					children.addAll(l);
				}
			}
			
			CBKLM aug1Cbklm = new CBKLM(aug1CbklmStr);
			AUG1StructurePoint aug1 = new AUG1StructurePoint(aug1Cbklm, struct.value(), children);
			// Add slot and port info
			Hashtable hash = getSlotPort(entryPoint);
			Integer slot = (Integer)hash.get("SLOT");
			Integer port = (Integer)hash.get("PORT");
			aug1.setSlot(slot);
			aug1.setPort(port);
			list.add(aug1);
		
		} catch (Exception e) {
			// Any failure yields an empty list instead of an exception, so an unreadable AUG1
			// simply drops out of its parent's children.
			cat.error("getStructureAUG1 caught " + e.getClass().getName(), e);
		}
		
		return list;
	}
	
	/**
	 * Returns a one-element list holding the TUG3 point with its structure value, slot and port,
	 * or an empty list if anything fails.
	 */
	protected List getStructureTUG3(MOID entryPoint) {
		ArrayList list = new ArrayList();
		
		try {
			ManagementServer server = context.getManagementServer();
			AxxEnum struct = (AxxEnum) server.getAttribute(entryPoint, ATTR_STRUCT);
			
			String tug3NumStr = entryPoint.getObjectId().toString();
			tug3NumStr = tug3NumStr.substring(tug3NumStr.indexOf(":") + 1);
			String tug3CbklmStr = StringUtil.substringFrom(tug3NumStr, '.', 2);
			CBKLM tug3Cbklm = new CBKLM(tug3CbklmStr);
			TUG3StructurePoint tug3 = new TUG3StructurePoint(tug3Cbklm, struct.value(), 'u');
			// Add slot and port info
			Hashtable hash = getSlotPort(entryPoint);
			Integer slot = (Integer)hash.get("SLOT");
			Integer port = (Integer)hash.get("PORT");
			tug3.setSlot(slot);
			tug3.setPort(port);
			list.add(tug3);

		} catch (Exception e) {
			cat.error("getStructureTUG3 caught " + e.getClass().getName(), e);
		}
		
		return list;
	}

	/**
	 * Lists slot MOIDs whose ExpectedModule value is 2 to 6, reading each slot in turn.
	 */
	public MOID[] getSDHModules() {
		ArrayList buffer = new ArrayList();
			
		try {
			ManagementServer server = context.getManagementServer();
			MOID[] slotMOIDs = getSlotMOIDs();
			for (int i = 0; i < slotMOIDs.length; i++) {
				MOID rowMOID = slotMOIDs[i];
				AxxEnum type = (AxxEnum) server.getAttribute(rowMOID, "ExpectedModule");
			
				switch(type.value()) {
					case 2:
					case 3:
					case 4:
					case 5:
					case 6: {
						buffer.add(rowMOID);
						break;
					}
					default:
						//This has to be a non-SDH module
				}
			}
			
		} catch (MBeanException e) {
			// A failure partway through the scan keeps the slots already matched.
			cat.error("MBeanException occurred during SDH Modules query.", e);
		}
		
		MOID[] retvalue = new MOID[buffer.size()];
		buffer.toArray(retvalue);
		
		return retvalue;
	}

	private MOID[] getSlotMOIDs() {
		ManagementServer server = context.getManagementServer();
		// Queries with the Slot class name and no object id, on the resource of this MBean's
		// inherited moid.
		MOIDList slots = server.queryMBeans(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", null, moid.getResourceId()));
		return slots.toMOIDArray();
	}
	
	
	// TODO FIX REUSE
	public static Mo getXcFabric(MOID neMoid) {
		Mo result = null;
		if (neMoid != null) {
			RID rid = neMoid.getResourceId();
			MOID query = new MOID(null, "xcFabric", rid);
			MOID match = queryOne(query);
			result = createProxy(match);
		}
		return result;
	}
	
	// TODO FIX REUSE
	public static Mo getNewXcFabric(MOID neMoid) {
		Mo result = null;
		if (neMoid != null) {
			RID rid = neMoid.getResourceId();
			MOID query = new MOID(null, "newXcFabric", rid);
			MOID match = queryOne(query);
			result = createProxy(match);
		}
		return result;
	}
	
	/**
	 * Same lookup for object id nimManager; removeNIM casts the result to NIMManagerMBean.
	 */
	public static Mo getNIMManager(MOID neMoid) {
		Mo result = null;
		if (neMoid != null) {
			RID rid = neMoid.getResourceId();
			MOID query = new MOID(null, "nimManager", rid);
			MOID match = queryOne(query);
			result = createProxy(match);
		}
		return result;
	}	
	
	private static ManagementServer serv;
	/**
	 * Looks the server up through ServiceLocator on first use and caches it in the static field
	 * for every later static lookup.
	 */
	private static ManagementServer getMS() {
		if (serv == null) {
			ServiceLocator sl = ServiceLocator.getInstance();
			serv = (ManagementServer) sl.lookup("ManagementServer", true);
		}
		return serv;
	}
	
	/**
	 * Returns the first MOID of the query result, or null when it is empty; any further matches
	 * are ignored.
	 */
	private static MOID queryOne(MOID query) {
		ManagementServer mgtService = getMS();
		MOIDList list = mgtService.queryMBeans(query);
		MOID result = null;
		if (!list.isEmpty()) {
			result = list.getMOID(0);
		}
		return result;
	}
	
	/**
	 * ClassNotFoundException from proxy creation is logged and gives null, as does a null MOID.
	 */
	private static Mo createProxy(MOID moid) {
		Mo proxy = null;
		if (moid != null) {
			ManagementServer mgtService = getMS();
			try {
				proxy = MBeanProxy.createInstance(moid, mgtService);
			} catch (ClassNotFoundException e) {
				cat.error("Failed creating proxy for " + moid, e);
			} 
		}
		return proxy;
	}

	/**
	 * Same write, then query and retry once on InstanceNotFoundException, as in the TUG3 variant,
	 * for MOIDs starting with aug4:.
	 */
	protected boolean applyStructureAUG4(MoModification mod, IStatusFeedback callback) {
		boolean rc = true;
		if (!mod.getMoid().getObjectId().toString().startsWith("aug4:")) throw new IllegalArgumentException("MOID in MoModification not an AUG4: " + mod);

		ManagementServer server = context.getManagementServer();
		
		try {
			//TODO - check what exception is thrown when the AUG4 in question already "exists"..

			//TODO - check if changing the structure of the AUG4 as part of
			// this call has as a prerequisite that the current structure (if any) be deleted first..
			callback.setStatusText("Setting attributes on " + mod.getMoid().getObjectId());
			try {
				server.setAttributes(mod.getMoid(), mod.getAttributeList());
			} catch (InstanceNotFoundException infe) {
				server.queryMBeans(mod.getMoid());
				server.setAttributes(mod.getMoid(), mod.getAttributeList());
			}
			return rc;
		} catch (SystemException se) {
			throw se;
		} catch (Exception e) {
			throw new EnvironmentException("Failed to apply structure (AUG4).", e);
		}
	}
}
