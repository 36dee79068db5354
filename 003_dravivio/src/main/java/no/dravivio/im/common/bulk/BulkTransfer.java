/*
 * Drives bulk transfers from a network element through an MBean table. For each request it
 * collects the element's addresses and gets a listening job from BulkTransferJobFactory. It then
 * writes a createAndGo row carrying the local address, port and packet size, polls once a second
 * until the job has the data or the timeout passes, and removes the row again. The raw text is
 * wrapped in an InputStream and parsed into alarm-log, XC, topology or PM tables. Port range,
 * compression and enablement are read once into static fields shared by all instances, while
 * isEnabled and the XC cache keep per-instance state.
 */
package no.dravivio.im.common.bulk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import no.dravivio.common.Env;
import no.dravivio.common.FileUtil;
import no.dravivio.common.Globals;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.TableRef;

import org.apache.log4j.Category;

/**
 * Implementation of the BulkTransferMBean.
 */

public class BulkTransfer extends DefaultDynamicMBean implements BulkTransferMBean {

  private static Category cat = Category.getInstance("im.common.bulk.BulkTransfer");

  // Properties of this MBean
  private static final String ATTR_COMPRESS = "Compress";
  private static final String ATTR_TRANSFER_TYPE = "TransferType";
  private static final String ATTR_SERVER_ADDRESS = "ServerAddress";
  private static final String ATTR_SERVER_PORT = "ServerPort";
  private static final String ATTR_PKT_SIZE = "PacketSize";
  private static final String ATTR_ROWSTATUS = "RowStatus";
  /**
   * PM transfers write a separate set of columns with their own RowStatus, so the cleanup in
   * bulkTransfer is told which RowStatus attribute to check.
   */
  private static final String ATTR_PM_SLOT_NUMBER = "PmSlotNumber";
  private static final String ATTR_PM_INTERVAL = "PmInterval";
  private static final String ATTR_PM_SERVER_ADDRESS = "PmServerAddress";
  private static final String ATTR_PM_SERVER_PORT = "PmServerPort";
  private static final String ATTR_PM_PKT_SIZE = "PmPacketSize";
  private static final String ATTR_PM_ROWSTATUS = "PmRowStatus";

  // Values of ATTR_TRANSFER_TYPE
  private final static int XC_DATA = 1;
  private final static int ALARM_LOG = 2;
  private final static int ALARM_CFG = 4;
  private final static int TOPOLOGY = 5;

  // Properties of this NEA implementation
  private static boolean inited = false;
  /**
   * Static, so the values read by the first constructed instance apply to every instance;
   * readProperties replaces these defaults, and a port limit of 0 disables transfers.
   */
  private static boolean enabled = true;
  private static boolean useZLIB = true;
  private static int lower = 4500;
  private static int upper = 4505;
  /**
   * Per-transfer wait in seconds, used as the count of one-second sleeps in bulkTransfer;
   * bulktransfer.jobtimeout overrides it.
   */
  private static int jobTO = 40;

  /**
   * XC cache lifetime in milliseconds: a table fetched at t=0 is returned again at t=800 and
   * refetched at t=1200.
   */
  private long xcTimeout = 1000;
  private long lastXCFetch = 0;
  private XcTable lastXcTable = null;
  /**
   * String literals are interned, so every instance holding this literal locks the same object and
   * the XC fetches of all instances run one at a time.
   */
  private String xcTableMutex = "whatever";

  // remember if we have timed out on some requests
  private boolean temporary_off = true;
  private long temporary_block_time = 15 * 60 * 1000; // 15 minutes.
  private long last_block_detected = 0;


  /** Constructor */
  public BulkTransfer(MBeanInfo info)
  {
    super(info);
    readProperties();
  }

  private synchronized void readProperties()
  {
    // The class lock makes the one-time read happen once across all instances; the instance-level
    // synchronized alone would only guard one object.
    synchronized (BulkTransfer.class) {
    if (!inited) {
      inited = true;
      enabled = getBooleanProp(BulkTransferMBean.BULK_ENABLED);
      useZLIB = getBooleanProp(BulkTransferMBean.BULK_COMPRESS);
      lower = getIntProp(BulkTransferMBean.BULK_LOWER);
      upper = getIntProp(BulkTransferMBean.BULK_UPPER);
      jobTO = Env.getInstance().getInt("bulktransfer.jobtimeout", 40);
      // A limit of 0 from either source turns transfers off for every instance; inited is already
      // true at this point, so no later instance rereads the settings.
      if (upper == 0 || lower == 0) {
        cat.error("Invlid port limits [" + lower + " -> " + upper + "]. Bulktransfer disabled.");
        enabled = false;
      }
    }
    }
  }

  private boolean getBooleanProp(String key)
  {
    boolean result = false;
    // A JVM system property overrides the Env config value; Boolean.valueOf yields true only for
    // "true" in any letter case, so any other text means false.
    String prop = System.getProperty(key, null);
    if (prop != null) {
      result = Boolean.valueOf(prop).booleanValue();
    }
    else {
      result = Env.getInstance().getBoolean(key);
    }
    return result;
  }

  private int getIntProp(String key)
  {
    int result = 0;
    String prop = System.getProperty(key, null);
    if (prop != null) {
      // A non-numeric system property makes parseInt throw NumberFormatException out of the
      // constructor.
      result = Integer.parseInt(prop);
    }
    else {
      result = Env.getInstance().getInt(key);
    }
    return result;
  }


  /**
   * @see BulkTransferMBean
   */
  public boolean isEnabled() {
    // When disabled by configuration no probe is made; otherwise the answer comes from the probe
    // state kept by testTransferOK.
    if (enabled) {
      return testTransferOK();
    }
    else {
      return enabled;
    }
  }

  /**
   * Here we do the actual test. For a couple of of reasons, we can't rely on values in
   * Bulktransfer table, so we have to try to make a bulk transfer.
   *
   * In case of timeout, this can indicate problems with firewall and NAT, etc, at either
   * end. So we have to do this at regular intervals, but not do it too often.
   *
   * Once per 15 minutes (or so) should do it.
   */
  private synchronized boolean testTransferOK()
  {
    // Once a probe succeeds, temporary_off stays false and later calls return true without
    // probing, until a timed-out transfer in bulkTransfer sets it again.
    if (temporary_off) {
      long now = System.currentTimeMillis();
      long next_test = last_block_detected + temporary_block_time;
      // Example: a block detected at t=0 suppresses probes until t=900000 ms, that is 15 minutes
      // later.
      if (now < next_test) {
        return false;
      }
      try {
        // A null Compress value is taken to mean the table cannot be read, so no transfer is
        // attempted.
        Integer cur_val = (Integer) resource.getAttribute(moid, BulkTransfer.ATTR_COMPRESS);
        if (cur_val == null) {
          return false;
        }
        // A topology transfer with a 5-second wait serves as the probe; the returned data itself
        // is discarded.
        String tt_data = bulkTransfer(TOPOLOGY, 5);
        if (tt_data == null) {
          cat.info("Possible firewall problem detected. Turning of BulkTransfer for 15 minutes.");
          temporary_off = true;
          last_block_detected = System.currentTimeMillis();
          return false;
        }
        temporary_off = false;
        return true;
      }
      catch (Exception ex) {
        cat.error("testTransferOK method failed", ex);
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * @see BulkTransferMBean
   */
  public AlarmLogTable bulkTrapHistory() {
    cat.debug("bulkTrapHistory called.");
    // Null means no job could be made or the transfer did not finish, and is passed on to the
    // caller as null.
    String data = bulkTransfer(ALARM_LOG, jobTO);
    if (data == null) return null;
    InputStream is = createInputStream(data);
    return new AlarmLogTable(is);
  }


  /**
   * @see BulkTransferMBean
   */
  public XcTable bulkXcData() {
    synchronized (xcTableMutex) {
      cat.debug("bulkXcData called.");
      String data = null;
      // When this system property names a file, its text replaces the network transfer; being
      // non-null, it always forces the cached table to be rebuilt.
      String bulkxferProp = System.getProperty("bulkxfer.xcdata");
      if (bulkxferProp != null) {
        try {
          StringBuffer sb = FileUtil.readCharacterFile(new File(bulkxferProp));
          data = sb.toString();
          cat.info("Reading XC info from file " + bulkxferProp);
        }
        catch (IOException e) {
          cat.warn("Failed reading file " + bulkxferProp, e);
        }
      }

      // Rebuild when file data exists, nothing is cached, or the cache is older than xcTimeout;
      // otherwise the cached table is returned without contacting the element.
      if (data != null || (null == lastXcTable) || (System.currentTimeMillis() - lastXCFetch > xcTimeout)) {
        if (data == null) {
          data = bulkTransfer(XC_DATA, jobTO);
        }
        if (cat.isDebugEnabled()) {
          System.out.println("Got bulk XC data:\n" + data);
        }
        // On a failed fetch the old cached table is left in place, but this call returns null.
        if (data == null)
          return null;

        InputStream is = createInputStream(data);
        lastXcTable = new XcTable2(is, moid.getResourceId());
        // Stamped only after a table was built, so a failed fetch does not refresh the cache age
        // and the next call tries again.
        lastXCFetch = System.currentTimeMillis();
      }
      return lastXcTable;
    }
  }

  public TopologyTable bulkTopology() throws Exception {
    cat.debug("bulkTopology called.");
    String data = bulkTransfer(TOPOLOGY, jobTO);
    if (cat.isDebugEnabled()) {
      System.out.println("Topology data from NE:\n" + data);
    }
    // A null result reaches createInputStream, which substitutes an empty string, so TopologyTable
    // is then built from an empty stream.
    InputStream is = createInputStream(data);
    return new TopologyTable(is, moid.getResourceId());
  }


  public PmG826Table bulkPmData(int slot, int interval)
  {
    if (cat.isDebugEnabled())
      cat.debug("bulkPmData called, slot="+slot+", interval="+interval);

    // Same address lookup and job creation as bulkTransfer(int,int), but here the Compress
    // attribute is left as it is and the PM columns are written.
    String[] ipAddress = getIPAdresses();
    if (ipAddress == null) {
      ipAddress = new String[1];
      ipAddress[0] = moid.getResourceId().getId();
    }

    if (cat.isDebugEnabled()) {
      StringBuffer msg = new StringBuffer("bulkTransfer ne addresses:");
      for (int i = 0; i < ipAddress.length; i++) {
        msg.append(ipAddress[i] + ";");
      }
      cat.debug(msg);
    }

    BulkTransferJob job = BulkTransferJobFactory.getJob(lower, upper, ipAddress);
    if (job == null) {
      return null;
    }
    if (cat.isDebugEnabled()) {
      cat.debug("Port:" + job.getPort());
    }

    AttributeList newRowAttributes = new AttributeList();
    newRowAttributes.add(new Attribute(ATTR_PM_SLOT_NUMBER, slot));
    newRowAttributes.add(new Attribute(ATTR_PM_INTERVAL, interval));
    newRowAttributes.add(new Attribute(ATTR_PM_SERVER_ADDRESS, job.getLocalAddress()));
    newRowAttributes.add(new Attribute(ATTR_PM_SERVER_PORT, job.getPort()));
    newRowAttributes.add(new Attribute(ATTR_PM_PKT_SIZE, job.getMTUSize()));
    newRowAttributes.add(new Attribute(ATTR_PM_ROWSTATUS, 4)); // RowStatus createAndGo

    // create and start bulk transfer
    String data = bulkTransfer(job, newRowAttributes, ATTR_PM_ROWSTATUS, jobTO);
    if (data == null)
    {
        return null;
    }

    InputStream is = createInputStream(data);
    return new PmG826Table(is, moid.getResourceId());
  }


  private String bulkTransfer(int transferType, int timeout) {
    // make sure compression is switched of if not wanted (1 = compressed, 2 = uncompressed).
    int comprVal = (useZLIB ? 1 : 2);
    try {
      Integer cur_val = (Integer) resource.getAttribute(moid, BulkTransfer.ATTR_COMPRESS);
      // only set if needed
      if (cur_val == null || cur_val.intValue() != comprVal) {
        // Writing only on a mismatch avoids a set per transfer; a failure is logged and the
        // transfer proceeds in whatever mode the element has, which XferThread detects from the
        // header.
        resource.setAttribute(moid, BulkTransfer.ATTR_COMPRESS, new Integer(comprVal));
      }
    }
    catch (Exception ex) {
      cat.warn("Problems setting compression value.", ex);
    }

    // Fallback order is the IP interface table, then eqroot's CurrentIP, then the resource id
    // itself, so the array passed on is never null.
    String[] ipAddress = getIPAdresses();
    if (ipAddress == null) {
      ipAddress = new String[1];
      ipAddress[0] = moid.getResourceId().getId();
    }

    if (cat.isDebugEnabled()) {
      StringBuffer msg = new StringBuffer("bulkTransfer ne addresses:");
      for (int i = 0; i < ipAddress.length; i++) {
        msg.append(ipAddress[i] + ";");
      }
      cat.debug(msg);
    }

    // Null when no port in [lower, upper] could be bound; the caller then gets null, as for a
    // failed transfer.
    BulkTransferJob job = BulkTransferJobFactory.getJob(lower, upper, ipAddress);
    if (job == null) {
      return null;
    }
    if (cat.isDebugEnabled()) {
      cat.debug("Port:" + job.getPort());
    }
    AttributeList newRowAttributes = new AttributeList();
    newRowAttributes.add(new Attribute(ATTR_TRANSFER_TYPE, transferType));
    newRowAttributes.add(new Attribute(ATTR_SERVER_ADDRESS, job.getLocalAddress()));
    newRowAttributes.add(new Attribute(ATTR_SERVER_PORT, job.getPort()));
    newRowAttributes.add(new Attribute(ATTR_PKT_SIZE, job.getMTUSize()));
    newRowAttributes.add(new Attribute(ATTR_ROWSTATUS, 4)); // RowStatus createAndGo

    // create and start bulk transfer
    return bulkTransfer(job, newRowAttributes, ATTR_ROWSTATUS, timeout);
  }

  private String bulkTransfer(BulkTransferJob job, AttributeList row, String rowstatusAtt, int timeout) {
    // Holding the instance lock allows one transfer per MBean at a time; testTransferOK already
    // holds it and re-enters here.
    synchronized (this) {
      boolean bulk_started = false;

      cat.debug("bulkTransfer start:" + moid.getResourceId());
      String data = null;

      // Registered before the row is written, so a connection that arrives as soon as the element
      // reacts can be matched to this job by its address.
      BulkTransferJobFactory.addJob(job);
      // create and start bulk transfer
      try {
        startJob(row);
        bulk_started = true;
        // Polls once a second: with timeout 40 the loop sleeps at most 40 times, and setting cnt
        // to timeout ends it as soon as the job reports finished.
        int cnt = 0;
        while (cnt < timeout) {
          if (job.isFinished()) {
            cnt = timeout;
          }
          else {
            try {
              Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
              // Restores the interrupt flag and stops waiting; the job is then handled as timed
              // out below unless it had already finished.
              Thread.currentThread().interrupt();
              break;
            }
            ;
            cnt++;
          }
        }

        // isFinished is also true after a failed transfer, in which case the data may be empty or
        // partial.
        if (job.isFinished()) {
          data = job.getData();
        }
        else {
          cat.warn("bulkTransfer timed out. Stopping job.");
          // With last_block_detected at 0, the next isEnabled call is already past the block
          // interval and probes again at once.
          temporary_off = true; // we probably have firewall problems. Turn off for a while.
          last_block_detected = 0;
          job.kill();
        }
      }
      catch (Exception ex) {
        // Reached when startJob gives up; bulk_started then stays false, so no row cleanup is
        // tried.
        cat.error("bulkTransfer caugth " + ex.getClass().getName(), ex);
        job.kill();
      }

      // Runs after every outcome of the try, dropping the address mapping so later connections are
      // not routed to this job.
      BulkTransferJobFactory.removeJob(job);

      if (bulk_started) {
        // Remove the row again
        // I will ignore exceptions here, as the set-to-delete causes it to be killed before we
        // return. So, if the RowStatus is still there, the delete failed.
        try {
          Object test = resource.getAttribute(moid, rowstatusAtt, true);
          if (test != null) { // we got a value back. Not good.
            resource.setAttribute(moid, rowstatusAtt, new Integer(6)); // RowStatus destroy
          }
        }
        catch (Exception e) {
          // We got an exception. Problems?
          try {
            // After a failed check or destroy, a second read decides whether to warn: only a
            // RowStatus that is still present gets reported.
            Object test = resource.getAttribute(moid, rowstatusAtt, true);
            if (test != null) { // we got a value back. Not good.
              cat.warn("Unable to remove bulk transfer entry after transfer complete");
            }
          }
          catch (Exception e2) {
            cat.warn("Unable to remove bulk transfer entry after transfer complete");
          }
        }
      }
      cat.debug("bulkTransfer end:" + moid.getResourceId());
      // Null when no data was obtained; the string can be empty if the transfer ended without
      // content.
      return data;
    }
  }



  /**
   * Writes the whole row in one setAttributes call; only RemoteException is retried, and any other
   * exception propagates at once to bulkTransfer.
   */
  private void startJob(AttributeList row) {
    // Create the row, retrying a few times before giving up.
    boolean ok = false;
    int retries = 5;
    long sleep = 2000;
    // Up to 5 attempts with a 2-second pause after each failure, including the last one, so giving
    // up takes about 10 seconds.
    for (int i = 0; i < retries && !ok; i++) {
      try {
        resource.setAttributes(moid, row);
        ok = true;
      }
      catch (RemoteException re) {
        cat.warn("startJob: Attempt " + (i + 1) + " failed.", re);
      }
      if (!ok) {
        try {
          Thread.sleep(sleep);
        }
        catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    if (!ok) {
      // Also thrown when interrupted during the retries; bulkTransfer catches it, kills the job
      // and skips row cleanup.
      throw new RemoteException("Unable to start job. [" + moid + "]");
    }
  }




  private InputStream createInputStream(String data) {
    // Null becomes an empty stream, so callers always get a stream to parse.
    if (data == null) {
      data = "";
    }
    try {
      // In debug mode a copy of the raw data is written to the user data dir as BXF<millis>.xml;
      // any failure there is logged and the stream is still returned.
      if (cat.isDebugEnabled()) {
        String fileName = "BXF" + System.currentTimeMillis() + ".xml";
        cat.debug("Writing result to file : " + fileName);
        File userDataDir = Globals.getUserDataDir();
        File target = new File(userDataDir, fileName);
        FileWriter writer = new FileWriter(target);
        try {
          writer.write(data);
          writer.flush();
        }
        finally {
          writer.close();
        }
      }
      // getBytes encodes with the platform default charset.
      return new ByteArrayInputStream(data.getBytes());
    }
    catch (Exception ex) {
      cat.error("createInputStream", ex);
      return new ByteArrayInputStream(data.getBytes());
    }
  }


  private String[] getIPAdresses() {
    String[] ips = null;
    ManagementServer server = context.getManagementServer();

    //try getting the right way (1)
    try {
      // Looks up the element's IP MBean and its IpInterface table; each row's InterfaceIpAddress
      // becomes one entry, left null when that row has no value.
      MOID ipMoid = new MOID("no.dravivio.im.AXXEDGE.ip.IP", "ip", moid.getResourceId());
      TableRef ipTable = (TableRef) server.getAttribute(ipMoid, "IpInterface");
      if (ipTable != null && ipTable.getMoid() != null) {
        AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(ipTable.getMoid(), server);
        MOID rows[] = table.getRows();
        if (rows != null) {
          ips = new String[rows.length];
          for (int i = 0; i < rows.length; i++) {
            Object o = server.getAttribute(rows[i], "InterfaceIpAddress");
            if (o != null) {
              ips[i] = o.toString();
            }
          }
        }
      }
    }
    catch (Exception e) {
      // swallow this exception
    }

    //try copout way (2)
    if (ips == null) {
      // Used only when the first lookup produced nothing: the first eqroot MBean under this
      // resource supplies a single CurrentIP address.
      try {
        MOID query = new MOID(null, "eqroot", moid.getResourceId());
        MOIDList list = server.queryMBeans(query);
        if (list != null && list.size() > 0) {
          MOID eqroot = (MOID) list.get(0);
          String ip = (String) server.getAttribute(eqroot, "CurrentIP");
          if (ip != null) {
            ips = new String[1];
            ips[0] = ip;
          }
        }

      }
      catch (Exception e) {
        cat.error("Unable to locate IP Adresses!", e);
      }

    }

    // Null when both lookups fail; callers then fall back to the resource id.
    return ips;
  }


  /**
   * Dropping the cached table makes the next bulkXcData call fetch again, whatever the age of the
   * cache.
   */
  public void clearCache() {
    synchronized (xcTableMutex) {
      lastXcTable = null;
    }
  }

}
