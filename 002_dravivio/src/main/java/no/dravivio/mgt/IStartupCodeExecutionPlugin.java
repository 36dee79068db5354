package no.dravivio.mgt;

import no.dravivio.common.IPlugin;
import no.dravivio.mgt.security.AxxLoginException;

/**
 * This interface will make it possible to execute code at certain
 * points during the startup sequence before and after the desktop
 * is shown and before the application has started to open an
 * ManagementContext
 *
 */
public interface IStartupCodeExecutionPlugin extends IPlugin {

    /**
     * The id for this type of plugins
     */
    public static final String startupCodeExecutionId =
            "StartupCodeExecution";

    /**
     * Call the preLogon method
     */
    public static final int preLogon = 1;

    /**
     * Call the preDesktop method
     */
    public static final int preDesktop = 2;

    /**
     * Call the postDesktop method
     */
    public static final int postDesktop = 3;

    /**
     * Call the shutDown method
     */
    public static final int shutdown = 4;


    /**
     * This method will be called before the login dialogue is shown
     */
    public void preLogon(MOID root) throws AxxLoginException;

    /**
     * This method will be called after the login dialogue has been successfully ended and
     * before the desktop is shown. It will also be called if the the desktop
     * is taken from saved state.
     *
     * @param parameters Any parameters that might be delivered with the call
     */
    public void preDesktop(Object parameters) throws AxxLoginException;

    /**
     * This method will be called after the desktop is shown. It will also be called
     * if the the desktop is taken from saved state.
     *
     * @param parameters Any parameters that might be delivered with the call
     */
    public void postDesktop(Object parameters) throws AxxLoginException;

    /**
     * This method will be called right before the application is shut down.
     *
     * @param parameters Any parameters that might be delivered with the call
     */
    public void shutDown(Object parameters);

}
