/*
 * Builds the wizard model for creating UNIs and Ethernet services by registering named attributes,
 * each tied to a wizard page id, against an Ethernet services handler found by lookup.
 * initAttributes first resolves system settings, then adds the UNI and service attributes only
 * when a handler was found, and finally subscribes to notifications. A notification from a
 * BandwidthProfile object under the handler's resource refreshes the profile enumerators in two of
 * those attributes. commit routes to the UNI or service committer according to the selected task,
 * and the two check methods test proposed names against existing ones.
 */
package no.dravivio.bs.esc.v1;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import no.dravivio.bs.esc.ESCModel;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.config.ContId;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * The model for the Ethernet service and UNI creation wizards.
 */
public class ESCModelV1 extends ESCModel implements NotificationListener {

	/**
	 * Adds no setup of its own beyond the implicit ESCModel constructor call.
	 */
	public ESCModelV1() throws MBeanException {

	}

	public static String[] getNeTypes() {

		// A new one-element array is built on each call, so a caller changing it does not affect
		// later calls.
		String[] neBuilds = { "DEFAULT" };
		return neBuilds;
	}

	/*-----------------------------------------------------------------------
	 *  Delegating methods of the model
	 *-----------------------------------------------------------------------
	 */

	public String generateESSummary() {

		return SummaryGenerator.generateESSummary(this);
	}

	public String generateUNISummary() {

		return SummaryGenerator.generateUNISummary(this);
	}

	/*-----------------------------------------------------------------------
	 *  Commit and helper methods for this model
	 *-----------------------------------------------------------------------
	 */

	public boolean commit(IMultiStatusFeedback mfb) {

		// The label is used only for the debug log; dispatch below uses the numeric value.
		AxxEnum ttask = (AxxEnum) getAttribute("SelectedTask").getValue();
		String task = ttask.getLabel();
		if (log.isDebugEnabled()) {
			log.debug("Task: " + task);
		}
		// Value 2 commits an Ethernet service, value 1 commits a UNI, and any other value falls
		// back to the ESCModel commit.
		if (ttask.value() == 2) {
			return ESCommit.commit(this, mfb);
		} else if (ttask.value() == 1) {
			return UNICommit.commit(this, mfb);
		} else {

			return super.commit(mfb);
		}
	}

	public boolean commit(IStatusFeedback fb) {

		// This single-feedback form always throws, so callers must use the IMultiStatusFeedback
		// overload.
		throw new UnsupportedOperationException("Use commit(IMultiStatusFeedback)");
	}

	protected void initAttributes() throws MBeanException {

		// The base attributes are added first, so the attributes below are added after them.
		super.initAttributes();

		MOID ethServHndlr = getEthernetServicesHandler();
		// get system Attributes
		initSystemProperties(ethServHndlr);
		// System settings are resolved before this check, so SystemCTPSupport is added even
		// without a handler; the flows and the listener need one.
		if (ethServHndlr == null) {
			log.warn("No Ethernet services handler on the NE; the UNI and service flows are left out");
			return;
		}
		initUNIFlow(ethServHndlr);
		initEthernetServicesFlow(ethServHndlr);

		// The listener is registered after every attribute that handleNotification looks up has
		// been added, and the filter limits it to BandwidthProfile objects under the handler's
		// resource id.
		UpdateNotificationFilter filter = new UpdateNotificationFilter(ethServHndlr.getResourceId());
		server.addNotificationListener(this, filter, null);
	}

	public void cleanUp() {

		// Detaches the listener before the base model cleans up.
		server.removeNotificationListener(this);
		super.cleanUp();
	}

	private void initSystemProperties(MOID ethServHndlr) {

		// CTP support is set to FALSE here whatever the NE reports.
		Boolean CTP_SUPPORT = Boolean.FALSE;
		add(new ModelAttribute("SystemCTPSupport", CTP_SUPPORT));

		// If resolving fails, the exception is logged and none of these system attributes are
		// added.
		try {
			String[] sysatts = { "SystemBridgeMode", "SystemFlowClassification", "SystemESUNIModelVersion" };
			Object[] args = { sysatts };
			// The signature holds the class name of String[] ("[Ljava.lang.String;"), matching the
			// single array argument so the server can pick the method.
			String[] sigs = { sysatts.getClass().getName() };
			AttributeList al = (AttributeList) this.getManagementServer().invoke(ethServHndlr, "resolveSystemSettings",
					args, sigs);
			// Every returned attribute is added under the name the server gave it, so only what
			// comes back from the call is added.
			for (int i = 0; i < al.size(); i++) {
				Attribute next = al.getAttribute(i);
				add(new ModelAttribute(next.getName(), next.getValue()));
			}

		} catch (Exception ex) {
			log.error("Unable to resolve system settings", ex);
		}

	}

	private void initUNIFlow(MOID ethServHndlr) {

		// Enum constraints for this flow are scoped to the handler's resource id.
		ContId contId = new ContId(ethServHndlr.getResourceId().getId());

		boolean handle_ptc = false;
		// PTC handling stays off when the feature is absent or disabled.
		Feature ptc_feature = server.getFeature(ethServHndlr, "mefptc");
		if (ptc_feature != null) {
			handle_ptc = ptc_feature.isEnabled();
		}

		String IEEE_PRIORITY = "IEEE_PRIORITY";
		String UNI_BUNDLING = "UNI_BUNDLING";
		String NA_ENUM = "NAEnum";
		AxxStringEnum ptcpList = null;
		if (handle_ptc) {
			// Unlike the other enums here, this list is scoped to the model's own resource id.
			ptcpList = new AxxStringEnum("PTC_PROFILE_INSTANCES", new ContId(getResourceId().getId()));
		}
		add(new Committable("UniName", "CREATE_UNI1", ""));
		add(new ModelAttribute("UniPortValue", "CREATE_UNI1", null));
		add(new ModelAttribute("UniPortInfoReady", "CREATE_UNI1", Boolean.FALSE));
		add(new ModelAttribute("UniPortOK", "CREATE_UNI1", Boolean.FALSE));
		add(new ModelAttribute("UniEditLayer", "CREATE_UNI1", Boolean.FALSE));
		// These three attributes name UniPortInfoReady as their last argument; that flag starts
		// FALSE above.
		add(new WaitForAttribute("UniPortInfo", "CREATE_UNI1", "", "UniPortInfoReady"));
		add(new WaitForAttribute("UniLayer", "CREATE_UNI1", new AxxEnum(NA_ENUM, contId), "UniPortInfoReady"));
		add(new WaitForAttribute("UniDefaultPortPriority", "CREATE_UNI1", new AxxEnum(IEEE_PRIORITY, contId),
				"UniPortInfoReady"));
		add(new ModelAttribute("UniDot1adPortType", "CREATE_UNI1", null));
		add(new FlowClassificationAtt("UniFlowClassification", "CREATE_UNI1", contId));
		add(new PortsForUNI(ethServHndlr));
		add(new ModelAttribute("UniBcStormProtection", "CREATE_UNI1", Boolean.FALSE));
		add(new ModelAttribute("UniMcStormProtection", "CREATE_UNI1", Boolean.FALSE));
		// Storm packet limits start at 0 and the untagged VLAN at 1.
		add(new ModelAttribute("UniBcMaxPackets", "CREATE_UNI1", new Integer(0)));
		add(new ModelAttribute("UniMcMaxPackets", "CREATE_UNI1", new Integer(0)));
		add(new ModelAttribute("UniUntaggedVlan", "CREATE_UNI1", new Integer(1)));
		add(new ModelAttribute("UniBundling", "CREATE_UNI1", new AxxEnum(UNI_BUNDLING, contId)));
		// PTC profile selection only when the "mefptc" feature is enabled
		if (handle_ptc) {
			add(new ProfileList("UniPtcProfile", "CREATE_UNI", ptcpList));
		}
		// The L2CP settings and their error slot belong to page CREATE_UNI_L2CP1.
		add(new UNIL2CPSettingsImpl("UNI_L2CP_Settings", "CREATE_UNI_L2CP1"));

		add(new ModelAttribute("UNI_L2CP_SettingsError", "CREATE_UNI_L2CP1", null));
	}

	private void initEthernetServicesFlow(MOID ethServHndlr) {

		ContId contId = new ContId(ethServHndlr.getResourceId().getId());

		// Anonymous subclass: choosing type value 1 forces both preservation flags to TRUE before
		// the type itself is stored; any other value leaves the flags unchanged.
		add(new ModelAttribute("EsType", "CREATE_ES_BASIC", new AxxEnum("ETHERNET_SERVICE_TYPES")) {

			/**
			 * @see no.dravivio.im.common.wfm.oldimpl.ModelAttribute#setValue(java.lang.Object)
			 */
			public void setValue(Object data) {

				if (((AxxEnum) data).value() == 1) {
					ESCModelV1.this.set("EsCeVlanPreservation", Boolean.TRUE);
					ESCModelV1.this.set("EsCeCosPreservation", Boolean.TRUE);
				}
				super.setValue(data);
			}
		});
		add(new Committable("EsName", "CREATE_ES_BASIC", ""));
		add(new ModelAttribute("EsDescription", "CREATE_ES_BASIC", ""));
		add(new ServicePreservationAtt("EsCeVlanPreservation"));
		add(new ServicePreservationAtt("EsCeCosPreservation"));

		// checkUniqueUNIIdentifier reads this attribute's value as a String array.
		add(new UsedUNINames(ethServHndlr, "USED_UNI_NAMES", "CREATE_ES_BASIC"));

		add(new ES_FreeRateLimiters(ethServHndlr, "EsUniFreeRateLimiterFunctions", "CREATE_ES_UNI1", null));
		add(new ES_FCPEncapsulationSettings(ethServHndlr, "EsUniExistingFcpEncapsulation", "CREATE_ES_UNI1", null));
		add(new UNISelectionTableImpl(ethServHndlr, "EsSelectedUnis", "CREATE_ES_UNI1"));

		add(new ES_CEVlanIdMappingImpl("EsUniCeVlans", "CREATE_ES_UNI1"));
		add(new ModelAttribute("EsCurrentUNI", "CREATE_ES_UNI1", ""));
		add(new ModelAttribute("EsUniCeVlansError", "CREATE_ES_UNI1", null));

		add(new UNIContextAttributeImpl("EsUniCeVlanStatusReady", "CREATE_ES_UNI1", Boolean.FALSE));
		add(new UNIContextAttributeImpl("EsUniCeVlansEditable", "CREATE_ES_UNI1", Boolean.TRUE));
		add(new UNIContextAttributeImpl("EsUniDefaultCeVlansEditable", "CREATE_ES_UNI1", Boolean.TRUE));
		add(new UNIContextAttributeImpl("EsUniDefaultCeVlansEnabled", "CREATE_ES_UNI1", Boolean.FALSE));

		// The default service id starts at value 0 of the identifier list that includes a "none"
		// choice.
		add(new UNIContextAttributeImpl("EsUniDefaultCeVlansServiceId", "CREATE_ES_UNI1", new AxxEnum(0,
				"ALL_EVC_IDENTIFIERS_PLUS_NONE", contId)));
		add(new UNIContextAttributeImpl("EsUniServiceMultiplexingBundling", "CREATE_ES_UNI1", new AxxEnum(
				"UNI_BUNDLING", contId)));
		// Bandwidth profile per CoS
		add(new ModelAttribute("EsUNI_BWP_Error", "EsUNI_BWP_COS", null));
		// handleNotification fetches this attribute by name and refreshes its profile enumerators.
		add(new ES_BWPCosSettingsImpl(ethServHndlr, "EsUNI_BWP_COS", "CREATE_ES_BWP"));

		add(new ModelAttribute("EsCurrentBWPUNI", "CREATE_ES_BWP", ""));
		// The flag starts TRUE, and PrivateBWPTemplates receives both the flag and data names so
		// it can work with the pair.
		add(new ModelAttribute("EsPrivateBWPTemplateDataReady", "CREATE_ES_BWP", Boolean.TRUE));
		add(new WaitForAttribute("EsPrivateBWPTemplateData", "CREATE_ES_BWP", new HashMap(),
				"EsPrivateBWPTemplateDataReady"));
		add(new PrivateBWPTemplates(ethServHndlr, "EsPrivateBWPTemplate", "CREATE_ES_BWP",
				"EsPrivateBWPTemplateDataReady", "EsPrivateBWPTemplateData"));
		// The validation templates use a separate flag and data pair, so the two template sets are
		// kept apart.
		String esBwpValidationTemplatesDataReady = "EsBWPValidationTemplatesDataReady";
		String esBwpValidationTemplatesData = "EsBWPValidationTemplatesData";
		add(new ModelAttribute(esBwpValidationTemplatesDataReady, "CREATE_ES_BWP", Boolean.TRUE));
		add(new WaitForAttribute(esBwpValidationTemplatesData, "CREATE_ES_BWP", new HashMap(),
				esBwpValidationTemplatesDataReady));
		add(new PrivateBWPTemplates(ethServHndlr, "EsBWPValidationTemplates", "CREATE_ES_BWP",
				esBwpValidationTemplatesDataReady, esBwpValidationTemplatesData));

		// FCP L2CP settings
		add(new ES_L2CPUNIList("FCP_L2CP_UNIList","CREATE_ES_L2CP"));

		add(new ES_L2CPSettingsImpl("FCP_L2CP_Settings","CREATE_ES_L2CP"));

		// The current L2CP UNI is kept on the CREATE_ES_UNI1 page.
		add(new ModelAttribute("EsCurrentL2CPUNI", "CREATE_ES_UNI1", ""));

	}

	protected MOID getEthernetServicesHandler() {

		// Looks up the handler by class name, with a null second argument, under this model's
		// resource id; a null result is logged and returned, so callers must handle null.
		MOID lookup = new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", null, getResourceId());
		MOID rc = IMLookup.queryOne(lookup);
		if (rc == null) {
			log.error("Unable to find Ethernet Services Handler instance...");
		}
		return rc;
	}

	public boolean checkUniqueEVCIdentifier(String identifier) {

		// Identifiers are taken from the value set of the ALL_EVC_IDENTIFIERS enum constraint for
		// this resource.
		AxxEnum evcList = new AxxEnum("ALL_EVC_IDENTIFIERS", new ContId(getResourceId().getId()));
		AxxEnum[] values = ((AxxEnumConstraint) evcList.getConstraint()).getAxxValueSet();
		boolean isUnique = true;

		// The loop stops at the first match; an empty value set leaves the result true.
		for (int i = 0; i < values.length && isUnique; i++) {

			// Labels are "<prefix> - <identifier>"; compare only the identifier part
			String lbl = values[i].getLabel();
			int split = lbl.indexOf(" - ");
			// Example: "EVC - 42" has " - " at 3, so substring(6) gives "42"; with no " - "
			// indexOf is -1 and substring(2) drops the first two characters.
			lbl = lbl.substring(split + 3);

			// Comparison is exact and case-sensitive.
			if (identifier.equals(lbl)) {

				isUnique = false;
			}
		}

		return isUnique;
	}

	public boolean checkUniqueUNIIdentifier(String uniname) {

		UsedUNINames names = (UsedUNINames) getAttribute("USED_UNI_NAMES");
		// The value must be a String array; an empty array makes any name unique.
		String used_names[] = (String[]) names.getValue();

		boolean unique = true;
		for (int i = 0; i < used_names.length && unique; i++) {
			// Stops at the first equal name; comparison is exact and case-sensitive.
			unique = !uniname.equals(used_names[i]);
		}

		return unique;
	}

	public void handleNotification(Notification notification, Object handback) {

		// The notification content is not inspected: each delivered notification refreshes both
		// attributes, and any attribute lookup that returns null is skipped.
		UNISelectionTableImpl uni_selection = (UNISelectionTableImpl) getAttribute("EsSelectedUnis");
		ES_BWPCosSettingsImpl bwp_per_cos = (ES_BWPCosSettingsImpl) getAttribute("EsUNI_BWP_COS");
		// Refresh the bandwidth profile enumerators after a profile change
		if (uni_selection != null) {
			uni_selection.updateProfileEnumerators();
		}
		if (bwp_per_cos != null) {
			bwp_per_cos.updateProfileEnumerators();
		}
	}

	public void handleNotifications(List notifications, Object handback) {

		// Notifications are handled one at a time in list order, each causing a full refresh.
		Iterator iter = notifications.iterator();
		while (iter.hasNext()) {
			handleNotification((Notification) iter.next(), handback);
		}
	}

	class UpdateNotificationFilter implements NotificationFilter {

		private static final long serialVersionUID = -5209259258470423071L;

		/**
		 * Set once by the constructor to the handler's resource id.
		 */
		private RID rid = null;

		public UpdateNotificationFilter(RID rid) {

			this.rid = rid;
		}

		/**
		 * @see no.dravivio.mgt.notification.NotificationFilter#match(no.dravivio.mgt.notification.Notification)
		 */
		public boolean match(Notification notif) {

			boolean match = false;
			// Notifications whose source is not an MOID never match.
			if (notif.getSource() instanceof MOID) {
				MOID src = (MOID) notif.getSource();
				if (rid.equals(src.getResourceId())) {

					// Example: "a.b.BandwidthProfile" has its last dot at 3, giving
					// "BandwidthProfile"; a name with no dot gives index 0 and is used whole.
					String last_name = src.getClassname().substring(src.getClassname().lastIndexOf(".") + 1);
					match = "BandwidthProfile".equals(last_name);
				}
			}
			return match;
		}
	}

}
