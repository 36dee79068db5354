package no.dravivio.client.appl.viewer;

import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;

/**
 * A viewer in a window of its own, opened at a given address: "Browser.Run(address:'..')".
 */
public class Browser extends Viewer implements IEnvParam {

    /**
     * Opens the "address" parameter, if given.
     */
    public void setParams(Env env) {
        String address = env != null ? env.getString("address", null) : null;
        if (address != null) {
            open(address);
        }
    }

    public Env getParams(Env env) {
        return null;
    }
}
