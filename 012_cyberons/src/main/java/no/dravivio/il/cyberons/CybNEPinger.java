/*
 * Pings one network element over SNMP by asking for a single uptime variable, either with a
 * blocking call in isConnected or asynchronously in run. run sends the request on the session that
 * all pingers share, registers a PingReport under the request's hex id and returns. The session
 * later calls onPDU on this object, which completes that report, records the uptime on success and
 * fires it. The target is built by setConfig or replaced by setSecureTarget, and it must exist
 * before the retry, timeout and community setters are called, since they write straight to it.
 */
package no.dravivio.il.cyberons;

import com.normevan.snmp.Address;
import com.normevan.snmp.CommunityTarget;
import com.normevan.snmp.IpAddress;
import com.normevan.snmp.OID;
import com.normevan.snmp.PDU;
import com.normevan.snmp.PDUEvent;
import com.normevan.snmp.PDUListener;
import com.normevan.snmp.SecureTarget;
import com.normevan.snmp.Session;
import com.normevan.snmp.Target;
import com.normevan.snmp.UnsignedInteger32;
import com.normevan.snmp.Variable;
import com.normevan.snmp.VariableBinding;

import java.io.IOException;

import no.dravivio.common.netw.PingReport;
import no.dravivio.il.snmp.NEPinger;

import org.apache.log4j.Category;

class CybNEPinger extends NEPinger implements PDUListener
{
	private static Category cat = Category.getInstance("il.cyberons.CybNEPinger");

	private static OID sysUpTimeOID = new OID("1.3.6.1.2.1.1.3.0");
	/**
	 * One session from SessionFactory serves every instance, so requests from all pingers go
	 * through it.
	 */
	private static Session snmpSession = SessionFactory.getSession();

	private Target target;
	/**
	 * Hex id of the last request that run sent. It is written and read under this object's lock so
	 * that onPDU can match a reply to its report.
	 */
	private String REQ_ID = null;

	public CybNEPinger(CybAdapter adapter, String ip, String community, int retries, long timeout) {
		super(adapter, ip, community, retries, timeout);
	}

	/*
	regular protocol overrides
	*/
	public void setConfig(String ip, String community, int retries, long timeout) {
		super.setConfig(ip, community, retries, timeout);
		long to = timeout / 10; // target timeout is a tenth of the configured timeout

		if(cat.isDebugEnabled())
			cat.debug("Ping config updated for " + ip + ": community=" + community + ", timeout=" + timeout + "ms., retries=" + retries);

		// create the target intended for this network element
		Address address = new IpAddress(ip);
		target = new CommunityTarget(address);
		((CommunityTarget) target).setCommunity(community);
		target.setRetries(retries);
		target.setTimeout(to);
	}

	public void setSecureTarget(SecureTarget targ) {
		target = targ;
		// Retries and timeout come from the base config, with the same tenth-of-timeout rule as
		// setConfig.
		target.setRetries(getConfig().getPingRetries());
		target.setTimeout(getConfig().getPingTimeout() / 10);
	}

	public boolean isConnected()
	{
		PDU pdu = getPingPDU();
		// A secure target needs the PDU's context engine id set to the target's authoritative
		// engine id before sending, and sendRequest does the same.
		if(target instanceof SecureTarget) {
			pdu.setContextEngineID(((SecureTarget) target).getAuthoritativeEngineID());
		}

		PDU response = snmpSession.get(pdu, target); //sync. ping

		// A null response from the blocking get is taken to mean the element is unreachable.
		return response != null;
	}

	public void run()
	{
		PDU pdu = getPingPDU();

		try {
			// Only one ping per element is in flight. While a report is still outstanding, this
			// cycle is skipped and only logged.
			if(!hasOutstanding()) {
				// Sending, storing REQ_ID and registering the report share one lock. onPDU reads
				// REQ_ID under the same lock, so it cannot pick up an id whose report is not yet
				// registered.
				synchronized(this) {
					REQ_ID = sendRequest(pdu, 1);
					PingReport report = super.createNewReport(REQ_ID);
					report.incRequestCount();
					// The send time is kept as the report's internal time so onPDU can work out
					// the response time.
					report.setInternalTime(System.currentTimeMillis());

					super.registerOutstanding(report);
				}
			} else {
				cat.info("Skipping ping(" + target.getAddress() + ") when outstanding requests exists");
			}
		} catch (IOException e) {
			cat.error("Failed to initiate ping", e);
		}

	}

	/**
	 * Updates the live target and the base setting together, so the retry check in onPDU uses the
	 * same count the target was given.
	 */
	public void setRetries(int retries) {
		target.setRetries(retries);
		super.setRetries(retries);
	}

	public void setTimeout(long timeout)
	{
		// The target gets a tenth of the timeout while the base class keeps the full value, as in
		// setConfig: 3000 gives the target 300.
		long cybTimeout = timeout / 10;
		target.setTimeout(cybTimeout);
		super.setTimeout(timeout);
	}

	/**
	 * Requires the current target to be a CommunityTarget as built by setConfig, because of the
	 * cast below.
	 */
	public void setCommunity(String community) {
		((CommunityTarget) target).setCommunity(community);
		super.setCommunity(community);
	}

	/**
	 * PDUListener implementation
	 */
	public void onPDU(PDUEvent event)
	{
		long intTime = System.currentTimeMillis();
		PDU request = event.getRequest();
		PDU response = event.getResponse();

		boolean hasConnection = (response != null);

		String reqid;
		synchronized(this) {
			reqid = REQ_ID;
		}
		// With no stored id, the id is taken from the request itself and formatted as sendRequest
		// does, so id 255 becomes "ff".
		if(reqid == null) reqid = Integer.toHexString(request.getRequestId().getValue());

		try
		{
			PingReport report = super.getOutstanding(reqid);

			if(report != null)
			{
				report.setConnected(hasConnection);
				report.setResponseTime(System.currentTimeMillis() - report.getInternalTime());
				report.setInternalTime(intTime);

				boolean reachedMaxRetries = report.getRequestCount() > getRetries();

				if(cat.isDebugEnabled())
					cat.debug("Received " + report.getRequestCount() + ". response (" + target.getAddress()
							+ ", reqid=" + reqid + ")" + ": " + (hasConnection ? "" : "un") + "successful");

				// A response ends the ping: the request is cancelled on the shared session for
				// this listener, and the report gets the uptime, or -1 if getUptime cannot read
				// it.
				if(hasConnection)
				{
					snmpSession.cancel(request, this);
					long sysUpTime = getUptime(response);
					report.setSysUpTime(sysUpTime);
				}
				else if (!reachedMaxRetries)
				{
					// A failed reply within the retry limit clears the outstanding entry and is
					// then reported. Past the limit, the report is fired without clearing the
					// entry.
					clearOutstanding(reqid);
					reachedMaxRetries = true;
				}

				if(hasConnection || reachedMaxRetries)
					super.fireReport(report);
			}
			else
			{
				cat.debug("Request " + reqid + " already handled, not outstanding");
			}
		}
		catch (Exception e)
		{
			// Any failure while handling a reply is logged here, so it does not propagate into the
			// session that called onPDU.
			cat.error("Error during handling of ping result", e);
		}
	}

	private String sendRequest(PDU pdu, int seq) throws IOException
	{
		if(target instanceof SecureTarget) {
			pdu.setContextEngineID(((SecureTarget) target).getAuthoritativeEngineID());
		}
		// Asynchronous get: the outcome arrives later through onPDU on this listener. The request
		// id is read after the call and returned in hex.
		snmpSession.get(pdu, target, "", this); //async. ping
		String reqid = Integer.toHexString(pdu.getRequestId().getValue());
		if(cat.isDebugEnabled()) {
			cat.debug("Sending request (seq=" + seq + ", id=" + reqid + ") to " + target.getAddress());
		}
		return reqid;
	}

	private PDU getPingPDU()
	{
		// Builds a fresh PDU for each ping, with one binding that names the uptime OID and carries
		// no value.
		VariableBinding[] vbs = new VariableBinding[1];
		vbs[0] = new VariableBinding();
		vbs[0].setOid(sysUpTimeOID);
		PDU pdu = new PDU(vbs);

		return pdu;
	}

	/**
	 * Returns the first binding's value when it has the uptime OID and holds an UnsignedInteger32.
	 * It returns -1 otherwise, including for a null or empty binding list.
	 */
	private final long getUptime(PDU pdu)
	{
		long result = -1;
		VariableBinding[] vbs = pdu.getVariableBindingList();
		if(vbs != null && vbs.length > 0)
		{
			if(vbs[0].getOid().equals(sysUpTimeOID))
			{
				Variable v = vbs[0].getVariable();
				if(v instanceof UnsignedInteger32)
				{
					UnsignedInteger32 uptime = (UnsignedInteger32) v;
					result = uptime.getValue();
				}
			}
		}

		return result;
	}
}
