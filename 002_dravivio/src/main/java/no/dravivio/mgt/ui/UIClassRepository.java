package no.dravivio.mgt.ui;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;

/**
 * How classes are shown to the user, from the "ui" configuration: the container of an equipment
 * type, else the "DEFAULT" one.
 */
public class UIClassRepository {
    /** The configuration type read. */
    public static final String TYPE = "ui";
    private static final String DEFAULT_ID = "DEFAULT";
    private static UIClassRepository instance;

    private UIClassRepository() {
    }

    public static synchronized UIClassRepository getInstance() {
        if (instance == null) {
            instance = new UIClassRepository();
        }
        return instance;
    }

    /**
     * @return the class's information in the default container, or null
     */
    public UIClassInfo get(String classname) {
        return get(classname, null, false);
    }

    /**
     * @param classname     the class
     * @param eqId          the equipment type, or null for the default container only
     * @param createDefault true to get an empty information (no attributes) for an unknown class
     * @return the class's information, or null
     */
    public UIClassInfo get(String classname, String eqId, boolean createDefault) {
        UIClassInfo result = null;
        ConfigTypeManager tm = ConfigManager.Default.lookup().getTypeManager(TYPE);
        if (tm != null && classname != null) {
            if (eqId != null) {
                result = lookup(tm.getContainer(eqId, true), classname);
            }
            if (result == null) {
                result = lookup(tm.getContainer(DEFAULT_ID, true), classname);
            }
        }
        if (result == null && createDefault && classname != null) {
            result = new UIClassInfo(classname);
            result.setAttributes(new UIAttributeInfoSet());
        }
        return result;
    }

    private static UIClassInfo lookup(ConfigContainer cont, String classname) {
        Object info = cont == null ? null : cont.get(classname);
        return info instanceof UIClassInfo ? (UIClassInfo) info : null;
    }
}
