/*
 * Supplies the OMS846 network element with the object ids of four slot instances and with the
 * attributes it exposes, on top of the shared COM model it extends. Each slot id is built from one
 * slot class name, a "slot:N" instance key and this model's resource id. All synchronization
 * attributes are bound to the device object id under a "Synchronization." property path. The T0
 * and T4 clock domains are set up the same way: a current source, a source table linked to its
 * switch source, and a switch command.
 */
package no.dravivio.bs.com.ne;

import no.dravivio.im.common.wfm.oldimpl.IMAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

public class OMS846 extends COMModel
{

    public OMS846() throws MBeanException
    {
    }

    /**
     * Returns the filtered NE types for OMS846.
     */
    public static String[] getNeTypes()
    {
        // Passes this type's key to the inherited filter, so the result depends wholly on that
        // helper.
        return getFilteredNeTypes("OMS846");
    }

    /**
     * Returns the moid of the slot instance in slot 1.
     * 
     */
    @Override
    protected MOID getSlot1MOID()
    {
        // Slots 1 to 4 differ only in the "slot:N" key; the class name and resource id are shared,
        // so the same slot number on two elements differs only by resource id.
        return new MOID("no.dravivio.im.OMS846.slot.Slot", "slot:1", getResourceId());
    }

    /**
     * Returns the moid of the slot instance in slot 2.
     * 
     */
    @Override
    protected MOID getSlot2MOID()
    {
        return new MOID("no.dravivio.im.OMS846.slot.Slot", "slot:2", getResourceId());
    }

    /**
     * Returns the moid of the slot instance in slot 3.
     * 
     */
    @Override
    protected MOID getSlot3MOID()
    {
        return new MOID("no.dravivio.im.OMS846.slot.Slot", "slot:3", getResourceId());
    }

    /**
     * Returns the moid of the slot instance in slot 4.
     * 
     */
    @Override
    protected MOID getSlot4MOID()
    {
        return new MOID("no.dravivio.im.OMS846.slot.Slot", "slot:4", getResourceId());
    }

    /**
     * Initializes all attributes.
     * 
     */
    @Override
    protected void initAttributes() throws MBeanException
    {
        // Runs the parent's setup first, so its attributes are in place before the ones below are
        // added.
        super.initAttributes();
        // The four labels line up with the four slot id getters above.
        add(new WFModel.IdAttribute(this, "SLOTS", new String[] { "Slot 1", "Slot 2", "Slot 3", "Slot 4" }));
        addToEnd(new IMAttribute("T0_CURRENT_SOURCE", "SYNCHRONIZATION", getDeviceMOID(),
                "Synchronization.T0currentSource"));
        addToEnd(new IMAttribute("T4_CURRENT_SOURCE", "SYNCHRONIZATION", getDeviceMOID(),
                "Synchronization.T4currentSource"));
        // Twelve column names are passed; the last argument names the row class for T0 sources.
        SynchSourceTable synchT0Table = new SynchSourceTable("T0_SYNCH_TABLE", "SYNCHRONIZATION",
                this.getDeviceMOID(), "Synchronization.T0SynchSources", new String[] { "Id", "Slot", "Port", "Type",
                        "Ssm", "Lockout", "HoldOffTime", "AdminQuality", "WaitToRestoreTime", "Priority", "OperQuality",
                        "PortDescription" }, "no.dravivio.im.AXXEDGE.device.T0SynchSources");
        // The switch source takes the table at construction, and the setter call below gives the
        // table the switch source, which completes a two-way link between them.
        SwitchSource swAtt0 = new SwitchSource("T0_SWITCH_SOURCE", "SYNCHRONIZATION", this.getDeviceMOID(),
                "Synchronization.T0SwitchSource", synchT0Table);
        synchT0Table.setSwitchSourceAttribute(swAtt0);
        addToEnd(synchT0Table);
        addToEnd(swAtt0);
        // Repeats the T0 setup for the T4 domain, with its own table, row class and switch source.
        SynchSourceTable synchT4Table = new SynchSourceTable("T4_SYNCH_TABLE", "SYNCHRONIZATION",
                this.getDeviceMOID(), "Synchronization.T4SynchSources", new String[] { "Id", "Slot", "Port", "Type",
                        "Ssm", "Lockout", "HoldOffTime", "AdminQuality", "WaitToRestoreTime", "Priority", "OperQuality",
                        "PortDescription" }, "no.dravivio.im.AXXEDGE.device.T4SynchSources");
        SwitchSource swAtt4 = new SwitchSource("T4_SWITCH_SOURCE", "SYNCHRONIZATION", this.getDeviceMOID(),
                "Synchronization.T4SwitchSource", synchT4Table);
        synchT4Table.setSwitchSourceAttribute(swAtt4);
        addToEnd(synchT4Table);
        addToEnd(swAtt4);
        // The switch commands and the T4 minimum quality level are plain device attributes, added
        // after both source tables.
        addToEnd(new IMAttribute("T0_SWITCH_COMMAND", "SYNCHRONIZATION", getDeviceMOID(),
                "Synchronization.T0SwitchCommand"));
        addToEnd(new IMAttribute("T4_SWITCH_COMMAND", "SYNCHRONIZATION", getDeviceMOID(),
                "Synchronization.T4SwitchCommand"));
        addToEnd(new IMAttribute("T4_MIN_QUALITY_LEVEL", "SYNCHRONIZATION", getDeviceMOID(),
                "Synchronization.T4minimumQualityLevel"));
    }

}
