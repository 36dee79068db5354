/*
 * Moves a network element into a domain by asking the domain's MBean proxy to take the element's
 * MOID; both MOIDs arrive as strings in the parameters.
 */
package no.dravivio.client.appl.mgt.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxString;
import no.dravivio.coreim.domain.DomainMBean;
import no.dravivio.mgt.MOID;

public class MoveToDomainAction extends AxxAction {

    public MoveToDomainAction() {
	super("MoveToDomain", "Move To Domain", "Move an NE to a Domain");
    }

    public AxxResult execute(AxxParam param) {
	MoveToDomainParam p = (MoveToDomainParam) param;

	// If either MOID is missing, ERROR is returned without any dialog or log entry.
	if (p.moid.value() == null ||
	    p.domain.value() == null) {
	    return ERROR;
	}

	// These parses sit outside the try, so an exception from them does not reach the error dialog
	// here.
	MOID neMoid = MOID.createMOID(p.moid.value());
	MOID domainMoid = MOID.createMOID(p.domain.value());

	try {
	    DomainMBean domain = (DomainMBean) MgtUtil.getInstance().getMBeanProxy(domainMoid);
	    domain.moveTo(neMoid);
	}
	catch (Exception e) {
	    String error = "Moving NE to domain failed!";
	    appContext.showErrorDialog(error+"\n"+e.getMessage());
	    appContext.error(error, e);
	    return ERROR;
	}

	return OK;
    }

    public static class MoveToDomainParam extends AxxParam {
	public AxxString moid = AxxString.create(null, null, "MOID of NE");
	public AxxString domain = AxxString.create(null, null, "MOID of Domain");
    }    
}
