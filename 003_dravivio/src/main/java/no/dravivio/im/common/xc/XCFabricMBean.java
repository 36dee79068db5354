/*
 * Interface of the cross-connect fabric, made up of the integer codes FilteredXcIterator passes as
 * the query type plus two resource attribute names.
 */
package no.dravivio.im.common.xc;

import no.dravivio.im.common.fabric.IEntityDomainManagerMBean;
import no.dravivio.mgt.Mo;

public interface XCFabricMBean
extends Mo, XcConstants,IEntityDomainManagerMBean
{
    /**
     *   XC Types/levels
     */
    public static final int TYPE_WANXC      = 0;
    public static final int TYPE_PPXC       = 1;
    public static final int TYPE_BROADCASTXC       = 2;   
    public static final int TYPE_DROPCONTINUEXC    = 3;
    public static final int TYPE_DOUBLEDROPCONTINUE = 4;
    public static final int TYPE_DOUBLEADDDROPXC = 5;
    public static final int TYPE_SNCINFO      = 6;
    public static final int TYPE_ECCXC      = 7;
  	/**
  	 * No type uses code 9; code 10 asks for all cross-connect types.
  	 */
  	public static final int TYPE_UNIDIRDROPCONTINUEXC       = 8;
	public static final int TYPE_ALL_XCS = 10;
    public static final int TYPE_WANCHANNEL = 11;

    public static final int TYPE_PROTECTED_BROADCASTXC  = 12;
    public static final int TYPE_MPLS_PPXC       = 13;
    
   	public static final int TYPE_INT_SDH2INT_PPXC = 50;
   	public static final int TYPE_INT_ETH2INT_PPXC = 51;
    
    /**
     * Each port-info code is the matching cross-connect code plus this offset, so
     * TYPE_BROADCASTPORTINFO is 100 + 2 = 102.
     */
    public static final int PORTINFO_OFFSET = 100;

    public static final int TYPE_WANPORTINFO       = PORTINFO_OFFSET;
    public static final int TYPE_PPPORTINFO        = PORTINFO_OFFSET + TYPE_PPXC;

    public static final int TYPE_BROADCASTPORTINFO  = PORTINFO_OFFSET + TYPE_BROADCASTXC;
    public static final int TYPE_DROPCONTINUEPORTINFO = PORTINFO_OFFSET + TYPE_DROPCONTINUEXC;
    public static final int TYPE_DOUBLEDROPCONTINUEPORTINFO = PORTINFO_OFFSET + TYPE_DOUBLEDROPCONTINUE;
    public static final int TYPE_DOUBLEADDDROPPORTINFO     = PORTINFO_OFFSET + TYPE_DOUBLEADDDROPXC;
    public static final int TYPE_ECCXCPORTINFO     = PORTINFO_OFFSET + TYPE_ECCXC;
    public static final int TYPE_UNIDIRDROPCONTINUEPORTINFO = PORTINFO_OFFSET + TYPE_UNIDIRDROPCONTINUEXC;

    public static final int TYPE_PROTECTED_BROADCASTPORTINFO  = PORTINFO_OFFSET + TYPE_PROTECTED_BROADCASTXC;

    public static final int TYPE_MPLS_PPPORTINFO = PORTINFO_OFFSET + TYPE_MPLS_PPXC;
    
    /**
     * Termination-point codes start at 10000; TYPE_TP_STATUS is 10001.
     */
    public static final int TYPE_TP                = 10000;
    public static final int TYPE_TP_STATUS         = TYPE_TP + 1;

    public static final int TYPE_METADATA   = 20000;
    public static final int TYPE_RESOURCE_USAGE = 40000;

    /**
     * The per-kind termination-point port-info codes are spaced by 10000 or more, so they cannot
     * clash with the 100-based port-info range.
     */
    public static final int TYPE_TPPORTINFO        = 30000;
    public static final int TYPE_TPWANPORTINFO     = 50000;
    public static final int TYPE_TPBCPPORTINFO     = 60000;

    public static final int TYPE_EOS_USAGE  = 70000;

    public static final int TYPE_TPMPLSPORTINFO    = 80000;


    /**
     * Names of the used and total counts in resource usage results.
     */
    public static final String ATTR_USED_RESOURCES      = "Used";

    public static final String ATTR_TOTAL_RESOURCES      = "Total";
}
