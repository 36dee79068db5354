package no.dravivio.common;

/**
 * An object whose parameters are given and taken as an {@link Env}.
 */
public interface IEnvParam {

    /**
     * @param env the parameters
     */
    public void setParams(Env env);

    /**
     * @param env the Env to fill, or null for a new one
     * @return the parameters
     */
    public Env getParams(Env env);
}
