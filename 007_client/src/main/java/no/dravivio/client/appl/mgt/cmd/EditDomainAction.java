/*
 * Brings the set of users holding a domain in line with a selection. execute opens the domain
 * dialog for the given MOID with this action as callback, and call receives a domain name and a
 * comma-separated list of user ids. call walks every User managed object, adding the name to
 * selected users that lack it and removing it from unselected users that have it.
 */
package no.dravivio.client.appl.mgt.cmd;

import java.util.Iterator;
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
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class EditDomainAction extends AxxAction implements ICallback {

    public EditDomainAction() {
	super("EditDomain", "Create Domain", "Create a domain");
    }

    public AxxResult execute(AxxParam param) {

	EditDomainParam p = (EditDomainParam) param;

	// Without a MOID nothing is opened and ERROR is returned.
	if (p.moid.value() != null) {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			CreateDomainDialog d = new CreateDomainDialog(appContext.getDesktopWindow(), EditDomainAction.this, MOID.createMOID(p.moid.value()));
			d.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
			d.initConfig();
			d.setVisible(true);
		    }
		});
	    return OK;
	}
    
	return ERROR;
    }

    public void call(Object data) {
	try {
	    Object p[] = (Object[]) data;
	    String name = (String) p[0];
	    String access = (String) p[1];

	    String fastSeek = "";
	    StringTokenizer st = new StringTokenizer(access, ",");
	    while (st.hasMoreElements()) {
		String id = st.nextToken();
		// Ids are wrapped in brackets so the later indexOf matches whole ids only, e.g. "u1,u10"
		// gives "[u1][u10]", and a user "u1" will not match inside "[u10]".
		fastSeek += "[" + id + "]";
	    }

	    MOIDList userList = MgtUtil.getInstance().getAllMOIDsOfType("no.dravivio.coreim.usermgt.User");
	    if (userList !=null) {
		for (Iterator i = userList.iterator(); i.hasNext();) {
		    MOID userMoid = (MOID) i.next();
		 
		    UserMBean user = (UserMBean) MgtUtil.getInstance().getMBeanProxy(userMoid);
		    String domains = user.getDomains();
		 
		    String userId = userMoid.getObjectId().toString();
		    boolean found = false;
		    String without = "";
		    // One pass both detects the domain and rebuilds the list without it, e.g. "a,lab,b"
		    // with name "lab" sets found and leaves without as "a,b".
		    StringTokenizer dst = new StringTokenizer(domains, ",");
		    while (dst.hasMoreElements()) {
			String d = dst.nextToken();
			if (d.equals(name)) {
			    found = true;
			}
			else {
			    if (without.length() > 0) {
				without += ",";
			    }
			    without += d;
			}
		    }

		    // Users already in the wanted state are skipped, so setDomains is called only for
		    // users whose list changes.
		    if (fastSeek.indexOf("[" + userId + "]") > -1) {
			// selected user
			// domain should be there
			if (!found) {
			    if (domains.length()>0) {
				domains+=",";
			    }
			    domains += name;
			    user.setDomains(domains);
			}
		    }
		    else if (found) {
			// not selected, domain should be removed
			user.setDomains(without);
		    }
		}
	    }
	}
	catch (Exception e) {
	    // Errors are shown and logged but not rethrown, so users updated before the failure keep
	    // their changes.
	    String error = "U domain failed!";
	    appContext.showErrorDialog(error+"\n"+e.getMessage());
	    appContext.error(error, e);
	}
    }

    public static class EditDomainParam extends AxxParam {
	public AxxString moid = AxxString.create(null, null, "Moid of domain");
	public AxxString access = AxxString.create(null, null, "Comma separated list of users with access");
    }    
}
