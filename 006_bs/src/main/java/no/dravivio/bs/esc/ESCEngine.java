/*
 * Shared keys for the "ESC" workflow: the interface extends the generic workflow engine interface
 * and declares no methods of its own. It holds the workflow id, the names of the workflow's
 * activities and the ids of the workflow attributes that carry values between those activities.
 * Interface fields are implicitly public, static and final, so every implementer or importer reads
 * the same keys. Some string keys are paired with int codes, such as the task and L2CP mode
 * choices, and two int bounds set the accepted customer VLAN range.
 */
package no.dravivio.bs.esc;

import no.dravivio.im.common.wfm.WFEngine;

public interface ESCEngine extends WFEngine
{

    /**
     * Identifies this workflow; the activity and attribute keys below are meant to be read within
     * it.
     */
    static final public String WORKFLOW_ID = "ESC";
    
    // Activity names in workflow
    static final public String ACT_TASK_SELECTION = "TASK_SELECTION";      
    /**
     * Several activities come in a base form and a numbered variant whose value adds a digit, e.g.
     * "CREATE_UNI" and "CREATE_UNI1"; each value must stay distinct, because activities are told
     * apart by name.
     */
    static final public String ACT_CREATE_UNI_BASIC = "CREATE_UNI";
    static final public String ACT_CREATE_UNI_BASIC_v1 = "CREATE_UNI1";
    static final public String ACT_CREATE_UNI_L2CP = "CREATE_UNI_L2CP";
    static final public String ACT_CREATE_UNI_L2CP_v1 = "CREATE_UNI_L2CP1";
    static final public String ACT_CREATE_UNI_L2CP_SINGLE = "CREATE_UNI_L2CP_SINGLE";
    static final public String ACT_CREATE_ES_BASIC = "CREATE_ES_BASIC";    
    /**
     * The ES UNI step has two numbered variants and no base form here.
     */
    static final public String ACT_CREATE_ES_UNI_v1 = "CREATE_ES_UNI1";
    static final public String ACT_CREATE_ES_UNI_v2 = "CREATE_ES_UNI2";
    static final public String ACT_CREATE_ES_BWP = "CREATE_ES_BWP"; 
    static final public String ACT_CREATE_ES_BWP_v2 = "CREATE_ES_BWP2";
    static final public String ACT_CREATE_ES_L2CP = "CREATE_ES_L2CP";
    static final public String ACT_CREATE_ES_TRANSPORT = "CREATE_ES_TRANSPORT";    
    
    // Workflow attribute ids
    static final public String ATT_SELECTED_TASK = "SelectedTask";
    /**
     * The task choice held under "SelectedTask" exists both as text ("UNI", "ES") and as a number
     * (1, 2); the two forms must stay in step, so the UNI task is "UNI" or 1.
     */
    static final public String TASK_UNI = "UNI";
    static final public String TASK_ES = "ES";
    static final public int TASK_UNI_N = 1;
    static final public int TASK_ES_N = 2;
    /**
     * These "System…" keys carry settings of the target system rather than of one UNI or service.
     */
    static final public String ATT_SYSTEM_CTP_SUPPORT = "SystemCTPSupport";
    static final public String ATT_SYSTEM_BRIDGEMODE = "SystemBridgeMode";  
    static final public String ATT_SYSTEM_FLOWCLASS = "SystemFlowClassification";     
    static final public String ATT_SYSTEM_ESUNIMODEL = "SystemESUNIModelVersion";     
    static final public String ATT_UNI_NAME = "UniName";  
    static final public String ATT_UNI_PORT = "UniPort";    
    /**
     * UNI port data uses a group of related keys: the chosen port, an OK flag, its value, its info
     * and a ready flag, so a reader can tell whether the port info has been filled in.
     */
    static final public String ATT_UNI_PORT_OK = "UniPortOK";  
    static final public String ATT_UNI_PORT_VALUE = "UniPortValue";  
    static final public String ATT_UNI_PORT_INFO = "UniPortInfo";  
    static final public String ATT_UNI_PORT_INFO_READY = "UniPortInfoReady";  
    static final public String ATT_UNI_LAYER = "UniLayer";
    static final public String ATT_UNI_EDIT_LAYER = "UniEditLayer";    
    static final public String ATT_UNI_DEF_PORT_PRIORITY = "UniDefaultPortPriority";  
    static final public String ATT_UNI_L2CPMODE = "L2CpMode"; 
    static final public String ATT_UNI_FLOW_CLASSIFIC = "UniFlowClassification"; 
    static final public String ATT_UNI_BC_STORMPROT = "UniBcStormProtection";
    static final public String ATT_UNI_MC_STORMPROT = "UniMcStormProtection";
    static final public String ATT_UNI_BC_MAXPACKETS = "UniBcMaxPackets";
    static final public String ATT_UNI_MC_MAXPACKETS = "UniMcMaxPackets";
    static final public String ATT_UNI_UNTAGGED_VLAN = "UniUntaggedVlan";
    static final public String ATT_UNI_BUNDLING = "UniBundling";
    static final public String ATT_UNI_DOT1AD_PORTTYPE = "UniDot1adPortType";
    static final public String ATT_UNI_PTC_PROFILE = "UniPtcProfile";
    /**
     * The numeric L2CP modes (1 single, 2 range) pair with the two settings keys below,
     * "UNI_L2CP_Settings_Single" and "UNI_L2CP_Settings".
     */
    static final public int L2CPMODE_SINGLE = 1;
    static final public int L2CPMODE_RANGE = 2;
    static final public String ATT_UNI_L2CP_SETTINGS_SINGLE = "UNI_L2CP_Settings_Single";
    static final public String ATT_UNI_L2CP_SETTINGS = "UNI_L2CP_Settings"; 
    /**
     * Error keys such as this one sit beside the settings they report on, so a step can store a
     * problem without overwriting the settings.
     */
    static final public String ATT_UNI_L2CP_SETTINGS_ERR = "UNI_L2CP_SettingsError";
    static final public String ATT_ES_TYPE = "EsType";   
    static final public String ATT_ES_NAME = "EsName"; 
    static final public String ATT_ES_DESCRIPTION = "EsDescription";
    static final public String ATT_ES_CE_VLAN_PRES = "EsCeVlanPreservation";
    static final public String ATT_ES_CE_COS_PRES = "EsCeCosPreservation";
    /**
     * The CE-VLAN keys split the default CE-VLAN choice, with its editable, enabled and service id
     * keys, from the explicit CE-VLAN list, with its editable and error keys.
     */
    static final public String ATT_ES_UNI_CEVLANS_STATUS_READY = "EsUniCeVlanStatusReady";
    static final public String ATT_ES_UNI_DEF_CEVLANS_EDITABLE = "EsUniDefaultCeVlansEditable";   
    static final public String ATT_ES_UNI_DEF_CEVLANS_ENABLED = "EsUniDefaultCeVlansEnabled";
    static final public String ATT_ES_UNI_DEF_CEVLANS_SERV_ID = "EsUniDefaultCeVlansServiceId";
    static final public String ATT_ES_UNI_CEVLANS_EDITABLE = "EsUniCeVlansEditable";
    static final public String ATT_ES_UNI_CEVLANS = "EsUniCeVlans";
    static final public String ATT_ES_UNI_CEVLANS_ERR = "EsUniCeVlansError";
    static final public String ATT_ES_SELECTED_UNIS = "EsSelectedUnis";
    /**
     * "Current" keys such as this one and the BWP and L2CP ones below hold the UNI being worked on
     * while a step walks the selected UNIs.
     */
    static final public String ATT_ES_CURRENT_UNI = "EsCurrentUNI";
    static final public String ATT_ES_UNI_BUNDLING = "EsUniServiceMultiplexingBundling";
    static final public String ATT_ES_UNI_FCP_ENCAP = "EsUniExistingFcpEncapsulation";
    static final public String ATT_ES_UNI_FREE_RL = "EsUniFreeRateLimiterFunctions";
    static final public String ATT_ES_UNI_STORMPROCTION = "EsUniStormProtection";
    /**
     * The bandwidth profile keys pair an error key with a per-CoS key for each UNI.
     */
    static final public String ATT_ES_UNI_BWP_ERR = "EsUNI_BWP_Error";
    static final public String ATT_ES_UNI_BWPCOS = "EsUNI_BWP_COS";    
    static final public String ATT_ES_CURRENT_BWP_UNI = "EsCurrentBWPUNI";  
    /**
     * Each template key has a data key and a "…Ready" key, so the private BWP template and the
     * validation templates each come in three parts.
     */
    static final public String ATT_ES_PBWP_TEMPLATE = "EsPrivateBWPTemplate"; 
    static final public String ATT_ES_PBWP_TEMPLATE_DATA = "EsPrivateBWPTemplateData";  
    static final public String ATT_ES_PBWP_TEMPLATE_READY = "EsPrivateBWPTemplateDataReady";  
    static final public String ATT_ES_BWP_VALIDATE = "EsBWPValidationTemplates"; 
    static final public String ATT_ES_BWP_VALIDATE_DATA = "EsBWPValidationTemplatesData";    
    static final public String ATT_ES_BWP_VALIDATE_READY = "EsBWPValidationTemplatesDataReady";  
    /**
     * FCP L2CP settings mirror the UNI ones, with a UNI list plus range and single variants.
     */
    static final public String ATT_ES_FCP_L2CP_UNIS = "FCP_L2CP_UNIList";
    static final public String ATT_ES_FCP_L2CP_SETTINGS = "FCP_L2CP_Settings";
    static final public String ATT_ES_FCP_L2CP_SINGLE_SETTINGS = "FCP_L2CP_Single_Settings";
    static final public String ATT_ES_CURRENT_L2CP_UNI = "EsCurrentL2CPUNI";    
    /**
     * Customer VLAN ids run from 1 to 4094 inclusive; 0 and 4095 are reserved by IEEE 802.1Q.
     */
    static final public int C_VLAN_MIN = 1;
    static final public int C_VLAN_MAX = 4094;
    /**
     * Transport keys cover the transport type, the transport itself, CoS mapping to 802.1p, the
     * VLAN id, a push-tag flag and the member VLAN id list.
     */
    static final public String ATT_ES_TRANPORTTYPE = "EsTransportType";    
    static final public String ATT_ES_TRANPORT = "EsTransport";
    static final public String ATT_ES_COS_MAPPING = "EsCosMapping";
    static final public String ATT_ES_COS_MAPPING_TO_802P = "EsCosMappingTo8021p";
    static final public String ATT_ES_VLANID = "EsVlanId";
    static final public String ATT_ES_PUSH_VLAN_TAG = "EsPushVlanTag";
    static final public String ATT_TRANSPORT_MEMBER_VLANIDS = "EsTransportMemberVlanIds";
    
    
}
