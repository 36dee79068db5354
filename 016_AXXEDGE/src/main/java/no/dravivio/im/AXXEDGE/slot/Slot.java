/*
 * Presents one shelf slot as a managed object whose attributes are read from and written to a
 * backing resource row keyed by moid. Nearly every getter first reads the install state and, for
 * states 0, 3, 5 and 6, returns a not-applicable or zero value instead of reading the row. The
 * expected module is wrapped in the value set of the newest release whose feature flag is enabled;
 * when its value changes, the slot's children are queried again and device power usage is
 * recalculated. Changing the expected module deletes the row and creates a new one, then refreshes
 * the cached fields expectedModule, installState, installedModule, serviceState and
 * alarmReporting, which the getters share.
 */
package no.dravivio.im.AXXEDGE.slot;

import java.io.Serializable;

import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.im.AXXEDGE.device.PowerUsageMBean;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.ContainerUtil;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * Axxis Edge Slot Implementation
 */
public class Slot extends DefaultMo implements SlotMBean, Serializable, no.dravivio.im.tech.shelf.SlotMBean {

    /**
     * ExpectedModule is only written, when a new row is created; reads of an instantiated slot use
     * ExpectedOrInstalledModule.
     */
    protected static final String ATTR_EXPMODULE = "ExpectedModule";
    protected static final String ATTR_EXPORINSMODULE = "ExpectedOrInstalledModule";

    private static final String ATTR_ALARMREP = "AlarmReporting";
    private static final String ATTR_DESCR = "Description";
    private static final String ATTR_INSMODULE = "InstalledModule";
    private static final String ATTR_INSSTATE = "InstallState";
    private static final String ATTR_SHUTDOWN = "ShutdownRestart";
    private static final String ATTR_SERVSTATE = "ServiceState";
    private static final String ATTR_ROWSTATUS = "RowStatus";
    private static final String ATTR_PHYSINV = "PhysicalInventory";
    private static final String ATTR_SLOTMODTYPE = "SlotModuleType";
    private static final String ATTR_MODINTERFACE = "ModuleInterface";

    private static final String ENUM_EXPMODULE = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModule";
    private static final String ENUM_INSMODULE = "no.dravivio.im.AXXEDGE.slot.Slot:InstalledModule";
    /**
     * Release-specific value sets for the expected module; getExpectedModule picks one by testing
     * the feature flags below from newest to oldest.
     */
    private static final String ENUM_EXPMODULE_R10 = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR10";
    private static final String ENUM_EXPMODULE_R10_03  = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR10_ICS03";
    private static final String ENUM_EXPMODULE_R11 = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR11";
    private static final String ENUM_EXPMODULE_R11_02 = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR11_ICS02";
    private static final String ENUM_EXPMODULE_R20 = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR20";
    private static final String ENUM_EXPMODULE_R21 = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR21";
    private static final String ENUM_EXPMODULE_R22 = "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModuleR22";

    private static final String ENUM_NA = "NAEnum";
    private static final String ENUM_ENABLED = "Enabled";
    private static final String ENUM_INSSTATE = "no.dravivio.im.AXXEDGE.slot.Slot:InstallState";
    private static final String ENUM_SHUTDOWN = "no.dravivio.im.AXXEDGE.slot.Slot:ShutdownRestart";
    private static final String ENUM_SERVSTATE = "no.dravivio.im.AXXEDGE.slot.Slot:ServiceState";

    private static final String CONSTRAINT_LCAS = "no.dravivio.im.AXXEDGE.slot.Slot:LCASModules";

    private static final String FEATURE_AXXEDGE_03 = "axxedge_03";
    private static final String FEATURE_AXXEDGE_1_1 = "axxedge_1_1";
    private static final String FEATURE_AXXEDGE_1_1_02 = "axxedge_1_1_02";
    private static final String FEATURE_AXXEDGE_2_0 = "axxedge_2_0";
    private static final String FEATURE_AXXEDGE_2_1 = "axxedge_2_1";
    private static final String FEATURE_AXXEDGE_2_2 = "axxedge_2_2";


    /**
     * Cached by getExpectedModule; setExpectedModule and getLCASHoldOffAndWtr dereference it, so
     * getExpectedModule must have run on this instance first.
     */
    protected AxxEnum expectedModule;

    private String description;
    private Integer slotNumber;
    private AxxEnum installedModule;
    private AxxEnum installState;
    private AxxEnum serviceState;
    private AttRef physicalInventory = null;
    private AttRef lCASHoldOffAndWtr = null;
    /**
     * Starts as value 1 in the Enabled set until the first read replaces it.
     */
    private AxxEnum alarmReporting = new AxxEnum(1, ENUM_ENABLED);
    private boolean savingAttribute = false;

    /**
     * Creates a new <code>Slot</code> instance.
     *
     * @param slotNumber a <code>String</code> value
     */
    public Slot(String slotNumber) {
        super();
        this.physicalInventory = null;
        // Throws NumberFormatException when slotNumber is not a decimal integer.
        this.slotNumber = new Integer(slotNumber);
    }

    /**
     * Creates a new <code>Slot</code> instance.
     *
     * @param slotNumber a <code>String</code> value
     * @param loadChildren a <code>String</code> value
     */
    public Slot(String slotNumber, String loadChildren) {
        // loadChildren is accepted but not used.
        this(slotNumber);
    }

    public AxxEnum getAlarmReporting() {
        // getting install state to check if not applicable
        AxxEnum instState = getInstallState();

        // Install states 0, 3, 5 and 6 have no alarm reporting to read, so a not-applicable enum
        // is cached and returned without touching the row.
        switch (instState.value()) {
        case 0:

        //instantiating
        case 3:

        //Install (Instantiation support)
        case 5:

        //Deleted
        case 6:
            alarmReporting = new AxxEnum(ENUM_NA, getContainerId());

            return alarmReporting;
        default:
            break;
        }

        alarmReporting = getEnum(alarmReporting, ATTR_ALARMREP,
                                           ENUM_ENABLED);

        return alarmReporting;
    }

    public String getDescription() {
        Object val = resource.getAttribute(moid, ATTR_DESCR);

        description = (String) val;

        // A missing description is normalised to an empty string, so callers never see null.
        if (description == null) {
            description = "";
        }

        return description;
    }

    public AxxEnum getExpectedModule() {

        FeatureList fl = resource.getFeatures(false);
        // Uses -1 when nothing is cached, so the first call counts as a change and triggers the
        // child query unless the value read is itself -1.
        int oldval = (expectedModule!=null)? expectedModule.value() : -1;
        AxxEnum instState = getInstallState();

        // Slots not yet instantiated get value 0 in the newest enabled value set; only
        // instantiated slots read the row.
        switch (instState.value()) {

        case 0: //Empty
        case 3: //instantiating
        case 5: //Install (Instantiation support)
        case 6: //Deleted
		// For installation sets appropriate expected module based on
            // IM version. No snmp key for this attr.
		if (fl.isEnabled(FEATURE_AXXEDGE_2_2)) {
		    expectedModule = new AxxEnum(0, ENUM_EXPMODULE_R22, getContainerId());
		}else if (fl.isEnabled(FEATURE_AXXEDGE_2_1)) {
		    expectedModule = new AxxEnum(0, ENUM_EXPMODULE_R21, getContainerId());
		}else if (fl.isEnabled(FEATURE_AXXEDGE_2_0)) {
		    expectedModule = new AxxEnum(0, ENUM_EXPMODULE_R20, getContainerId());
		}else  if (fl.isEnabled(FEATURE_AXXEDGE_1_1_02)) {
		    expectedModule = new AxxEnum(0, ENUM_EXPMODULE_R11_02, getContainerId());
		} else if (fl.isEnabled(FEATURE_AXXEDGE_1_1)) {
		    expectedModule = new AxxEnum(0, ENUM_EXPMODULE_R11, getContainerId());
		} else if (fl.isEnabled(FEATURE_AXXEDGE_03)) {
		    expectedModule = new AxxEnum(0, ENUM_EXPMODULE_R10_03, getContainerId());
		} else {
		    expectedModule = new AxxEnum(0, ENUM_EXPMODULE_R10, getContainerId());
		}

		break;

        default:
            // For instantiated slot we need the value of the snmp attribute ExpectedOrInstalledModule
            expectedModule = getEnum(expectedModule,
                                               ATTR_EXPORINSMODULE,
                                               ENUM_EXPMODULE);

            // The numeric value read from the row is kept and only its value set is swapped.
            // Example: a row value of 19 with axxedge_2_1 enabled and axxedge_2_2 disabled gives
            // AxxEnum(19) in the R21 set.
            if (fl.isEnabled(FEATURE_AXXEDGE_2_2)) {
                // must set the extended value set
                expectedModule = new AxxEnum(expectedModule.value(), ENUM_EXPMODULE_R22,
                                         getContainerId());
            } else if (fl.isEnabled(FEATURE_AXXEDGE_2_1)) {
                // must set the extended value set
                expectedModule = new AxxEnum(expectedModule.value(), ENUM_EXPMODULE_R21,
                                         getContainerId());
            } else if (fl.isEnabled(FEATURE_AXXEDGE_2_0)) {
                // must set the extended value set
                expectedModule = new AxxEnum(expectedModule.value(), ENUM_EXPMODULE_R20,
                                         getContainerId());
            } else if (fl.isEnabled(FEATURE_AXXEDGE_1_1_02)) {
                // must set the extended value set
                expectedModule = new AxxEnum(expectedModule.value(),
                                             ENUM_EXPMODULE_R11_02,
                                             getContainerId());
            } else if (fl.isEnabled(FEATURE_AXXEDGE_1_1)) {
                // must set the extended value set
                expectedModule = new AxxEnum(expectedModule.value(),
                                             ENUM_EXPMODULE_R11,
                                             getContainerId());
            } else if (fl.isEnabled(FEATURE_AXXEDGE_03)) {
                expectedModule = new AxxEnum(expectedModule.value(),
                                             ENUM_EXPMODULE_R10_03,
                                             getContainerId());
            } else {
                expectedModule = new AxxEnum(expectedModule.value(),
                                             ENUM_EXPMODULE_R10,
                                             getContainerId());
            }

            break;
        }

        // On a change, a two-element query path of this slot followed by an AnyElement asks the
        // resource to query the MBeans under this slot again, and power usage is then
        // recalculated.
        if (expectedModule.value()!=oldval) {
            // module changed: query the children of this slot again
            QueryPathElement[] paths = new QueryPathElement[2];
            MOID[] moids = new MOID[2];
            moids[0] = getId();
            paths[0] = new QueryPathElement(null,null,null,moids[0],null);
            ((Object[]) paths)[1] = new AnyElement();
            resource.queryMBeans(new QueryPath(paths));
            recalculatePowerUsage();
        }
        return (expectedModule);
    }

    public String getModuleConfig() {
        Integer LANX = null;
        Integer WANX = null;
        // Goes through getExpectedModule, so this call can also trigger the child query and power
        // recalculation.
        AxxEnum expMod = getExpectedModule();
        switch (expMod.value()) {
        // Example: module 19 with SMAP_WANX 1 and GE_LANX_1L 2 gives the label plus " (2/1)"; any
        // other combination, including missing attributes, gives " (2/0)".
        case 19:
            WANX = (Integer)resource.getAttribute(moid, "SMAP_WANX");
            if (WANX != null && WANX.intValue() == 1) {
                Integer LANX1_MODE = (Integer)resource.getAttribute(moid, "GE_LANX_1L");
                if (LANX1_MODE != null && LANX1_MODE.intValue() == 2) {
                    return expMod.getLabel()+" (2/1)";
                }
            }
            return expMod.getLabel()+" (2/0)";
        case 20:
            // Module 20 gives " (2/14)" only when SMAP_LANX is 2 and " (8/8)" otherwise; every
            // other module returns the bare label.
            LANX = (Integer)resource.getAttribute(moid, "SMAP_LANX");
            if (LANX != null && LANX.intValue() == 2) {
                return expMod.getLabel()+" (2/14)";
            }
            return expMod.getLabel()+" (8/8)";
        default:
            return expMod.getLabel();
        }
    }

    public AxxEnum getInstalledModule() {
        // The baseline is 0 here, unlike -1 in getExpectedModule, so a first read that gives 0
        // does not trigger a power recalculation.
        int old_installed = (installedModule!=null)? installedModule.value() : 0; 
        AxxEnum instState = getInstallState();

        // States 0, 2, 5 and 6 give value 0 without a read; state 3 reads SlotModuleType, and all
        // other states read InstalledModule.
        switch (instState.value()) {
        case 0: // getInstallState returned unknown
        case 2: // Not Installed
        case 5: // install
        case 6: // delete

            installedModule =  new AxxEnum(0, _getInstalledModuleEnumId(), getContainerId());

            break;

        case 3:
            installedModule = getEnum(installedModule,
                                                ATTR_SLOTMODTYPE,
                                                _getInstalledModuleEnumId());

            break;

        default:
            installedModule = getEnum(installedModule, ATTR_INSMODULE,
                                                _getInstalledModuleEnumId());

            break;
        }

        if (installedModule != null && installedModule.value()!=old_installed) {
            recalculatePowerUsage();
        }
        return installedModule;
    }

    /**
     * Subclasses can override this to wrap the installed module in a different value set.
     */
    protected String _getInstalledModuleEnumId() {
    	return ENUM_INSMODULE;
    }
    
    public AxxEnum getInstallState() {
        installState = getEnum(installState, ATTR_INSSTATE,
                                         ENUM_INSSTATE);

        return installState;
    }

    public AttRef getPhysicalInventory() {
        // Created at most once per instance: a failed create is only printed, and the reference is
        // still built and cached, so later calls do not retry.
        if (physicalInventory == null) {
            MOID newMoid = (MOID) resource.getAttribute(this.moid, ATTR_PHYSINV);

            try {
                context.getManagementServer().create(newMoid, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            physicalInventory = new AttRef(newMoid);
        }

        return physicalInventory;
    }

    public AxxEnum getServiceState() {
        AxxEnum instState = getInstallState();

        // Same not-applicable rule as getAlarmReporting for install states 0, 3, 5 and 6.
        switch (instState.value()) {
        case 0: //Empty
        case 3: //instantiating
        case 5: //Install (Instantiation support)
        case 6: //Deleted
            serviceState = new AxxEnum(ENUM_NA, getContainerId());

            return serviceState;
        default:
            break;
        }

        serviceState = getEnum(serviceState, ATTR_SERVSTATE,
                                         ENUM_SERVSTATE);

        return serviceState;
    }

    public Integer getSlotNumber() {
        return slotNumber;
    }

    public void setAlarmReporting(AxxEnum val) {
        // setEnum writes the row first and only then updates the cached enum.
        alarmReporting = setEnum(alarmReporting, val, ATTR_ALARMREP,
                                           ENUM_ENABLED);
    }

    public void setDescription(String val) {
        // The row is written before the cache, so if the write throws, the cached description
        // keeps its old value.
        resource.setAttribute(moid, ATTR_DESCR, val);
        description = val;
    }

    /**
     * Changes the expected module by deleting the slot row and creating a
     * new one with the new module.
     *
     * @param val the new expected module
     */
    public synchronized void setExpectedModule(AxxEnum val) {
        // Runs as one synchronized sequence: capture alarm reporting, destroy the old row, wait,
        // create the new row, then refresh every cached getter.
        savingAttribute = true;

        Integer ival = new Integer(val.value());
        // Reads the cached expected module without refreshing it, so it compares against whatever
        // getExpectedModule last stored.
        Integer lval = new Integer(expectedModule.value());

        // Choosing the current module again does nothing to the row; only the refresh calls at the
        // end run.
        if (ival.intValue() != lval.intValue()) {
            // getting the previous alarm reporting value
            AxxEnum prevAlarmRep = getAlarmReporting();

            // An expected module of 0 has no row to delete, so the destroy step is skipped.
            if (lval.intValue() != 0) {
                if (resource instanceof SnmpResource) {
                    // The longer timeout settings are applied only when the resource is an SNMP
                    // one, before the slow row operation.
                    SnmpResource.TIMEOUTS.set(new SnmpResource.TimeoutSetting(
                                                      new Long(90000),
                                                      new Long(90000)));
                }

                // In the SNMP RowStatus convention 6 is destroy; here it removes the existing slot
                // row.
                resource.setAttribute(moid, ATTR_ROWSTATUS, new Integer(6));
            }

            try {
                // A fixed 5000 ms pause runs even when no row was deleted; an interrupt only ends
                // the pause early.
                Thread.sleep(5000);
            } catch (java.lang.InterruptedException ex) { }
            // Choosing module 0 leaves the slot with no row at all.
            if (ival.intValue() != 0) {
                try {
                    Thread.sleep(10);
                } catch (Exception ec) {
                }

                // create a new record in the slot table, keeping the
                // previous alarm reporting value
                int alarmRep = 2;
                if (prevAlarmRep.getConstraintId().equals(ENUM_ENABLED)) {
                    alarmRep = prevAlarmRep.value();
                }

                // All four values go in one setAttributes call: alarm reporting, the new expected
                // module, ShutdownRestart 1, and RowStatus 4, which is createAndGo in the SNMP
                // RowStatus convention.
                AttributeList newRowAttributes = new AttributeList();
                newRowAttributes.add(new Attribute(ATTR_ALARMREP, alarmRep));
                newRowAttributes.add(new Attribute(ATTR_EXPMODULE,
                                                   val.value()));
                newRowAttributes.add(new Attribute(ATTR_SHUTDOWN, 1));
                newRowAttributes.add(new Attribute(ATTR_ROWSTATUS, 4));

                if (resource instanceof SnmpResource) {
                    SnmpResource.TIMEOUTS.set(new SnmpResource.TimeoutSetting(
                                                      new Long(90000),
                                                      new Long(90000)));
                }

                //Set the new row
                resource.setAttributes(moid, newRowAttributes);

            }

            savingAttribute = false;
        }

        // Refreshes every cached field; getExpectedModule sees the new value, queries the children
        // again and recalculates power usage.
        getAlarmReporting();
        getExpectedModule();
        getInstallState();
        getInstalledModule();
        getServiceState();
    }

    /**
     * Deletes the inventory object only if getPhysicalInventory created it on this instance.
     */
    public void onDelete() {
        // delete the physical inventory moid when slot is deleted
        if (physicalInventory != null) {
            ManagementServer server = context.getManagementServer();
            ContainerUtil.delete(server, physicalInventory.getMoid());
        }
    }

    /**
     * Reads an integer attribute and wraps it in a new enum.
     *
     * @param enumObj ignored, a new enum is always created
     * @param attrId the attribute to read
     * @param enumId the enum id of the result
     *
     * @return the enum holding the attribute value
     */
    protected AxxEnum getEnum(AxxEnum enumObj, String attrId, String enumId) {
        // The enumObj argument is replaced with a new enum on every call. A null attribute value
        // throws OperationException naming the attribute, and a non-Integer value fails the cast.
        Object val = resource.getAttribute(moid, attrId);
        enumObj = new AxxEnum(enumId, getContainerId());

        Integer ival = (Integer) val;

        if (ival == null) {
            throw new OperationException("Returned null for " + attrId);
        }

        enumObj.setValue(ival.intValue());

        return enumObj;
    }

    protected AxxEnum setEnum(AxxEnum enumObj, AxxEnum newVal, String attrId,
                              String enumId) {
        // The row is written first; an existing enum object is then updated in place, and a new
        // one is built only when none was given.
        Integer ival = new Integer(newVal.value());
        resource.setAttribute(moid, attrId, ival);

        if (enumObj == null) {
            enumObj = new AxxEnum(ival.intValue(), enumId, getContainerId());
        } else {
            enumObj.setValue(ival.intValue());
        }

        return enumObj;
    }

    /**
     * Never reads the row: outside states 0, 3, 5 and 6 it always reports value 0, since the
     * attribute acts only as a command.
     */
    public AxxEnum getShutdownRestart() {
        AxxEnum instState = getInstallState();

        switch (instState.value()) {
        case 0: //Empty
        case 3: //instantiating
        case 5: //Install (Instantiation support)
        case 6: //Deleted
            return new AxxEnum(ENUM_NA, getContainerId());
        default:
            return new AxxEnum(0, ENUM_SHUTDOWN, getContainerId());
        }
    }

    /**
     * Restarts (1) or shuts down (2) the module whenever the attribute
     * is set.
     *
     * @param value an <code>AxxEnum</code> value
     */
    public void setShutdownRestart(AxxEnum value) {

        // Only 1 (restart) and 2 (shutdown) trigger an action; any other value is ignored.
        int val = ((Integer)value.getValue()).intValue();
        switch(val) {
        case 1:
            restart();
            break;
        case 2:
            shutDown();
            break;
        }
    }

    public String getModuleInterface() {
        String retval = null;
        try {
            // The extra true flag is passed through to the resource. A RemoteException is
            // swallowed, and a null or empty result becomes "NA".
            retval = (String)resource.getAttribute(moid, ATTR_MODINTERFACE, true);
        } catch (RemoteException re) {
            // Ok
        }
        if (retval == null || retval.length() == 0) {
            retval = "NA";
        }
        return retval;
    }

    public void shutDown() {
        // Shutdown and restart write 2 and 1 to the same ShutdownRestart attribute.
        resource.setAttribute(moid, ATTR_SHUTDOWN, new Integer(2));
    }

    public void restart() {
        resource.setAttribute(moid, ATTR_SHUTDOWN, new Integer(1));
    }


    /** Triggers a recalculation of the device power usage when enabled. */
    private void recalculatePowerUsage() {
        // Runs only when the pwrcalc feature is enabled. It looks up the PowerUsage object with
        // the same resource id and calls it through a proxy. Any failure is swallowed, so a getter
        // that calls this never fails because of it.
        try {
            if (resource.getFeatures(false).isEnabled("pwrcalc")) {
                MOID pwr_calc = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.PowerUsage",null,moid.getResourceId()));
                PowerUsageMBean proxy = (PowerUsageMBean) IMLookup.createProxy(pwr_calc);
                proxy.recalculate();
            }
        } catch (Exception ex) {
            // OK
        }
    }

    /**
     * Alias with the same side effects as getExpectedModule.
     */
    public AxxEnum getExpectedMode() {
        return getExpectedModule();
    }

    public AttRef getLCASHoldOffAndWtr() {
        // A module label with a negative value in the LCAS constraint has no LCAS settings, so an
        // empty reference is returned and nothing is created.
        AxxEnumConstraint c = (AxxEnumConstraint) resource.getConstraintRepository().getConstraint(CONSTRAINT_LCAS);
        if (c.getValue(expectedModule.getLabel()) < 0) {
            return new AttRef();
        }

        // If the create fails the field stays null and an empty AttRef is returned, so the next
        // call tries again.
        if (lCASHoldOffAndWtr == null) {
            try {
                MOID newMoid = (MOID) resource.getAttribute(this.moid, "LCASHoldOffAndWtr");
                context.getManagementServer().create(newMoid, null, null);
                lCASHoldOffAndWtr = new AttRef(newMoid);
            } catch (Exception e) {
                e.printStackTrace();
                return new AttRef();
            }
        }
        return lCASHoldOffAndWtr;
    }

}
