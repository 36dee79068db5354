/*
 * Constants shared by the SNMP layer: the generic and vendor trap type codes, two reachability
 * markers, and the defaults for community, ports, retries, timeout and the MIB directory.
 * SnmpProperties uses the default port, trap port, timeout and retries as its last-resort fallback
 * values.
 */
package no.dravivio.il.snmp;

import no.dravivio.common.Globals;

public class SnmpConstants
{
    /* Generic Traptypes */
    public static final int COLD_START                = 0,
			    WARM_START                = 1,
			    LINK_DOWN                 = 2,
			    LINK_UP                   = 3,
			    AUTHENTICATION_FAILURE    = 4,
			    ENTERPRISESPECIFIC        = 6;

    /* Vendor specific traptypes */
    public static final int TRAP_ALARM_RAISED   = 1,
			    TRAP_ALARM_CLEARED  = 2,
			    TRAP_ALARM_EVENT    = 3,
			    TRAP_DEVICE_STATUS  = 4;


    /**
     * Both markers are negative, so neither can equal any of the non-negative trap type codes
     * above.
     */
    public static final int DEVICE_UNREACHABLE        = -9999,
                            DEVICE_REACHED            = -9998;

    public static final int PING_DEVICE_CONNECTION_DELAY    = 30;
    
    public static final String DEFAULT_COMMUNITY     = "public";// default read
                                                                // community
    public static final int DEFAULT_PORT             = 161;     // default port
    public static final int DEFAULT_TRAPPORT         = 162;
    public static final int DEFAULT_RETRIES          = 2;
    public static final int DEFAULT_TIMEOUT          = 5000;

    /**
     * Computed once, when the class is initialized, from the current value of
     * Globals.resourceRoot.
     */
    public static final String MIB_DIRECTORY         = Globals.resourceRoot + "mibs/";
}
