/*
 * Builds the attribute model for AXXCONNECT elements, whose type names come from a filtered
 * lookup. initAttributes runs the super class first, then reads live data from the management
 * server: the power module count, the connect_pdh feature flag and the device hardware rows. Two
 * label arrays drive the per-slot attributes, each paired index by index with a MOID array. The
 * two Slot labels go with slot:3 and slot:4, and AggregateInterfaces and pdh go with slot:1 and
 * slot:2. Synchronization attributes on the device MOID close the method.
 */
package no.dravivio.bs.com.ne;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.oldimpl.IMTable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;

/**
 * Model class for AXXCONNECT.
 *
 */
public class AXXCONNECT extends COMModel {

    /**
     * Constructs an AXXCONNECT object.
     *
     * @throws no.dravivio.mgt.MBeanException
     *          Thrown if an exception occurrs in the super class
     *          initiation.
     */
    public AXXCONNECT()
            throws MBeanException {
        super();
    }



    /**
     * Delegates to getFilteredNeTypes with the base name AXXCONNECT and returns the array it gives
     * back unchanged.
     */
    public static String[] getNeTypes() {
        String[] neTypes = AXXCONNECT.getFilteredNeTypes("AXXCONNECT");




        return neTypes;
    }



    /**
     * Returns the ModuleMOID for the native slot 1.
     *
     * @return the ModuleMOID for the native slot 1.
     */
    protected MOID getNativeSlot1MOID() {
          // Native slot 1 is the AggregateModule instance slot:1 under this element's resource id;
          // initAttributes pairs it with the AggregateInterfaces label.
          return new MOID("no.dravivio.im.AXXCONNECT.slot.AggregateModule",
                        "slot:1",
                        getResourceId());       
    }

    /**
     * Native slot 2 is the E1Module instance slot:2, which initAttributes pairs with the pdh
     * label.
     */
    protected MOID getNativeSlot2MOID() {
          return new MOID("no.dravivio.im.AXXCONNECT.slot.E1Module",
                        "slot:2",
                        getResourceId());
    }

    /**
     * Overrides the super class slot 3 MOID with the Slot class instance slot:3, which is the
     * first entry of slotRoots.
     */
    @Override
    protected MOID getSlot3MOID() {
    	
        return new MOID("no.dravivio.im.AXXCONNECT.slot.Slot",
                "slot:3",
                getResourceId());

    }     
    
    /**
     * Same override for slot:4, the second entry of slotRoots.
     */
    @Override
    protected MOID getSlot4MOID() {
    	
        return new MOID("no.dravivio.im.AXXCONNECT.slot.Slot",
                "slot:4",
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
        // Super runs first, so every attribute added below follows those it registered.
        super.initAttributes();
        

        // Asks the management server for every Power MBean under this element's resource id; only
        // the size of the returned list is used.
        MOIDList power =
                getManagementServer().queryMBeans(new MOID(
                        "no.dravivio.im.AXXEDGE.device.Power", null,
                        this.getResourceId()));
        // The flag is added only for exactly two results. For example, size 2 adds
        // TWO_POWER_MODULES_AXXCONNECT with value TRUE, while 1 or 3 adds nothing, so any other
        // count shows only as the absence of this attribute.
        if (power.size() == 2) { // 2 power modules
            this.add(new ModelAttribute("TWO_POWER_MODULES_AXXCONNECT", Boolean.TRUE));
        }    

        // Native labels, kept in the same order as native_moids: index 0 AggregateInterfaces with
        // slot:1, and index 1 pdh with slot:2. They also prefix the attribute names built in the
        // hardware loop below.
        String[] e1_ethernet_slot =
                new String[]{"AggregateInterfaces", "pdh"};
        MOID[] native_moids =
                new MOID[]{getNativeSlot1MOID(), getNativeSlot2MOID()};

        // Both plug-in positions share the label Slot and are told apart only by the MOID at the
        // same index in slotRoots, slot:3 first and then slot:4.
        String[] slot =
                new String[]{"Slot", "Slot"};
        MOID[] slotRoots =
                new MOID[]{getSlot3MOID(), getSlot4MOID()};
        
        MOID ne = getNeMoid();
        ManagementServer server = getManagementServer();
        String[] allSlots = null;
        // The SLOTS list depends on the connect_pdh feature: when enabled it has four labels with
        // pdh second, otherwise three. The pdh attributes further down are registered in both
        // cases; only this list changes.
        if (server.isEnabled(ne, "connect_pdh")) {
        	allSlots = new String[4];
        	allSlots[0] = "AggregateInterfaces";
        	allSlots[1] = "pdh";
        	allSlots[2] = "Slot 3";
        	allSlots[3] = "Slot 4";
        }
        else {
        	allSlots = new String[3];
        	allSlots[0] = "AggregateInterfaces";
        	allSlots[1] = "Slot 3";
        	allSlots[2] = "Slot 4";        	
        }
        
        add(new WFModel.IdAttribute(this, "SLOTS", allSlots));


            /* Configuration */
        addAllAttributes("SLOT_CONFIG_MODE",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "ExpectedModule",
                SlotConfigMode.class);

        // EXPECTED_MODULE reads the same ExpectedModule path as SLOT_CONFIG_MODE, but through the
        // generic IMAttribute class.
        addAllAttributes("EXPECTED_MODULE",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "ExpectedModule",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

            /* Status */
        addAllAttributes("INSTALLED_MODULE",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "InstalledModule",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("INSTALLED_STATE",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "InstallState",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SERVICE_STATE",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "ServiceState",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOT_ALARM_REPORTING",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "AlarmReporting",
                SlotAlarmReporting.class);

        addAllAttributes("SLOT_DESCRIPTION",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "Description",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);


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

        addAllAttributes("SLOTHWMOD",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.ModuleType",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWNAME",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.Name",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWPRODNUM",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.ProductNumber",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWICS",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.Ics",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOTHWSERIALNUM",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.SerialNumber",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        // The order number is read like the other hardware fields for the two plug-in slots, and
        // the hardware loop below supplies the same attribute name for the native labels.
        addAllAttributes("SLOTHWORDERNUM",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Hardware.OrderNumber",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);
        
        
        // Software rows for the plug-in slots are read from each slot MOID using the SlotSoftware
        // row class and the shared column list.
        addAllTables("SLOTSW_TABLE",
                slot,
                "MODULE_SETUP",
                slotRoots,
                "PhysicalInventory.Software",
                swTableAtts,
                "no.dravivio.im.AXXEDGE.slot.SlotSoftware",
                no.dravivio.im.common.wfm.oldimpl.IMTable.class);                

        
            // A standalone table over the device's PhysicalInventory.Hardware with the listed
            // columns. It is never added to the model; it is only used here to read the hardware
            // rows once, during initialization.
            IMTable tab = new no.dravivio.im.common.wfm.oldimpl.IMTable(
                        "DeviceSoftware",
                        "init",
                        "None",
                        this.getDeviceMOID(),
                        "PhysicalInventory.Hardware",
                        new String[]
                        {
                        "Id",
                        "Name",
                        "HwType",
                        "SerialNumber",
                        "ProductNumber",
                        "Ics"
                        },
                        "no.dravivio.im.AXXEDGE.device.DeviceHardware");
         // The table is handed the management server before getValue is asked for rows, since it
         // is read directly here rather than through the model.
         tab.setManagementServer(getManagementServer());

         // The value is cast to AxxIterator, and rows are pulled from it in batches by the loop
         // below.
         AxxIterator iter = (AxxIterator)tab.getValue();

                        while (iter.hasNext()) {
                            // Rows are requested three at a time, and the inner loop walks
                            // o.length, so a batch holding fewer rows is handled as it comes.
                            Object[] o =
                                    iter.next_n(3);
                            for (int i = 0; i < o.length; i++) {
                                MoAttributeList atts =
                                        (MoAttributeList)o[i];
                                // HwType is cast to AxxEnum and matched by its numeric value().
                                AxxEnum hwType =
                                        (AxxEnum)atts.getValue("HwType");

                                // copy the device hardware entry of type 5 to the native slots
                                if (5 == hwType.value()) {
                                    // For a matching row, six attributes are added for each of the
                                    // two native labels, named label.FIELD. For example,
                                    // AggregateInterfaces.SLOTHWMOD and pdh.SLOTHWMOD both hold
                                    // the same row value. If several rows match, each adds its own
                                    // set under the same names.
                                    for (int j = 0; j < e1_ethernet_slot.length;
                                            j++) {
                                        // SLOTHWMOD stores the row's HwType enum itself, the same
                                        // value just matched against 5.
                                        add(new no.dravivio.im.common.wfm.oldimpl.
                                            ModelAttribute(
                                                e1_ethernet_slot[j] + "." +
                                                "SLOTHWMOD",
                                                "MODULE_SETUP",
                                                atts.getValue("HwType")));
                                        add(new no.dravivio.im.common.wfm.oldimpl.
                                            ModelAttribute(
                                                e1_ethernet_slot[j] + "." +
                                                "SLOTHWNAME",
                                                "MODULE_SETUP",
                                                atts.getValue("Name")));
                                        add(new no.dravivio.im.common.wfm.oldimpl.
                                            ModelAttribute(
                                                e1_ethernet_slot[j] + "." +
                                                "SLOTHWPRODNUM",
                                                "MODULE_SETUP",
                                                atts.getValue("ProductNumber")));
                                        add(new no.dravivio.im.common.wfm.oldimpl.
                                            ModelAttribute(
                                                e1_ethernet_slot[j] + "." +
                                                "SLOTHWICS",
                                                "MODULE_SETUP",
                                                atts.getValue("Ics")));
                                        add(new no.dravivio.im.common.wfm.oldimpl.
                                            ModelAttribute(
                                                e1_ethernet_slot[j] + "." +
                                                "SLOTHWSERIALNUM",
                                                "MODULE_SETUP",
                                                atts.getValue("SerialNumber")));
                                        add(new no.dravivio.im.common.wfm.oldimpl.
                                            ModelAttribute(
                                                e1_ethernet_slot[j] + "." +
                                                "SLOTHWORDERNUM",
                                                "MODULE_SETUP",
                                                atts.getValue("OrderNumber")));
                                        
                                    }

                                }
                            }
                        }
                          
                         
                         
        // The native EXPECTED_MODULE reads AggregateMode from each native MOID, not
        // ExpectedModule. The native positions also get no SLOT_CONFIG_MODE or INSTALLED_STATE.
        addAllAttributes("EXPECTED_MODULE",
                e1_ethernet_slot,
                "MODULE_SETUP",
                native_moids,
                "AggregateMode",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

            /* Status */
        addAllAttributes("INSTALLED_MODULE",
                e1_ethernet_slot,
                "MODULE_SETUP",
                native_moids,
                "NativeModule",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);
    

        // Service state, alarm reporting and description are read from both native MOIDs by the
        // same paths used for the plug-in slots.
        addAllAttributes("SERVICE_STATE",
                e1_ethernet_slot,
                "MODULE_SETUP",
                native_moids,
                "ServiceState",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);

        addAllAttributes("SLOT_ALARM_REPORTING",
                e1_ethernet_slot,
                "MODULE_SETUP",
                native_moids,
                "AlarmReporting",
                SlotAlarmReporting.class);

        addAllAttributes("SLOT_DESCRIPTION",
                e1_ethernet_slot,
                "MODULE_SETUP",
                native_moids,
                "Description",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);
        
         // ModuleInterface is registered only for the two native labels.
         addAllAttributes("ModuleInterface",
                e1_ethernet_slot,
                "MODULE_SETUP",
                native_moids,
                "ModuleInterface",
                no.dravivio.im.common.wfm.oldimpl.IMAttribute.class);     
        
        
        // Both native labels read software rows from the device MOID with the DeviceSoftware row
        // class, so AggregateInterfaces and pdh show the same software table.
        addAllTables("SLOTSW_TABLE",
                e1_ethernet_slot,
                "MODULE_SETUP",
                new MOID[] {getDeviceMOID(), getDeviceMOID()},
                "PhysicalInventory.Software",
                swTableAtts,
                "no.dravivio.im.AXXEDGE.device.DeviceSoftware",
                no.dravivio.im.common.wfm.oldimpl.IMTable.class);

        // From here on, attributes are appended with addToEnd, read from the device MOID, and
        // grouped under SYNCHRONIZATION.
        addToEnd(new no.dravivio.im.common.wfm.oldimpl.IMAttribute("T0_CURRENT_SOURCE",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T0currentSource"));       

        addToEnd(new no.dravivio.im.common.wfm.oldimpl.IMAttribute("T4_CURRENT_SOURCE",
                "SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.T4currentSource"));    
        
        
        // The T0 source table is built before its switch-source attribute, because the
        // SwitchSource constructor takes the table as an argument.
        COMModel.SynchSourceTable synchT0Table =
                new COMModel.SynchSourceTable("T0_SYNCH_TABLE",
                        "SYNCHRONIZATION",
                        getDeviceMOID(),
                        "Synchronization.T0SynchSources",
                        new String[]
                        {"Id",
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

         // Back-link, so the table and the switch-source attribute refer to each other.
         synchT0Table.setSwitchSourceAttribute(swAtt0);

        // The table is appended before its switch-source attribute, which fixes their order at the
        // end of the model.
        addToEnd(synchT0Table);
        addToEnd(swAtt0);       


      // T4 repeats the T0 pattern with its own objects, path and row class.
      COMModel.SynchSourceTable synchT4Table =
                new COMModel.SynchSourceTable("T4_SYNCH_TABLE",
                        "SYNCHRONIZATION",
                        getDeviceMOID(),
                        "Synchronization.T4SynchSources",
                        new String[]
                        {"Id",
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


        // The switch commands and the T4 minimum quality level are plain device attributes with no
        // link to the source tables.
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
