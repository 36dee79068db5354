package no.dravivio.client.util;

import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

/**
 * Reads the state of objects shown with a state overlay (class entries with "overlay" set): the
 * attribute named by the class entry's "stateattribute" ("OperState" by default) becomes the
 * state of the object's {@link GUIMOID}, and the GUIMOID's listeners are told.
 */
public class StateListenerManager implements ICleanUp
{
    private static final String DEFAULT_ATTRIBUTE = "OperState";

    private static Logger log = Logger.getLogger(StateListenerManager.class);
    private static StateListenerManager instance;

    public static void create()
    {
        if (instance == null)
        {
            instance = new StateListenerManager();
        }
    }

    public static StateListenerManager getInstance()
    {
        return instance;
    }

    public void refresh(MOID moid)
    {
        GUIMOID g = GUIMOID.getInstance(moid);
        MgtUtil mgt = MgtUtil.getInstance();
        if (g == null || mgt == null)
        {
            return;
        }
        String attribute = DEFAULT_ATTRIBUTE;
        try
        {
            Env e = (Env) ResourceService.getInstance().getResource("RepositoryObject", g.getClassname(), mgt.getNeType(g));
            if (e != null)
            {
                attribute = e.getString("stateattribute", DEFAULT_ATTRIBUTE);
            }
            Object value = mgt.getAttribute(g, attribute);
            String state = value != null ? value.toString() : null;
            if (state == null ? g.getState() != null : !state.equals(g.getState()))
            {
                g.setState(state);
                GUIMOIDContainer.getInstance().fireUpdate(g);
            }
        }
        catch (Exception e)
        {
            log.debug("Unable to read " + attribute + " of " + moid, e);
        }
    }

    public void cleanUp()
    {
        instance = null;
    }
}
