package no.dravivio.bs.esc.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.feedback.BasicMultiStatusFeedback;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

/**
 * Commits an Ethernet service model. It creates the service, then sets up each selected UNI and
 * reports progress for every step through multi-status feedback.
 */
public class ESCommit {

	private static Logger log = Logger.getLogger();

	/**
	 * Creates an Ethernet service from the model and associates and configures the selected UNIs.
	 * 
	 * @param currModel the model to operate on
	 * @param fb the appropriate interface to give feedback on
	 * @return TRUE if the service was set up or a requested rollback succeeded, FALSE otherwise
	 * @throws ApplicationException
	 * @throws EnvironmentException if a run-time environment error occurs (missing service etc.)
	 */
	public static boolean commit(ESCModelV1 currModel, IMultiStatusFeedback fb) throws ApplicationException, EnvironmentException {

		String CURRENT_OPERATION = "CURRENT_OPERATION";
		String CURRENT_FIX_HINT = "CURRENT_FIX_HINT";

		String STATUS_CLASS = "no.dravivio.im.common.feedback.OverallFeedback";

		MOID MOID_OVERALL_STATUS = new MOID(STATUS_CLASS, "Overall status", new RID("DBResource"));

		MOID MOID_ES_CREATE = new MOID(STATUS_CLASS, "Service configuration", new RID("DBResource"));

		// Starts empty so that the catch block can still loop over it when the failure happens
		// before the UNI entries are registered.
		MOID[] MOID_ES_UNILIST = new MOID[0];

		ManagementServer serv = currModel.getManagementServer();
		// Stays null if the failure comes before or during service creation, and is passed to
		// performRollback unchanged.
		MOID serviceMoid = null;

		try {

			currModel.getAttribute("EsName").setDirty(false);
			/*
			 * Prepare for new service:
			 */
			ArrayList allUNIHolder = new ArrayList();
			UNISelectionTableImpl selected = (UNISelectionTableImpl) currModel.getAttribute("EsSelectedUnis");

			// All selected rows are read up front, ten per batch, because the list is walked
			// twice. The first pass registers feedback entries and the second configures each UNI.
			AxxIterator rows = (AxxIterator) selected.getValue();
			while (rows.hasNext()) {
				Object[] next_n = rows.next_n(10);
				for (int i = 0; i < next_n.length; i++) {
					AttributeList next = (AttributeList) next_n[i];
					allUNIHolder.add(next);
				}
			}
			rows.close();

			fb.registerFeedback(MOID_OVERALL_STATUS, new String[] {"Setting up service"});
			fb.registerFeedback(MOID_ES_CREATE, new String[] {""});

			// Entry i belongs to row i of allUNIHolder, and the configuration loop relies on that
			// index match.
			MOID_ES_UNILIST = new MOID[allUNIHolder.size()];
			for (int i = 0; i < allUNIHolder.size(); i++) {
				AttributeList nextUniData = (AttributeList) allUNIHolder.get(i);
				AxxAttributeListEnum uniEnum = (AxxAttributeListEnum) nextUniData.getValue("UNI");
				AttributeList uniData = (AttributeList) uniEnum.getLabel();
				MOID cUNI = (MOID) uniData.getValue("Id");
				String fb_text = "Associate " + Committable.prettyPrint(cUNI);
				MOID_ES_UNILIST[i] = new MOID(STATUS_CLASS, fb_text, new RID("DBResource"));
				fb.registerFeedback(MOID_ES_UNILIST[i], new String[] {""});
			}

			reportProgress(fb, MOID_OVERALL_STATUS, 5, "Creating service");
			reportProgress(fb, MOID_ES_CREATE, 10, "Creating service instance");
			serviceMoid = createService(serv, currModel);
			reportProgress(fb, MOID_ES_CREATE, 60, "Configuring basic parameters");
			configureServiceAttributes(serv, currModel, serviceMoid);
			reportProgress(fb, MOID_ES_CREATE, 100, "Completed");

			// Service ID needed in following steps:
			Integer srvId = new Integer(MOIDUtil.parseIntIndexAt(serviceMoid, 1));

			int nofUNIs = allUNIHolder.size();
			// Skipping the loop when there are no UNIs also keeps calcProgress from dividing by
			// zero.
			if (nofUNIs > 0) {

				int nofSteps = 5; // <-- Used in reporting progress
				// UNI setup is spread over 20 to 95 percent of the overall progress. Service
				// creation reports below that range.
				int min_prgr = 20;
				int max_prgr = 95;

				for (int i = 0; i < allUNIHolder.size(); i++) {
					int step = 0;
					AttributeList nextUniData = (AttributeList) allUNIHolder.get(i);
					AxxAttributeListEnum uniEnum = (AxxAttributeListEnum) nextUniData.getValue("UNI");
					AttributeList uniData = (AttributeList) uniEnum.getLabel();
					MOID cUNI = (MOID) uniData.getValue("Id");

					String OVERALL_TXT = "Setting up " + Committable.prettyPrint(cUNI);
					int OVERALL_PRGR = calcProgress(i, step, nofUNIs, nofSteps, min_prgr, max_prgr);
					reportProgress(fb, MOID_OVERALL_STATUS, OVERALL_PRGR, OVERALL_TXT);

					MOID uni_fb = MOID_ES_UNILIST[i];
					reportProgress(fb, uni_fb, step * 100 / nofSteps, "configuring CE-VLAN ID to EVC mapping");
					applyCeVlanMapping(serv, currModel, cUNI, srvId);
					// The post-increment passes the step just run to calcProgress and leaves step
					// at the next value for the per-UNI text. The per-UNI progress therefore goes
					// 0, 20, 40, 60, 80 and then 100.
					reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);

					reportProgress(fb, uni_fb, step * 100 / nofSteps, "associate to service");
					// The TRL, encapsulation and L2CP steps need the FCP returned here, so
					// association has to come before them. The FCP can be null when no matching
					// child is found.
					MOID cFCP = associateUNI(serv, serviceMoid, cUNI, srvId);
					reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);

					reportProgress(fb, uni_fb, step * 100 / nofSteps, "configuring TRL settings");
					setUpTargetRateLimitation(serv, currModel, cUNI, cFCP, nextUniData);
					reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);

					reportProgress(fb, uni_fb, step * 100 / nofSteps, "configuring FCP encapsualtion");
					applyFCPEncapsulation(serv, cFCP, nextUniData);
					reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);

					reportProgress(fb, uni_fb, step * 100 / nofSteps, "configuring FCP L2CP");
					applyFCPL2CP(serv, currModel, cUNI, cFCP);
					reportProgress(fb, MOID_OVERALL_STATUS, calcProgress(i, step++, nofUNIs, nofSteps, min_prgr, max_prgr), OVERALL_TXT);

					reportProgress(fb, uni_fb, 100, "Completed");
				}

			}

			reportProgress(fb, MOID_OVERALL_STATUS, 100, "Completed");

			return true;
		} catch (Exception t) {
			/*
			 * Catch all unexpected errors. If succesfully created the service object now exists on
			 * db.
			 */
			log.error("Unexpected failure", t);

			reportProgress(fb, MOID_OVERALL_STATUS, -666, "Unexpected error - see log for more information");

			int action = fb.requestErrorHandling(currModel.getEthernetServicesHandler(), 7,
					CURRENT_OPERATION, CURRENT_FIX_HINT, t, BasicMultiStatusFeedback.OPT_ROLLBACK_RETRY_CONTINUE);

			boolean rollbackStatus = false;

			// Only action 1 rolls back. Every other answer returns false and leaves the service
			// created so far in place.
			switch (action) {
				case 1:
					reportProgress(fb, MOID_OVERALL_STATUS, -66, "Rollback initiated");
					reportProgress(fb, MOID_ES_CREATE, -1024, "Cancelled");
					for (int i = 0; i < MOID_ES_UNILIST.length; i++) {
						reportProgress(fb, MOID_ES_UNILIST[i], -1024, "Cancelled");
					}

					rollbackStatus = performRollback(currModel, fb, MOID_OVERALL_STATUS, serviceMoid);

					if (rollbackStatus) {
						reportProgress(fb, MOID_OVERALL_STATUS, 100, "Rollback performed");
					} else {
						reportProgress(fb, MOID_OVERALL_STATUS, -666, "Rollback failed. Check log for details!");
					}
					break;
				case 2:
				case 3:
				default:
					return false;
			}

			// This is true only when the requested rollback succeeded.
			return rollbackStatus;
		}
	}

	/**
	 * Deletes the created service from the handler's service view table. Any failure is logged and
	 * false is returned.
	 */
	private static boolean performRollback(ESCModelV1 currModel, IMultiStatusFeedback fb, MOID overall, MOID esMoid) {

		MOID MOID_ROLLBACK = new MOID("no.dravivio.im.common.feedback.OverallFeedback", "Rollback", new RID("DBResource"));
		fb.registerFeedback(MOID_ROLLBACK, new String[] {"Rollback operation"});

		// The overall entry is moved back to 10 before the rollback runs.
		reportProgress(fb, overall, 10, "Cancelled - Rollback initiated");
		reportProgress(fb, MOID_ROLLBACK, 10, "Rollback operation");

		try {
			ManagementServer serv = currModel.getManagementServer();
			MOID ethHandler = currModel.getEthernetServicesHandler();
			// delete created EVC
			TableRef esViewRef = (TableRef) serv.getAttribute(ethHandler, "EthernetServiceView");

			AxxMBTableMBean esViewTable = (AxxMBTableMBean) MBeanProxy.createInstance(esViewRef.getMoid(), serv);

			// Only the service row is deleted here; settings already written on UNIs are not
			// touched.
			esViewTable.deleteRow(esMoid);
		} catch (Exception e) {
			log.error("Unexpected failure during rollback", e);
			reportProgress(fb, MOID_ROLLBACK, -666, "Rollback failed!");
			return false;
		}

		reportProgress(fb, MOID_ROLLBACK, 100, "Rollback performed");
		return true;
	}

	/**
	 * Creates a new Service based on the type and description in the model
	 * 
	 * @param serv Server to do operations on
	 * @param currModel The current model to get data from
	 * @return moid of new Evc, or null if it could not be found after creation
	 * @throws Exception
	 */
	private static MOID createService(ManagementServer serv, ESCModelV1 currModel) throws Exception {
		/*
		 * Create Svc object and get name and service ID
		 */
		AxxEnum esType = (AxxEnum) currModel.getValue("EsType");
		String esDescr = (String) currModel.getValue("EsDescription");

		MOID ethHandler = currModel.getEthernetServicesHandler();

		Object[] args = {esType, esDescr};
		// The signature is built from the runtime classes of the arguments, so neither EsType nor
		// EsDescription may be null.
		String[] sigs = {esType.getClass().getName(), esDescr.getClass().getName()};

		MOID serviceMoidCreated = (MOID) serv.invoke(ethHandler, "createEthernetService", args, sigs);

		MOID serviceMoid = null;

		// The created MOID is looked up again and the first match is used. When nothing matches,
		// the failure is logged and null is returned.
		MOIDList qr = serv.queryMBeans(serviceMoidCreated);
		if ((qr != null) && (qr.size() > 0)) {
			serviceMoid = qr.getMOID(0);
		}

		if (serviceMoid == null) {
			log.error("Unable to find created service:" + serviceMoidCreated);
		}
		return serviceMoid;
	}

	private static void configureServiceAttributes(ManagementServer serv, ESCModelV1 currModel, MOID serviceMoid) throws Exception {
		String esName = (String) currModel.getValue("EsName");
		Boolean esCeVlan = (Boolean) currModel.getValue("EsCeVlanPreservation");
		Boolean esCeCos = (Boolean) currModel.getValue("EsCeCosPreservation");

		AttributeList serviceAtts = new AttributeList();
		serviceAtts.add("EvcName", esName);
		// true maps to enum value 1 and false to 2. A null Boolean from the model throws here.
		serviceAtts.add("CeVlanIdPreservation", esCeVlan.booleanValue() ? new AxxEnum(1) : new AxxEnum(
				2));
		serviceAtts.add("CeVlanCosPreservation", esCeCos.booleanValue() ? new AxxEnum(1) : new AxxEnum(
				2));

		serv.setAttributes(serviceMoid, serviceAtts);
	}

	/**
	 * Assigns the UNI 'uni' to the EVC specified by moid 'serviceMoid' by adding a row for this
	 * UNI to the service's UNI list.
	 * 
	 * @param serv The server on which the operations are to be performed
	 * @param serviceMoid MOID of existing EVC to add FCP to
	 * @param uni the Moid of the UNI to add
	 * @param srvId the service ID of the EVC to add UNI to
	 * @return MOID of the new FCP, or null if not found
	 */
	private static MOID associateUNI(ManagementServer serv, MOID serviceMoid, MOID uni, Integer srvId) throws Exception {
		TableRef uniListRef = (TableRef) serv.getAttribute(serviceMoid, "UniList");
		AxxMBTableMBean uniListTable = (AxxMBTableMBean) MBeanProxy.createInstance(uniListRef.getMoid(), serv);

		// Create enum for uniRO
		AxxMOIDEnumConstraint uniConstr = new AxxMOIDEnumConstraint();
		// A constraint holding only this UNI makes the enum valid for exactly that value.
		uniConstr.addValue(uni.getObjectId().getId(), uni, "");
		AxxMOIDEnum selectedUNI = new AxxMOIDEnum(uni.getObjectId().getId(), uniConstr);

		// Put data in AttributeList.

		AttributeList newUNI = new AttributeList();

		newUNI.add("ServiceId", srvId);
		newUNI.add("Uni", selectedUNI);

		// The returned iterator is drained and closed even though its rows are not used.
		AxxIterator iter = uniListTable.addRows(new AttributeList[] {newUNI});

		closeIterator(iter);

		// ** get and return MOID of new FCP ***:
		String uniIdx = MOIDUtil.getIndexPart(uni);
		MOID rc = null;

		ServiceLocator sLocator = ServiceLocator.getInstance();
		RelationService relService = (RelationService) sLocator.lookup("RelationService", true);
		RelationResult[] res = relService.getReferencedMBeans("*", "parent", serviceMoid, "child", "*");
		if (res != null) {
			// find fcp by index (separator index)
			String fcpIdx;
			// The FCP is the child of the service whose index starts with the UNI's index and a
			// dot. If several children match, the last one in result order is returned.
			for (int i = 0; i < res.length; i++) {
				fcpIdx = MOIDUtil.getIndexPart(res[i].getMOID());
				if (fcpIdx.startsWith(uniIdx + ".")) {
					rc = res[i].getMOID();
				}
			}
		}

		return rc;
	}

	/**
	 * Apply CE-VLAN ID to EVC Mapping for a specific UNI
	 * 
	 * @param serv
	 * @param model
	 * @param uniMoid
	 * @param serv_id
	 * @return always true; failures are logged
	 */
	private static boolean applyCeVlanMapping(ManagementServer serv, ESCModelV1 model, MOID uniMoid, Integer serv_id) {

		try {

			AttributeList defSettings = new AttributeList();

			// Only default settings the user changed are sent. The settings object is written only
			// when at least one of them is present.
			if (model.getAttribute("EsUniDefaultCeVlansEnabled").isDirty()) {
				defSettings.add("UseDefaultMapping", model
						.getValue("EsUniDefaultCeVlansEnabled"));
			}

			if (model.getAttribute("EsUniDefaultCeVlansServiceId").isDirty()) {
				AxxEnum def_serv_id = (AxxEnum) model.getValue("EsUniDefaultCeVlansServiceId");
				// View model may store NEW_SERVICE_ID as a normal ID value.
				if (def_serv_id.value() == 9999) {
					def_serv_id = new AxxEnum(serv_id.intValue());
				}
				defSettings.add("DefaultServiceId", def_serv_id);
			}

			ES_CEVlanIdMappingImpl mdlCeVlanTable = (ES_CEVlanIdMappingImpl) model
					.getAttribute("EsUniCeVlans");
			// Any exception in this method is logged and swallowed, so commit carries on with the
			// next step. No cached rows for this UNI means no rows to add.
			HashMap rows = (HashMap) mdlCeVlanTable.getAddMap().get(uniMoid);
			if (rows == null) rows = new HashMap();
			Iterator iter = rows.values().iterator();

			ArrayList toAddHolder = new ArrayList();

			while (iter.hasNext()) {
				AttributeList next = (AttributeList) iter.next();
				// we allow a special service-ID -1 at add (in cache) -if so, update/replace.
				Object serv_id_test = next.getValue("ServiceId");
				if (serv_id_test instanceof AxxEnum) {
					AxxEnum sel_serv_id = (AxxEnum) serv_id_test;
					// Only cached rows with service ID -1 are added, after their ID is replaced by
					// this service's ID. Rows with other IDs are not added.
					if (sel_serv_id.value() == -1) {
						next.set("ServiceId", serv_id);
						toAddHolder.add(next);
					}
				}
			}

			AttRef uniCeVlanSettingsRef = (AttRef) serv.getAttribute(uniMoid, "CeVlanIdToEVCSettings");

			if (defSettings.size() > 0) {
				// Set default mapping Flag and default mapping Service ID
				serv.setAttributes(uniCeVlanSettingsRef.getMoid(), defSettings);
			}

			// Add new CE-VLANs
			TableRef uniCeVlanRef = (TableRef) serv.getAttribute(uniCeVlanSettingsRef.getMoid(), "CeVlanIdToEVC");

			AxxMBTableMBean uniCeVlanTable = (AxxMBTableMBean) MBeanProxy.createInstance(uniCeVlanRef.getMoid(), serv);

			AttributeList[] newRows = new AttributeList[toAddHolder.size()];
			newRows = (AttributeList[]) toAddHolder.toArray(newRows);

			AxxIterator row_iter = uniCeVlanTable.addRows(newRows);

			closeIterator(row_iter);

		} catch (Exception e) {
			String uni_src = Committable.prettyPrint(uniMoid);
			log.error("Failed to apply CE-VLAN ID to EVC settings for " + uni_src, e);
		}

		return true;
	}

	/**
	 * Configure necessary attributes on the selected UNI.
	 * 
	 * @param serv
	 * @param model - we have to come back here (currently) to find out about supported and enabled
	 *            features
	 * @param uni
	 * @param fcp
	 * @param uniData
	 * @throws Exception
	 */
	private static void setUpTargetRateLimitation(ManagementServer serv, ESCModelV1 model, MOID uni, MOID fcp, AttributeList uniData)
			throws Exception {
		Integer nof_evcs = (Integer) uniData.getValue("NoOfConfiguredEVCs");
		AxxEnum trl = (AxxEnum) uniData.getValue("TargetRateLimitation");
		AttributeList uniCoSAtts = new AttributeList();

		boolean apply_bwp_per_cos = false;
		boolean apply_bwp = false;

		// Always set BWP if TRL set to '3' or '4' values.
		if (((trl.value() == 1) && (nof_evcs.intValue() == 0)) || (trl.value() == 3)) {
			apply_bwp = true;
			// Set CoS values at UNI level if uni has no evcs.
		} else if (((trl.value() == 2) && (nof_evcs.intValue() == 0)) || (trl.value() == 4)) {
			if (nof_evcs.intValue() == 0) {
				uniCoSAtts.set("CosType", uniData.getValue("CosType"));
				uniCoSAtts.set("UniCosProfile", uniData.getValue("CosProfile"));
			}
			apply_bwp_per_cos = true;
		}

		// Always set trl itself on UNI
		serv.setAttribute(uni, new Attribute("TargetRateLimitation", trl));

		if (uniCoSAtts.size() > 0) {
			serv.setAttributes(uni, uniCoSAtts);
		}

		if (apply_bwp_per_cos) {
			// TRL 2 applies the per-CoS profiles on the UNI, and TRL 4 applies them on the FCP.
			MOID target = (trl.value() == 2) ? uni : fcp;
			applyBwpPerCos(serv, model, uni, target);
		} else if (apply_bwp) {
			applyBwp(serv, model, trl, uniData, uni, fcp);
		}
	}

	/**
	 * Applies the bandwidth profiles (and colour to priority mappings, if supported) on the UNI
	 * when TRL is 1, otherwise on the FCP.
	 */
	private static void applyBwp(ManagementServer serv, ESCModelV1 model, AxxEnum trl, AttributeList uniData, MOID uni, MOID fcp)
			throws Exception {

		boolean apply_on_uni = (trl.value() == 1);
		// TRL 1 targets the UNI and uses its Uni attribute names. Any other value targets the FCP
		// and uses its Evc attribute names.
		MOID target = (apply_on_uni ? uni : fcp);

		// Standard BWP
		AxxStringEnum in_bwp = (AxxStringEnum) uniData.getValue("IngressBandwidthProfile");
		HashMap in_pp_data = (HashMap) uniData.getValue("IngressPPData");
		String in_att_name = apply_on_uni ? "IngressUniBandwidthProfile" : "IngressEvcBandwidthProfile";
		applyBandwidthProfile(serv, target, in_att_name, in_bwp, in_pp_data);

		// Colour to prio map if required by model:
		if (supportsColourPriorityMapping(model)) {
			AxxStringEnum in_ctp = (AxxStringEnum) uniData.getValue("IngressColourToPriorityMapping");
			applyCtpProfile(serv, target, "IngressColourToPriorityMapping", in_ctp);
		}

		// Egress profiles are applied only when the egress feature is enabled. Colour-to-priority
		// mappings additionally need their own feature.
		if (supportsEgressRL(model)) {

			AxxStringEnum eg_bwp = (AxxStringEnum) uniData.getValue("EgressBandwidthProfile");
			HashMap eg_pp_data = (HashMap) uniData.getValue("EgressPPData");
			String eg_att_name = apply_on_uni ? "EgressUniBandwidthProfile"
					: "EgressEvcBandwidthProfile";
			applyBandwidthProfile(serv, target, eg_att_name, eg_bwp, eg_pp_data);

			if (supportsColourPriorityMapping(model)) {
				AxxStringEnum eg_ctp = (AxxStringEnum) uniData.getValue("EgressColourToPriorityMapping");
				applyCtpProfile(serv, target, "EgressColourToPriorityMapping", eg_ctp);
			}
		}
	}

	/**
	 * Applies the per-CoS bandwidth profiles of the UNI on the CoS-BWP tables of 'target'.
	 * 
	 * @param serv
	 * @param model
	 * @param uni
	 * @param target
	 */
	private static void applyBwpPerCos(ManagementServer serv, ESCModelV1 model, MOID uni, MOID target) throws Exception {

		ES_BWPCosSettingsImpl bwp_cos = (ES_BWPCosSettingsImpl) model.getAttribute("EsUNI_BWP_COS");
		HashMap model_rows = (HashMap) bwp_cos.getAddMap().get(uni);
		// Remodel to prevent several iterations
		HashMap remodelled_model = new HashMap();
		Iterator iter = model_rows.values().iterator();
		while (iter.hasNext()) {
			AttributeList next_mdl_row = (AttributeList) iter.next();
			// The key is the direction label followed by the CoS values. It only matches the
			// lookups below if the label is exactly "ingress" or "egress". If two model rows share
			// a key, only the later one is kept.
			String key = ((AxxEnum) next_mdl_row.getValue("Direction")).getLabel();
			key += next_mdl_row.getValue("CosTypeValues");
			remodelled_model.put(key, next_mdl_row);
		}

		// Get reference and ROWs of Ingress CoS-BWP table:
		TableRef in_bwpCosRef = (TableRef) serv.getAttribute(target, "IngressCosBWPs");
		AxxMBTableMBean in_bwpCosTable = (AxxMBTableMBean) MBeanProxy.createInstance(in_bwpCosRef.getMoid(), serv);
		AxxIterator in_bwpCosRows = in_bwpCosTable.getRowIterator(new String[] {"CosTypeValues"});

		// Merge CoS -MOID and model data:
		while (in_bwpCosRows.hasNext()) {
			// Table rows are read 25 per batch. A model row without a matching table row gets no
			// Id from this loop.
			Object[] next_n = in_bwpCosRows.next_n(25);
			for (int i = 0; i < next_n.length; i++) {
				MoAttributeList next = (MoAttributeList) next_n[i];
				String key = "ingress" + next.getValue("CosTypeValues");
				AttributeList mdl_row = (AttributeList) remodelled_model.get(key);
				if (mdl_row != null) {
					mdl_row.set("Id", next.getMOID());
				}
			}
		}
		in_bwpCosRows.close();

		// Get reference and ROWs of Egress COS-BWP table:
		TableRef eg_bwpCosRef = (TableRef) serv.getAttribute(target, "EgressCosBWPs");
		AxxMBTableMBean eg_bwpCosTable = (AxxMBTableMBean) MBeanProxy.createInstance(eg_bwpCosRef.getMoid(), serv);
		AxxIterator eg_bwpCosRows = eg_bwpCosTable.getRowIterator(new String[] {"CosTypeValues"});

		// Merge CoS -MOID and model data:
		while (eg_bwpCosRows.hasNext()) {
			Object[] next_n = eg_bwpCosRows.next_n(25);
			for (int i = 0; i < next_n.length; i++) {
				MoAttributeList next = (MoAttributeList) next_n[i];
				String key = "egress" + next.getValue("CosTypeValues");
				AttributeList mdl_row = (AttributeList) remodelled_model.get(key);
				if (mdl_row != null) {
					mdl_row.set("Id", next.getMOID());
				}
			}
		}
		eg_bwpCosRows.close();

		/*
		 * Apply BWPs on CoSs:
		 */
		AttributeList[] applyAtts = new AttributeList[remodelled_model.size()];
		applyAtts = (AttributeList[]) remodelled_model.values().toArray(applyAtts);
		for (int i = 0; i < applyAtts.length; i++) {
			MOID cos_target = (MOID) applyAtts[i].getValue("Id");
			AxxStringEnum bwp = (AxxStringEnum) applyAtts[i].getValue("Bandwidth");
			HashMap pp_data = (HashMap) applyAtts[i].getValue("PPData");
			applyBandwidthProfile(serv, cos_target, "Bandwidth", bwp, pp_data);

			if (supportsColourPriorityMapping(model)) {
				AxxStringEnum ctp = (AxxStringEnum) applyAtts[i].getValue("ColourToPriorityMapping");
				applyCtpProfile(serv, cos_target, "ColourToPriorityMapping", ctp);
			}
		}
	}

	private static void applyBandwidthProfile(ManagementServer serv, MOID target, String att_name, AxxStringEnum bwp, HashMap pp_data) {

		// Failures are logged and not rethrown, so a failed profile does not stop the commit.
		try {
			// Private profile: its values are also written through the BWP link
			if ("zzzz".equals(bwp.value())) {
				serv.setAttribute(target, new Attribute(att_name, bwp));
				String linkAtt = att_name.startsWith("Ingress") ? "IngressBWPLink"
						: "EgressBWPLink";
				AttRef pbwpRef = (AttRef) serv.getAttribute(target, linkAtt);
				AttributeList pbwpData = new AttributeList();
				Iterator data_keys_iter = pp_data.keySet().iterator();
				while (data_keys_iter.hasNext()) {
					String key = (String) data_keys_iter.next();
					boolean add = true;
					// A CouplingFlag that is null or 999 is left out. Null CouplingFlag or
					// RedAdmission values are left out silently; other null values are left out
					// with a warning.
					if (key.equals("CouplingFlag")) {
						AxxEnum cf_val = (AxxEnum) pp_data.get(key);
						add = ((cf_val != null) && (cf_val.value() != 999));
					}
					if (add) {
						Object tst = pp_data.get(key);
						if (tst != null) {
							pbwpData.add(key, pp_data.get(key));
						} else if (!(key.equals("CouplingFlag") || key.equals("RedAdmission"))) {
							log.warn("Private BWP:Value was null for '" + key + "'");
						}
					}
				} // while

				try {
					serv.setAttributes(pbwpRef.getMoid(), pbwpData);
				} catch (Exception e) {
					log.error("applyBandwidthProfile. Setting of private BWP values failed.", e);
					// Set attribute back to NONE (or "0") again
					AxxStringEnum none_val = new AxxStringEnum("0", "dummy");
					serv.setAttribute(target, new Attribute(att_name, none_val));
				}

			} else {
				serv.setAttribute(target, new Attribute(att_name, bwp));
			}
		} catch (Exception e) {
			log.error("applyBandwidthProfile", e);
		}
	}

	private static void applyCtpProfile(ManagementServer serv, MOID target, String att_name, AxxStringEnum ctp) {
		// Failures are only logged.
		try {
			serv.setAttribute(target, new Attribute(att_name, ctp));
		} catch (Exception e) {
			log.error("applyCtpProfile", e);
		}
	}

	/**
	 * Apply encapsulation settings on an FCP
	 */
	private static void applyFCPEncapsulation(ManagementServer serv, MOID fcpMoid, AttributeList data) throws Exception {
		AttributeList encapAtts = new AttributeList();
		encapAtts.add(data.getAttribute("Encapsulation"));
		encapAtts.add(data.getAttribute("EncapsulationLabel"));
		serv.setAttributes(fcpMoid, encapAtts);
	}

	/**
	 * Configures 'network' protocol dispositions on the FCP according to the 'user' protocol
	 * dispositions added for the UNI in the model
	 */
	private static void applyFCPL2CP(ManagementServer serv, ESCModelV1 model, MOID uniMoid, MOID fcpMoid) throws Exception {

		// Get User Configured Dispositions
		HashMap fcp_l2cp_dispositions = new HashMap();
		ES_L2CPSettingsImpl mdlFcpL2CPTable = (ES_L2CPSettingsImpl) model
				.getAttribute("FCP_L2CP_Settings");
		HashMap rows = (HashMap) mdlFcpL2CPTable.getAddMap().get(uniMoid);

		if (rows != null) {

			Iterator iter = rows.values().iterator();
			while (iter.hasNext()) {
				AttributeList next = (AttributeList) iter.next();
				// Only one disposition is kept per protocol. If the model has two rows for the
				// same protocol, HashMap iteration order decides which one wins.
				fcp_l2cp_dispositions.put(next.getValue("Protocol"),
						next.getValue("Disposition"));
			} // while - rows

		}

		if (fcp_l2cp_dispositions.size() > 0) {
			ArrayList toEditHolder = new ArrayList();

			TableRef fcpL2cpRef = (TableRef) serv.getAttribute(fcpMoid, "Layer2ControlProtocolEVC");

			AxxMBTableMBean fcpL2cpTable = (AxxMBTableMBean) MBeanProxy.createInstance(fcpL2cpRef.getMoid(), serv);
			AxxIterator fcp_l2cp_iter = fcpL2cpTable.getRowIterator(new String[] {"Protocol",
					"Disposition"});
			while (fcp_l2cp_iter.hasNext()) {
				Object[] next_n = fcp_l2cp_iter.next_n(10);
				for (int i = 0; i < next_n.length; i++) {
					MoAttributeList next = (MoAttributeList) next_n[i];
					AxxEnum prt = (AxxEnum) next.getValue("Protocol");
					AxxEnum dsp = (AxxEnum) next.getValue("Disposition");
					// Find and apply matching user configuration:
					AxxEnum new_disp = (AxxEnum) fcp_l2cp_dispositions.get(prt);
					if ((new_disp != null) && (!dsp.equals(new_disp))) {
						MoAttributeList edit_row = new MoAttributeList(next.getMOID());
						edit_row.add("Disposition", new_disp);
						toEditHolder.add(edit_row);
					}
				} // for - i
			}// while - fcp_l2cp_iter
			fcp_l2cp_iter.close();

			// Apply changes:
			MoAttributeList toEdit[] = new MoAttributeList[toEditHolder.size()];
			toEdit = (MoAttributeList[]) toEditHolder.toArray(toEdit);
			AxxIterator edited = fcpL2cpTable.editRows(toEdit);
			closeIterator(edited);
		} // if
	}

	private static void closeIterator(AxxIterator iter) {
		// Any remaining results are read, ten per batch, before the iterator is closed.
		while (iter.hasNext()) {
			iter.next_n(10);
		}
		iter.close();
	}

	private static void reportProgress(IMultiStatusFeedback fb, MOID fbm, int prgr, String op) {
		// Each call replaces the progress and operation text of one feedback entry. That entry
		// must have been registered on fb first.
		FeedbackAttributes fatts = new FeedbackAttributes();
		fatts.setProgress(prgr);
		fatts.setOperation(op);
		fb.updateFeedback(fbm, fatts);
	}

	/**
	 * 
	 * @param iter The current iteration
	 * @param step The current step
	 * @param total_iters The number of iterations
	 * @param total_steps The number of steps per iteration
	 * @param min Minimum allowed value
	 * @param max Maximum allowed value
	 * @return the progress value between min and max
	 */
	private static int calcProgress(int iter, int step, int total_iters, int total_steps, int min, int max) {
		int range = (max - min);
		// total is computed as an int product and then widened. A zero count makes the division
		// below throw, so commit only calls this when there is at least one UNI.
		long total = total_iters * total_steps;
		long curr = (long) iter * total_steps + step;

		// Example: a range of 75 (20 to 95), 2 UNIs and 5 steps give a total of 10. UNI 1 at step
		// 2 gives curr 7, and 75 * 7 / 10 = 52, so the result is 72. Because curr is long, range *
		// curr is computed in long.
		int progr = (int) (range * curr / total);

		return min + progr;
	}

	private static boolean supportsEgressRL(ESCModelV1 model) {
		return (model.isFeatureEnabled("esrelx"));
	}

	private static boolean supportsColourPriorityMapping(ESCModelV1 model) {
		return (model.isFeatureEnabled("mef_ctp"));
	}
}
