package no.dravivio.client.appl.mgt.cmd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementOperations;
import no.dravivio.mgt.ManagementServer;

/**
 * This action sets a list of attributes for a specific MOID.
 *
 * The specified attributes will be checked for existence
 * as well as valid values before setting them.
 *
 * This action will set all attributes listed in the constraints
 * table for the specified MOID except the keys matching internal
 * keys or shortcuts such as the keys "moid" and "warning".
 */
public class SetAttributesAction extends AxxAction {

    public SetAttributesAction() {
	super("SetAttributes", "Set Attributes", "Set one or more attributes in the Management System");
    }

    /**
     * Determines whether the action should be performed or not.
     *
     * @param param parameters for the action
     *
     * @return true if the user has sufficient authority, false if not
     */
    @Override
    public boolean isAuthorized(final AxxParam param){
        // Starts as true. No moid, no settable attributes or a failed constraint lookup all leave
        // the action authorized. The server is only asked when there is something to set.
        boolean authorized = true;
        SetAttributesParam p = (SetAttributesParam) param;

        String moidStr = p.moid.value();
        if (moidStr != null) {
            MOID moid = MOID.createMOID(moidStr);
            Map<String, PropertyConstraint> constraints;

            try {
                constraints = MgtUtil.getInstance().getConstraints(moid);
            }
            catch (Exception e) {
                // Returns true here. execute() repeats the lookup and returns ERROR if it fails.
                appContext.error("Unable to get constraints for: " + moid, e);
                return authorized;
    	    }

            Env env = param.getEnv();

            // Uses the same conversion as execute(), so the check covers the same attributes that
            // save() would set.
            Map<String, Object> attributes = toAttributeList(constraints, env);
            if (attributes.size() > 0) {
                AttributeList list = new AttributeList();
                list.addAll(attributes);
                ManagementServer mgtServer = MgtUtil.getInstance().getMgtService();
                authorized = mgtServer.isAuthorized(moid, ManagementOperations.OperationType.SET, null, list.toArray());
            }
        }

        return authorized;
    }

    public AxxResult execute(AxxParam param) {
        SetAttributesParam p = (SetAttributesParam) param;

	String moidStr = p.moid.value();
        if (moidStr != null) {
            MOID moid = MOID.createMOID(moidStr);
	    Map<String, PropertyConstraint> constraints;

	    try {
		constraints = MgtUtil.getInstance().getConstraints(moid);
	    }
	    catch (Exception e) {
                appContext.error("Unable to get constraints for: " + moid, e);
		return ERROR;
	    }

	    Env env = param.getEnv();

	    Map<String, Object> attributes = toAttributeList(constraints, env);

            // If no Env key matches a constraint, nothing is saved and ERROR is returned.
            if (attributes.size() > 0) {
		try {
                    // When a warning is given, cancelling the dialog skips the save but still
                    // returns OK.
                    if (p.warning.value() != null) {
                        int response = appContext.showWarningDialog(p.warning.value(), "Warning", JOptionPane.OK_CANCEL_OPTION);
                        if (response == JOptionPane.OK_OPTION) {
                            save(moid, attributes);
                        }
                    }
                    else {
                        save(moid, attributes);
                    }
                    return OK;
                }
                catch (Exception e) {
		    String error = "Unable to set attributes!";
		    appContext.showErrorDialog(error+"\n"+e.getMessage());
		    appContext.error(error, e);
		}
	    }
	}

	return ERROR;
    }

    /**
     * This method creates an attribute list given the constraints
     * of the managed object as well as the Env casted as <code>Param</code>.
     *
     * The method will insert attributes from <code>Param</code>
     * if there exists a key for the same key in the constraints
     * list matching the iterated key in the Env.
     *
     * This method will iterate all keys in the Env but ignore
     * the keys matching the special keys "moid" and "warning".
     * These are keys in use to provide additional functionality
     * to the action.
     *
     * @param constraints the constraints the values should be validated against
     * @param env the values to the attributes
     *
     * @return list of attributes
     */
    private Map<String, Object> toAttributeList(Map<String, PropertyConstraint> constraints, Env env) {
        Map<String, Object> attributes = new HashMap<String, Object>();

        Iterator<String> i = env.keyIterator();
        while (i.hasNext()) {
            String key = i.next();

	    // skip special keys
            if (key.equals("moid") || key.equals("warning")) {
                continue;
            }
  
            String v = env.getObject(key).toString();

            // Keys without a constraint are dropped silently.
            PropertyConstraint pc = constraints.get(key);
            if (pc != null) {
		// The constraint value acts as a type template. An Integer template turns "42" into 42,
		// and a Boolean template turns "yes" into false, since only "true" in any case gives true.
		// For an AxxEnum the template object itself is set and stored.
		Object value = PropertyConstraint.getConstraintValue(pc);
                try {
                    if (value instanceof String) {
                        value = v;
                    } else if (value instanceof Integer) {
                        value = new Integer(v);
                    } else if (value instanceof AxxEnum) {
                        ((AxxEnum) value).setValue(v);
                    } else if (value instanceof Boolean) {
                        value = new Boolean(v);
                    } else {
                        value = null;
                        Logger.getLogger().error("Datatype not supported");
                    }
                    if (value != null) {
                        attributes.put(key, value);
                    }
                } catch (Throwable t) {
                    Logger.getLogger().warn("Unable to set attribute " + key, t);
                }
            }
        }
        return attributes;
    }

    /**
     * Performs the actual setting of attributes.
     *
     * @param moid the MOID to set the attributes for
     * @param attributes the list of attributes and values
     *
     * @throws Exception if the operation fails for some reason
     */
    protected void save(MOID moid, Map<String, Object> attributes) throws Exception {
        MgtUtil.getInstance().setAttributes(moid, attributes);
    }

    /**
     * Action parameters for <code>SetAttributesAction</code>
     */
    public static class SetAttributesParam extends AxxParam {
        public AxxString moid = AxxString.create(null, null, "Managed Object ID");
        public AxxString warning = AxxString.create(null, null, "Warning message dialog");
    }
}
