/*
 * Builds the attribute model for the AXX155E type names on top of COMModel. initAttributes lets
 * the super class register first, then replaces the PJE entries with null-valued ones and declares
 * an empty slot list. It finishes with device-level alarm tables and synchronization attributes,
 * all read from the device MOID.
 */
package no.dravivio.bs.com.ne;

import no.dravivio.im.common.wfm.oldimpl.IMTable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.MBeanException;

/**
 * Model class for AXX155E.
 *
 */
public class AXX155E extends COMModel {

    /**
     * Constructs an AXX155E object
     *
     * @throws no.dravivio.mgt.MBeanException
     *          Thrown if an exception occurs in the super class
     *          initiation.
     */
    public AXX155E()
            throws MBeanException {
        super();
    }

    /**
     * Both type names are returned in a fresh array on each call.
     */
    public static String[] getNeTypes() {
        String[] s = {"AXX155E",
            "AXX155E_3_0"};
        return s;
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
        // Runs first so the PJE_THRESHOLD_TABLE removed next is the one the super class
        // registered. Here the replacement applies to every type name of this class, with no type
        // check.
        super.initAttributes();

        // PJE features are not available for this NE
        removeAttribute("PJE_THRESHOLD_TABLE");
        add(new ModelAttribute("PJE_ALARM_REPORTING", null));
        add(new ModelAttribute("PJE_THRESHOLD_TABLE", null));

        /* Configuration */

        String[] allSlots = {};
        // With an empty label array the SLOTS attribute lists no slots, and this class registers
        // no per-slot attributes.
        add(new WFModel.IdAttribute(this, "SLOTS", allSlots));

        // One variable is reused for all three tables; each table is added to the model before the
        // variable is reassigned.
        IMTable table = null;



        table = new no.dravivio.im.common.wfm.oldimpl.IMTable("ALARM_PERSISTENCY_TABLE",
                "ALARM_CONFIGURATION",
                getDeviceMOID(),
                "Alarms.Persistency",
                new String[]{"Id",
            "Instance",
            "OffFilter",
            "OnFilter"},
                "no.dravivio.im.AXX155E.device.AlarmPersistency");
        // The transformer is an inner-class instance created from this specific table, so each
        // table gets its own; the two later tables repeat the same call.
        table.setTransformer(table.new MoAttributeListTransformer());
        add(table);


        /* Configuration */
        add(new no.dravivio.im.common.wfm.oldimpl.IMAttribute("ADMIN_SYNC_SOURCE",
                "SIMPLE_SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.AdminSynchSource"));

        // The admin and operational sync sources sit in the SIMPLE_SYNCHRONIZATION group, as plain
        // attributes on the device MOID with no linked source table.
        add(new no.dravivio.im.common.wfm.oldimpl.IMAttribute("OPER_SYNC_SOURCE",
                "SIMPLE_SYNCHRONIZATION",
                getDeviceMOID(),
                "Synchronization.OperSynchSource"));


        table = new no.dravivio.im.common.wfm.oldimpl.IMTable("ALARM_ALL_TABLE",
                "SIMPLE_ALARM_SUPPRESSION",
                getDeviceMOID(),
                "Alarms.AlarmReportingAll",
                new String[]{"Id",
            "Instance",
            "AlarmReporting"},
                "no.dravivio.im.AXX155E.device.AlarmReportingAll");
        table.setTransformer(table.new MoAttributeListTransformer());
        add(table);


        table = new no.dravivio.im.common.wfm.oldimpl.IMTable("ALARM_AIS_RDI_TABLE",
                "SIMPLE_ALARM_SUPPRESSION",
                getDeviceMOID(),
                "Alarms.AlarmReportingAisRdi",
                new String[]{"Id",
            "Instance",
            "RdiAlarms",
            "AisAlarms"},
                "no.dravivio.im.AXX155E.device.AlarmReportingAisRdi");
        table.setTransformer(table.new MoAttributeListTransformer());
        add(table);

    }
}
