/*
 * Stand-in for com.zerog.ia.api.pub.UninstallerProxy of the InstallAnywhere installer host (not
 * served by any registry). The project's actions only receive it.
 */
package com.zerog.ia.api.pub;

/**
 * The uninstaller as seen by an installer action.
 */
public class UninstallerProxy {
}
