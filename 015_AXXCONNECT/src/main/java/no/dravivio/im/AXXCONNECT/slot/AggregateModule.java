/*
 * Managed object for the aggregate module, which always reports slot 1. ShutdownRestart works as a
 * command: writing 1 restarts and writing 2 shuts down, and reads always return 0. Changing the
 * aggregate mode destroys the device row, waits, and then creates the row again with the new mode.
 * getAggregateMode then runs a child query whenever the mode it reads differs from the last one
 * seen. Whether the mode can be written depends on the stm4 feature.
 */
package no.dravivio.im.AXXCONNECT.slot;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * Reference description for class AggregateModule
 */
public class AggregateModule extends DefaultDynamicMBean {
    private static final String ATTR_PHYS            = "PhysicalInventory";
    private static final String ATTR_AGG_MODE        = "AggregateMode";
    private static final String ATTR_ALARMREP        = "AlarmReporting";
    private static final String ATTR_SHUTDOWN        = "ShutdownRestart";
    
    private static final String ATTR_ROWSTATUS       = "RowStatus";

    private static final String ENUM_SHUTDOWN   = "no.dravivio.im.AXXEDGE.slot.Slot:ShutdownRestart";
    
    private static final String FEATURE_AGG    = "aug4";
    
    private static final String AGGREGATE_SLOT    = "no.dravivio.im.AXXCONNECT.slot.AggregateModule";
    
    private static final String SLOT_SLOT_OID       = "slot:";
    
    /**
     * Last aggregate mode seen by getAggregateMode. It starts at -1, so the first successful read
     * always triggers the child query.
     */
    private int agg_mode = -1;
    
    /**
     * Constructor for AggregateModule
     * @param mbi
     */
    public AggregateModule(final MBeanInfo mbi) {
        super(mbi);
    }

    public Integer getSlotNumber() {
        return new Integer(1);
    }
    
    public AxxEnum getShutdownRestart() {
        return new AxxEnum(0, ENUM_SHUTDOWN);
    }

    /**
     * Any value other than 1 or 2 is accepted and ignored.
     */
    public void setShutdownRestart(AxxEnum value) {
        int val = ((Integer) value.getValue()).intValue();
        switch (val) {
            case 1:
                restart();
                break;
            case 2:
                shutDown();
                break;
            default:
                break;
        }

    }

    public void shutDown() {
        resource.setAttribute(moid, ATTR_SHUTDOWN, new Integer(2));
    }

    public void restart() {
        resource.setAttribute(moid, ATTR_SHUTDOWN, new Integer(1));
    }
    
    public AxxEnum getAggregateMode(){
      // A null result skips the refresh and is returned as is.
      AxxEnum rc = (AxxEnum) defaultGetObject(ATTR_AGG_MODE);
        if (rc != null )
        {
            if ( rc.value() != agg_mode)
            {
                QueryPathElement [] paths = new QueryPathElement [2];
                MOID [] moids = new MOID[1];
                // Targets this class's instance slot:1, and the AnyElement that follows matches
                // the elements beneath it.
                moids[0] = new MOID(AGGREGATE_SLOT, SLOT_SLOT_OID + 1, resource.getRID());
                paths[0] = new QueryPathElement(null, null, null, moids[0], null);
                paths[1] = new AnyElement();
                resource.getMBeanContainer().queryMBeans(new QueryPath(paths));//for updating attribute INSTALLED_MODULE before updating ATTR_AGG_MODE
                agg_mode = rc.value(); //for preventing infinite loop
            }
        }
        return rc;
    }
    
    public void setAggregateMode(AxxEnum val){
      // The value is read before the row is destroyed. Mode 0 stops after the destroy, and any
      // other mode continues on to recreate the row.
      Integer ival = new Integer( val.value());
      resource.setAttribute(moid, ATTR_ROWSTATUS, new Integer(6)); // 6 = destroy
      try {
        // An interrupt ends the wait early and is ignored, so the recreate goes ahead anyway.
        Thread.sleep(5000);      // wait for the row to be destroyed before moving on
      } catch (InterruptedException ex) {
      }
      if(ival.intValue() != 0) // mode 0 leaves the row destroyed
      {
        try {
          Thread.sleep(10);
        } catch (Exception ex2) {}
        // The aug4 feature is turned on only for mode 24. Any other non-zero mode turns it off,
        // for example mode 12 disables it.
        resource.setFeatureEnabled(FEATURE_AGG, (ival.intValue() == 24));
        int alarmRep = 2;
        AttributeList newRowAttributes = new AttributeList();
        // The new row is created with AlarmReporting 2 and ShutdownRestart 1, together with the
        // requested mode.
        newRowAttributes.add(new Attribute(ATTR_ALARMREP, alarmRep));
        newRowAttributes.add(new Attribute(ATTR_AGG_MODE, val.value()));
        newRowAttributes.add(new Attribute(ATTR_SHUTDOWN, 1));
        newRowAttributes.add(new Attribute(ATTR_ROWSTATUS, 4)); //4 = create and go
        
        resource.setAttributes(moid, newRowAttributes);
      }
      // Reads the mode back, so a change from the cached value starts the child refresh query.
      getAggregateMode();
    }
    
    public MBeanInfo getMBeanInfo() {
        // The access change is applied to a clone rather than to the info object the superclass
        // returned.
        MBeanInfo info = (MBeanInfo) super.getMBeanInfo().clone();
        if (resource.getFeatures(true).getFeature("stm4") == null) {
            // Access 1 applies when the stm4 feature is absent, and access 2 when it is present.
            info.getAttribute(ATTR_AGG_MODE).setAccess(1);
        } else {
            info.getAttribute(ATTR_AGG_MODE).setAccess(2);
        }
        return info;
    }

}
