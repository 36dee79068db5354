/*
 * Tray icon that polls the TrapDistributor service and shows each UDP port's trap count as
 * additional text. Polling is a chain on the global thread pool: the constructor schedules the
 * first run and each run schedules the next, so one run is pending at a time. shutdown sets the
 * icon status and asks the distributor to shut down.
 */
package no.dravivio.client.startup;

import java.rmi.RemoteException;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.il.cyberons.trapdist.TrapDistr;
import no.dravivio.il.cyberons.trapdist.UdpPortData;

/**
 * Use the tray icon to display TrapDistributor information and control the
 * local system.
 */
public class TrapdistrTrayIcon extends AbstractTrayIcon implements Runnable
{
  /**
   * Delay passed to invokeLater before the first poll and before every later one.
   */
  private int period = 2000;
  private static Logger log = Logger.getLogger();
  private static String baseIconPath = "hw/TrapDistr.gif";
  AxxThreadPool globalThreadPool;

  public TrapdistrTrayIcon()
  {
    super();

    globalThreadPool = AxxThreadPoolFactory.get("GlobalThreadPool");

    // Without the global pool, no poll is ever scheduled and the additional text is never set.
    if (globalThreadPool != null)
    {
      globalThreadPool.invokeLater(this, period);
    }
  }

  public String getBaseIconPath()
  {
    return baseIconPath;
  }

  /**
   * Update the status text and rearm the thread pool
   *
   * Note: do not call directly, usually called by {@link AxxThreadPool}
   */
  public void run()
  {
    ServiceLocator sl = ServiceLocator.getInstance();
    TrapDistr trapDistr = (TrapDistr) sl.lookup("TrapDistributor", false);

    // A missing distributor skips the update but still reschedules, so polling resumes once the
    // service can be found.
    if( trapDistr != null )
    {
      try
      {
        StringBuffer sb = new StringBuffer();
        List<UdpPortData> status = trapDistr.getStatus();
        for( UdpPortData portData : status )
        {
          // Each port adds a line of the form "\n port N: C traps".
          sb.append("\n port ");
          sb.append(portData.getPort());
          sb.append(": ").append(portData.getTrapCount()).append(" traps");
        }

        super.setAdditionalText(sb.toString());

      }
      catch (RemoteException e)
      {
        // A remote failure leaves the previous text in place.
        log.warn("Failed getting distributor status", e);
      }
    }

    // arm new timer
    if (globalThreadPool != null)
    {
      // Rescheduled after every run, whether or not the update succeeded.
      globalThreadPool.invokeLater(this, period);
    }
  }

  public void shutdown()
  {
    ServiceLocator sl = ServiceLocator.getInstance();
    TrapDistr td = (TrapDistr) sl.lookup("TrapDistributor", false);

    // Set whether or not a distributor is found; a remote failure in td.shutdown is only logged.
    setStatus(4);

    if (td != null)
    {
      try
      {
        td.shutdown();
      }
      catch (RemoteException e)
      {
        log.error("Failed shutting down the " + getProductName(), e);
      }
    }
  }

}
