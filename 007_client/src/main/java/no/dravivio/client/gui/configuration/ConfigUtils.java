package no.dravivio.client.gui.configuration;

import java.util.StringTokenizer;

import javax.swing.JComponent;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.Logger;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

/**
 * Utility for checking some requirements
 *
 *
 */
public class ConfigUtils {
    private static Logger log = Logger.getLogger(ConfigUtils.class);
    /**
     * This will check if given feature is enabled
     * and enables or disables the component accordingly.
     * @param component the component to enable or disable
     * @param featureID the feature to check
     */
	public static void processFeature(JComponent component,String featureID) {
		// With no equipment MOID in the environment, the component is always disabled.
		MOID equipmentID=(MOID)Env.getInstance().getObject("EQUIPMENT.MOID");
        boolean featureEnabled=false;
		// FEATURE
		if(equipmentID!=null){
			featureEnabled=MgtUtil.getInstance().getMgtService().isEnabled(equipmentID,featureID);
		}
		component.setEnabled(featureEnabled);
	}

	/**
	 * This will try to see if command is dependent on  feature.
	 * if it is it will try to find it
	 * @param action the action to enable or disable
	 */
	public static void processFeature(AxxAction action) {
		boolean negate=false;
		String featureID=action.getFeatureDependency();
		if(featureID!=null){
			// Features are comma-separated, and a leading "!" inverts one feature's result. The
			// loop stops at the first entry that leaves the action enabled.
			String[] feature = featureID.split(",");
			
			boolean isEnabled=false;
			for(int i=0; i<feature.length && ! isEnabled;i++) {
				negate=false;
				if (feature[i].startsWith("!")) {
					feature[i]=feature[i].substring(1);
					negate=true;
				}
				MOID equipmentID= (MOID)Env.getInstance().getObject("EQUIPMENT.MOID");
				MgtUtil util = MgtUtil.getInstance();
				if (util != null) {
					Feature f = util.getMgtService().getFeature(equipmentID,feature[i]);
					// An unauthorized feature disables the action unless it is negated.
					if (f.isAuthorized()) {
						action.setEnabled(negate ? !f.isEnabled() : f.isEnabled());
					} else {	
						action.setEnabled(negate ? true : false);
					}
				} else {
					action.setEnabled(false);
				}
				
				// Each pass overwrites the enabled state, so the last feature checked decides it.
				isEnabled=action.isEnabled();
			}
		}
	}

	/**
	 * This one should check if feature is present, not if its enabled. 
	 * For example for license features which will never be enabled (they will work
	 * as long as they are present)
	 * @param feature comma separated list of features
	 * @return false if any of the features is not installed
	 */
	public static boolean isFeaturePresent(String feature){
		String[] featurePrecense = feature.split(","); 
		for(int i=0; i<featurePrecense.length;i++) {
			MOID equipmentID= (MOID)Env.getInstance().getObject("EQUIPMENT.MOID");
			MgtUtil util = MgtUtil.getInstance();
			if (util != null) {
				Feature f = util.getMgtService().getFeature(equipmentID,featurePrecense[i]);
				// Presence is judged only by the description text "Not installed". A null MgtUtil
				// skips the check and counts as present.
				if(f.getDescription().equals("Not installed"))
						return false;
			}
		}
		return true;
	}
	
	/**
	 * 
	 * @param featureID comma separated list of features
	 * @return true if it finds true (it does not care about false if it finds true it will return it)
	 */
	public static boolean hasAnyLicense(String featureID){
		if(featureID!=null){
			String[] features = featureID.split(",");
		
			for(int i=0; i<features.length;i++) {
				if(hasLicense(features[i])){
					return true;
				}
			
	        }
			return false;
        } else {
        	// A null list falls through to hasLicense, which treats null as licensed.
        	return hasLicense(featureID);
        }
    }

	
	/**
	 * This will look in environment to see if license is installed
	 * and if it is authorized
	 * @param featureId the feature to check, a leading '!' negates the result
	 * @return true if the license is available
	 */
	public static boolean hasLicense(String featureId){
			boolean negate=false;
            boolean lic=false;
            // A null id counts as licensed.
            if(featureId!=null){
                MOID equipmentID= (MOID)Env.getInstance().getObject("EQUIPMENT.MOID");
                MgtUtil util = MgtUtil.getInstance();
                if(util!=null){
                    // Any failure during the lookup leaves lic false.
                    try {
                        if (featureId.startsWith("!")) {
                        	featureId=featureId.substring(1);
                        	negate=true;
                        }
                        Feature f = util.getMgtService().getFeature(equipmentID,featureId);
                        if(f.isAuthorized() && ( !f.isLicensed() || f.isLicenseInstalled()) && !negate){
                            lic=true;
                        }
                        
                    } catch (Throwable t) {
                    }
                }
            } else {
            	lic=true;
            }
            return negate ? !lic : lic;
	}

	public static boolean checkSystem(String systemList) {
		// Names are matched without regard to case or surrounding spaces. The first match returns
		// true, and an empty list returns false.
		StringTokenizer st = new StringTokenizer(systemList,",");
		while (st.hasMoreTokens()) {
			String sys = st.nextToken().toLowerCase().trim();
			if ("nm".equals(sys) && MgtUtil.isNM()) {
				return true;
			}
            if ("em".equals(sys) && MgtUtil.isEM()) {
                return true;
            }
            if ("craft".equals(sys) && MgtUtil.isCraft()) {
            	return true;
            }
		}
		return false;
	}

	/**
	 * this will try to match the moid with moid in current context
	 * for example MOID[equipment] =="SYMETRI"
	 * @return true or false if it fails it will always return false
	 */
	public static boolean checkCondition(String condition, IContextProvider context) {
		if (condition != null) {
			condition = CommandManager.resolveContext(condition,context);
			try {
				// The expected form is MOID[...].attribute == value, or the same with !=. For
				// example, "MOID[equipment].state == up" gives moidStr "MOID[equipment]", att
				// "state" and val "up".
				if (!condition.startsWith("MOID[")) {
					return false;
				}
                final int EQUAL=1;
                final int NOT_EQUAL=2;
                int operator=0;
				int pos = condition.indexOf("].");
				// pos points at "].", so pos+1 keeps the closing bracket in the MOID and pos+2
				// starts the attribute name.
				String moidStr= condition.substring(0,pos+1);
				MOID moid = MOID.createMOID(moidStr);
				int op = condition.indexOf("==",pos);
                if(op==-1){
                    op = condition.indexOf("!=",pos);
                    if(op!=-1) operator=NOT_EQUAL;
                }else{
                    operator=EQUAL;
                }
				// If neither == nor != follows the MOID, the condition counts as true, the same as
				// a null condition.
				if(operator>0){
	            // extract Attribute field
	            String att = condition.substring(pos+2,op);
	            att = att.trim();
	            // extract Attribute value
	            String val = condition.substring(op+2);
	            val = val.trim();
	            // get the value from MOID
				Object res = MgtUtil.getInstance().getAttribute(moid, att);
				if (res == null) {
					return false;
				}
				// Enum attributes are compared by their label, and all other values by their
				// toString text.
				if (!(res instanceof AxxEnum)) {
					boolean eq = val.equals(res.toString());
					return operator == EQUAL ? eq : !eq;
				}
	            AxxEnum e = (AxxEnum)res;
	            // do compare
	            boolean eq = val.equals(e.getLabel());	            
	            return operator==EQUAL ? eq:!eq;
	            }
			} catch (Exception ex) {
				log.error("Unable to resolve condition: " + condition,ex);
				return false;
			}
		}
		return true;
	}
	
}
