/*
 * Writes a UNI described by an edit model to the management server and reports each step to a
 * multi-status feedback. commit optionally prepares the selected port's layer, creates the UNI
 * through createUNI on the ethernet services handler, sets the default port priority and L2CP
 * mode, and then hands off to commitL2CPSingle or commitL2CPRange to write L2CP table rows.
 * Progress is reported on four feedback entries through reportProgress. Any Throwable ends in
 * user-driven error handling, where performRollback can delete the created UNI. Only on success is
 * the UNI folder subtree re-queried through updateMgtTree.
 */
package no.dravivio.bs.esc.v2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * Helper class for commiting client model changes to management server.
 *
 */
public class UNICommit {

    // =================================================== ATTRIBUTE NAMES
    private static final String ATTS_UNI_NAME       = "UniName";
    /**
     * Attribute names for the createUNI list, each paired with the model value under a similar key
     * (UniName, UniPortValue, UniUntaggedVlan).
     */
    private static final String ATTS_UNI_PORT       = "LANXPort";
    private static final String ATTS_UNTAGGED_VLAN  = "UntaggedVLANassignment";
    
    /**
     * The three indicator flags are never read from the model directly; commit derives them from
     * the single UniBundling choice.
     */
    private static final String ATTS_SERVICE_MULTIPLEXING = "ServiceMultiplexingIndicator";
    private static final String ATTS_BUNDLING = "BundlingIndicator";
    private static final String ATTS_ALL_TO_ONE = "AllToOneIndicator";
    private static final String ATTS_TARGET_RL = "TargetRateLimitation";
    private static final String ATTS_COS_TYPE = "CosType";
    
    /**
     * Profile and mapping references, which commit always creates pointing at value "0" of a
     * one-entry constraint labelled none.
     */
    private static final String ATTS_COS_PROFILE = "UniCosProfile";
    private static final String ATTS_IN_BWP = "IngressUniBandwidthProfile";
    private static final String ATTS_EG_BWP = "EgressUniBandwidthProfile";
    private static final String ATTS_IN_CTP = "IngressColourToPriorityMapping";
    private static final String ATTS_EG_CTP = "EgressColourToPriorityMapping";
    private static final String ATTS_PTC_MAPPING = "PriorityToColourMapping";
    
    /**
     * Default port priority is written with setAttribute after the UNI exists, while flow
     * classification goes into the create list, but only when the system flag allows it.
     */
    private static final String ATTS_DEF_PORT_PRIORITY = "DefaultPortPriority";
    private static final String ATTS_FLOW_CLASSIFICATION = "FlowClassification";

    /**
     * Set twice: to the range mode in the create list, and then to the model's chosen mode once
     * the UNI exists.
     */
    private static final String ATTS_L2CP_MODE = "L2cpMode";
    
    /**
     * Names of the UNI's L2cpRange table attribute and its columns; Range values index a four-slot
     * array as value minus one, so only 1 to 4 fit.
     */
    private static final String ATTS_L2CPRNG_TBL_REF = "L2cpRange";
    private static final String ATTS_L2CPRNG_RANGE_ID = "Range";
    private static final String ATTS_L2CPRNG_USE = "Use";
    private static final String ATTS_L2CPRNG_FROM = "From";
    private static final String ATTS_L2CPRNG_TO = "To";
    private static final String ATTS_L2CPRNG_DISPOSITION = "Disposition";
    private static final String ATTS_L2CPRNG_DA_MAC = "DaMac";
    
    /**
     * Names of the two L2CP handling tables and their columns; the Protocol column indexes a
     * four-slot MOID array the same way as Range.
     */
    private static final String ATTS_L2CP_HANDLE_TBL_REF = "Layer2ControlProtocolUNI";
    private static final String ATTS_L2CP_HANDLE_TBL_SINGLE_REF = "Layer2ControlProtocolUNISingle";
    private static final String ATTS_L2CP_HANDLE_RANGE_ID = "Protocol";
    private static final String ATTS_L2CP_HANDLE_DISPOSITION = "Disposition";
    
    /* Mode types - L2CP */
    private static final int EV_L2CP_MODE__RANGE  = 2;

    /**
     * Used in commit's catch block to log the Throwable before error handling is requested.
     */
    private static Logger log = Logger.getLogger();
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
    
    /**
     * Method for commiting changes in client model to the server
     * @param model
     * @param fb
     * @return true - if commit was successful.
     * @throws no.dravivio.common.msg.ApplicationException
     * @throws no.dravivio.common.msg.EnvironmentException
     */
    public static boolean commit(ESCModelV2 model, IMultiStatusFeedback fb)
        throws ApplicationException, EnvironmentException {

        // Fixed keys passed to requestErrorHandling as the operation and fix-hint arguments.
        final String CURRENT_OPERATION = "CURRENT_OPERATION";
        final String CURRENT_FIX_HINT = "CURRENT_FIX_HINT";
        
        ManagementServer serv = model.getManagementServer();
        MOID ethMoid = model.getEthernetServicesHandler();
        // Declared outside the try and set only after createUNI returns, so the catch block passes
        // null to performRollback when the failure came before the UNI existed, and then nothing
        // is deleted.
        MOID uniMoid = null; 

        String status_class = "no.dravivio.im.common.feedback.OverallFeedback";        
        
        // The four feedback entries share the class and the DBResource resource and differ only by
        // name.
        MOID MOID_OVERALL_STATUS = new MOID(status_class, "Overall status", 
                new RID("DBResource"));
        
        MOID MOID_UNI_CREATE = new MOID(status_class, "Creating UNI", 
                new RID("DBResource"));
        
        MOID MOID_UNI_PARAMS = new MOID(status_class, "Configuring UNI parameters", 
                new RID("DBResource"));
        
        MOID MOID_UNI_L2CP = new MOID(status_class, "Configuring L2CP parameters", 
                new RID("DBResource"));

        try {

        // All four entries are registered before any work, so each one can be updated or marked
        // rolled back later, even if the very first step fails.
        fb.registerFeedback(MOID_OVERALL_STATUS, new String[] {"Waiting..."});
        fb.registerFeedback(MOID_UNI_CREATE, new String[] {"Waiting..."});
        fb.registerFeedback(MOID_UNI_PARAMS, new String[] {"Waiting..."});
        fb.registerFeedback(MOID_UNI_L2CP, new String[] {"Waiting..."});

        reportProgress(fb, MOID_OVERALL_STATUS, 5, "Gathering information");
        
        // This proxy is used only for prepareUNISource; createUNI goes through the server's
        // generic invoke instead.
        EthernetServicesHandlerMBean ethBean = (EthernetServicesHandlerMBean)
            MBeanProxy.createInstance(ethMoid, serv);  


        // Reset UniName dirty bit
        model.getAttribute(ATTS_UNI_NAME).setDirty(false);

        /* ====================================================================
         * PREPARE PORT for UNI OPERATIONS when port has been selected in view
         * ==================================================================== */

        Boolean setPortLayer = (Boolean) model.getValue("UniEditLayer");
        
        // Runs only when the view set the edit-layer flag; a null flag counts as false, so
        // unboxing cannot throw here.
        if ((setPortLayer != null) && setPortLayer) {

        // get value from model
            AxxMOIDEnum selectedPort = (AxxMOIDEnum) model.getValue("UniPortValue");

            AttributeList prepPortAtts = new AttributeList();
            AxxEnum portLayer = (AxxEnum) model.getValue("UniLayer");
            prepPortAtts.add("PortPrepLayer", portLayer);

            // The port's label is cast to MOID and used as the port to prepare, with the chosen
            // layer passed under PortPrepLayer.
            ethBean.prepareUNISource((MOID) selectedPort.getLabel(), prepPortAtts);
        }

        /* ====================================================================
         * CREATE NEW UNI
         * ==================================================================== */

        // get values required for creating UNI
        String uniName = (String)model.getValue("UniName");
        // The same UniPortValue enum is sent whole in the create list, not just its MOID label.
        AxxMOIDEnum uniPort = (AxxMOIDEnum) model.getValue("UniPortValue");
        Integer untagVl = (Integer) model.getValue("UniUntaggedVlan");
        AxxEnum bundl = (AxxEnum) model.getValue("UniBundling");

        // prepare default profile enum
        AxxStringEnumConstraint profileEnum = new AxxStringEnumConstraint();
        // One-entry constraint, value "0" labelled none, shared by every profile and mapping
        // reference set below.
        profileEnum.addValue( "0", "none", "none");

        AttributeList uniCreateAtts = new AttributeList();
        uniCreateAtts.add(ATTS_UNI_NAME, uniName);
        uniCreateAtts.add(ATTS_UNI_PORT, uniPort);
        uniCreateAtts.add(ATTS_UNTAGGED_VLAN, untagVl);

        // All three indicators start false (2), and the switch turns on at most two. Example:
        // UniBundling 4 gives service multiplexing 1 and bundling 1, while all-to-one stays 2. Any
        // value outside 1 to 4 leaves all three false, and a null UniBundling throws into the
        // catch block.
        AxxEnum smi = new AxxEnum(2); // false
        AxxEnum bi = new AxxEnum(2);  // false
        AxxEnum ato = new AxxEnum(2); // false
        switch (bundl.value()) {
            case 1: bi = new AxxEnum(1); break; // true
            case 2: ato = new AxxEnum(1); break; // true
            case 3: smi = new AxxEnum(1); break; // true
            case 4: smi=new AxxEnum(1);bi = new AxxEnum(1);break; // true
        }
        uniCreateAtts.add(ATTS_SERVICE_MULTIPLEXING, smi);
        uniCreateAtts.add(ATTS_BUNDLING, bi);
        uniCreateAtts.add(ATTS_ALL_TO_ONE, ato);
        // Target rate limitation and CoS type are always created with value 1, whatever the model
        // holds.
        uniCreateAtts.add(ATTS_TARGET_RL, new AxxEnum(1));

        uniCreateAtts.add(ATTS_COS_TYPE, new AxxEnum(1));

        uniCreateAtts.add(ATTS_IN_BWP, new AxxStringEnum("0", profileEnum));
        uniCreateAtts.add(ATTS_EG_BWP, new AxxStringEnum("0", profileEnum));

        uniCreateAtts.add(ATTS_IN_CTP, new AxxStringEnum("0", profileEnum));
        uniCreateAtts.add(ATTS_EG_CTP, new AxxStringEnum("0", profileEnum));

        uniCreateAtts.add(ATTS_COS_PROFILE, new AxxStringEnum("0", profileEnum));
        uniCreateAtts.add(ATTS_PTC_MAPPING, new AxxStringEnum("0", profileEnum));

        // The create list always uses the range mode; the model's own mode is written after
        // creation and decides which L2CP path runs.
        uniCreateAtts.add(ATTS_L2CP_MODE, new AxxEnum(EV_L2CP_MODE__RANGE));

        Boolean setFlowClassification = (Boolean) model.getValue("SystemFlowClassification");
        // Flow classification is sent only when the system-wide flag is true; otherwise the
        // attribute is left out of the create list.
        if ((setFlowClassification != null) && setFlowClassification) {
            // get value from model
            AxxEnum flow_class = (AxxEnum) model.getValue("UniFlowClassification");
            Attribute fcAtt = new Attribute(ATTS_FLOW_CLASSIFICATION, flow_class);
            uniCreateAtts.add(fcAtt);
        }


        reportProgress(fb, MOID_OVERALL_STATUS, 10, "Creating UNI");
        reportProgress(fb, MOID_UNI_CREATE, 10, "Preparing create");
        // invoke needs the argument array plus a matching array of class names for the signature,
        // here taken from the list's runtime class.
        Object[] args = new Object[] { uniCreateAtts };
        String[] sigs = new String[] { uniCreateAtts.getClass().getName() };
        reportProgress(fb, MOID_UNI_CREATE, 33, "Invoking create");
        // From here on uniMoid is non-null, so a later failure lets the rollback delete the new
        // UNI.
        uniMoid = (MOID)model.getManagementServer().invoke(ethMoid, "createUNI", args, sigs);
        reportProgress(fb, MOID_UNI_CREATE, 66, "Quering created instance");
        // The returned MOID is replaced by the first result of querying it; an empty result throws
        // and is handled like any other failure.
        uniMoid = (MOID) model.getManagementServer().queryMBeans(uniMoid).get(0);
        reportProgress(fb, MOID_UNI_CREATE, 100, "Completed");

        /* ====================================================================
         * CONFIGURE UNI AND L2CP PARAMETERS OUTSIDE CREATE
         * ==================================================================== */

        reportProgress(fb, MOID_OVERALL_STATUS, 40, "Configuring UNI parameters");
        reportProgress(fb, MOID_UNI_PARAMS, 30, "Setting default port priority");

        // Default port priority is applied to the created UNI with its own setAttribute call.
        AxxEnum port_pri = (AxxEnum) model.getValue("UniDefaultPortPriority");
        Attribute ppAtt = new Attribute(ATTS_DEF_PORT_PRIORITY, port_pri);
        model.getManagementServer().setAttribute(uniMoid, ppAtt);
        
        // Overrides the range mode set at create with the model's L2CpMode. Value 1 selects the
        // single-protocol table; every other value uses the range and protocol tables.
        AxxEnum l2cpMode = (AxxEnum) model.getValue("L2CpMode");    
        model.getManagementServer().setAttribute(uniMoid, new Attribute(ATTS_L2CP_MODE, l2cpMode));
        reportProgress(fb, MOID_UNI_PARAMS, 100, "Completed");

        if( l2cpMode.value() ==  1 ) {
            commitL2CPSingle( model, fb, serv, uniMoid, MOID_OVERALL_STATUS, MOID_UNI_L2CP );
        }else {
            commitL2CPRange( model, fb, serv, uniMoid, MOID_OVERALL_STATUS, MOID_UNI_L2CP );
        }       
        
        // Neither L2CP path reports completion itself, so the L2CP and overall entries are marked
        // completed here, once the chosen path returns without throwing.
        reportProgress(fb, MOID_UNI_L2CP, 100, "Completed");
        reportProgress(fb, MOID_OVERALL_STATUS, 100, "Completed");
        
        } catch (Throwable t) {
            // Any Throwable from any step ends here, including failed casts and null model values.
            log.error("Unexptected error during UNI commit!", t);        
            reportProgress(fb, MOID_OVERALL_STATUS, -666, "Unexpected error: " + t.getMessage());
            
            // The user's choice comes back as an int: 1 is treated as rollback, and 2 or 3 as a
            // plain return. Every exit from this block returns false without repeating the commit,
            // and the tree refresh is skipped.
            int action = fb.requestErrorHandling
                    (model.getEthernetServicesHandler(),
                     7,
                     CURRENT_OPERATION,
                     CURRENT_FIX_HINT,
                     t,
                     BasicMultiStatusFeedback.OPT_ROLLBACK_RETRY_CONTINUE);

            switch (action) {
                case 1:
                    // The step entries are marked at 100 before the delete is tried; the outcome
                    // is reported on the overall entry and on the rollback entry that
                    // performRollback registers.
                    reportProgress(fb, MOID_OVERALL_STATUS, -66, "Rollback initiated");
                    reportProgress(fb, MOID_UNI_CREATE, 100, "Rollback performed");
                    reportProgress(fb, MOID_UNI_PARAMS, 100, "Rollback performed");
                    reportProgress(fb, MOID_UNI_L2CP, 100, "Rollback performed");
                    boolean rollbackStatus = performRollback(model, fb, MOID_OVERALL_STATUS, uniMoid);
                    if (rollbackStatus) {
                        reportProgress(fb, MOID_OVERALL_STATUS, 100, "Rollback successfully performed");
                        return false;
                    } else {
                        reportProgress(fb, MOID_OVERALL_STATUS, -666, "Rollback failed");
                    }
                // With no break, a failed rollback falls through to return false. A successful
                // rollback also returns false, since nothing was committed, and the tree refresh
                // below is skipped.
                case 2:
                case 3:
                    return false;
            }
        
            return false;
        } // handling exceptions

        /* ====================================================================
         * REFRESH UNI TREE
         * ==================================================================== */
        updateMgtTree(model);  

        // Reached only when the whole try block finished, after the tree has been re-queried.
        return true;
    }

    /**
     * Writes the single-protocol L2CP table by position: the N-th model row edits the N-th server
     * row. Server rows are read first, in iterator order, so the model iterator must not yield
     * more rows than the table holds, or the list lookup throws. All exceptions go to commit's
     * catch block.
     */
    private static void commitL2CPSingle(ESCModelV2 model, IMultiStatusFeedback fb, ManagementServer serv, MOID uniMoid, MOID MOID_OVERALL_STATUS, MOID MOID_UNI_L2CP) throws
        OperationException,
        MBeanException,
        ClassNotFoundException {

          reportProgress(fb, MOID_OVERALL_STATUS, 80, "Configuring L2CP parameters");
          reportProgress(fb, MOID_UNI_L2CP, 10, "Preparing L2CP configuration");

        // For L2CP single we collect all rows of the table
        List<MoAttributeList> neL2cpRows = new ArrayList<MoAttributeList>(); 
        
        // get rows for each of the Layer2ControlProtocolSingle index
        TableRef l2cpSingleRef = (TableRef) serv.getAttribute(uniMoid, "Layer2ControlProtocolUNISingle");
        AxxMBTableMBean l2cpSingleTable = (AxxMBTableMBean) MBeanProxy.createInstance(l2cpSingleRef.getMoid(), serv);
        // Only the MOIDs of these rows are used below, to address the edits.
        AxxIterator l2cpSingleIter = l2cpSingleTable.getRowIterator(null);
        while (l2cpSingleIter.hasNext()) {
            // Rows arrive in batches of up to 12, and each batch is appended in order, so a row's
            // list index matches its position in the table.
            Object[] next_n = l2cpSingleIter.next_n(12);
           for (int i=0 ; i < next_n.length ; i++) {
               MoAttributeList next = (MoAttributeList) next_n[i];
               neL2cpRows.add(next);
           }
        }
        l2cpSingleIter.close();

        List<MoAttributeList> editRowHolder = new ArrayList<MoAttributeList>();

    // process each row
        AxxIterator l2cpIter = (AxxIterator) model.getValue("UNI_L2CP_Settings_Single");
        // rowOffset counts the rows seen in earlier batches, so rowOffset + i is a row's overall
        // position. Example: in the second batch, i = 3 gives 12 + 3 = 15.
        int rowOffset = 0;
        while (l2cpIter.hasNext()) {
            Object[] next_n = l2cpIter.next_n(12);        
           for (int i=0 ; i < next_n.length ; i++) {
               AttributeList next_row = (AttributeList) next_n[i];
               
        // get values out
               AxxEnum disp = (AxxEnum) next_row.getValue("Disposition");
               Object daMac = next_row.getValue("DaMac");

           int disposition = disp.value();
           if( disposition != 1 ) // skip disposition 1, it is not edited
           {
              // build editList
              MoAttributeList orginalEditedRow = neL2cpRows.get(rowOffset + i);
              // A fresh list holding only the row's MOID carries the changed columns, so unchanged
              // columns of the server row are not sent.
              MoAttributeList editedRow = new MoAttributeList(orginalEditedRow.getMOID());
              editedRow.add( "Disposition", disp);
               // DaMac is sent only with disposition 4; other dispositions send Disposition alone.
               // Example: model row 2 with disposition 4 gives an edit for server row 2 with both
               // values, while a row with disposition 1 sends nothing.
               if( disposition == 4 ) {
                  editedRow.add( "DaMac", daMac);
               }
              editRowHolder.add(editedRow);
           }

           } // for each <row>
            rowOffset += next_n.length;
        }

        // edit (if neccesary)
        reportProgress(fb, MOID_UNI_L2CP, 20, "Applying L2CP single settings");
        // editRows is called once with all the edits, and only if there is at least one; next() is
        // called once on its result, which is then discarded.
        if (editRowHolder.size() > 0) {
            MoAttributeList[] attLists = new MoAttributeList[editRowHolder.size()];
            attLists = editRowHolder.toArray(attLists);
            l2cpSingleTable.editRows( attLists ).next();
        }
    }
    
    /**
     * Range mode first reads the MOIDs of up to four L2cpRange rows and four
     * Layer2ControlProtocolUNI rows, placing each in slot index-value minus one. The model row at
     * position i edits, deletes or leaves range slot i according to its Use flag, and saves its
     * disposition under DS i and DaMac i. Those saved values are then written to protocol slot i,
     * so model position, range slot and protocol slot line up.
     */
    private static void commitL2CPRange(ESCModelV2 model, IMultiStatusFeedback fb, ManagementServer serv, MOID uniMoid, MOID MOID_OVERALL_STATUS, MOID MOID_UNI_L2CP) throws
        MBeanException,
        ClassNotFoundException {

            reportProgress(fb, MOID_OVERALL_STATUS, 80, "Configuring L2CP parameters");
            reportProgress(fb, MOID_UNI_L2CP, 10, "Preparing L2CP configuration");

        // holds the moids for at most 4 ranges
        MOID[] l2cpRanges = new MOID[4];

        // get MOID's for each of the Layer2ControlProtocolRange index
        TableRef l2cpRangeRef = (TableRef) serv.getAttribute(uniMoid, "L2cpRange");
        AxxMBTableMBean l2cpRangeTable = (AxxMBTableMBean) MBeanProxy.createInstance(l2cpRangeRef.getMoid(), serv);
        // Only the Range column is requested; it picks the slot, and the row's MOID is what gets
        // kept.
        AxxIterator l2cpRangeIter = l2cpRangeTable.getRowIterator(new String [] { "Range" });
        while (l2cpRangeIter.hasNext()) {
            Object[] next_n = l2cpRangeIter.next_n(10);
           for (int i=0 ; i < next_n.length ; i++) {
               MoAttributeList next = (MoAttributeList) next_n[i];
               AxxEnum range = (AxxEnum) next.getValue("Range");
               // Range 1 goes to slot 0 and Range 4 to slot 3; slots with no row stay null, and
               // any other value throws, sending the commit to error handling.
               l2cpRanges[range.value()-1] = next.getMOID();
           }
        }
        l2cpRangeIter.close();
        
        List<MoAttributeList> editRowHolder = new ArrayList<MoAttributeList>();
        MOIDList delRowHolder = new MOIDList();
        
        // holds the settings for [da, ds]
        Map<String, Object> dispositions = new HashMap<String, Object>();

    // process each row
        AxxIterator l2cpIter = (AxxIterator) model.getValue("UNI_L2CP_Settings");
        // The dispositions map uses keys DS<i> and DaMac<i>, where i is the model row position
        // (for example DS2 and DaMac2 for the third row), and carries values from this loop into
        // the handling loop below.
        while (l2cpIter.hasNext()) {
            Object[] next_n = l2cpIter.next_n(10);        
           for (int i=0 ; i < next_n.length ; i++) {
               AttributeList next_row = (AttributeList) next_n[i];
               
        // create keys for accessing values
               // use position as key
               String ds_key = "DS" + i;
               String daMacKey = "DaMac" + i;

        // get values out
        Boolean inUse = (Boolean) next_row.getValue("Use");
        // Use true: the disposition is kept and range slot i is edited with From and To. Example:
        // third row, Use true, disposition 4 stores DS2 and DaMac2 and edits l2cpRanges[2].
        if (inUse != null && inUse) 
        {
            // save disposition values
            AxxEnum ds = (AxxEnum) next_row.getValue("Disposition");

            // save DaMac only if disposition == 4
            if ( ds.value()==4 ) { 
                Object daMac = next_row.getValue("DaMac");
                dispositions.put(daMacKey, daMac);
            }
            dispositions.put(ds_key, ds);

            AttributeList list = new AttributeList();
            list.add("From", next_row.getValue("From"));
            list.add("To", next_row.getValue("To"));
            MoAttributeList edit = new MoAttributeList(l2cpRanges[i], list); // use moid
            editRowHolder.add(edit);
        } 
        else if (inUse != null && !inUse) 
        {
                // Use false: range slot i is queued for deletion and no disposition is saved, so
                // protocol slot i is left unchanged.
                delRowHolder.add(l2cpRanges[i]);
        }
        else 
        {
            // save da and ds if given
            Object daMac = next_row.getValue("DaMac");
            AxxEnum ds = (AxxEnum) next_row.getValue("Disposition");
            dispositions.put(ds_key, ds);
            // only store if disposition == 4
            if ( ds.value()==4 ) { 
                dispositions.put(daMacKey, daMac);
            }
        }

           } // for each <row>
        }

        // edit (if neccesary)
        reportProgress(fb, MOID_UNI_L2CP, 20, "Applying L2CP range settings");
            // Edits are sent before deletes, and each call is made only when its list is
            // non-empty.
            reportProgress(fb, MOID_UNI_L2CP, 30, "Applying L2CP range settings");   
            if (editRowHolder.size() > 0) {
                MoAttributeList[] attLists = new MoAttributeList[editRowHolder.size()];
                attLists = editRowHolder.toArray(attLists);
                l2cpRangeTable.editRows( attLists ).next();
            }

            reportProgress(fb, MOID_UNI_L2CP, 40, "Applying L2CP range settings");   
            if (delRowHolder.size() > 0) {
                l2cpRangeTable.deleteRows(delRowHolder);
            }

        /***********************************************************************
         * HANDLE L2CP HANDLING SETTINGS
         **********************************************************************/

        // get MOID's for each of the Protocol index
        MOID[] l2cpHandlings = new MOID[4];
        // Protocol slots are filled the same way as the range slots, from each row's Protocol
        // value minus one.
        TableRef l2cpHandlingRef = (TableRef) serv.getAttribute(uniMoid, "Layer2ControlProtocolUNI");
        AxxMBTableMBean l2cpHandlingTable = (AxxMBTableMBean) MBeanProxy.createInstance(l2cpHandlingRef.getMoid(), serv);
        AxxIterator l2cpHandlingIter = l2cpHandlingTable.getRowIterator(new String [] { "Protocol" });
        while (l2cpHandlingIter.hasNext()) {
            Object[] next_n = l2cpHandlingIter.next_n(10);
           for (int i=0 ; i < next_n.length ; i++) {
               MoAttributeList next = (MoAttributeList) next_n[i];
               AxxEnum range = (AxxEnum) next.getValue("Protocol");
               l2cpHandlings[range.value()-1] = next.getMOID();
           }
        }
        l2cpHandlingIter.close();
        
        reportProgress(fb, MOID_UNI_L2CP, 70, "Applying L2CP disposition settings");             
        List<MoAttributeList> editL2cpHandlHolder = new ArrayList<MoAttributeList>();
        // Each existing protocol slot i gets an edit only if DS<i> was saved, so rows with Use
        // false, and positions the model never reached, leave it untouched. DaMac is sent with
        // disposition 4 only.
        for (int i=0;i<l2cpHandlings.length;i++) 
        {
            if ( l2cpHandlings[i] != null ) {
                // create keys
        String ds_key = "DS" + i;
        String daMacKey = "DaMac" + i;

        if ( dispositions.containsKey(ds_key) )
        {
            // retrive values
                    AxxEnum disp = (AxxEnum) dispositions.get(ds_key);
            Object daMac = dispositions.get(daMacKey);

                    // create attrList
                AttributeList list = new AttributeList();
            list.add("Disposition", disp);
            if (disp.value() == 4) {
                        list.add("DaMac", daMac);
                    }
            MoAttributeList edit = new MoAttributeList(l2cpHandlings[i], list); // use moid
                    editL2cpHandlHolder.add(edit);
        }
            }
        }
        // All handling edits go out in one editRows call, which is skipped when none were built.
        if (editL2cpHandlHolder.size()>0) {
            MoAttributeList[] attLists = new MoAttributeList[editL2cpHandlHolder.size()];
            attLists = editL2cpHandlHolder.toArray(attLists);
            l2cpHandlingTable.editRows( attLists ).next();
        }        
    }
    
    /**
     * Queries everything beneath the UNI folder of the model's resource: the first element sets
     * the folder as context, and AnyElement matches any path below it. The returned result is not
     * used.
     */
    private static void updateMgtTree(ESCModelV2 model) {

        // ===============================================================
        // Query of ALL nodes below uniFolder
        //
        // QueryPath should be of format:
        //
        // [(Context, uniFolder), (Path, *)]
        // ===============================================================
        //
        final MOID uniFolder = new MOID("no.dravivio.im.vines.es.UNIFolder", "uni_folder", model.getResourceId());
        QueryPathElement[] paths = new QueryPathElement[] {
            new QueryPathElement(null, null, null, uniFolder, null),
            new AnyElement()
        };
        model.getManagementServer().queryMBeans(new QueryPath(paths));
    }

    /**
     * Undoes the create by deleting the UNI's row from the handler's UNIView table. Returns true
     * when the row was deleted, or when uniMoid is null because nothing was created. Returns false
     * on any Exception, after marking the rollback entry failed.
     */
    private static boolean performRollback(ESCModelV2 model, IMultiStatusFeedback fb, MOID overall, MOID uniMoid) {
        // try to rollback create (delete uni)
        MOID MOID_ROLLBACK = new MOID("no.dravivio.im.common.feedback.OverallFeedback", "Rollback",
                new RID("DBResource"));
        // Registers its own Rollback entry on each call, separate from the four step entries.
        fb.registerFeedback(MOID_ROLLBACK, new String[] {"Rollback UNI create operation"});
        reportProgress(fb, overall, 10, "Cancelled - Rollback iniated");
        reportProgress(fb, MOID_ROLLBACK, 10, "Rollback UNI create operation");
        try {
            if (uniMoid != null) {
                ManagementServer serv = model.getManagementServer();
                MOID ethHandler = model.getEthernetServicesHandler();
                TableRef uniViewRef = (TableRef) serv.getAttribute(ethHandler, "UNIView");
                AxxMBTableMBean uniViewTable = (AxxMBTableMBean) MBeanProxy.createInstance(uniViewRef.getMoid(), serv);
                uniViewTable.deleteRow(uniMoid);
            }
        } catch (Exception e) {
            reportProgress(fb, MOID_ROLLBACK, -666, "Rollback failed!");
            return false;
        }
        reportProgress(fb, MOID_ROLLBACK, 100, "Rollback performed");
        return true;
    }

    // ============================================================================
    // Helper method: Creates FeedbackAttributes instance and updates feedbackMOID
    // ============================================================================
    private static void reportProgress(IMultiStatusFeedback fb, MOID fbm, int prgr, String op) {
        // Progress is passed on as given, including the negative values that commit and
        // performRollback send.
        FeedbackAttributes fatts = new FeedbackAttributes();
        fatts.setProgress(prgr);
        fatts.setOperation(op);
        fb.updateFeedback(fbm, fatts);
    }
}
