/*
 * Builds the attribute model for the three AXX155A type names on top of COMModel. The constructor
 * only defers to the super class, and the work happens in initAttributes. That method first lets
 * the super class register its attributes, then replaces the PJE entries for the two older type
 * names. Next it registers module attributes for two slot positions, each label paired with a MOID
 * built from the element's resource id. It ends by appending synchronization attributes on the
 * device MOID, where each T0/T4 source table and its switch-source attribute are linked to each
 * other before being appended.
 */
package no.dravivio.bs.com.ne;

import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

/**
 * Model class for AXX155A.
 *
 */
public class AXX155A extends COMModel {

    /**
     * Constructs an AXX155A object
     *
     * @throws no.dravivio.mgt.MBeanException
     *          Thrown if an exception occurs in the super class
     *          initiation.
     */
    public AXX155A()
            throws MBeanException {
        super();
    }

    /**
     * Lists the type names this model class serves. A new array is built on each call, so a caller
     * changing it does not affect later calls. The first two names are the ones initAttributes
     * treats specially for PJE, while AXX155A_2_0 keeps what the super class registered.
     */
    public static String[] getNeTypes() {
        String[] s = {"AXX155A",
            "AXX155A_1_1",
            "AXX155A_2_0"};
        return s;
    }

    /**
     * Returns the ModuleMOID for the native slot.
     *
     * @return the ModuleMOID for the native slot.
     */
    protected MOID getNativeSlotMOID() {
        // Points at instance slot:1 of the AggregateModule class under this element's resource id.
        // A new MOID is built on every call, and initAttributes pairs it with the NativeInterfaces
        // label.
        return new MOID("no.dravivio.im.AXX155A.slot.AggregateModule",
                "slot:1",
                getResourceId());
    }

    /**
     * Returns the ModuleMOID for the slot.
     *
     * @return the ModuleMOID for the slot.
     */
    protected MOID getSlotMOID() {
        // Same pattern for instance slot:2 of the Slot class, which initAttributes pairs with the
        // Slot label.
        return new MOID("no.dravivio.im.AXX155A.slot.Slot",
                "slot:2",
                getResourceId());
    }

    /**
     * Initiates attributes for this class.
     *
     * @throws no.dravivio.mgt.MBeanException
     *          Thrown if the attributes cannot be initiated.
     */
    @Override
    protected void initAttributes()
            throws MBeanException {
        // Super runs first so the PJE_THRESHOLD_TABLE entry it registers is already there to be
        // removed below, and so everything added here follows the super class attributes.
        super.initAttributes();
        // Only AXX155A and AXX155A_1_1 take this branch: the threshold table is dropped and both
        // PJE names are re-added as plain attributes holding null. AXX155A_2_0, or any other value
        // of getNEType, keeps the super class entries unchanged.
        if ("AXX155A".equals(getNEType()) || "AXX155A_1_1".equals(getNEType())) {
            //PJE features are not available for these NE types
            removeAttribute("PJE_THRESHOLD_TABLE");
            add(new ModelAttribute("PJE_ALARM_REPORTING", null));
            add(new ModelAttribute("PJE_THRESHOLD_TABLE", null));
        }  




        // Each label array is paired index by index with a MOID array of the same length. Here
        // each holds one entry, so NativeInterfaces goes with slot:1 and Slot goes with slot:2.
        String[] nativeSlot = new String[]{"NativeInterfaces"};
        MOID[] nativeRoot = new MOID[]{getNativeSlotMOID()};

        String[] slots = new String[]{"Slot"};
        MOID[] slotRoots = new MOID[]{getSlotMOID()};


        String[] allSlots = {"Slot"};
        // The SLOTS attribute is built from allSlots, which holds the single label Slot.
        add(new WFModel.IdAttribute(this, "SLOTS", allSlots));



        /* Configuration */
        addAllAttributes("SLOT_CONFIG_MODE",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "ExpectedModule",
                SlotConfigMode.class);

        // EXPECTED_MODULE reads the same ExpectedModule path as SLOT_CONFIG_MODE above, but
        // through IMAttribute instead of SlotConfigMode, so one device value is exposed under two
        // names with different attribute classes.
        addAllAttributes("EXPECTED_MODULE",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "ExpectedModule",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);



        /* Status */
        addAllAttributes("INSTALLED_MODULE",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "InstalledModule",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("INSTALLED_STATE",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "InstallState",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SERVICE_STATE",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "ServiceState",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        // Alarm reporting uses SlotAlarmReporting rather than the generic IMAttribute, and the
        // native slot registration of the same name further down does the same.
        addAllAttributes("SLOT_ALARM_REPORTING",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "AlarmReporting",
                SlotAlarmReporting.class);

        addAllAttributes("SLOT_DESCRIPTION",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "Description",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);


        // Column list for the software table; this one array is passed to both SLOTSW_TABLE
        // registrations, for Slot and for NativeInterfaces.
        String[] swTableAtts = new String[]{"Id",
            "SwType",
            "Adminbank",
            "OperBank",
            "Name",
            "SwVersion",
            "Bank2productNumber",
            "Bank1productNumber",
            "Bank1ics",
            "Bank2ics"
        };

        // Each hardware inventory field is read from its own sub-path under
        // PhysicalInventory.Hardware on the slot MOID, one attribute name per field.
        addAllAttributes("SLOTHWMOD",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.ModuleType",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWNAME",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.Name",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWPRODNUM",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.ProductNumber",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWICS",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.Ics",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWSERIALNUM",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.SerialNumber",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        // Unlike the attribute calls, the table call also takes the column list and the MO class
        // name of its rows.
        addAllTables("SLOTSW_TABLE",
                slots,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Software",
                swTableAtts,
                "no.dravivio.im.AXXEDGE.slot.SlotSoftware",
                no.dravivio.im.common.wfm.oldimpl.IMTable.class);



        /* Status */
        addAllAttributes("INSTALLED_MODULE",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "NativeModule",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        // The native set repeats the Slot set against nativeRoot, with some differences. It has no
        // SLOT_CONFIG_MODE, EXPECTED_MODULE or INSTALLED_STATE, and its INSTALLED_MODULE just
        // above reads NativeModule instead of InstalledModule.
        addAllAttributes("SERVICE_STATE",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "ServiceState",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOT_ALARM_REPORTING",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "AlarmReporting",
                SlotAlarmReporting.class);

        addAllAttributes("SLOT_DESCRIPTION",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "Description",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);


        addAllAttributes("SLOTHWMOD",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "PhysicalInventory.Hardware.ModuleType",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWNAME",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "PhysicalInventory.Hardware.Name",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWPRODNUM",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "PhysicalInventory.Hardware.ProductNumber",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWICS",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "PhysicalInventory.Hardware.Ics",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWSERIALNUM",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "PhysicalInventory.Hardware.SerialNumber",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        // The native software table reads the same software path, with the same columns and row
        // class, from the slot:1 MOID.
        addAllTables("SLOTSW_TABLE",
                nativeSlot,
                "MODULE_SETUP",
                nativeRoot,
                "PhysicalInventory.Software",
                swTableAtts,
                "no.dravivio.im.AXXEDGE.slot.SlotSoftware",
                no.dravivio.im.common.wfm.oldimpl.IMTable.class);


        // From here on, attributes are appended with addToEnd, read from the device MOID rather
        // than a slot MOID, and grouped under SYNCHRONIZATION.
        addToEnd(new no.dravivio.im.common.wfm.oldimpl.IMAttribute("T0_CURRENT_SOURCE",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T0currentSource"));



        addToEnd(new no.dravivio.im.common.wfm.oldimpl.IMAttribute("T4_CURRENT_SOURCE",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T4currentSource"));


        // The T0 source table must exist before its switch-source attribute, because the
        // SwitchSource constructor takes the table as an argument.
        COMModel.SynchSourceTable synchT0Table =
                new COMModel.SynchSourceTable("T0_SYNCH_TABLE",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T0SynchSources",
                new String[]{"Id",
            "Slot",
            "Port",
            "Type",
            "Ssm",
            "Lockout",
            "HoldOffTime",
            "AdminQuality",
            "WaitToRestoreTime",
            "Priority",
            "OperQuality",
            "PortDescription"},
                "no.dravivio.im.AXXEDGE.device.T0SynchSources");

        COMModel.SwitchSource swAtt0 =
                new COMModel.SwitchSource("T0_SWITCH_SOURCE",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T0SwitchSource",
                synchT0Table);

        // Completes the two-way link: after this call the table and the switch-source attribute
        // refer to each other, so replacing one means updating the other.
        synchT0Table.setSwitchSourceAttribute(swAtt0);

        // The table is appended before its switch-source attribute, which fixes their order at the
        // end of the model.
        addToEnd(synchT0Table);
        addToEnd(swAtt0);


        // T4 repeats the T0 construction with its own column array, path and row class; no object
        // is shared between the T0 and T4 pairs.
        COMModel.SynchSourceTable synchT4Table =
                new SynchSourceTable("T4_SYNCH_TABLE",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T4SynchSources",
                new String[]{"Id",
            "Slot",
            "Port",
            "Type",
            "Ssm",
            "Lockout",
            "HoldOffTime",
            "AdminQuality",
            "WaitToRestoreTime",
            "Priority",
            "OperQuality",
            "PortDescription"},
                "no.dravivio.im.AXXEDGE.device.T4SynchSources");

        COMModel.SwitchSource swAtt4 =
                new COMModel.SwitchSource("T4_SWITCH_SOURCE",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T4SwitchSource",
                synchT4Table);

        synchT4Table.setSwitchSourceAttribute(swAtt4);

        addToEnd(synchT4Table);
        addToEnd(swAtt4);


        // The switch commands and the T4 minimum quality level are single device attributes with
        // no link to the source tables.
        addToEnd(new no.dravivio.im.common.wfm.oldimpl.IMAttribute("T0_SWITCH_COMMAND",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T0SwitchCommand"));

        addToEnd(new no.dravivio.im.common.wfm.oldimpl.IMAttribute("T4_SWITCH_COMMAND",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T4SwitchCommand"));

        addToEnd(new no.dravivio.im.common.wfm.oldimpl.IMAttribute("T4_MIN_QUALITY_LEVEL",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T4minimumQualityLevel"));



    }
}
