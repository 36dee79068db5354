package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Automatic Laser Shut Off Settings MBean implementation.
 * 
 */
public class ALSSettings extends DefaultDynamicMBean {

	private static final long serialVersionUID = 1L;

    /**
     * The value of the enum which specify no command (= not executing any ALS action) for the
     * ALSCommand.
     */
    private final static int NO_COMMAND = 0;
    
	private final static String ALS_COMMAND = "ALSCommand";

    /**
     * Creates a new <code>ALSSettings</code> instance.
     */
    public ALSSettings(MBeanInfo info) {
        super(info);
    }

    /**
     * Get ALS (Automatic Laser Shutoff) command, always reported as no command.
     */
    public AxxEnum getALSCommand() {
        // The stored enum must not be null; its value is overwritten with NO_COMMAND before it is
        // returned.
        AxxEnum alsCommandEnum = (AxxEnum) defaultGetObject(ALS_COMMAND);
        // Always report the command as no command
        alsCommandEnum.setValue(NO_COMMAND);
        return alsCommandEnum;
    }

    /**
     * Set ALS command of MO.
     */
    public void setALSCommand(AxxEnum val) {
        // Writing back the reported NO_COMMAND never reaches the resource.
        if (val.value() != NO_COMMAND) {
            resource.setAttribute(moid, ALS_COMMAND, val.getValue());
        }
    }
}
