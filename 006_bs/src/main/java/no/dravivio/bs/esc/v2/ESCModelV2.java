package no.dravivio.bs.esc.v2;

import java.util.HashMap;

import no.dravivio.bs.esc.ESCEngine;
import no.dravivio.bs.esc.ESCModel;
import no.dravivio.bs.esc.v1.ES_FCPEncapsulationSettings;
import no.dravivio.bs.esc.v1.ES_FreeRateLimiters;
import no.dravivio.bs.esc.v1.FlowClassificationAtt;
import no.dravivio.bs.esc.v1.PortsForUNI;
import no.dravivio.bs.esc.v1.PrivateBWPTemplates;
import no.dravivio.bs.esc.v1.ProfileList;
import no.dravivio.bs.esc.v1.ServicePreservationAtt;
import no.dravivio.bs.esc.v1.UNIL2CPSettingsImpl;
import no.dravivio.bs.esc.v1.UsedUNINames;
import no.dravivio.bs.esc.v1.WaitForAttribute;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.config.ContId;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

/**
 * The model of the Ethernet service and UNI creation wizards for the second generation of NEs:
 * UNIs with a single or a range L2CP table, services with a class of service level per UNI, storm
 * protection and a transport (VLAN or VLAN multiplexing).
 */
public class ESCModelV2 extends ESCModel {

    public ESCModelV2() throws MBeanException {
    }

    /**
     * @return the NE types of the model
     */
    public static String[] getNeTypes() {
        return new String[] { "OMS1410" };
    }

    public String generateESSummary() {
        return SummaryGenerator.generateESSummary(this);
    }

    public String generateUNISummary() {
        return SummaryGenerator.generateUNISummary(this);
    }

    /**
     * Commits the chosen task: task 2 creates the Ethernet service, task 1 the UNI.
     */
    public boolean commit(IMultiStatusFeedback mfb) {
        setCommitException(null);
        AxxEnum task = (AxxEnum) getValue(ESCEngine.ATT_SELECTED_TASK);
        try {
            if (task.value() == ESCEngine.TASK_ES_N) {
                return ESCommit.commit(this, mfb);
            } else if (task.value() == ESCEngine.TASK_UNI_N) {
                return UNICommit.commit(this, mfb);
            }
        } catch (Exception e) {
            setCommitException(e);
            log.error("Commit of task " + task.getLabel() + " failed", e);
            return false;
        }
        return super.commit(mfb);
    }

    /**
     * Only the multi-status commit is supported.
     */
    public boolean commit(IStatusFeedback fb) {
        throw new UnsupportedOperationException("Use commit(IMultiStatusFeedback)");
    }

    /**
     * @return the Ethernet services handler of the NE
     */
    public MOID getEthernetServicesHandler() {
        return super.getEthernetServicesHandler();
    }

    /**
     * @return the constraint container of the NE
     */
    public ContId getContraintContainerId() {
        return new ContId(getResourceId().getId());
    }

    /**
     * @return true if the model holds the attribute
     */
    public boolean isAttributeSet(String name) {
        return getAttribute(name) != null;
    }

    protected void initAttributes() throws MBeanException {
        super.initAttributes();
        MOID ethServHndlr = getEthernetServicesHandler();
        initSystemProperties(ethServHndlr);
        if (ethServHndlr == null) {
            log.warn("No Ethernet services handler on the NE; the UNI and service flows are left out");
            return;
        }
        initUNIFlow(ethServHndlr);
        initEthernetServicesFlow(ethServHndlr);
    }

    /**
     * The settings of the NE: bridge mode, flow classification and model version (left out if they
     * cannot be read); no colour to priority mapping.
     */
    private void initSystemProperties(MOID ethServHndlr) {
        add(new ModelAttribute(ESCEngine.ATT_SYSTEM_CTP_SUPPORT, Boolean.FALSE));
        String[] sysatts = { ESCEngine.ATT_SYSTEM_BRIDGEMODE, ESCEngine.ATT_SYSTEM_FLOWCLASS, ESCEngine.ATT_SYSTEM_ESUNIMODEL };
        try {
            AttributeList al = (AttributeList) getManagementServer().invoke(ethServHndlr, "resolveSystemSettings",
                    new Object[] { sysatts }, new String[] { sysatts.getClass().getName() });
            for (int i = 0; i < al.size(); i++) {
                Attribute next = al.getAttribute(i);
                add(new ModelAttribute(next.getName(), next.getValue()));
            }
        } catch (Exception ex) {
            log.warn("Could not read the system settings of " + ethServHndlr, ex);
        }
    }

    private void initUNIFlow(MOID ethServHndlr) {
        ContId contId = new ContId(ethServHndlr.getResourceId().getId());
        String uni = ESCEngine.ACT_CREATE_UNI_BASIC;

        add(new Committable(ESCEngine.ATT_UNI_NAME, uni, ""));
        add(new ModelAttribute(ESCEngine.ATT_UNI_PORT_VALUE, uni, null));
        add(new ModelAttribute(ESCEngine.ATT_UNI_PORT_INFO_READY, uni, Boolean.FALSE));
        add(new ModelAttribute(ESCEngine.ATT_UNI_PORT_OK, uni, Boolean.FALSE));
        add(new ModelAttribute(ESCEngine.ATT_UNI_EDIT_LAYER, uni, Boolean.FALSE));
        add(new WaitForAttribute(ESCEngine.ATT_UNI_PORT_INFO, uni, "", ESCEngine.ATT_UNI_PORT_INFO_READY));
        add(new WaitForAttribute(ESCEngine.ATT_UNI_LAYER, uni, new AxxEnum("NAEnum", contId), ESCEngine.ATT_UNI_PORT_INFO_READY));
        add(new WaitForAttribute(ESCEngine.ATT_UNI_DEF_PORT_PRIORITY, uni, new AxxEnum("IEEE_PRIORITY", contId),
                ESCEngine.ATT_UNI_PORT_INFO_READY));
        add(new ModelAttribute(ESCEngine.ATT_UNI_DOT1AD_PORTTYPE, uni, null));
        FlowClassificationAtt flow = new FlowClassificationAtt(ESCEngine.ATT_UNI_FLOW_CLASSIFIC, uni, contId);
        add(flow);
        PortsForUNI ports = new PortsForUNI(ethServHndlr);
        ports.setActGroup(uni);
        add(ports);
        add(new ModelAttribute(ESCEngine.ATT_UNI_UNTAGGED_VLAN, uni, Integer.valueOf(1)));
        add(new ModelAttribute(ESCEngine.ATT_UNI_BUNDLING, uni, new AxxEnum("UNI_BUNDLING", contId)));

        Feature ptc = getManagementServer().getFeature(ethServHndlr, "mefptc");
        if (ptc != null && ptc.isEnabled()) {
            add(new ProfileList(ESCEngine.ATT_UNI_PTC_PROFILE, uni, new AxxStringEnum("PTC_PROFILE_INSTANCES", contId)));
        }

        AxxEnumConstraint modes = new AxxEnumConstraint();
        modes.addValue(ESCEngine.L2CPMODE_SINGLE, "Single");
        modes.addValue(ESCEngine.L2CPMODE_RANGE, "Range");
        add(new ModelAttribute(ESCEngine.ATT_UNI_L2CPMODE, uni, new AxxEnum(ESCEngine.L2CPMODE_RANGE, modes)));
        add(new UNIL2CPSettingsImpl(ESCEngine.ATT_UNI_L2CP_SETTINGS, ESCEngine.ACT_CREATE_UNI_L2CP));
        add(new UNIL2CPSingleSettingsImpl(ESCEngine.ATT_UNI_L2CP_SETTINGS_SINGLE, ESCEngine.ACT_CREATE_UNI_L2CP_SINGLE));
        add(new ModelAttribute(ESCEngine.ATT_UNI_L2CP_SETTINGS_ERR, ESCEngine.ACT_CREATE_UNI_L2CP, null));
    }

    /**
     * @return a choice of nothing yet: key "0", labelled "none"
     */
    private static AxxAttributeListEnum noneChoice() {
        AxxAttributeListEnumConstraint c = new AxxAttributeListEnumConstraint();
        AttributeList none = new AttributeList();
        none.add("Id", "none");
        c.addValue("0", none, "");
        AxxAttributeListEnum choice = new AxxAttributeListEnum();
        choice.setDynamicConstraint(c);
        choice.setValue("0");
        return choice;
    }

    private void initEthernetServicesFlow(MOID ethServHndlr) {
        ContId contId = new ContId(ethServHndlr.getResourceId().getId());
        String basic = ESCEngine.ACT_CREATE_ES_BASIC;
        String unis = ESCEngine.ACT_CREATE_ES_UNI_v2;
        String bwp = ESCEngine.ACT_CREATE_ES_BWP_v2;
        String transport = ESCEngine.ACT_CREATE_ES_TRANSPORT;

        add(new ModelAttribute(ESCEngine.ATT_ES_TYPE, basic, new AxxEnum("ETHERNET_SERVICE_TYPES")));
        add(new Committable(ESCEngine.ATT_ES_NAME, basic, ""));
        add(new ModelAttribute(ESCEngine.ATT_ES_DESCRIPTION, basic, ""));
        add(new ServicePreservationAtt(ESCEngine.ATT_ES_CE_VLAN_PRES));
        add(new ServicePreservationAtt(ESCEngine.ATT_ES_CE_COS_PRES));
        add(new UsedUNINames(ethServHndlr, "USED_UNI_NAMES", basic));

        // The UNIs of the service and their settings
        add(new ES_FreeRateLimiters(ethServHndlr, ESCEngine.ATT_ES_UNI_FREE_RL, unis, null));
        add(new ES_FCPEncapsulationSettings(ethServHndlr, ESCEngine.ATT_ES_UNI_FCP_ENCAP, unis, null));
        add(new UNISelectionTableImpl(ethServHndlr, ESCEngine.ATT_ES_SELECTED_UNIS, unis));
        add(new ES_CEVlanIdMappingImpl(ESCEngine.ATT_ES_UNI_CEVLANS, unis));
        add(new ModelAttribute(ESCEngine.ATT_ES_CURRENT_UNI, unis, ""));
        add(new ModelAttribute(ESCEngine.ATT_ES_UNI_CEVLANS_ERR, unis, null));
        add(new UNIContextAttributeImpl(ESCEngine.ATT_ES_UNI_CEVLANS_STATUS_READY, unis, Boolean.FALSE));
        add(new UNIContextAttributeImpl(ESCEngine.ATT_ES_UNI_CEVLANS_EDITABLE, unis, Boolean.TRUE));
        add(new UNIContextAttributeImpl(ESCEngine.ATT_ES_UNI_DEF_CEVLANS_EDITABLE, unis, Boolean.TRUE));
        add(new UNIContextAttributeImpl(ESCEngine.ATT_ES_UNI_DEF_CEVLANS_ENABLED, unis, Boolean.FALSE));
        add(new UNIContextAttributeImpl(ESCEngine.ATT_ES_UNI_DEF_CEVLANS_SERV_ID, unis,
                new AxxEnum(0, "ALL_EVC_IDENTIFIERS_PLUS_NONE", contId)));
        add(new UNIContextAttributeImpl(ESCEngine.ATT_ES_UNI_BUNDLING, unis, new AxxEnum("UNI_BUNDLING", contId)));
        add(new ES_StormProtectionSettings(ESCEngine.ATT_ES_UNI_STORMPROCTION, unis));

        // Bandwidth profiles per CoS
        add(new ModelAttribute(ESCEngine.ATT_ES_UNI_BWP_ERR, bwp, null));
        add(new ES_BWPCosSettingsImpl(ethServHndlr, ESCEngine.ATT_ES_UNI_BWPCOS, bwp));
        add(new ModelAttribute(ESCEngine.ATT_ES_CURRENT_BWP_UNI, bwp, ""));
        add(new ModelAttribute(ESCEngine.ATT_ES_PBWP_TEMPLATE_READY, bwp, Boolean.TRUE));
        add(new WaitForAttribute(ESCEngine.ATT_ES_PBWP_TEMPLATE_DATA, bwp, new HashMap(), ESCEngine.ATT_ES_PBWP_TEMPLATE_READY));
        add(new PrivateBWPTemplates(ethServHndlr, ESCEngine.ATT_ES_PBWP_TEMPLATE, bwp, ESCEngine.ATT_ES_PBWP_TEMPLATE_READY,
                ESCEngine.ATT_ES_PBWP_TEMPLATE_DATA));
        add(new ModelAttribute(ESCEngine.ATT_ES_BWP_VALIDATE_READY, bwp, Boolean.TRUE));
        add(new WaitForAttribute(ESCEngine.ATT_ES_BWP_VALIDATE_DATA, bwp, new HashMap(), ESCEngine.ATT_ES_BWP_VALIDATE_READY));
        add(new PrivateBWPTemplates(ethServHndlr, ESCEngine.ATT_ES_BWP_VALIDATE, bwp, ESCEngine.ATT_ES_BWP_VALIDATE_READY,
                ESCEngine.ATT_ES_BWP_VALIDATE_DATA));

        // The transport of the service: none, a VLAN, or a member of a VLAN multiplexing (type 2)
        AxxEnumConstraint types = new AxxEnumConstraint();
        types.addValue(0, "None", "", "NONE");
        types.addValue(1, "VLAN", "", "L2_VLAN");
        types.addValue(2, "VLAN multiplexing", "", "L1_VLANMUX");
        add(new ModelAttribute(ESCEngine.ATT_ES_TRANPORTTYPE, transport, new AxxEnum(0, types)));
        add(new ModelAttribute(ESCEngine.ATT_ES_TRANPORT, transport, noneChoice()));
        add(new ModelAttribute(ESCEngine.ATT_ES_VLANID, transport, Integer.valueOf(0)));
        add(new ModelAttribute(ESCEngine.ATT_ES_PUSH_VLAN_TAG, transport, Boolean.FALSE));
        add(new ModelAttribute(ESCEngine.ATT_ES_COS_MAPPING, transport, noneChoice()));
        add(new ModelAttribute(ESCEngine.ATT_TRANSPORT_MEMBER_VLANIDS, transport, new HashMap()));
    }
}
