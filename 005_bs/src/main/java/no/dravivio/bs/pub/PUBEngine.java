/*
 * Shared names for the PUB workflow: the workflow id, the activity ids, the attribute names, and
 * the integer media-type values that PUBModel offers as enum choices.
 */
package no.dravivio.bs.pub;

import no.dravivio.im.common.wfm.WFEngine;

public interface PUBEngine extends WFEngine {

public static final String WORKFLOW_ID = "PUB";

public static final String ACT_MEDIATYPE = "MEDIATYPE";
public static final String ACT_SOURCE = "SOURCE";
public static final String ACT_DESTINATION = "DESTINATION";


public static final String ATT_MEDIATYPE = "Media Type";
public static final String ATT_SOURCE_LIST = "Source List";
public static final String ATT_DESTINATION_DIR = "Destination Directory";

public static final int VAL_MAP = 0;
public static final int VAL_IMAGE = 1;
public static final int VAL_TEMPLATE = 2;

}
