/*
 * Implements the startup plugin interface with empty lifecycle hooks, so logon, desktop and
 * shutdown calls return at once and only the identity getters supply values.
 */
package no.dravivio.client.startup.plugins;

import no.dravivio.mgt.IStartupCodeExecutionPlugin;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.security.AxxLoginException;

public class StartupCodeExecutionPlugin implements IStartupCodeExecutionPlugin {
	
	public void preLogon(MOID eqMoid) throws AxxLoginException {
	
	}

	public void preDesktop(Object param) throws AxxLoginException {
		
	}

	public void postDesktop(Object param) throws AxxLoginException {
	}

	public void shutDown(Object param) {
		
	}

	public String getPluginId() {
		return "StartupCodeExecution";
	}

	public String getPluginVersion() {
		return "1.0";
	}

	/**
	 * Returns null, not an empty array, so no binding classes are given.
	 */
	public Class[] getPluginBindings() {
		return null;
	}

	public void initPlugin() {
	}

}
