package no.dravivio.client.appl.viewer;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

/**
 * The views a managed object can be shown in by the viewer, and the one the user prefers for
 * objects of its class. A view is an address template whose "%selected.moid%" (or
 * "%selected.path%") the viewer fills in. The views of a class are read from the environment
 * under "Viewer.Views" (a list per class name, "default" for all classes); without any, an
 * object has its attributes view and its default map. The preferred views are kept in the
 * user's settings file {@link #USER_FILE}, by class name.
 */
public class ViewConfigManager {
    /** The user's settings file of the preferred views. */
    public static final String USER_FILE = "views.xml";
    /** The views of an object when none are configured. */
    public static final String[] DEFAULT_VIEWS = {"object://%selected.moid%", "map://%selected.moid%"};

    private static ViewConfigManager instance;

    private Env preferred;

    public static synchronized ViewConfigManager getInstance() {
        if (instance == null) {
            instance = new ViewConfigManager();
        }
        return instance;
    }

    private synchronized Env getPreferred() {
        if (preferred == null) {
            Env env = null;
            try {
                env = UserMgtUtil.getInstance().getUserConfig(USER_FILE, null);
            } catch (RuntimeException e) {
                Logger.getLogger().warn("Unable to read the preferred views", e);
            }
            preferred = env != null ? env : new Env();
        }
        return preferred;
    }

    /**
     * The views of the object's class (the configured ones, else the defaults).
     */
    public Address[] getViews(MOID moid) {
        List list = null;
        Env views = Env.getInstance().getEnv("Viewer.Views");
        if (views != null) {
            list = views.getList(moid.getClassname());
            if (list == null) {
                list = views.getList("default");
            }
        }
        List<Address> result = new ArrayList<Address>();
        if (list != null) {
            for (Object o : list) {
                result.add(new Address(o.toString()));
            }
        } else {
            for (String v : DEFAULT_VIEWS) {
                result.add(new Address(v));
            }
        }
        return result.toArray(new Address[0]);
    }

    /** The view preferred for the object's class, or null. */
    public Address getPreferredView(MOID moid) {
        if (moid == null) {
            return null;
        }
        String view = getPreferred().getString(moid.getClassname(), null);
        return view != null ? new Address(view) : null;
    }

    public void setPreferredView(MOID moid, Address view) {
        if (moid == null) {
            return;
        }
        if (view == null) {
            getPreferred().remove(moid.getClassname());
        } else {
            getPreferred().set(moid.getClassname(), view.toString());
        }
    }

    /** Writes the preferred views to the user's settings. */
    public void save() {
        try {
            UserMgtUtil.getInstance().setUserConfig(USER_FILE, getPreferred());
        } catch (RuntimeException e) {
            Logger.getLogger().warn("Unable to save the preferred views", e);
        }
    }
}
