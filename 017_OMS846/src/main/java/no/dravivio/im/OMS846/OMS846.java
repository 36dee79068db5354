/*
 * Extends the AXXEDGE648 bean to set this NE's feature flags and to delay its connection handling.
 * updateFeatures first reads the current write access from a WriteAccessPoller MBean, if one
 * exists. When system admin access protection is on, a set of write-type features follows that
 * value. While the resource is connected, it also sets the ROSI feature from a feature table
 * licence, queries first-level MBeans and marks features as initialised. onConnectionEvent passes
 * each event to a global thread pool, which later forwards it to the base class.
 */
package no.dravivio.im.OMS846;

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

public class OMS846 extends AXXEDGE648 implements IMC {

  private static org.apache.log4j.Category cat =
      org.apache.log4j.Category.getInstance("im.OMS846.OMS846");



  /**
   * Feature for enabling the ROSI capability
   */
  private static final String FEATURE_OMS_OSI = "rosi";

  private static final String THREAD_POOL_NAME = "GlobalThreadPool";

  public OMS846(MBeanInfo info) {
    super(info);
  }


  public void updateFeatures() {
    // Defaults to true, so features stay writable when no poller is found or reading it throws;
    // those exceptions are only logged.
    boolean writeAccess = true;
    MOID writeAccessPoller = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.WriteAccessPoller", null, moid.getResourceId()));
    if (writeAccessPoller != null) {
            try {
                writeAccess = (Boolean) IMLookup.getMS().getAttribute(writeAccessPoller, "CurrentWriteAccess");
            } catch (OperationException oe) {
                cat.error(oe, oe);
            } catch (MBeanException mbe) {
                cat.error(mbe, mbe);
            }
        }

        // The listed features follow the polled write access only while protection is on;
        // otherwise every one of them is forced on.
        if (getFeatureStatus("systemadminaccessprotection")) {
            setFeatureStatus("comwiz", writeAccess);
            setFeatureStatus("ethernetserviceswiz", writeAccess);
            setFeatureStatus("swdownload", writeAccess);
            setFeatureStatus("nim", writeAccess);
            setFeatureStatus("mspcreate", writeAccess);
            setFeatureStatus("sdhstructuring", writeAccess);
            setFeatureStatus("write_access", writeAccess);
            setFeatureStatus("wanxc", writeAccess);
            setFeatureStatus("bulktransfer", writeAccess);
        } else {
            setFeatureStatus("comwiz", true);
            setFeatureStatus("ethernetserviceswiz", true);
            setFeatureStatus("swdownload", true);
            setFeatureStatus("nim", true);
            setFeatureStatus("mspcreate", true);
            setFeatureStatus("sdhstructuring", true);
            setFeatureStatus("wanxc", true);
            setFeatureStatus("bulktransfer", true);
            setFeatureStatus("write_access", true);
            setFeatureStatus("ethernetserviceswiz", true);
        }

    ManagedResource res = context.getResource();
    // Licence and MBean discovery need a live connection, so featuresInited is left untouched
    // while disconnected.
    if (res.isConnected()) {
        // Check if license is installed
        String cl = "no.dravivio.im.AXXEDGE.device.FeatureTable";
        RID rid = res.getRID();

        // The FeatureRelease attribute of feature table entry 3 decides the ROSI feature set
        // below.
        MOID osiMOID = new MOID(cl, "oms846DeviceFeatureEntry:3", rid);

          Integer osiLic = (Integer)res.getAttribute(osiMOID, "FeatureRelease");

          // A missing value or a release of 0 or less disables ROSI; a release of 2, for example,
          // enables it.
          boolean osi = ((osiLic != null) && (osiLic.intValue() > 0));
          res.setFeatureEnabled(FEATURE_OMS_OSI, osi);

        // Query for any MBeans at first level
        QueryPathElement[] paths =
                new QueryPathElement[] {
                    new QueryPathElement(null,
                                         null,
                                         null,
                                         ( new MOID[] {getId()})[0],
                                         null),
                    new AnyElement()};

        // The path is this MBean's id followed by a wildcard element, so the query covers MBeans
        // one level below it.
        resource.queryMBeans(new QueryPath(paths));
        featuresInited = true;
    }
  }


  /**
   * Returns at once; the base handling runs later on the shared pool, with 5000 passed as the
   * invokeLater delay.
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
   * Gives the Runnable a route to the base-class handling; calling this class's onConnectionEvent
   * from there would schedule the event again instead.
   */
  private void innerConnectionEvent(boolean conlost, boolean reboot) {
    super.onConnectionEvent(conlost, reboot);
  }


}
