/*
 * Creates a domain through the AXXTMN MBean proxy and adds it to the domain list of each listed
 * user. execute either opens a dialog, handing it this action as callback, or passes a two-element
 * array of name and access list straight to call. Failures in call reach execute as
 * RuntimeException messages shown in an error dialog.
 */
package no.dravivio.client.appl.mgt.cmd;

import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import no.dravivio.client.appl.mgt.CreateDomainDialog;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICallback;
import no.dravivio.common.val.AxxString;
import no.dravivio.coreim.usermgt.UserMBean;
import no.dravivio.im.AXXTMNMBean;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

public class CreateDomainAction extends AxxAction implements ICallback {

    public CreateDomainAction() {
	super("CreateDomain", "Create Domain", "Create a domain");
    }

    public AxxResult execute(AxxParam param) {

	CreateDomainParam p = (CreateDomainParam) param;

	String name = p.name.value();
	// With no name, the dialog is built on the Swing event thread and given a null MOID.
	if (name == null) {
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    CreateDomainDialog d = new CreateDomainDialog(appContext.getDesktopWindow(), CreateDomainAction.this, null);
		    d.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
		    d.initConfig();
		    d.setVisible(true);
		}
	    });
	}
	else {
	    try {
		name = name.trim();
		if (name.length()>0) {
		    call(new Object[] {name, p.access.value()});
		}
		else {
		    appContext.showErrorDialog("Invalid domain name!");
		}
	    }
	    catch (RuntimeException ex) {
		appContext.showErrorDialog(ex.getMessage());
	    }
	}
	    
	// OK is returned even when validation or creation failed; the user learns of those only
	// through the error dialog.
	return OK;
    }

    public void call(Object data) {
	boolean created = false;
	try {
	    Object p[] = (Object[]) data;
	    String name = (String) p[0];
	    String access = (String) p[1];
	    
	    AXXTMNMBean tmn = (AXXTMNMBean) MgtUtil.getInstance().getMBeanProxy("no.dravivio.im.AXXTMN");

	    tmn.createDomain(name);
	    // Set only after the domain exists, so the outer catch can tell a failure while updating
	    // users from a failure to create the domain.
	    created = true;

	    if (access != null) {
		try {
		    StringTokenizer st = new StringTokenizer(access, ",");
		    while (st.hasMoreElements()) {
			String id = st.nextToken();
			// Each comma-separated token is taken as a user object id under the DBResource
			// resource; users updated before a failing one keep the new domain.
			MOID userMoid = new MOID("no.dravivio.coreim.usermgt.User", id, new RID("DBResource"));
			UserMBean user = (UserMBean) MgtUtil.getInstance().getMBeanProxy(userMoid);
			String domains = user.getDomains();
			// The comma is added only to a non-empty list, e.g. "a,b" plus "lab" gives "a,b,lab",
			// while "" gives "lab".
			if (domains.length()>0) {
			    domains+=",";
			}
			domains += name;
			user.setDomains(domains);
		    }
		}
		catch (Exception ex) {
		    String error = "Updating access rights failed!";
		    appContext.error(error, ex);
		    throw new RuntimeException(error, ex);		    
		}
	    }
	}
	catch (InstanceAlreadyExistsException ex) {
	    String error = "A domain with that id already exits!";
	    appContext.error(error, ex);
	    throw new RuntimeException(error, ex);
	}
	catch (Exception e) {
	    // Once the domain is created, the only exception that can get here is the RuntimeException
	    // thrown above, so it is rethrown unchanged instead of being wrapped as a creation
	    // failure.
	    if (created) {
		throw (RuntimeException) e;
	    }
	    String error = "Creating domain failed!";
	    appContext.error(error, e);
	    throw new RuntimeException(error, e);
	}
    }

    public static class CreateDomainParam extends AxxParam {
	public AxxString name = AxxString.create(null, null, "Name of domain");
	public AxxString access = AxxString.create(null, null, "Comma separated list of users with access");
    }    
}
