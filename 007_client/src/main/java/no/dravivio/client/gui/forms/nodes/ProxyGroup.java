/*
 * Group whose managed object is replaced by the result of invoking the method named in its
 * "method" property on the given object.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

public class ProxyGroup extends Group {
	public void setMOID(MOID moid) {
		String method = (String) getProperty("method");

		try {
			// The result must be a MOID; if the call or the cast fails, the error is logged and
			// super.setMOID is not called.
			Object obj = MgtUtil.getInstance().getMgtService().invoke(moid,method, null, null);
			moid = (MOID) obj;
			super.setMOID(moid);
		} catch (Throwable t) {
			Logger.getLogger().error("Unable to call method '" + method + "' on " + moid,t);
		}
	}

	public String[] getAvailableProperties() {
		// Appends "method" to the parent's list.
		String[] res = super.getAvailableProperties();
		String[] tmp = new String[res.length+1];
		System.arraycopy(res,0,tmp,0,res.length);
		tmp[res.length] = "method";
		return tmp;
	}
}
