/*
 * Stand-in for com.zerog.ia.api.pub.CustomCodeAction of the InstallAnywhere installer host (not
 * served by any registry). A plain base class with the members the project's installer actions use.
 */
package com.zerog.ia.api.pub;

/**
 * An installer action run by the installer host.
 */
public abstract class CustomCodeAction {

    /**
     * Runs the action during install.
     *
     * @param ip access to the installer
     * @throws InstallException on failure
     */
    public abstract void install(InstallerProxy ip) throws InstallException;

    /**
     * Runs the action during uninstall.
     *
     * @param uip access to the uninstaller
     * @throws InstallException on failure
     */
    public abstract void uninstall(UninstallerProxy uip) throws InstallException;

    /**
     * @return text shown while installing
     */
    public abstract String getInstallStatusMessage();

    /**
     * @return text shown while uninstalling
     */
    public abstract String getUninstallStatusMessage();
}
