/*
 * Adapts the inherited AXXEDGE648 device model to this product. updateFeatures recomputes feature
 * flags from the write-access poller and, while the managed resource is connected, from attributes
 * read through that resource. Connection events reach the inherited handler only after a delay on
 * a shared thread pool. Flags live in the superclass and are read back within the same pass, so
 * later flags such as mcnwiz depend on earlier setFeatureStatus calls.
 */
package no.dravivio.im.AXXCONNECT;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.im.AXXEDGE.AXXEDGE648;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import org.apache.log4j.Category;

public class AXXCONNECT extends AXXEDGE648 implements IMC {

   private static Category cat = Category.getInstance("im.AXXCONNECT.AXXCONNECT");

   /**
    * Name looked up in AxxThreadPoolFactory; connection events are queued on this shared pool
    * instead of running on the caller's thread.
    */
   private static final String THREAD_POOL_NAME = "GlobalThreadPool";

   public AXXCONNECT(MBeanInfo info) {
      super(info);
   }

   public void updateFeatures() {
      // Write access defaults to true and stays true when no poller bean exists for this resource
      // or reading CurrentWriteAccess fails; either exception is only logged.
      boolean writeAccess = true;

      MOID writeAccessPoller = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.WriteAccessPoller", null,
            moid.getResourceId()));

      if (writeAccessPoller != null) {
         try {
            writeAccess = (Boolean) IMLookup.getMS().getAttribute(writeAccessPoller,
                  "CurrentWriteAccess");
         } catch (OperationException oe) {
            cat.error(oe, oe);
         } catch (MBeanException mbe) {
            cat.error(mbe, mbe);
         }
      }

      // With admin access protection on, the editing features follow the poller's answer; without
      // it they are all enabled whatever writeAccess holds.
      if (getFeatureStatus("systemadminaccessprotection")) {
         setFeatureStatus("ethernetserviceswiz", writeAccess);
         setFeatureStatus("comwiz", writeAccess);
         setFeatureStatus("swdownload", writeAccess);
         setFeatureStatus("nim", writeAccess);
         setFeatureStatus("mspcreate", writeAccess);
         setFeatureStatus("sdhstructuring", writeAccess);
         setFeatureStatus("write_access", writeAccess);
         setFeatureStatus("wanxc", writeAccess);
         setFeatureStatus("bulktransfer", writeAccess);
      } else {// no protection
         setFeatureStatus("ethernetserviceswiz", true);
         setFeatureStatus("comwiz", true);
         setFeatureStatus("swdownload", true);
         setFeatureStatus("nim", true);
         setFeatureStatus("mspcreate", true);
         setFeatureStatus("sdhstructuring", true);
         setFeatureStatus("wanxc", true);
         setFeatureStatus("bulktransfer", true);
         setFeatureStatus("write_access", true);
         setFeatureStatus("ethernetserviceswiz", true);
      }

      // Everything below reads live attributes through the resource, so it runs only while
      // connected; featuresInited is set only at the end of this branch.
      ManagedResource res = context.getResource();
      if (res.isConnected()) {
         //Release control
         String cl = "no.dravivio.im.AXXEDGE.device.FeatureTable";
         RID rid = res.getRID();
         MOID bridgeMOID = new MOID(cl, "axxConnectDeviceFeatureEntry:1", rid);
         MOID osiMOID = new MOID(cl, "axxConnectDeviceFeatureEntry:3", rid);
         MOID stmMOID = new MOID(cl, "axxConnectDeviceFeatureEntry:4", rid);
         // Entries 1, 3 and 4 of the feature table hold release values for bridge, osi and stm4; a
         // feature counts as licensed only when the value is present and above zero, e.g. null or
         // 0 gives false and 2 gives true.
         Integer bridgeLic = (Integer) res.getAttribute(bridgeMOID, "FeatureRelease");
         Integer osiLic = (Integer) res.getAttribute(osiMOID, "FeatureRelease");
         Integer stmLic = (Integer) res.getAttribute(stmMOID, "FeatureRelease");
         boolean bridge = bridgeLic != null && bridgeLic.intValue() > 0;
         boolean osi = osiLic != null && osiLic.intValue() > 0;
         boolean stm4 = stmLic != null && stmLic.intValue() > 0;

         // When the resource defines rosi, osi is forced off even if licensed, and rosi is enabled
         // on the resource.
         boolean rosi = false;
         if (res.getFeatures(false).isDefined("rosi")) {
            rosi = true;
            osi = false;
         }

         setFeatureStatus("bridge", bridge);
         setFeatureStatus(FEATURE_STM4, stm4);
         setFeatureStatus("osi", osi);

         if (res.getFeatures(false).isDefined("rosi")) {
            res.setFeatureEnabled("rosi", rosi);
         }
         //Vlan control
         String clVlanType = "no.dravivio.im.AXXEDGE.bridge.VLANType";
         MOID vlanTypeMOID = new MOID(clVlanType, "VlanType.bridge", rid);
         Integer vlanType = (Integer) res.getAttribute(vlanTypeMOID, "VlanType");
         // VlanType 2 enables per-port-and-protocol VLANs; any other value, or a missing one,
         // disables it.
         boolean perProtAndPort = vlanType != null && vlanType.intValue() == 2;
         setFeatureStatus("perportandprot", perProtAndPort);

         Integer macMultType = (Integer) res.getAttribute(vlanTypeMOID, "VlanMaxEntries");
         // macmulticast is enabled only when VlanMaxEntries is present and below 4000, e.g. 1024
         // enables it and 4094 does not.
         boolean macMultEnable = macMultType != null && macMultType.intValue() < 4000;
         setFeatureStatus("macmulticast", macMultEnable);

         String clStpType = "no.dravivio.im.AXXEDGE.bridge.SpanningTree";
         MOID stpTypeMOID = new MOID(clStpType, "SpanningTree.bridge", rid);
         Integer stpType = (Integer) res.getAttribute(stpTypeMOID, "StpType");
         // StpType 1 selects device-wide spanning tree and 2 per-VLAN; any other value or null
         // clears both flags.
         boolean stpDevice = stpType != null && stpType.intValue() == 1;
         boolean stpVlan = stpType != null && stpType.intValue() == 2;
         setFeatureStatus("stpdevice", stpDevice);
         setFeatureStatus("stpvlan", stpVlan);

         // IP UN
         String clIpun = "no.dravivio.im.AXXEDGE.management.ManagementInterfaces";
         MOID ipunMOID = new MOID(clIpun, "managementInterfaces", rid);
         Integer systemMode = (Integer) res.getAttribute(ipunMOID, "SystemMode");
         // A missing SystemMode is treated as 1 (IP), as in AXXEDGE648.
         if (systemMode == null) {
            systemMode = new Integer(1);
         }
         setFeatureStatus("ipun", (systemMode.intValue() == 2));
         setFeatureStatus("ip", (systemMode.intValue() != 2));

         // SystemMode 2 excludes osi and mode 1 excludes rosi, so the conflicting flag is cleared
         // after the ip and ipun flags are set.
         if (systemMode.intValue() == 2) {
            if (osi) {
               osi = false;
               setFeatureStatus("osi", osi);
            }
         } else if (systemMode.intValue() == 1) {
            if (rosi) {
               rosi = false;
               setFeatureStatus("rosi", rosi);
            }
         }
         // mcnwiz mirrors the ip flag just computed, so it must stay after the SystemMode block.
         setFeatureStatus("mcnwiz", getFeatureStatus("ip"));

         boolean showIp = true;
         // showip is changed only if the resource defines it and it is not locked; it then becomes
         // the inverse of the resource's ipun feature.
         if (res.getFeatures(false).containsKey("showip")) {
            boolean ipun = res.getFeatures(false).getFeature("ipun").isEnabled();
            if (!res.getFeatures(false).getFeature("showip").isLocked()) {
               showIp = (ipun) ? false : true;
               res.setFeatureEnabled("showip", showIp);
            }
         }

         //CONNECT_PDH
         {
            MOID e1Moid = new MOID(CN_E1MODULE, "slot:2", rid);
            Object test = null;
            try {
               // The E1 module in slot 2 counts as present when NativeModule reads non-null; a
               // RemoteException leaves test null, so connect_pdh becomes false.
               test = res.getAttribute(e1Moid, "NativeModule", true);
            } catch (RemoteException re) {
               ;
            }
            boolean e1 = true;
            if (test == null) {
               e1 = false;
            }
            setFeatureStatus(FEATURE_CONNECT_PDH, e1);
         }

         QueryPathElement[] p = new QueryPathElement[2];
         MOID[] moids = new MOID[2];
         moids[0] = getId();
         // The query path is this bean's id followed by an AnyElement wildcard, passed to the
         // resource's queryMBeans.
         p[0] = new QueryPathElement(null, null, null, moids[0], null);
         p[1] = new AnyElement();

         resource.queryMBeans(new QueryPath(p));

         featuresInited = true;
      }
   }

   /**
    * Returns at once; the inherited handler runs later on the shared pool with a delay of 5000,
    * the flags being final so the anonymous Runnable can capture them.
    */
   protected void onConnectionEvent(final boolean conlost, final boolean reboot) {
      AxxThreadPool tp = AxxThreadPoolFactory.get(THREAD_POOL_NAME);
      Runnable runnable = new Runnable() {
         public void run() {
            innerConnectionEvent(conlost, reboot);
         }
      };
      tp.invokeLater(runnable, 5000);
   }

   /**
    * Bridges from the Runnable to the superclass implementation; calling onConnectionEvent there
    * would dispatch to this override and queue the event again.
    */
   private void innerConnectionEvent(boolean conlost, boolean reboot) {
      super.onConnectionEvent(conlost, reboot);
   }

}
