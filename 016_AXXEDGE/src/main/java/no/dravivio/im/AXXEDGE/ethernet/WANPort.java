/*
 * Exposes a WAN port's management attributes, gating most reads on the port's operational status
 * so that a port reported as not present yields placeholder values. During getAttributes the
 * status is read once and kept in OPERSTATUS with GA_CALLED raised. The individual getters that
 * super.getAttributes invokes then reuse that status; outside that call each getter reads
 * OperStatus itself. Both fields are reset after the bulk read, so the cached status never
 * outlives one getAttributes call.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOIDUtil;

//
// This class is a WAN Port.
//
public class WANPort extends DefaultDynamicMBean
{
   /**
    * Scales a speed in bits per second to megabits, e.g. 100000000 becomes 100.0 and is formatted
    * as "100M".
    */
   private static final double TO_MBITS = 0.000001;
   /**
    * True only while getAttributes is inside super.getAttributes; it tells the getters to trust
    * OPERSTATUS instead of reading the status again.
    */
   private boolean GA_CALLED = false;
   private int OPERSTATUS; 

   protected static final String ATTR_ADMINSTATUS         = "AdminStatus";
   protected static final String ATTR_OPERSTATUS          = "OperStatus";
   protected static final String ATTR_DUPLEXOPER          = "DuplexOperationMode";
   protected static final String ATTR_MAXCAPACITY         = "MaxCapacity";
   protected static final String ATTR_PORTSPEED           = "PortSpeed";
   protected static final String ATTR_IFINDEX             = "IfIndex";
   protected static final String ATTR_MAC_ADDR            = "MacAddress";
   protected static final String ATTR_LAYER               = "Layer";
   protected static final String ATTR_BACKPRES            = "BackPressureMode";

   private static final String ENUM_BACKPRES              = "Enable";
   private static final String ENUM_DUPLEXOPER            = "SwIfDuplexOperMode";
   private static final String ENUM_MAXCAPACITY           = "no.dravivio.im.AXXEDGE.ethernet.LANPort:MaxCapacity";
   
   // not present
   private static final int NOT_PRESENT = 6;

   /**
    * The pattern "0'M'" rounds to a whole number and appends a literal M; DecimalFormat is not
    * thread-safe, hence the synchronized block where it is used.
    */
   protected static final NumberFormat speedFormatter = new DecimalFormat("0'M'");

   // Constructor
   public WANPort(MBeanInfo info)
   {
      super(info);
      OPERSTATUS = NOT_PRESENT;
   }

   
   // Returns backpressure mode.
   public AxxEnum getBackPressureMode()
   {
      return tryGetAttribute(ATTR_BACKPRES, ENUM_BACKPRES);
   }


   // Returns duplex mode.
   public AxxEnum getDuplexOperationMode()
   {
      return tryGetAttribute(ATTR_DUPLEXOPER, ENUM_DUPLEXOPER);
   }


   // Returns MaxCapacity.
   public AxxEnum getMaxCapacity()
   {
      return tryGetAttribute(ATTR_MAXCAPACITY, ENUM_MAXCAPACITY);
   }


   // Returns portspeed based on operstatus
   public String getPortSpeed()
   {
      // Stays 0, giving "0M", when the port is not present or its status cannot be read.
      Long actualSpeed = new Long(0);
      if ((OPERSTATUS != NOT_PRESENT) && GA_CALLED)
      {
         actualSpeed = (Long) resource.getAttribute(moid, ATTR_PORTSPEED);
      }
      if (! GA_CALLED)
      {
         Integer oper = (Integer) resource.getAttribute(moid, ATTR_OPERSTATUS);
         if (oper != null && oper.intValue() != NOT_PRESENT)
         {
            Integer value = (Integer) resource.getAttribute(moid, ATTR_OPERSTATUS);
            if (value != null)
            {
               actualSpeed = (Long) resource.getAttribute(moid, ATTR_PORTSPEED);
            }
         }
      }
      
      double newSpeed = (actualSpeed.doubleValue());
      newSpeed *= TO_MBITS;
      synchronized (speedFormatter)
      {
         return speedFormatter.format(newSpeed);
      }
   }	

   // returns slot number
   public Integer getSlotNumber()
   {
      // The slot comes from the MOID index part at position 1, not from the device.
      return MOIDUtil.parseIntIndexAt(moid, 1);
   }

   
   // Tries to get a named attribute based on operational status.
   private AxxEnum tryGetAttribute(String attr, String enumId)
   {
      // Inside getAttributes, a port marked NOT_PRESENT skips straight to NAEnum, since the second
      // branch runs only when GA_CALLED is false.
      if ((OPERSTATUS != NOT_PRESENT) && GA_CALLED)
      {
         Integer value = (Integer) resource.getAttribute(moid, attr);
         if (value != null)
         {
            return new AxxEnum(value.intValue(), enumId, getContainerId());
         }
      }
      // Standalone call: the status is read now, and a null status or NOT_PRESENT also ends in
      // NAEnum.
      if (! GA_CALLED)
      {
         Integer oper = (Integer) resource.getAttribute(moid, ATTR_OPERSTATUS);
         if (oper != null && oper.intValue() != NOT_PRESENT)
         {
            Integer value = (Integer) resource.getAttribute(moid, attr);
            if (value != null)
            {
               return new AxxEnum(value.intValue(), enumId, getContainerId());
            }
         }
      }
      
      // could not get the attribute, return NAEnum
      return new AxxEnum("NAEnum", getContainerId());
   }

   /**
    * Synchronized so that two concurrent bulk reads cannot interleave their GA_CALLED and
    * OPERSTATUS updates.
    */
   @Override
   public synchronized AttributeList getAttributes(String[] attributes) {
       Integer oper = null;
       
       try {
           // A failed read is ignored: OPERSTATUS then keeps NOT_PRESENT from the constructor or
           // the previous reset, so every gated getter returns NAEnum or "0M" for this call.
           oper = (Integer)resource.getAttribute(moid, ATTR_OPERSTATUS, true);
       }
       catch (RemoteException re) {
       }
       if (oper != null) {
           OPERSTATUS = oper.intValue();
       }
           
           
       GA_CALLED = true;
       AttributeList retvalue = super.getAttributes(attributes);
       // Resetting both fields makes later single-attribute getter calls read the status afresh.
       GA_CALLED = false;
       
       OPERSTATUS = NOT_PRESENT;

       return retvalue;

   }

}
