package no.dravivio.client.appl.mgt.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.MOID;

/**
 * This action is used to toggle an attribute to the negation
 * of its current value. This is done by reading the attribute
 * and toggling its value followed by writing it back.
 */
public class ToggleAttributeAction extends AxxAction {

    /**
     * Labels are toggled in pairs and matched ignoring case.
     */
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    private static final String ENABLED = "enabled";
    private static final String DISABLED = "disabled";
    private static final String ON = "on";
    private static final String OFF = "off";
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    public ToggleAttributeAction() {
	super("ToggleAttribute", "Toggle Attribute", "Toggles the value of an attribute");
    }

    public AxxResult execute(AxxParam param) {
	ToggleAttributeParam p = (ToggleAttributeParam) param;

	String moidStr = p.moid.value();
        String name = p.attribute.value();

        // Any failure is logged and shown, whether from parsing the MOID, reading or writing, and
        // ERROR is returned.
        try {
            MOID moid = MOID.createMOID(moidStr);
            Object value = MgtUtil.getInstance().getAttribute(moid, name);
            // An AxxEnum is changed in place and the same object is written back. A Boolean is
            // replaced by its negation. Any other type is written back unchanged.
            if (value instanceof AxxEnum) {
                toggleEnumValue((AxxEnum)value);
            }
            else if (value instanceof Boolean) {
                value = Boolean.TRUE.equals(value) ? Boolean.FALSE : Boolean.TRUE;
            }
            save(moid, name, value);
        }
        catch (Throwable t) {
            String msg = "Unable to toggle attribute " + name;
            Logger.getLogger().warn(msg, t);
            appContext.showErrorDialog(msg + ".\nSee log for more details.");
            return ERROR;
        }

        return OK;
    }

    /**
     * Sets the new value of the enumeration based on the current 
     * value.
     *
     * @param e the enumeration to set new value for
     */
    protected void toggleEnumValue(AxxEnum e) {
        // Only the eight listed labels have a counterpart.
        String label = e.getLabel();
        String newLabel = "";
        if (label.equalsIgnoreCase(ENABLE)) {
            newLabel = DISABLE;
        }
        else if (label.equalsIgnoreCase(DISABLE)) {
            newLabel = ENABLE;
        }
        else if (label.equalsIgnoreCase(ENABLED)) {
            newLabel = DISABLED;
        }
        else if (label.equalsIgnoreCase(DISABLED)) {
            newLabel = ENABLED;
        }
        else if (label.equalsIgnoreCase(TRUE)) {
            newLabel = FALSE;
        }
        else if (label.equalsIgnoreCase(FALSE)) {
            newLabel = TRUE;            
        }
        else if (label.equalsIgnoreCase(ON)) {
            newLabel = OFF;
        }
        else if (label.equalsIgnoreCase(OFF)) {
            newLabel = ON;
        }

        // Keeps a leading capital. "Enabled" maps to "disabled" and becomes "Disabled", while "ON"
        // maps to "off" and becomes "Off", since only the first character is adjusted.
        char c1 = label.charAt(0);
        char c2 = newLabel.charAt(0);
        StringBuffer buf = new StringBuffer(newLabel);
        if (Character.isUpperCase(c1) && Character.isLowerCase(c2)) {
            buf.setCharAt(0, Character.toUpperCase(c2));
        }

        e.setValue(buf.toString());
    }

    /**
     * Performs the actual setting of attribute.
     *
     * @param moid the MOID to set the attribute for
     * @param name the name of the attribute
     * @param value the value of the attribute
     *
     * @throws Exception if the operation fails for some reason
     */
    protected void save(MOID moid, String name, Object value) throws Exception {
        MgtUtil.getInstance().setAttribute(moid, name, value);
    }

    /**
     * Action parameters for <code>ToggleAttributeAction</code>
     */
    public static class ToggleAttributeParam extends AxxParam {
            public AxxString moid = AxxString.create(null, null, "Managed Object Id");
            public AxxString attribute = AxxString.create(null, null, "Attribute Name");
    }
}
