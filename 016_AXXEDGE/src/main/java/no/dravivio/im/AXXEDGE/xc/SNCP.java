package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ElapsedTime;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Class that describes an SNCP instance.
 */
public class SNCP extends DefaultDynamicMBean
{
    /**
     * A higher precision value from the producer. Divide by 1000 to get seconds.
     */
    private static final String ATTR_TIME_SINCE_SNCP_ENABLED = "TimeSinceSNCPEnabled";

    /**
     * SncpType in the meaning <i>BiDirectional</i>, <i>Switched</i>, etc.
     * Attribute retrieved from the producer.
     */
    private static final String ATTR_SNCP_TYPE = "SncpType";

    /**
     * SncpCommand in the meaning <i>None</i>, <i>SP>P1</i>, etc.
     * Attribute retrieved from the producer.
     */
    private static final String ATTR_SNCP_COMMAND = "SncpCommand";

    /**
     * Selects the newer SncpType enum in getSncpType.
     */
    private static final String FEAT_AXXEDGE20 = "axxedge_2_0";

    /**
     * The Enum constraint for SncpType
     */
    private static final String ENUM_SNCP_TYPE = "no.dravivio.im.AXXEDGE.xc.SNCP:Snci";
    
    /**
     * The Enum constraint for SncpType ( the AXXEDGE-2_0 version)
     */
    private static final String ENUM_SNCP_TYPE_R2 = "no.dravivio.im.AXXEDGE.xc.SNCP:SncpType";

    /**
     * The Enum constraint for SncpCommand
     */
    private static final String ENUM_SNCPCOMMAND = "no.dravivio.im.AXXEDGE.xc.SNCP:SncpCommand";

    /**
     * The per-command enums below are used only for commands 3 to 7, and only when
     * "sncp_priority_g841" is enabled.
     */
    private static final String ENUM_SNCPCOMMAND_MSP = "no.dravivio.im.AXXEDGE.xc.SNCP:SncpCommandMSP";

    private static final String ENUM_SNCPCOMMAND_MSW = "no.dravivio.im.AXXEDGE.xc.SNCP:SncpCommandMSW";

    private static final String ENUM_SNCPCOMMAND_FSP = "no.dravivio.im.AXXEDGE.xc.SNCP:SncpCommandFSP";

    private static final String ENUM_SNCPCOMMAND_FSW = "no.dravivio.im.AXXEDGE.xc.SNCP:SncpCommandFSW";

    private static final String ENUM_SNCPCOMMAND_LP = "no.dravivio.im.AXXEDGE.xc.SNCP:SncpCommandLP";

    /**
     * Creates a new instance of SNCP.
     * 
     * @param info
     *            mbean info.
     */
    public SNCP(MBeanInfo info)
    {
        super(info);
    }

    /**
     * gets the value of the TimeSinceSNCPEnabled attribute
     * 
     * @return the value of the TimeSinceSNCPEnabled attribute
     */
    public ElapsedTime getTimeSinceSNCPEnabled()
    {
        Long value = (Long) resource.getAttribute(moid,
                ATTR_TIME_SINCE_SNCP_ENABLED);
        // A missing value reads as zero elapsed time rather than null.
        if (value == null)
        {
            return new ElapsedTime(new Long(0L), 1000.0);
        }
        // The producer's value is scaled by 1000.0. For example, 5000 gives 5 seconds.
        return new ElapsedTime(value, 1000.0);
    }

    /**
     * Retrieves current SNCP Commands.
     * 
     * @return enum in one of the "no.dravivio.im.AXXEDGE.xc.SNCP:SncpCommand"
     *         enum types.
     */
    public AxxEnum getSncpCommand()
    {
        int sncpCommand = ((Integer) resource.getAttribute(moid,
                ATTR_SNCP_COMMAND)).intValue();

        // Check to see if SNCP Commands priority should be used
        boolean sncpCommandPriorityG841 = false;
        sncpCommandPriorityG841 = BSUtil.getInstance().isFeatureEnabled(moid,
                "sncp_priority_g841");

        // Only commands 3 to 7 have a G.841 variant. Any other value always uses the common
        // SncpCommand enum.
        switch (sncpCommand)
        {
        case 3:
            return sncpCommandPriorityG841 ? new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND_MSP) : new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND);
        case 4:
            return sncpCommandPriorityG841 ? new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND_MSW) : new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND);
        case 5:
            return sncpCommandPriorityG841 ? new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND_FSP) : new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND);
        case 6:
            return sncpCommandPriorityG841 ? new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND_FSW) : new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND);
        case 7:
            return sncpCommandPriorityG841 ? new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND_LP) : new AxxEnum(sncpCommand,
                    ENUM_SNCPCOMMAND);
        default:
            return new AxxEnum(sncpCommand, ENUM_SNCPCOMMAND);

        }

    }

    /**
     * Retrives the current SncpType.
     * 
     * @return enum in "no.dravivio.im.AXXEDGE.xc.SNCP:Snci" enum type, or in
     *         "no.dravivio.im.AXXEDGE.xc.SNCP:SncpType" when the AXXEDGE-2_0
     *         feature is enabled.
     */
    public AxxEnum getSncpType()
    {
        String enumId = ENUM_SNCP_TYPE;
        // Features are read on each call, so the enum id follows the resource's current features.
        if (resource.getFeatures(false).isEnabled(FEAT_AXXEDGE20))
            enumId = ENUM_SNCP_TYPE_R2;
        Integer value = (Integer) resource.getAttribute(moid, ATTR_SNCP_TYPE);
        return new AxxEnum(value.intValue(), enumId);
    }

}
