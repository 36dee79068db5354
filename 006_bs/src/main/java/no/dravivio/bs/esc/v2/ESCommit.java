/*
 * Commits an Ethernet service configuration held in the model to the management server, reporting
 * progress through a multi-status feedback object as it goes. The steps run in this order: read
 * the selected UNIs, create the service through the Ethernet services handler, and set its basic
 * attributes. Then, for each UNI, it applies the CE-VLAN mapping, associates the UNI with the
 * service, and sets rate limitation, storm protection, CoS level and transport. The association
 * step returns an FCP MOID, and the later steps write to that FCP. Any exception from these steps
 * goes to a single catch block, which asks the feedback object for an action and may delete the
 * created service. After a successful run, the management tree is refreshed by querying the
 * services folder.
 */
package no.dravivio.bs.esc.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.CosValueGroups;
import no.dravivio.im.common.feedback.BasicMultiStatusFeedback;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

/**
 * Commits an Ethernet service configuration model to the management server.
 */
public class ESCommit {

    /**
     * Shared logger used by every static method for failures and warnings; most helper failures
     * are logged here and not rethrown.
     */
    private static Logger log = Logger.getLogger();

    /**
     * Returns true only when every step finishes without an exception. On failure the result
     * depends on the action the feedback object returns: actions 2 and 3 give false, and action 1
     * gives the rollback result. Any other value also gives false, because rollbackStatus keeps
     * its initial false. updateMgtTree runs only on the success path.
     */
    public static boolean commit(ESCModelV2 model, IMultiStatusFeedback fb) throws ApplicationException, EnvironmentException {

        // These two strings are passed unchanged as the operation and fix-hint arguments of
        // requestErrorHandling in the catch block.
        final String CURRENT_OPERATION = "CURRENT_OPERATION";
        final String CURRENT_FIX_HINT = "CURRENT_FIX_HINT";


        String status_class = "no.dravivio.im.common.feedback.OverallFeedback";
        // Every feedback MOID in this method uses the same class and resource id; only the name
        // argument differs, so each name string must be unique for its entry to be tracked
        // separately.
        MOID MOID_OVERALL_STATUS = new MOID(status_class, "Overall status", new RID("DBResource"));

        MOID MOID_ES_CREATE = new MOID(status_class, "Service configuration", new RID("DBResource"));
        // Starts as an empty array so the rollback loop in the catch block has something to walk
        // even when the failure happens before the per-UNI list is built.
        MOID[] MOID_ES_UNILIST = new MOID[0];
        fb.registerFeedback(MOID_OVERALL_STATUS, new String[]{"Setting up service"});
        fb.registerFeedback(MOID_ES_CREATE, new String[]{""});

        ManagementServer serv = model.getManagementServer();

        // Declared outside the try so the catch block can pass it to performRollback. It stays
        // null if the failure happens before createService returns, and a null value makes the
        // rollback skip the deletion.
        MOID serviceMoid = null;
        try {

            model.getAttribute("EsName").setDirty(false);


            //  ****  PHASE ONE: Create the service and get back its moid **** //

            ArrayList<AttributeList> allUNIHolder = new ArrayList<AttributeList>();

            // The selected-UNI attribute is cast to the table implementation, and its value is
            // read as a row iterator.
            UNISelectionTableImpl selected = (UNISelectionTableImpl) model.getAttribute("EsSelectedUnis");

            // Drains the iterator in batches of ten into allUNIHolder and then closes it. The list
            // is read twice later, once to register feedback entries and once to configure, so the
            // rows have to be held in memory.
            AxxIterator rows = (AxxIterator) selected.getValue();

            while (rows.hasNext()) {
                Object[] next_n = rows.next_n(10);
                for (int i = 0; i < next_n.length; i++) {
                    AttributeList next = (AttributeList) next_n[i];
                    allUNIHolder.add(next);
                }
            }
            rows.close();

            // One feedback MOID per selected UNI, stored at the same index as its row in
            // allUNIHolder so the configuration loop can fetch MOID_ES_UNILIST[i].
            MOID_ES_UNILIST = new MOID[allUNIHolder.size()];
            for (int i = 0; i < allUNIHolder.size(); i++) {
                AttributeList nextUniData = allUNIHolder.get(i);
                // The "UNI" column holds an enum whose label is itself an AttributeList; the "Id"
                // value of that list is the UNI's MOID.
                AxxAttributeListEnum uniEnum = (AxxAttributeListEnum) nextUniData.getValue("UNI");

                AttributeList uniData = (AttributeList) uniEnum.getLabel();
                MOID cUNI = (MOID) uniData.getValue("Id");

                String fb_text = "Associate " + Committable.prettyPrint(cUNI);

                MOID_ES_UNILIST[i] = new MOID(status_class, fb_text, new RID("DBResource"));
                fb.registerFeedback(MOID_ES_UNILIST[i], new String[]{""});
            }

            reportProgress(fb, MOID_OVERALL_STATUS, 5, "Creating service");
            reportProgress(fb, MOID_ES_CREATE, 10, "Creating service instance");

            // createService returns null when the new service cannot be queried back, and that
            // null is then passed on to configureServiceAttributes.
            serviceMoid = createService(serv, model);

            reportProgress(fb, MOID_ES_CREATE, 60, "Configuring basic parameters");

            configureServiceAttributes(serv, model, serviceMoid);

            reportProgress(fb, MOID_ES_CREATE, 100, "Completed");

            // get the serviceId of the created service.

            Integer srvId = new Integer(MOIDUtil.parseIntIndexAt(serviceMoid, 1));

            int nofUNIs = allUNIHolder.size();

            // With no selected UNIs the per-UNI loop is skipped, and overall progress goes from
            // the service-creation report straight to 100.
            if (nofUNIs > 0) {
                // Overall progress for the UNI phase is spread over the range 20 to 95, with eight
                // slots per UNI. For example, with 2 UNIs the total is 16 slots; UNI index 1 at
                // step 3 gives 11 slots, 75*11/16 truncates to 51, and the reported progress is
                // 71.
                int nofSteps = 8;
                int min_prgr = 20;
                int max_prgr = 95;
                for (int i = 0; i < allUNIHolder.size(); i++) {

                    // Counts the finished stages for this UNI. Per-UNI progress is
                    // step*100/nofSteps, so the reports go 0, 12, 25, 37, 50, 62 and then an
                    // explicit 100.
                    int step = 0;
                    AttributeList nextUniData = allUNIHolder.get(i);

                    AxxAttributeListEnum uniEnum = (AxxAttributeListEnum) nextUniData.getValue("UNI");

                    AttributeList uniData = (AttributeList) uniEnum.getLabel();

                    MOID cUNI = (MOID) uniData.getValue("Id");

                    String OVERALL_TXT = "Setting up " + Committable.prettyPrint(cUNI);

                    int OVERALL_PRGR = calcProgress(i, step, nofUNIs, nofSteps, min_prgr, max_prgr);
                    reportProgress(fb, MOID_OVERALL_STATUS, OVERALL_PRGR, OVERALL_TXT);
                    MOID uni_fb = MOID_ES_UNILIST[i];
                    reportProgress(fb, uni_fb, step * 100 / nofSteps, "configuring CE-VLAN ID to EVC mapping");

                    // The CE-VLAN mapping runs before the association and uses srvId to replace
                    // symbolic service references in the mapping rows.
                    applyCeVlanMapping(serv, model, cUNI, srvId);

                    // step++ passes the current value to calcProgress and increments it
                    // afterwards, so the per-UNI report on the next line already uses the new
                    // value.
                    reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);
                    reportProgress(fb, uni_fb, step * 100 / nofSteps, "associate to service");

                    // The returned FCP MOID is null when the relation lookup finds no matching
                    // child, and the later stages receive that null unchanged.
                    MOID cFCP = associateUNI(serv, serviceMoid, cUNI, srvId);
                    reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);
                    reportProgress(fb, uni_fb, step * 100 / nofSteps, "configuring TRL settings");

                    // Sets the rate-limitation target on the UNI and/or the FCP. The
                    // storm-protection, CoS and transport stages that follow choose between the
                    // UNI and the FCP from the same TargetRateLimitation value.
                    setUpTargetRateLimitation(serv, model, cUNI, cFCP, nextUniData);

                    reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);
                    reportProgress(fb, uni_fb, step * 100 / nofSteps, "configuring storm protection");

                    applyStormProtection(serv, model, cUNI, cFCP, nextUniData);

                    reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);
                    reportProgress(fb, uni_fb, step * 100 / nofSteps, "configuring Cos Level");

                    applyCosLevel(serv, model, nextUniData, cUNI, cFCP);

                    reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);
                    reportProgress(fb, uni_fb, step * 100 / nofSteps, "configuring FCP Transport");

                    applyTransport(serv, model, nextUniData, cUNI, cFCP);

                    reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);

                    reportProgress(fb, uni_fb, 100, "Completed");


                }
            }

            reportProgress(fb, MOID_OVERALL_STATUS, 100, "Completed");
        } catch (Exception t) {

            // Exceptions from any stage end up here, including those rethrown by
            // applyCeVlanMapping. Changes already written to the server stay in place unless the
            // rollback action is chosen.
            log.error("Unexpected failure", t);

            // The failure report uses the progress value -666, the same value used when the
            // rollback itself fails.
            reportProgress(fb, MOID_OVERALL_STATUS, -666, "Unexpected error:" + t.getMessage());

            int action;
            // Passes the handler MOID, the code 7, the two operation strings and the exception to
            // the feedback object; the int it returns selects the branch below.
            action = fb.requestErrorHandling(
                    model.getEthernetServicesHandler(),
                    7,
                    CURRENT_OPERATION,
                    CURRENT_FIX_HINT,
                    t,
                    BasicMultiStatusFeedback.OPT_ROLLBACK_RETRY_CONTINUE);

            boolean rollbackStatus = false;

            // Action 1 is the only branch that changes the server; other values leave
            // rollbackStatus false.
            switch (action) {
                case 2:
                    return false;
                case 3:
                    return false;
                case 1:

                    // The service entry and every UNI entry are marked 100 "Rollback performed"
                    // before the deletion is attempted, so they show that text even when
                    // performRollback returns false.
                    reportProgress(fb, MOID_OVERALL_STATUS, -66, "Rollback initiated");
                    reportProgress(fb, MOID_ES_CREATE, 100, "Rollback performed");
                    for (int i = 0; i < MOID_ES_UNILIST.length; i++)
                        reportProgress(fb, MOID_ES_UNILIST[i], 100, "Rollback performed");

                    rollbackStatus = performRollback(model, fb, MOID_OVERALL_STATUS, serviceMoid);
                    if (rollbackStatus)
                        reportProgress(fb, MOID_OVERALL_STATUS, 100, "Rollback successfully performed");
                    else
                        reportProgress(fb, MOID_OVERALL_STATUS, -666, "Rollback failed. Check log for details!");
            }
            return rollbackStatus;
        }
        // Reached only when the try block completed without an exception.
        updateMgtTree(model);
        return true;
    }


    /**
     * Does nothing when the transport type id is "NONE". Otherwise it writes TransportType to the
     * FCP first, then a Transport value typed by the constraint set that matches L1_VLANMUX or
     * L2_VLAN. Any other id logs a warning and returns after TransportType has already been
     * written, so CoS mapping is applied only for the two handled types.
     */
    private static void applyTransport(ManagementServer serv, ESCModelV2 model, AttributeList uniData, MOID uni, MOID fcp) throws OperationException, MBeanException
    {
        // Setup service type
        AxxEnum transType = (AxxEnum)model.getValue("EsTransportType");
        // Get UNI transport data
        AxxAttributeListEnum trans = (AxxAttributeListEnum) model.getValue("EsTransport");
        // The EsTransport value is read before the type check and becomes the id of the new
        // transport enum in both handled branches.
        String transVal = (String) trans.getValue();

        if (!transType.getId().equals("NONE"))
        {
            serv.setAttribute(fcp, new Attribute("TransportType", transType));

            ContId contId = model.getContraintContainerId();
            AxxMOIDEnum newTransportVal = null;

            if (transType.getId().equals("L1_VLANMUX"))
            {
                newTransportVal = new AxxMOIDEnum(transVal, "ES_VLAN_MUX_MOIDENUM", contId);
                serv.setAttribute(fcp, new Attribute("Transport", newTransportVal));

                // Stays true only when EsVlanId holds an Integer; otherwise the member-property
                // call is skipped but Transport remains set.
                boolean setVMUXProps = true;

                // set VLAN MUX FCP member properties
                Integer vlanId = null;
                Object vlanIdObj = model.getValue("EsVlanId");
                Boolean pushVlanTag = (Boolean) model.getValue("EsPushVlanTag");

                if (vlanIdObj instanceof Integer)
                    vlanId = (Integer)vlanIdObj;
                else
                {
                    // The error text distinguishes a value of the wrong class from a missing
                    // value, before falling back to skipping the member setup.
                    if (vlanIdObj != null)
                        log.error("ES TRANSPORT: Expected VLAN ID to be Integer but received "
                                +vlanIdObj.getClass().getName()
                                +" (value:"+vlanIdObj+")");
                    else
                        log.error("ES TRANSPORT: Expected VLAN ID to be Integer but received null");

                    vlanId = new Integer(0);
                    log.warn("Skipping VLAN MUX member property setup due to VLAN ID error.");
                    setVMUXProps = false;
                }

                if (setVMUXProps)
                {
                    // The parameter and signature arrays must line up by position for invoke:
                    // Integer then Boolean. pushVlanTag is passed as read from the model.
                    Object[] prms = new Object[]{vlanId, pushVlanTag};
                    String[] sigs = new String[]{Integer.class.getName(), Boolean.class.getName()};

                    try
                    {
                        // A failure of this invoke is only logged, so the FCP keeps its Transport
                        // value and CoS mapping still runs.
                        serv.invoke(fcp, "addVlanMuxMemberProperites", prms, sigs);
                    }
                    catch (Exception ex)
                    {
                        log.error("Could not set VLAN MUX member properties for FCP", ex);
                    }
                }
            }
            else if (!transType.getId().equals("L2_VLAN"))
            {
                log.warn("Unsupported transport type");
                return;
            }
            else // VLAN
            {
                // Same pattern as the VLAN MUX branch, using the ES_VLAN_MOIDENUM constraint and
                // no member properties.
                newTransportVal = new AxxMOIDEnum(transVal, "ES_VLAN_MOIDENUM", contId);
                serv.setAttribute(fcp, new Attribute("Transport", newTransportVal));
            }

            applyCosMapping(serv, model, uniData, fcp);
        }
    }

    /**
     * Writes CosMapping on the FCP unless the selected mapping value is the string "0", in which
     * case the FCP is left untouched.
     */
    private static void applyCosMapping(ManagementServer serv, ESCModelV2 model, AttributeList uniData, MOID fcp) throws MBeanException
    {
        AxxAttributeListEnum cosMapVal = (AxxAttributeListEnum)model.getValue("EsCosMapping");
        String v = (String)cosMapVal.getValue();

        if (!v.equals("0"))
        {
        // The constraint container id ties the new string enum to the ES_COS_MAPPING value set.
        ContId contId = model.getContraintContainerId();
        AxxStringEnum newCosMapVal = new
                AxxStringEnum(
                v,
                "ES_COS_MAPPING",
                contId );

            Attribute ttAtt = new Attribute("CosMapping", newCosMapVal);
            serv.setAttribute(fcp, ttAtt);
        }
    }

    /**
     * For TRL value 1 it writes to the UNI's class-of-service object; for value 3 it writes to the
     * FCP's. Any other value writes nothing.
     */
    private static void applyCosLevel(ManagementServer serv, ESCModelV2 model, AttributeList uniData,  MOID _cuni, MOID _cfcp) throws OperationException, MBeanException
    {
        AxxEnum trl = (AxxEnum) uniData.getValue("TargetRateLimitation");


        if (trl.value() == 1) // UNI/EVC
        {
            // ClassOfService is a reference attribute, so Priority is set on the MBean it points
            // to and not on the UNI itself.
            AttRef ref = (AttRef) serv.getAttribute(_cuni, "ClassOfService");


            AxxEnum cosLevel = (AxxEnum) uniData.getValue("CoSLevel");

            Attribute ttAtt = new Attribute("Priority", cosLevel);
            serv.setAttribute(ref.getMoid(), ttAtt);
        }
        else if (trl.value() == 3) // EVC, locate FCP.
        {
            AttRef ref = (AttRef) serv.getAttribute(_cfcp, "ClassOfService");


            AxxEnum cosLevel = (AxxEnum) uniData.getValue("CoSLevel");

            Attribute ttAtt = new Attribute("Priority", cosLevel);
            serv.setAttribute(ref.getMoid(), ttAtt);
        }


    }

    /**
     * Runs only when the model has EsUniStormProtection set. It reads every existing row of the
     * target's storm table, then matches each model row for this UNI to an existing row by the
     * StormProtection index value. Each match becomes one edit with rate and enable values, and
     * all edits go in a single editRows call. Model rows without a match are skipped; no rows are
     * added.
     */
    private static void applyStormProtection(ManagementServer serv, ESCModelV2 model, MOID cuni, MOID cfcp, AttributeList nextUniData) throws OperationException, MBeanException, ClassNotFoundException
    {
        if (model.isAttributeSet("EsUniStormProtection")) {
            // get the target as defined by the chosen TRL
            AxxEnum trl = (AxxEnum) nextUniData.getValue("TargetRateLimitation");
            // TRL values 1 and 2 select the UNI; every other value, including 3 and 4, selects the
            // FCP.
            MOID target = (trl.value() == 1 || trl.value() == 2) ? cuni : cfcp;

            List<MoAttributeList> neRows = new ArrayList<MoAttributeList>();
            // read whats on the agent
            TableRef stormRef = (TableRef) serv.getAttribute(target, "StormProtection");
            AxxMBTableMBean stormTable = (AxxMBTableMBean) MBeanProxy.createInstance(stormRef.getMoid(), serv);

            AxxIterator stormIter = stormTable.getRowIterator(null);

            // dump it
            while (stormIter.hasNext()) {
                // Existing rows are fetched in batches of twelve and held in neRows for the
                // matching loop below.
                Object[] next_n = stormIter.next_n(12);
                for (int i = 0; i < next_n.length; i++) {
                    MoAttributeList next = (MoAttributeList) next_n[i];
                    neRows.add(next);
                }
            }
            stormIter.close();

            String idxAtt = "StormProtection";
            List<MoAttributeList> editRowHolder = new ArrayList<MoAttributeList>();

            // make the update
            ES_StormProtectionSettings modelStormTbl = (ES_StormProtectionSettings) model.getAttribute("EsUniStormProtection");
            // The model rows are keyed by the UNI MOID in the add map, even when the target is the
            // FCP.
            Map rows = (Map) modelStormTbl.getAddMap().get(cuni);
            Iterator<AttributeList> sIt = rows.values().iterator();
            while (sIt.hasNext()) {
                AttributeList modelRow = sIt.next();
                MoAttributeList neRow = null;

                // Linear scan without a break, so if several existing rows share the index value,
                // the last one wins.
                for (MoAttributeList tmpNeRow : neRows) {
                    if (tmpNeRow.getValue(idxAtt).equals(modelRow.getValue(idxAtt))) {
                        neRow = tmpNeRow;
                    }
                }

                if (neRow != null) {
                    MoAttributeList newNeRow = new MoAttributeList(neRow.getMOID());

                    Integer maxInfoRate = (Integer) modelRow.getValue("MaxInformationRate");
                    Boolean enable = (Boolean) modelRow.getValue("Enable");

                    newNeRow.set("MaxInformationRate", maxInfoRate);
                    // The Boolean is mapped to the ENABLE_STATUS enum: TRUE becomes 1, and FALSE
                    // becomes 2.
                    if (enable.equals(Boolean.TRUE))
                        newNeRow.set("Enable", new AxxEnum(1, "ENABLE_STATUS"));
                    else newNeRow.set("Enable", new AxxEnum(2, "ENABLE_STATUS"));

                    editRowHolder.add(newNeRow);
                }
            }

            if (editRowHolder.size() > 0) {
                MoAttributeList[] attLists = new MoAttributeList[editRowHolder.size()];
                attLists = editRowHolder.toArray(attLists);
                // editRows returns an iterator that closeIterator drains and closes; its contents
                // are not used.
                AxxIterator iter = stormTable.editRows(attLists);
                closeIterator(iter);
                return;
            }
        }
    }

    /**
     * Builds a two-element query path, the services folder followed by any element, and discards
     * the query result; only the side effect of the query is relied on.
     */
    private static void updateMgtTree(ESCModelV2 model) {
        // Update services folder to force update of management tree
        MOID srvFolder = new MOID("no.dravivio.im.vines.es.ServicesFolder", "services_folder", model.getResourceId());
        QueryPathElement[] paths = new QueryPathElement[2];
        paths[0] = new QueryPathElement(null, null, null, srvFolder, null);
        paths[1] = new AnyElement();
        QueryPath pth = new QueryPath(paths);
        model.getManagementServer().queryMBeans(pth);
    }

    /**
     * Registers its own feedback entry and deletes the service row from the handler's
     * EthernetServiceView table. If esMoid is null, nothing is deleted and success is reported. It
     * returns false only when the deletion throws. The deletion is the only server change it
     * makes.
     */
    private static boolean performRollback(ESCModelV2 model, IMultiStatusFeedback fb, MOID overall, MOID esMoid) {
        // Create MOID for rollback operation
        MOID MOID_ROLLBACK = new MOID(
                "no.dravivio.im.common.feedback.OverallFeedback",
                "Rollback",
                new RID("DBResource"));
        // register  rollback
        fb.registerFeedback(MOID_ROLLBACK, new String[]{"Rollback operation"});

        // The overall entry is moved to 10 here, so it replaces the -66 the caller just reported.
        reportProgress(fb, overall, 10, "Cancelled - Rollback initiated");
        reportProgress(fb, MOID_ROLLBACK, 10, "Rollback operation");

        // Remove the service
        if (esMoid != null) {
            try {
                ManagementServer serv = model.getManagementServer();
                MOID ethHandler = model.getEthernetServicesHandler();
                TableRef esViewRef = (TableRef) serv.getAttribute(ethHandler, "EthernetServiceView");
                AxxMBTableMBean esViewTable = (AxxMBTableMBean) MBeanProxy.createInstance(esViewRef.getMoid(), serv);
                esViewTable.deleteRow(esMoid);
            } catch (Exception e) {
                log.error("Unexpected failure during rollback", e);
                reportProgress(fb, MOID_ROLLBACK, -666, "Rollback failed!");
                return false;
            }
        }

        reportProgress(fb, MOID_ROLLBACK, 100, "Rollback performed");
        return true;
    }

    /**
     * Invokes createEthernetService on the handler with the service type and description. It then
     * queries the server with the returned MOID and keeps the first match, so the caller gets the
     * MOID as the server lists it. Returns null, with an error logged, when the query finds
     * nothing.
     */
    private static MOID createService(ManagementServer serv, ESCModelV2 model) throws Exception {

        AxxEnum esType = (AxxEnum) model.getValue("EsType");
        String esDescr = (String) model.getValue("EsDescription");

        MOID ethHandler = model.getEthernetServicesHandler();

        Object[] args = new Object[]{esType, esDescr};
        // The signature strings come from the runtime classes of the two arguments, so a null
        // description makes getClass throw before invoke, and commit catches the exception.
        String[] sigs = new String[]{esType.getClass().getName(), esDescr.getClass().getName()};

        MOID serviceMoidCreated = (MOID) serv.invoke(ethHandler, "createEthernetService", args, sigs);
        MOID serviceMoid = null;
        MOIDList qr = serv.queryMBeans(serviceMoidCreated);

        if (qr != null && qr.size() > 0) {
            serviceMoid = (MOID) qr.get(0);
        }

        if (serviceMoid == null) {
            log.error("Unable to find created service:" + serviceMoidCreated);
        }
        return serviceMoid;
    }


    /**
     * Sends the name and two preservation flags in a single setAttributes call; each Boolean maps
     * to enum 1 for true and 2 for false.
     */
    private static void configureServiceAttributes(ManagementServer serv, ESCModelV2 model, MOID serviceMoid) throws Exception {

        String esName = (String) model.getValue("EsName");
        Boolean esCeVlan = (Boolean) model.getValue("EsCeVlanPreservation");
        Boolean esCeCos = (Boolean) model.getValue("EsCeCosPreservation");

        AttributeList serviceAtts = new AttributeList();

        serviceAtts.add("EvcName", esName);
        serviceAtts.add("CeVlanIdPreservation", esCeVlan.booleanValue() ? new AxxEnum(1) : new AxxEnum(2));
        serviceAtts.add("CeVlanCosPreservation", esCeCos.booleanValue() ? new AxxEnum(1) : new AxxEnum(2));
        serv.setAttributes(serviceMoid, serviceAtts);
    }

    /**
     * Adds one row to the service's UniList table, holding the service id and a MOID enum whose
     * constraint contains only this UNI, keyed by its object id. It then asks the RelationService
     * for every child of the service. The returned FCP is the child whose index part starts with
     * the UNI's index followed by a dot. If several children match, the last one wins; if none
     * match, it returns null.
     */
    private static MOID associateUNI(ManagementServer serv, MOID serviceMoid, MOID uni, Integer srvId) throws Exception {
        TableRef uniListRef = (TableRef) serv.getAttribute(serviceMoid, "UniList");
        AxxMBTableMBean uniListTable = (AxxMBTableMBean) MBeanProxy.createInstance(uniListRef.getMoid(), serv);
        AxxMOIDEnumConstraint uniConstr = new AxxMOIDEnumConstraint();
        uniConstr.addValue(uni.getObjectId().getId(), uni, "");

        AxxMOIDEnum selectedUNI = new AxxMOIDEnum(uni.getObjectId().getId(), uniConstr);
        AttributeList newUNI = new AttributeList();
        newUNI.add("ServiceId", srvId);
        newUNI.add("Uni", selectedUNI);

        // The add-row iterator is drained and closed before the relation lookup, so the lookup
        // runs after addRows has fully returned.
        AxxIterator iter = uniListTable.addRows(new AttributeList[]{newUNI});
        closeIterator(iter);

        String uniIdx = MOIDUtil.getIndexPart(uni);
        // figure out whats the ID of the assigned FCP and return it.
        MOID rc = null;

        ServiceLocator sLocator = ServiceLocator.getInstance();
        RelationService relService = (RelationService)
        sLocator.lookup("RelationService", true);
        RelationResult[] res = relService.getReferencedMBeans(
                "*",
                "parent", serviceMoid,
                "child", "*");
        if (res != null) {
            for (int i = 0; i < res.length; i++) {
                String fcpIdx = MOIDUtil.getIndexPart(res[i].getMOID());
                // The trailing dot keeps prefixes apart: UNI index "3" matches FCP index "3.1" but
                // not "31.1".
                if (fcpIdx.startsWith(uniIdx + "."))
                    rc = res[i].getMOID();
            }
        }

        return rc;
    }

    /**
     * Default-mapping settings are collected only for model attributes marked dirty, with per-UNI
     * values read through UNIContextAttributeImpl. New mapping rows are taken from the add map for
     * this UNI. The defaults go to the UNI's CeVlanIdToEVCSettings MBean, and the rows go to its
     * CeVlanIdToEVC table. Any exception is logged and rethrown as AttributesOperationException
     * naming the UNI, so commit handles it. It returns true whenever it returns normally.
     */
    private static boolean applyCeVlanMapping(ManagementServer serv, ESCModelV2 model, MOID uniMoid, Integer serv_id) throws Exception {

        // Applying CE-VLAN settings for the UNI
        try {
            // configure default CE-VLAN to provided service ID if necessary
            AttributeList defSettings = new AttributeList();

            if (model.getAttribute("EsUniDefaultCeVlansEnabled").isDirty()) {
                Boolean def_enabled = (Boolean) ((UNIContextAttributeImpl) model.getAttribute("EsUniDefaultCeVlansEnabled")).getValue(uniMoid);

                defSettings.add("UseDefaultMapping", def_enabled);
            }

            if (model.getAttribute("EsUniDefaultCeVlansServiceId").isDirty()) {
                AxxEnum def_serv_id = (AxxEnum) ((UNIContextAttributeImpl) model.getAttribute("EsUniDefaultCeVlansServiceId")).getValue(uniMoid);

                // check if the chosen service ID is the symbolic 'same as SID' value...
                if (def_serv_id.value() == 9999)
                    def_serv_id = new AxxEnum(serv_id.intValue());

                defSettings.add("DefaultServiceId", def_serv_id);
            }

            // add the new CE-VLAN mappings if any
            ES_CEVlanIdMappingImpl mdlCeVlanTable = (ES_CEVlanIdMappingImpl) model.getAttribute("EsUniCeVlans");
            Map rows = (Map) mdlCeVlanTable.getAddMap().get(uniMoid);

            Iterator<AttributeList> iter = rows.values().iterator();
            ArrayList<AttributeList> toAddHolder = new ArrayList<AttributeList>();

            while (iter.hasNext()) {
                AttributeList next = iter.next();
                Object serv_id_test = next.getValue("ServiceId");
                // Only rows whose ServiceId is an AxxEnum with value -1 are collected, and set()
                // changes the model's own row object; rows with any other ServiceId are not added.
                if (serv_id_test instanceof AxxEnum && ((AxxEnum) serv_id_test).value() == -1) {
                    // if symbolic service reference, replace with real
                    next.set("ServiceId", serv_id);
                    toAddHolder.add(next);
                }
            }

            AttRef uniCeVlanSettingsRef = (AttRef) serv.getAttribute(uniMoid, "CeVlanIdToEVCSettings");

            // Defaults are written only when at least one of the two dirty checks added a value.
            if (defSettings.size() > 0) {
                MOID ceVlan = uniCeVlanSettingsRef.getMoid();
                serv.setAttributes(ceVlan, defSettings);
            }

            TableRef uniCeVlanRef = (TableRef) serv.getAttribute(uniCeVlanSettingsRef.getMoid(), "CeVlanIdToEVC");
            AxxMBTableMBean uniCeVlanTable = (AxxMBTableMBean) MBeanProxy.createInstance(uniCeVlanRef.getMoid(), serv);

            // now also add the new rows
            AttributeList newRows[] = new AttributeList[toAddHolder.size()];
            newRows = toAddHolder.toArray(newRows);

            // addRows is called even when no rows were collected, with a zero-length array.
            AxxIterator row_iter = uniCeVlanTable.addRows(newRows);
            closeIterator(row_iter);

            return true;
        } catch (Exception e) {
            String uni_src = Committable.prettyPrint(uniMoid);
            log.error("Failed to apply CE-VLAN ID to EVC settings for " + uni_src, e);
            throw new AttributesOperationException("Failed to apply CE-VLAN ID to EVC settings for " + uni_src + " - " + e.getMessage());
        }
    }

    /**
     * TRL 1 with zero configured EVCs, or TRL 3, applies a plain bandwidth profile. TRL 2 with
     * zero EVCs, or TRL 4, applies per-CoS profiles. For example, TRL 2 with one configured EVC
     * applies neither and only writes the TRL value.
     */
    private static void setUpTargetRateLimitation(ManagementServer serv, ESCModelV2 model, MOID uni, MOID fcp, AttributeList uniData) throws Exception {
        Integer nof_evcs = (Integer) uniData.getValue("NoOfConfiguredEVCs");
        AxxEnum trl = (AxxEnum) uniData.getValue("TargetRateLimitation");

        boolean apply_bwp_per_cos = false;
        boolean apply_bwp = false;

        if ((trl.value() == 1 && nof_evcs.intValue() == 0) || (trl.value() == 3)) {
            apply_bwp = true;
        } else if ((trl.value() == 2 && nof_evcs.intValue() == 0) ||
                (trl.value() == 4)) {
            apply_bwp_per_cos = true;
        }

        // TRL 1 and 2 are written only on the UNI. Every other value writes 3 of type
        // RATE_LIMITATION_TARGETS_UNI_VALID on the UNI and the selected TRL on the FCP.
        if (trl.value() == 1 || trl.value() == 2) {
            serv.setAttribute(uni, new Attribute("TargetRateLimitation", trl));
        } else // Set the UNI target to 3 and the FCP target to the selected TRL
        {
            AxxEnum uniTrl = new AxxEnum(3, "RATE_LIMITATION_TARGETS_UNI_VALID");
            serv.setAttribute(uni, new Attribute("TargetRateLimitation", uniTrl));

            serv.setAttribute(fcp, new Attribute("TargetRateLimitation", trl));
        }

        if (apply_bwp_per_cos) {
            // The per-CoS target is the UNI for TRL 2 and the FCP for TRL 4. The CoS profile goes
            // under UniCosProfile or EvcCosProfile to match the target.
            MOID target = (trl.value() == 2) ? uni : fcp;

            AttributeList coSAtts = new AttributeList();
            if (trl.value() == 2) {
                coSAtts.set("UniCosProfile", uniData.getValue("CosProfile"));
            } else {
                coSAtts.set("EvcCosProfile", uniData.getValue("CosProfile"));
            }

            serv.setAttributes(target, coSAtts);

            // The CoS profile is written before the per-CoS rows are edited.
            applyBwpPerCos(serv, model, uni, target, trl.value());

        } else if (apply_bwp) {
            // Apply bwp (ingress AND egress if supported).
            applyBwp(serv, model, trl, uniData, uni, fcp);

        }
    }

    /**
     * The profile is applied to the UNI only for TRL 1; otherwise it goes to the FCP. The ingress
     * profile is always applied. Colour-to-priority mapping is added only when the mef_ctp feature
     * is enabled, and the egress profile only when esrelx is enabled. Failures inside these
     * helpers are logged, not thrown.
     */
    private static void applyBwp(ManagementServer serv, ESCModelV2 model, AxxEnum trl, AttributeList uniData, MOID uni, MOID fcp) throws Exception {

        boolean apply_on_uni = (trl.value() == 1);
        MOID target = apply_on_uni ? uni : fcp;

        // First ingress BWP
        AxxStringEnum in_bwp = (AxxStringEnum) uniData.getValue("IngressBandwidthProfile");
        Map<String, ?> in_pp_data = (HashMap<String, ?>) uniData.getValue("IngressPPData");
        String in_att_name = apply_on_uni ? "IngressUniBandwidthProfile" : "IngressEvcBandwidthProfile";
        applyBandwidthProfile(serv, target, in_att_name, in_bwp, in_pp_data);
        if (supportsColourPriorityMapping(model)) {
            AxxStringEnum in_ctp = (AxxStringEnum) uniData.getValue("IngressColourToPriorityMapping");
            applyCtpProfile(serv, target, "IngressColourToPriorityMapping", in_ctp);
        }

        if (supportsEgressRL(model)) {
            AxxStringEnum eg_bwp = (AxxStringEnum) uniData.getValue("EgressBandwidthProfile");
            Map<String, ?> eg_pp_data = (HashMap<String, ?>) uniData.getValue("EgressPPData");
            String eg_att_name = apply_on_uni ? "EgressUniBandwidthProfile" : "EgressEvcBandwidthProfile";
            applyBandwidthProfile(serv, target, eg_att_name, eg_bwp, eg_pp_data);
            if (supportsColourPriorityMapping(model)) {
                AxxStringEnum eg_ctp = (AxxStringEnum) uniData.getValue("EgressColourToPriorityMapping");
                applyCtpProfile(serv, target, "EgressColourToPriorityMapping", eg_ctp);
            }
        }

    }

    /**
     * Reads the target's IngressCosBWPs rows into a map keyed by the CosTypeValues integer, and
     * only for TRL 2 or 4. Each model row for this UNI is matched by the first value of its
     * CosValueGroups, and Bandwidth and ClassOfService are edited on the matching row. After the
     * edits are sent, private profile data is written for each matched row's MOID.
     */
    private static void applyBwpPerCos(ManagementServer serv, ESCModelV2 model, MOID uni, MOID target, int trl) throws Exception {

        ES_BWPCosSettingsImpl bwp_cos = (ES_BWPCosSettingsImpl) model.getAttribute("EsUNI_BWP_COS");

        Map model_rows = (Map) bwp_cos.getAddMap().get(uni);

        // Get the rows that already exist, keyed by CoS type value
        AxxMBTableMBean in_bwpCosTable = null;
        Map<Integer, MoAttributeList> neDataHolder = new HashMap<Integer, MoAttributeList>();

        if (trl == 2 || trl == 4)
        {
            TableRef cosTblRef = (TableRef) serv.getAttribute(target, "IngressCosBWPs");
            in_bwpCosTable = (AxxMBTableMBean) MBeanProxy
                    .createInstance(cosTblRef.getMoid(), serv);

            AxxIterator in_bwpCosRows = in_bwpCosTable.getRowIterator(null);
            while (in_bwpCosRows.hasNext()) {
                Object[] next_n = in_bwpCosRows.next_n(10);
                for (int i = 0; i < next_n.length; i++) {
                    MoAttributeList next = (MoAttributeList) next_n[i];

                    AxxInteger cosValueType = (AxxInteger) next.getValue("CosTypeValues");
                    // If two existing rows have the same CosTypeValues value, the later row
                    // replaces the earlier one in the map.
                    neDataHolder.put(cosValueType.value(), next);
                }
            }
            in_bwpCosRows.close();
        }
        // Now edit the rows
        List<MoAttributeList> editRowHolder = new ArrayList<MoAttributeList>();

        Iterator<AttributeList> iter = model_rows.values().iterator();
        String attId = "CosTypeValues";
        while (iter.hasNext()) {	// for every model row

            AttributeList row = iter.next();
            // now that we have both the data and the rows, parse and set the attributes
            CosValueGroups ctv = (CosValueGroups) row.getValue(attId);
            int[] value = ctv.getValue();

            // Only the first group value is the key; a model row with groups {3, 5} is matched to
            // the existing row keyed 3.
            MoAttributeList neRow = neDataHolder.get(value[0]);
            if (neRow == null)
                continue;
            MoAttributeList editRow = new MoAttributeList(neRow.getMOID());

            AxxStringEnum bwp = (AxxStringEnum) row.getValue("IngressBandwidthProfile");
            AxxEnum cosLevel = (AxxEnum) row.getValue("CoSLevel");

            editRow.add("Bandwidth", bwp);
            editRow.add("ClassOfService", cosLevel);

            editRowHolder.add(editRow);
        }

        // When the table was not read, or nothing matched, neither the edits nor the private
        // profile data are sent.
        if (editRowHolder.size() > 0 && in_bwpCosTable != null) {
            MoAttributeList[] attLists = new MoAttributeList[editRowHolder.size()];
            attLists = editRowHolder.toArray(attLists);
            AxxIterator iter2 = in_bwpCosTable.editRows(attLists);

            closeIterator(iter2);

            // Now set the private BWP data
            Iterator<AttributeList> iter1 = model_rows.values().iterator();

            // Second pass over the same model rows, run after the edits are sent; rows without a
            // match are skipped again.
            while (iter1.hasNext()) {	// for every model row

                AttributeList row = iter1.next();
                AxxStringEnum in_bwp = (AxxStringEnum) row.getValue("IngressBandwidthProfile");
                Map in_pp_data = (HashMap) row.getValue("IngressPPData");

                CosValueGroups ctv = (CosValueGroups) row.getValue("CosTypeValues");
                int[] value = ctv.getValue();

                MoAttributeList neRow = neDataHolder.get(value[0]);

                if (neRow != null)
                    applyPrivateBandwidthProfilePerCosType(serv, neRow.getMOID(), in_bwp, in_pp_data);

            }
        }
    }

    /**
     * Acts only when the profile value equals the literal "zzzz". It then follows the row's
     * IngressBWPLink and writes the filtered pp_data to it. CouplingFlag is kept only when it is
     * non-null and not 999, and null values are dropped. RedAdmission is removed before the write.
     * Unlike applyBandwidthProfile, it does not write the profile attribute itself, and any
     * exception is logged and swallowed.
     */
    private static void applyPrivateBandwidthProfilePerCosType(ManagementServer serv, MOID target, AxxStringEnum bwp, Map pp_data) {
        try {
            if ("zzzz".equals(bwp.value())) {

                AttRef pbwpRef = (AttRef) serv.getAttribute(target, "IngressBWPLink");

                AttributeList pbwpData = new AttributeList();

                Iterator data_keys_iter = pp_data.keySet().iterator();

                while (data_keys_iter.hasNext()) {
                    String key = (String) data_keys_iter.next();
                    boolean add = true;

                    if (key.equals("CouplingFlag")) {
                        AxxEnum cf_val = (AxxEnum) pp_data.get(key);
                        add = cf_val != null && cf_val.value() != 999;
                    }

                    if (add) {
                        Object tst = pp_data.get(key);
                        if (tst != null)
                            pbwpData.add(key, pp_data.get(key));
                        else if (!key.equals("CouplingFlag") && !key.equals("RedAdmission"))
                            log.warn("Private BWP:Value was null for '" + key + "'");
                    }
                }

                // RedAdmission is stripped after the filter loop, so it is never sent even when
                // the loop added it.
                pbwpData.removeAttribute("RedAdmission");

                serv.setAttributes(pbwpRef.getMoid(), pbwpData);
            }
        } catch (Exception e) {
            log.error("applyPrivateBandwidthProfilePerCosType", e);
        }
    }

    /**
     * Handles three cases. A profile value of "zzzz" sets the attribute, follows the link, and
     * writes the filtered pp_data. A value of "0" writes nothing. Any other value writes the
     * attribute only. Outer exceptions are logged and swallowed, so commit carries on.
     */
    private static void applyBandwidthProfile(ManagementServer serv, MOID target, String att_name, AxxStringEnum bwp, Map pp_data) {
        try {
            if ("zzzz".equals(bwp.value())) {
                serv.setAttribute(target, new Attribute(att_name, bwp));

                // The link attribute follows the name prefix: "IngressUniBandwidthProfile" uses
                // IngressBWPLink, and "EgressEvcBandwidthProfile" uses EgressBWPLink.
                String linkAtt = att_name.startsWith("Ingress") ? "IngressBWPLink" : "EgressBWPLink";
                AttRef pbwpRef = (AttRef) serv.getAttribute(target, linkAtt);

                AttributeList pbwpData = new AttributeList();

                Iterator data_keys_iter = pp_data.keySet().iterator();

                while (data_keys_iter.hasNext()) {
                    String key = (String) data_keys_iter.next();
                    boolean add = true;

                    // CouplingFlag is the one key with an extra check: it is dropped when null or
                    // equal to 999, so it never reaches the null warning.
                    if (key.equals("CouplingFlag")) {
                        AxxEnum cf_val = (AxxEnum) pp_data.get(key);
                        add = cf_val != null && cf_val.value() != 999;
                    }

                    if (add) {
                        Object tst = pp_data.get(key);
                        if (tst != null)
                            pbwpData.add(key, pp_data.get(key));
                        else if (!key.equals("CouplingFlag") && !key.equals("RedAdmission"))
                            log.warn("Private BWP:Value was null for '" + key + "'");
                    }
                }

                try {
                    pbwpData.removeAttribute("RedAdmission");

                    serv.setAttributes(pbwpRef.getMoid(), pbwpData);
                } catch (Exception e) {
                    log.error("applyBandwidthProfile. Setting of private BWP values failed.", e);
                    // If the private data write fails, the profile attribute is reset to "0", the
                    // same value the last branch skips.
                    AxxStringEnum none_val = new AxxStringEnum("0", "dummy");
                    serv.setAttribute(target, new Attribute(att_name, none_val));
                }


            } else if (!bwp.value().equals("0"))
                serv.setAttribute(target, new Attribute(att_name, bwp));
        } catch (Exception e) {
            e.printStackTrace();
            log.error("applyBandwidthProfile", e);
        }
    }

    /**
     * A single attribute write whose failure is only logged, so a missing colour-to-priority
     * mapping does not stop the commit.
     */
    private static void applyCtpProfile(ManagementServer serv, MOID target, String att_name, AxxStringEnum ctp) {
        try {
            serv.setAttribute(target, new Attribute(att_name, ctp));
        } catch (Exception e) {
            log.error("applyCtpProfile", e);
        }
    }

    /**
     * Drains the remaining batches of ten, discarding them, and then closes the iterator. It is
     * used after addRows and editRows, whose results are not read.
     */
    private static void closeIterator(AxxIterator iter) {
        while (iter.hasNext())
            iter.next_n(10);
        iter.close();
    }

    /**
     * Each call sends one new FeedbackAttributes with progress and operation text; reusing a
     * registered MOID updates that entry.
     */
    private static void reportProgress(IMultiStatusFeedback fb, MOID fbm, int prgr, String op) {
        FeedbackAttributes fatts = new FeedbackAttributes();
        fatts.setProgress(prgr);
        fatts.setOperation(op);
        fb.updateFeedback(fbm, fatts);
    }

    /**
     * Maps position (iter, step) linearly onto min..max, truncating the division. For example,
     * iter 0, step 4, one UNI and eight steps give 75*4/8 = 37, so the result is 57. total_iters
     * must be non-zero, which commit ensures by calling it only when nofUNIs > 0.
     */
    private static int calcProgress(int iter, int step, int total_iters, int total_steps, int min, int max) {
        int range = max - min;
        long total = total_iters * total_steps;
        long curr = (long) iter * total_steps + step;

        int progr = (int) (range * curr / total);

        return min + progr;
    }

    /**
     * Egress rate limitation depends on the model's "esrelx" feature flag.
     */
    private static boolean supportsEgressRL(ESCModelV2 model)
    {
        return model.isFeatureEnabled("esrelx");
    }

    /**
     * Colour-to-priority mapping depends on the model's "mef_ctp" feature flag.
     */
    private static boolean supportsColourPriorityMapping(ESCModelV2 model)
    {
        return model.isFeatureEnabled("mef_ctp");
    }



}
