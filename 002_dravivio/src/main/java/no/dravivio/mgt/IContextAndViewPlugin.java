package no.dravivio.mgt;

/**
 * Client plugin per equipment type that tells which object and view an address of a context and
 * view names.
 */
public interface IContextAndViewPlugin {

    /**
     * @param context the context given on the command line
     * @param view the view given on the command line
     * @param rid the resource
     */
    Object[] getAddress(String context, String view, RID rid);
}
