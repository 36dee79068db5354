/*
 * Commits a UNI creation held in an ESCModelV1 to the management server and reports progress
 * through four feedback entries. commit reads values from the model and calls createUNI on the
 * Ethernet services handler. On the new UNI it then sets the port priority and, when enabled, the
 * flow classification, writes the two storm protection rows, edits or deletes L2CP range rows, and
 * finally applies the stored dispositions to the protocol handling table. Every step after the
 * create needs the MOID that the create returns. Any Throwable goes to one handler, which asks the
 * feedback object how to proceed and may call performRollback to delete the created UNI.
 */
package no.dravivio.bs.esc.v1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.feedback.BasicMultiStatusFeedback;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.tech.es.EthernetServicesHandlerMBean;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

/**
 * Utility class used to commit an UNI create operation.
 *
 */
public class UNICommit {
  private static Logger log = Logger.getLogger();

  // attribute names
  private static final String ATTS_UNI_NAME = "UniName";
  private static final String ATTS_UNI_PORT = "LANXPort";
  private static final String ATTS_UNTAGGED_VLAN = "UntaggedVLANassignment";
  private static final String ATTS_SERVICE_MULTIPLEXING = "ServiceMultiplexingIndicator";
  private static final String ATTS_BUNDLING = "BundlingIndicator";
  private static final String ATTS_ALL_TO_ONE = "AllToOneIndicator";
  private static final String ATTS_TARGET_RL = "TargetRateLimitation";
  private static final String ATTS_COS_TYPE = "CosType";
  private static final String ATTS_COS_PROFILE = "UniCosProfile";
  private static final String ATTS_IN_BWP = "IngressUniBandwidthProfile";
  private static final String ATTS_EG_BWP = "EgressUniBandwidthProfile";
  private static final String ATTS_IN_CTP = "IngressColourToPriorityMapping";
  private static final String ATTS_EG_CTP = "EgressColourToPriorityMapping";
  private static final String ATTS_PTC_MAPPING = "PriorityToColourMapping";
  private static final String ATTS_DEF_PORT_PRIORITY = "DefaultPortPriority";
  private static final String ATTS_FLOW_CLASSIFICATION = "FlowClassification";

  // sub-table representing storm protection
  private static final String ATTS_STORM_PROT_TBL_REF = "StormProtection";
  private static final String ATTS_STORM_PROT_ID = "StormProtection";
  private static final String ATTS_STORM_PROT_ENABLE = "Enable";
  private static final String ATTS_STORM_PROT_MAX_PKTS = "MaxNoPackets";

  // sub-table representing layer2 control protocol ranges
  private static final String ATTS_L2CPRNG_TBL_REF = "L2cpRange";
  private static final String ATTS_L2CPRNG_RANGE_ID = "Range";
  private static final String ATTS_L2CPRNG_USE = "Use";
  private static final String ATTS_L2CPRNG_FROM = "From";
  private static final String ATTS_L2CPRNG_TO = "To";
  private static final String ATTS_L2CPRNG_DISPOSITION = "Disposition";

  // sub-table representing protocol disposition settings
  private static final String ATTS_L2CP_HANDLE_TBL_REF = "Layer2ControlProtocolUNI";
  private static final String ATTS_L2CP_HANDLE_RANGE_ID = "Protocol";
  private static final String ATTS_L2CP_HANDLE_DISPOSITION = "Disposition";

  protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Returns true only when every step completes, and false after any error, even when a rollback
   * succeeds. All four feedback entries are registered before reportProgress first targets them.
   */
  public static boolean commit(ESCModelV1 model, IMultiStatusFeedback fb) throws ApplicationException, EnvironmentException {

    // management client-side data
    String CURRENT_OPERATION = "CURRENT_OPERATION";
    String CURRENT_FIX_HINT = "CURRENT_FIX_HINT";

    // model access
    ManagementServer serv = model.getManagementServer();
    MOID ethMoid = model.getEthernetServicesHandler();
    EthernetServicesHandlerMBean ethBean;
    // Starts as null and is set only after the created instance has been queried, so a failure
    // before that point gives performRollback a null MOID.
    MOID uniMoid = null;

    // feedback ids
    String status_class = "no.dravivio.im.common.feedback.OverallFeedback";
    // The four feedback MOIDs share one class and RID and differ only in their name.
    MOID MOID_OVERALL_STATUS = new MOID(status_class, "Overall status", new RID("DBResource"));
    MOID MOID_UNI_CREATE = new MOID(status_class, "Creating UNI", new RID("DBResource"));
    MOID MOID_UNI_PARAMS = new MOID(status_class, "Configuring UNI parameters", new RID("DBResource"));
    MOID MOID_UNI_L2CP = new MOID(status_class, "Configuring L2CP parameters", new RID("DBResource"));

    // action
    try {
      // taking advantage of local proxyness
      ethBean = (EthernetServicesHandlerMBean) MBeanProxy.createInstance(ethMoid, serv);

      fb.registerFeedback(MOID_OVERALL_STATUS, new String[]{"Waiting..."});
      fb.registerFeedback(MOID_UNI_CREATE, new String[]{"Waiting..."});
      fb.registerFeedback(MOID_UNI_PARAMS, new String[]{"Waiting..."});
      fb.registerFeedback(MOID_UNI_L2CP, new String[]{"Waiting..."});

      reportProgress(fb, MOID_OVERALL_STATUS, 5, "Gathering information");

      // Remove the dirty tag from the UniName
      model.getAttribute(ATTS_UNI_NAME).setDirty(false);

      // set the layers of the selected port where the UNI will reside
      Boolean setPortLayer = (Boolean) model.getValue("UniEditLayer");
      // A missing UniEditLayer value counts as false, so the port's layers are prepared only when
      // the value is explicitly true.
      if (setPortLayer != null && setPortLayer) {
        AxxMOIDEnum selectedPort = (AxxMOIDEnum) model.getValue("UniPortValue");
        // get the required porperties to set layers on its port
        AttributeList prepPortAtts = new AttributeList();

        AxxEnum portLayer = (AxxEnum) model.getValue("UniLayer");
        prepPortAtts.add("PortPrepLayer", portLayer);
        // update layers of the source port
        ethBean.prepareUNISource((MOID) selectedPort.getLabel(), prepPortAtts);
      }

      String uniName = (String) model.getValue("UniName");
      AxxMOIDEnum uniPort = (AxxMOIDEnum) model.getValue("UniPortValue");
      Integer untagVl = (Integer) model.getValue("UniUntaggedVlan");
      AxxEnum bundl = (AxxEnum) model.getValue("UniBundling");

      // create dummy enum
      AxxStringEnumConstraint profileEnum = new AxxStringEnumConstraint();
      profileEnum.addValue("0", "none", "none");

      // create attribute structure applied to the create operation
      AttributeList uniCreateAtts = new AttributeList();

      // set model data
      uniCreateAtts.add(ATTS_UNI_NAME, uniName);
      uniCreateAtts.add(ATTS_UNI_PORT, uniPort);
      uniCreateAtts.add(ATTS_UNTAGGED_VLAN, untagVl);

      // all indicators default to value 2
      AxxEnum smi = new AxxEnum(2);
      AxxEnum bi = new AxxEnum(2);
      AxxEnum ato = new AxxEnum(2);

      // Maps UniBundling onto the three indicators. 1 sets BundlingIndicator to 1, 2 sets
      // AllToOneIndicator to 1, 3 sets ServiceMultiplexingIndicator to 1, and 4 sets both
      // ServiceMultiplexing and Bundling to 1. Any other value leaves all three at 2. For example,
      // UniBundling 4 yields ServiceMultiplexing 1, Bundling 1 and AllToOne 2.
      switch (bundl.value()) {
        case 1:
          bi = new AxxEnum(1);
          break;
        case 2:
          ato = new AxxEnum(1);
          break;
        case 3:
          smi = new AxxEnum(1);
          break;
        case 4:
          smi = new AxxEnum(1);
          bi = new AxxEnum(1);
          break;
      }

      // set bundling indicators
      uniCreateAtts.add(ATTS_SERVICE_MULTIPLEXING, smi);
      uniCreateAtts.add(ATTS_BUNDLING, bi);
      uniCreateAtts.add(ATTS_ALL_TO_ONE, ato);

      // fixed target rate limitation and CoS type
      uniCreateAtts.add(ATTS_TARGET_RL, new AxxEnum(1));
      uniCreateAtts.add(ATTS_COS_TYPE, new AxxEnum(1));

      uniCreateAtts.add(ATTS_IN_BWP, new AxxStringEnum("0", profileEnum));
      uniCreateAtts.add(ATTS_EG_BWP, new AxxStringEnum("0", profileEnum));
      uniCreateAtts.add(ATTS_IN_CTP, new AxxStringEnum("0", profileEnum));
      uniCreateAtts.add(ATTS_EG_CTP, new AxxStringEnum("0", profileEnum));
      uniCreateAtts.add(ATTS_COS_PROFILE, new AxxStringEnum("0", profileEnum));
      uniCreateAtts.add(ATTS_PTC_MAPPING, new AxxStringEnum("0", profileEnum));

      reportProgress(fb, MOID_OVERALL_STATUS, 10, "Creating UNI");
      reportProgress(fb, MOID_UNI_CREATE, 10, "Preparing create");

      Object[] args = new Object[]{uniCreateAtts};
      // The signature holds the runtime class name of the attribute list, so the server can match
      // the createUNI operation to its single parameter.
      String[] sigs = new String[]{uniCreateAtts.getClass().getName()};

      reportProgress(fb, MOID_UNI_CREATE, 33, "Invoking create");

      // createUNI returns the MOID of the new UNI.
      MOID uniMoidCreated = (MOID) model.getManagementServer().invoke(ethMoid, "createUNI", args, sigs);

      reportProgress(fb, MOID_UNI_CREATE, 66, "Quering created instance");
      // The first MOID matched by the query becomes uniMoid, which every later call and the
      // rollback use.
      uniMoid = model.getManagementServer().queryMBeans(uniMoidCreated).getMOID(0);

      reportProgress(fb, MOID_UNI_CREATE, 100, "Completed");
      reportProgress(fb, MOID_OVERALL_STATUS, 40, "Configuring UNI parameters");

      // Once a UNI has been created, the default port priority can be configured
      reportProgress(fb, MOID_UNI_PARAMS, 30, "Setting default port priority");

      AxxEnum port_pri = (AxxEnum) model.getValue("UniDefaultPortPriority");

      Attribute ppAtt = new Attribute(ATTS_DEF_PORT_PRIORITY, port_pri);
      // This can only run after the create, because the attribute belongs to the newly created
      // UNI.
      model.getManagementServer().setAttribute(uniMoid, ppAtt);

      // flow classification is only set when enabled for the system
      Boolean setFlowClassification = (Boolean) model.getValue("SystemFlowClassification");

      // A null SystemFlowClassification counts as disabled, so the UNI's flow classification stays
      // untouched.
      if (setFlowClassification != null && setFlowClassification) {
        AxxEnum flow_class = (AxxEnum) model.getValue("UniFlowClassification");
        Attribute fcAtt = new Attribute(ATTS_FLOW_CLASSIFICATION, flow_class);
        model.getManagementServer().setAttribute(uniMoid, fcAtt);
      }


      // Storm protection config requires talking with sub-table rows
      reportProgress(fb, MOID_UNI_PARAMS, 50, "Preparing storm protection confiuration");
      // Both flags are unboxed below, so a null value throws NullPointerException and ends in the
      // catch block.
      Boolean bscp_enabled = (Boolean) model.getValue("UniBcStormProtection");
      Boolean mscp_enabled = (Boolean) model.getValue("UniMcStormProtection");

      Integer bscp_maxpkts = (Integer) model.getValue("UniBcMaxPackets");
      Integer mscp_maxpkts = (Integer) model.getValue("UniMcMaxPackets");

      // true becomes 1 and false becomes 2 in the Enable column of the storm protection row.
      AxxEnum bscp_value = bscp_enabled ? new AxxEnum(1) : new AxxEnum(2);
      AxxEnum mscp_value = mscp_enabled ? new AxxEnum(1) : new AxxEnum(2);

      // The StormProtection attribute holds a table reference, and its MOID gives the proxy for
      // the sub-table.
      TableRef ref = (TableRef) serv.getAttribute(uniMoid, ATTS_STORM_PROT_TBL_REF);
      AxxMBTableMBean stormProtTable = (AxxMBTableMBean) MBeanProxy.createInstance(ref.getMoid(), serv);

      // iterate through rows and obtain bcast/mcast MOIDs
      AxxIterator iter = stormProtTable.getRowIterator(new String[]{ATTS_STORM_PROT_ID});
      // Rows fill spMoids by their position within each batch. The first row returned receives the
      // broadcast settings and the second the multicast settings. A batch with more than two rows
      // raises ArrayIndexOutOfBoundsException, which the catch block handles.
      MOID[] spMoids = new MOID[2];
      try {
      while (iter.hasNext()) {
        Object[] next_n = iter.next_n(10);
        for (int i = 0; i < next_n.length; i++) {
          MoAttributeList next = (MoAttributeList) next_n[i];
          spMoids[i] = next.getMOID();
        }
      }
      } finally {
        // Closing in finally releases the iterator even when next_n or a cast fails.
        iter.close();
      }

      // now set broadcast values
      reportProgress(fb, MOID_UNI_PARAMS, 70, "Applying storm protection settings");
      AttributeList atts = new AttributeList();
      atts.add(ATTS_STORM_PROT_ENABLE, bscp_value);
      atts.add(ATTS_STORM_PROT_MAX_PKTS, bscp_maxpkts);
      serv.setAttributes(spMoids[0], atts);

      // now set multicast values
      reportProgress(fb, MOID_UNI_PARAMS, 90, "Applying storm protection settings");
      // The list is reused, so it is cleared first to keep the broadcast values out of the
      // multicast row.
      atts.clear();
      atts.add(ATTS_STORM_PROT_ENABLE, mscp_value);
      atts.add(ATTS_STORM_PROT_MAX_PKTS, mscp_maxpkts);
      serv.setAttributes(spMoids[1], atts);
      reportProgress(fb, MOID_UNI_PARAMS, 100, "Completed");

      reportProgress(fb, MOID_OVERALL_STATUS, 80, "Configuring L2CP parameters");

      // First get row moids for layer 2 range ranges
      reportProgress(fb, MOID_UNI_L2CP, 10, "Preparing L2CP configuration");
      // Range rows are stored at index Range value minus one, which gives room for Range values 1
      // to 4.
      MOID[] l2cpRanges = new MOID[4];
      TableRef l2cpRangeRef = (TableRef) serv.getAttribute(uniMoid, ATTS_L2CPRNG_TBL_REF);
      AxxMBTableMBean l2cpRangeTable = (AxxMBTableMBean) MBeanProxy.createInstance(l2cpRangeRef.getMoid(), serv);

      // iterate through rows and map enum-indexed row moids
      AxxIterator l2cpRangeIter = l2cpRangeTable.getRowIterator(new String[]{ATTS_L2CPRNG_RANGE_ID});
      try {
      while (l2cpRangeIter.hasNext()) {
        Object[] next_n = l2cpRangeIter.next_n(10);
        for (int i = 0; i < next_n.length; i++) {
          MoAttributeList next = (MoAttributeList) next_n[i];
          AxxEnum range = (AxxEnum) next.getValue(ATTS_L2CPRNG_RANGE_ID);
          // For example, a row with Range 3 lands in l2cpRanges[2]. A Range value outside 1..4
          // throws and ends in the catch block.
          l2cpRanges[range.value() - 1] = next.getMOID();
        }
      }
      } finally {
        l2cpRangeIter.close();
      }

      // Range edits and deletions are collected here first and then sent as one editRows call and
      // one deleteRows call.
      ArrayList editRowHolder = new ArrayList();
      MOIDList delRowHolder = new MOIDList();

      // dispositions must be kept for applying later to the disposition table
      HashMap dispositions = new HashMap();

      // set the actual values for range/disposition
      AxxIterator l2cpIter = (AxxIterator) model.getValue("UNI_L2CP_Settings");
      while (l2cpIter.hasNext()) {
        Object[] next_n = l2cpIter.next_n(10);
        for (int i = 0; i < next_n.length; i++) {
          AttributeList next_row = (AttributeList) next_n[i];

          // The key uses position i of the settings row within its batch. The same key is matched
          // later against protocol handling slot i. So settings row 0 pairs with the range row
          // whose Range is 1 and with the handling row whose Protocol is 1.
          String ds_key = "DS" + (i);
          Boolean inUse = (Boolean) next_row.getValue("Use");

          // If range is used, keep its disposition and edit the range row
          if (inUse != null && inUse) {
            // Add the disposition definition to our internal cache
            AxxEnum ds = (AxxEnum) next_row.getValue(ATTS_L2CPRNG_DISPOSITION);
            // Use true keeps the disposition and edits From and To on the range row in the same
            // position.
            dispositions.put(ds_key, ds);

            // prepare range info for storage
            AttributeList list = new AttributeList();
            list.add(ATTS_L2CPRNG_FROM, next_row.getValue(ATTS_L2CPRNG_FROM));
            list.add(ATTS_L2CPRNG_TO, next_row.getValue(ATTS_L2CPRNG_TO));

            // If no range row had the matching Range value, l2cpRanges[i] is null here.
            MoAttributeList edit = new MoAttributeList(l2cpRanges[i], list);
            editRowHolder.add(edit);
          }
          // If range is not used, then delete it instead (no need to send DS data)
          else if (inUse != null && !inUse) {
            // Use false deletes the range row and stores no disposition, so the matching handling
            // row keeps its current value.
            delRowHolder.add(l2cpRanges[i]);
          }
          // If range use was not specified, then disposition still must be set.
          else {
            // Add the disposition definition to our internal cache
            AxxEnum ds = (AxxEnum) next_row.getValue(ATTS_L2CPRNG_DISPOSITION);
            // A missing Use value stores the disposition but leaves the range row as it is.
            dispositions.put(ds_key, ds);
          }
        }
      }
      reportProgress(fb, MOID_UNI_L2CP, 20, "Applying L2CP range settings");

      reportProgress(fb, MOID_UNI_L2CP, 30, "Applying L2CP range settings");

      // editRows is called only when at least one row changed, and the typed array is built from
      // the collected list.
      if (editRowHolder.size() > 0) {
        MoAttributeList[] attLists = new MoAttributeList[editRowHolder.size()];
        attLists = (MoAttributeList[]) editRowHolder.toArray(attLists);
        l2cpRangeTable.editRows(attLists);
      }

      reportProgress(fb, MOID_UNI_L2CP, 40, "Applying L2CP range settings");

      // Deletions are sent after the edits and only when the list is not empty.
      if (delRowHolder.size() > 0) {
        l2cpRangeTable.deleteRows(delRowHolder);
      }

      // extract the protocol handling table rows and map them by protocol
      MOID[] l2cpHandlings = new MOID[4];
      TableRef l2cpHandlingRef = (TableRef) serv.getAttribute(uniMoid, ATTS_L2CP_HANDLE_TBL_REF);
      AxxMBTableMBean l2cpHandlingTable = (AxxMBTableMBean) MBeanProxy.createInstance(l2cpHandlingRef.getMoid(), serv);

      AxxIterator l2cpHandlingIter = l2cpHandlingTable.getRowIterator(new String[]{ATTS_L2CP_HANDLE_RANGE_ID});
      while (l2cpHandlingIter.hasNext()) {
        Object[] next_n = l2cpHandlingIter.next_n(10);
        for (int i = 0; i < next_n.length; i++) {
          MoAttributeList next = (MoAttributeList) next_n[i];
          AxxEnum range = (AxxEnum) next.getValue(ATTS_L2CP_HANDLE_RANGE_ID);
          l2cpHandlings[range.value() - 1] = next.getMOID();
        }
      }
      // This iterator is closed only on the normal path, because it is not wrapped in finally.
      l2cpHandlingIter.close();

      // set dispositions for each non-null row
      reportProgress(fb, MOID_UNI_L2CP, 70, "Applying L2CP disposition settings");
      ArrayList editL2cpHandlHolder = new ArrayList();

      // Slots with no row for that Protocol value are skipped. For example, with dispositions
      // stored for DS0 and DS2, only slots 0 and 2 are edited.
      for (int i = 0; i < l2cpHandlings.length; i++) {
        if (l2cpHandlings[i] != null) {
          String ds_key = "DS" + (i);

          // rows without a stored disposition are left unchanged
          Object disp = dispositions.get(ds_key);
          if (disp != null) {
            AttributeList list = new AttributeList();
            list.add(ATTS_L2CP_HANDLE_DISPOSITION, disp);

            MoAttributeList edit = new MoAttributeList(l2cpHandlings[i], list);
            editL2cpHandlHolder.add(edit);
          }
        }
      }

      if (editL2cpHandlHolder.size() > 0) {
        MoAttributeList[] attLists = new MoAttributeList[editL2cpHandlHolder.size()];
        attLists = (MoAttributeList[]) editL2cpHandlHolder.toArray(attLists);
        l2cpHandlingTable.editRows(attLists);
      }
      reportProgress(fb, MOID_UNI_L2CP, 100, "Completed");
      reportProgress(fb, MOID_OVERALL_STATUS, 100, "Completed");
      return true;

    } catch (Throwable t) {
      // Catching Throwable routes runtime errors, casts and unboxing failures from every step
      // above into the same handling.
      log.error("Unexptected error during UNI commit!", t);
      reportProgress(fb, MOID_OVERALL_STATUS, -666, "Unexpected error - see log for more information");

      // The returned action decides what happens next. 1 runs the rollback, while 2, 3 and any
      // other value return false at once.
      int action = fb.requestErrorHandling(model.getEthernetServicesHandler(), 7,
          CURRENT_OPERATION, CURRENT_FIX_HINT, t, BasicMultiStatusFeedback.OPT_ROLLBACK_RETRY_CONTINUE);
      switch (action) {
        case 1: {
          reportProgress(fb, MOID_OVERALL_STATUS, -66, "Rollback initiated");
          reportProgress(fb, MOID_UNI_CREATE, -1024, "Cancelled");
          reportProgress(fb, MOID_UNI_PARAMS, -1024, "Cancelled");
          reportProgress(fb, MOID_UNI_L2CP, -1024, "Cancelled");
          // uniMoid is null when the failure happened before the created instance was queried.
          boolean rollbackStatus = performRollback(model, fb, MOID_OVERALL_STATUS, uniMoid);
          if (rollbackStatus) {
            reportProgress(fb, MOID_OVERALL_STATUS, 100, "Rollback performed");
          } else {
            reportProgress(fb, MOID_OVERALL_STATUS, -666, "Rollback failed");
          }
        }
        break;
        case 2:
        case 3:
        default:
          return false;
      }
      // Reached only after the rollback branch, so commit reports failure even when the rollback
      // succeeded.
      return false;

    }
  }

  /**
   * Registers its own Rollback feedback entry and looks up the UNIView table through the Ethernet
   * services handler. It then deletes the row for uniMoid when one exists. It returns false, after
   * reporting the failure, if any Exception occurs. With a null uniMoid nothing is deleted, yet it
   * still reports the rollback as performed and returns true.
   */
  private static boolean performRollback(ESCModelV1 model, IMultiStatusFeedback fb, MOID overall, MOID uniMoid) {
    MOID MOID_ROLLBACK = new MOID("no.dravivio.im.common.feedback.OverallFeedback", "Rollback", new RID("DBResource"));
    fb.registerFeedback(MOID_ROLLBACK, new String[]{"Rollback UNI create operation"});
    reportProgress(fb, overall, 10, "Cancelled - Rollback iniated");
    reportProgress(fb, MOID_ROLLBACK, 10, "Rollback UNI create operation");
    try {
      ManagementServer serv = model.getManagementServer();
      MOID ethHandler = model.getEthernetServicesHandler();
      TableRef uniViewRef = (TableRef) serv.getAttribute(ethHandler, "UNIView");
      AxxMBTableMBean uniViewTable = (AxxMBTableMBean) MBeanProxy.createInstance(uniViewRef.getMoid(), serv);
      if (uniMoid != null) {
        uniViewTable.deleteRow(uniMoid);
      }
    } catch (Exception e) {
      reportProgress(fb, MOID_ROLLBACK, -666, "Rollback failed!");
      return false;
    }
    reportProgress(fb, MOID_ROLLBACK, 100, "Rollback performed");
    return true;
  }

  /**
   * Builds a new FeedbackAttributes object on each call with the given progress and operation
   * text, and passes negative progress values through unchanged.
   */
  private static void reportProgress(IMultiStatusFeedback fb, MOID fbm, int prgr, String op) {
    FeedbackAttributes fatts = new FeedbackAttributes();
    fatts.setProgress(prgr);
    fatts.setOperation(op);
    fb.updateFeedback(fbm, fatts);
  }

}
