package no.dravivio.il.cyberons;

import com.normevan.snmp.CommunityTarget;
import com.normevan.snmp.IpAddress;
import com.normevan.snmp.OID;
import com.normevan.snmp.PDU;
import com.normevan.snmp.Session;
import com.normevan.snmp.Target;
import com.normevan.snmp.UnsignedInteger32;
import com.normevan.snmp.VariableBinding;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks a device for its sysUpTime.0 to see whether it answers. The target a device was last
 * pinged with is kept, so a later getSysUpTime (e.g. on a cold start trap) reaches the device
 * with the same community or user; a device never pinged is asked as SNMPv1 with the default
 * community "public".
 */
public class PingDevice
{
	private static final OID SYS_UPTIME = new OID("1.3.6.1.2.1.1.3.0");

	/** Default community, as in the default SNMP settings of SnmpAdapterFactory. */
	private static final String DEFAULT_COMMUNITY = "public";

	/** Timeout of the default target, in units of 10 ms. */
	private static final long DEFAULT_TIMEOUT = 100;

	private static PingDevice instance = null;

	private final Map<String, Target> targets = new HashMap<String, Target>();

	private PingDevice()
	{
	}

	public static synchronized PingDevice getInstance()
	{
		if (instance == null)
		{
			instance = new PingDevice();
		}
		return instance;
	}

	/**
	 * @return true when the device at ip answers a get of sysUpTime.0 sent to target
	 */
	public static boolean ping(Session session, String ip, Target target)
	{
		getInstance().remember(ip, target);
		return request(session, target) != null;
	}

	/**
	 * @return the sysUpTime.0 of the device in hundredths of a second, or -1 when it does not
	 *         answer or answers without a time
	 */
	public static long getSysUpTime(Session session, String ip)
	{
		PDU response = request(session, getInstance().target(ip));
		if (response == null || response.getErrorStatus().getValue() != 0 || response.length() == 0)
		{
			return -1;
		}
		VariableBinding vb = response.getVariableBinding(0);
		if (vb.getVariable() instanceof UnsignedInteger32)
		{
			return ((UnsignedInteger32) vb.getVariable()).getValue();
		}
		return -1;
	}

	/**
	 * Forgets the targets of all devices.
	 */
	public synchronized void shutdown()
	{
		targets.clear();
	}

	private synchronized void remember(String ip, Target target)
	{
		targets.put(ip, target);
	}

	private synchronized Target target(String ip)
	{
		Target target = targets.get(ip);
		if (target == null)
		{
			CommunityTarget t = new CommunityTarget(new IpAddress(ip));
			t.setCommunity(DEFAULT_COMMUNITY);
			t.setTimeout(DEFAULT_TIMEOUT);
			t.setRetries(1);
			target = t;
		}
		return target;
	}

	private static PDU request(Session session, Target target)
	{
		VariableBinding vb = new VariableBinding();
		vb.setOid(SYS_UPTIME);
		return session.get(new PDU(new VariableBinding[] {vb}), target);
	}
}
