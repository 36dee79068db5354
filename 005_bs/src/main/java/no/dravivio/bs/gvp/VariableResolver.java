package no.dravivio.bs.gvp;

import no.dravivio.mgt.MOID;

/**
 * Gives the value of one variable (e.g. %RID%) of a map for the managed object the map is
 * opened for.
 */
public interface VariableResolver {

    /**
     * @return the value of the variable for the MOID
     * @throws Exception if the value cannot be found
     */
    Object resolve(MOID moid) throws Exception;
}
