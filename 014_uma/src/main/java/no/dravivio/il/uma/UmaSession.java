/*
 * Represents one session on the network element. The session is fetched once through UmaClient in
 * onCreate, and the getters then serve that cached copy, so they rely on onCreate having run.
 */
package no.dravivio.il.uma;

import java.io.IOException;

import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class UmaSession extends DefaultDynamicMBean implements UmaSessionMBean {
	public UmaSession() {
		super(null);
	}
	
	public UmaSession(MBeanInfo info) {
		super(info);
	}

	public void onCreate() {
		super.onCreate();
		try {
			session = loadSession();
		} catch (UmaException e) {
			throw new RemoteException("Unable to load session",e);
		} catch (IOException e) {
			throw new CommunicationException("Unable to load session",e);
		}
	}

	public String getIpAddress() {
		return session.getIp();
	}	
	
	public String getTimer() {
		// format 1 sec
		return "" + session.getTimer() + " s";
	}	

	public String getUsername() {
		return session.getUserId();
	}
	
	public Boolean getTrapsEnabled() {
		return new Boolean( session.isTrapsEnabled() );
	}
	
	protected UmaClient.Session loadSession() throws IOException {
		String sessId = getId().getObjectId().getId();
		String ipAddress = getId().getResourceId().getId();
		// Splits into at most three parts, so later hyphens stay in the last part: "a-b-c-d" gives
		// a, b and "c-d". An id with fewer than two hyphens makes the indexing throw.
		String[] uip = sessId.split("-",3);
		return UmaClient.getClient(ipAddress).getSession(uip[0],uip[1],uip[2]);
	}
	
	private UmaClient.Session session;
	
}
