/*
 * Collects string keys for constraints, one constant per key. Most values are dot-separated paths
 * under EOS or XC, while ADMINISTRATIVE_STATUS and ENABLE_STATUS hold single tokens.
 */
package no.dravivio.mgt.funcfac;

/**
 * Constraint intentional keys - not the same as constraint name.
 */
public interface ConstraintAlias {
    /**
     * The value differs from the constant name, so code must use the constant rather than a string
     * built from its name.
     */
    public static final String ADMINISTRATIVE_STATUS = "ADMIN_STATUS";
    public static final String EOS_CONCATENATION = "EOS.CONCATENATION";
    public static final String EOS_BANDWIDTH_PROPRIETARY = "EOS.BANDWIDTH.PROPRIETARY";
    public static final String EOS_BANDWIDTH_FE_VCAT_VC12 = "EOS.BANDWIDTH.FE.VCAT.VC12";
    public static final String EOS_BANDWIDTH_FE_VCAT_VC3 = "EOS.BANDWIDTH.FE.VCAT.VC3";
    public static final String EOS_BANDWIDTH_FE_VCAT_VC4 = "EOS.BANDWIDTH.FE.VCAT.VC4";
    public static final String EOS_BANDWIDTH_GE_VCAT_VC3 = "EOS.BANDWIDTH.GE.VCAT.VC3";
    public static final String EOS_BANDWIDTH_GE_VCAT_VC4 = "EOS.BANDWIDTH.GE.VCAT.VC4";
    public static final String EOS_VCAT_OPERATIONAL_MODE = "EOS.VCAT.OPERATIONAL_MODE";
    public static final String EOS_LCAS_CHANNEL_STATUS = "EOS.LCAS.CHANNEL_STATUS";
    /**
     * The constant name has no EOS prefix, but its value does.
     */
    public static final String VCAT_DIRECTION = "EOS.VCAT.DIRECTION";
    public static final String ENABLE_STATUS = "ENABLE_STATUS";
    public static final String XC_SNCP_TYPE = "XC.SNCP.TYPE";
    public static final String XC_SNCP_REVERTIVE_OPERATION = "XC.SNCP.REVERTIVE_OPERATION";
}
