/*
 * Defines the string keys and integer codes shared by the topology discovery workflow: its process
 * code, the codes of its activities, the names under which workflow attributes are stored, and two
 * groups of integer values, one for per-link operations and one headed by an OSPF value.
 */
package no.dravivio.bs.tplgy;

import no.dravivio.im.common.wfm.WFEngine;

public interface TopologyDiscoveryEngine extends WFEngine {

	String WORKFLOW_ID = "TPLGY"; // *** Workflow code
    public final static String ACT_DISCOVERY_TYPE = "DISCOVERY_TYPE"; // *** Activity code
    public final static String ACT_START_SCOPE = "START_SCOPE"; // *** Activity code
    public final static String ACT_DATA_COLLECTION = "DATA_COLLECTION"; // *** Activity code
    public final static String ACT_EDIT_TOPOLOGY = "EDIT_TOPOLOGY"; // *** Activity code
    public final static String ATT_TECHSUP_ENABLED = "TechSuppEnabled"; // *** Workflow attribute
    public final static String ATT_DISCOVERY_SCOPE = "DiscoveryScope"; // *** Workflow attribute
    public final static String ATT_DISCOVERY_TYPE = "DiscoveryType"; // *** Workflow attribute
    public final static String ATT_DISCOVERY = "Discovery"; // *** Workflow attribute
    /**
     * The stored key differs from the constant name; the engine uses whether this attribute is set
     * to decide if data collection and topology editing can be marked OK.
     */
    public final static String ATT_DISCOVERY_COMPLETE = "DataCollectionComplete"; // *** Workflow attribute
    public final static String ATT_DISCOVERY_RESULT = "DiscoveryResult"; // *** Workflow attribute
	
    /**
     * Operation codes run from 0 to 4 and are all distinct within this group.
     */
    public final static int VAL_OPERATION_IGNORE = 0;
    public final static int VAL_OPERATION_ADD = 1;
    public final static int VAL_OPERATION_UPDATE = 2;
    public final static int VAL_OPERATION_REASSIGN = 3;
    public final static int VAL_OPERATION_DELETE = 4;
    /**
     * Shares the value 1 with VAL_OPERATION_ADD, so a bare int can only be read correctly if it is
     * known which group it belongs to.
     */
    public final static int VAL_OSPF = 1;

    public final static int VAL_PATH_TRACE = 2;

}
