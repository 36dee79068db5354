package no.dravivio.client.gui;

import no.dravivio.common.ContextStore;
import no.dravivio.common.Env;

/**
 * A context store holding the contexts every command string may refer to: those of the
 * application manager ("env", "release", "system", ...) and the Env as "ENV".
 */
public class DefaultContextStore extends ContextStore
{
    public DefaultContextStore()
    {
        addContext("ENV", Env.getInstance());
        addContext("env", Env.getInstance());
    }

    /**
     * Own contexts first, then those of the application manager.
     */
    public String getContext(String id)
    {
        String result = super.getContext(id);
        if (result == null && ApplicationManager.getInstance() != null)
        {
            result = ApplicationManager.getInstance().getContext(id);
        }
        return result;
    }
}
