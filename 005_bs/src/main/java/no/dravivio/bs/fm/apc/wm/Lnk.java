/*
 * Once the circuit is resolved, builds an alarm id filter from the configured set. Each incoming
 * alarm that passes it, and whose SCM is not 2, is matched against links by its defined
 * aggregation: first as the A port, then as the Z port if nothing matched. The link manager is
 * looked up lazily and cached in a field, and that field is also the lock for each query against
 * it.
 */
package no.dravivio.bs.fm.apc.wm;

import java.util.Set;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.fm.apc.DefaultAPF;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.im.tplgy.link.LinkManagerMBean;
import no.dravivio.im.tplgy.link.LinkQuery;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.AlarmIdFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * The Alarm Processing Function LinK (Lnk) associates alarms to topological
 * links known by the link manager.
 * <p>
 * For alarms whose alarm id is configured, the defined aggregation of the
 * alarm is looked up as either the A port or the Z port of a link. On a match
 * the link and the adjacent NE are set in the management info of the alarm.
 */
public class Lnk extends DefaultAPF implements LnkMBean {

    private static Logger log = Logger.getLogger();
    private NotificationFilter alarmIdFilter = null;
    private LinkManagerMBean linkManager = null;

    private String[] select = {"Id", "ANe", "ZNe" };

    private WorkingMemoryMBean wm = null;

    public String getDescription() {
	return "Responsible to associate alarms to topological links";
    }

    @Override
    public void onCircuitResolved() {
	super.onCircuitResolved();
	ConfigContainer cc = exeManager.getConfiguration();
	// The set is read under alarmIdSet, the key LinkConfigLoader fills; handleNotification needs
	// this filter built, so this must run before notifications arrive.
	Set alarmIdSet = (Set) cc.get("alarmIdSet");
	alarmIdFilter = new AlarmIdFilter(alarmIdSet);
    }

  

    @Override
    public void handleNotification(
				   Notification notification,
				   Object handback) {
	if (
	       (notification.getSCM() != 2) &&
	       (alarmIdFilter.match(notification))
	    ) {
	    // Fetching the manager here also fills the linkManager field that matchOnLinkSide locks on
	    // and queries directly.
	    LinkManagerMBean linkFabric = getLinkManager();
	    if (linkFabric != null) {

		AlarmNotification alarm = (AlarmNotification) notification;
		MOID port = alarm.getDefinedAggregation();
		LinkQuery query = new LinkQuery();
		query.setAPort(port);
		// The Z side is tried only when the A side query returned no rows, so a port found as an A
		// port never gets a Z lookup.
		if (!matchOnLinkSide(query, alarm)) {
		    query = new LinkQuery();
		    query.setZPort(port);
		    matchOnLinkSide(query, alarm);
		}
	    }
	}
    }


    /**
     * Each returned row sets the link and the adjacent NE, so with several rows the last one wins.
     * The adjacent NE is the opposite end: if the alarm's managed element equals ANe it gets ZNe,
     * if it equals ZNe it gets ANe, otherwise the adjacent NE is left as it was. Returns true if
     * the query yielded at least one row.
     */
    private boolean matchOnLinkSide(
				    LinkQuery query, AlarmNotification alarm) {
	boolean matchOnSide = false;
	synchronized (linkManager) {
	    AxxIterator axxIter = linkManager.query(1, select, query);
	    if (axxIter != null) {
		while (axxIter.hasNext()) {
		    matchOnSide = true;
		    Object o[] = axxIter.next_n(1);
		    AttributeList attrList = (AttributeList) o[0];
		    Attribute attr = attrList.getAttribute("Id");
		    MOID link = (MOID) attr.getValue();
		    alarm.getManagementInfo().setLink(link);
		    MOID aNe = (MOID) attrList.getAttribute("ANe").getValue();
		    MOID zNe = (MOID) attrList.getAttribute("ZNe").getValue();
		    MOID meMoid = alarm.getMeMoid();
		    if (meMoid.equals(aNe)) {
			alarm.getManagementInfo().setAdjacentNe(zNe);
		    } else if (meMoid.equals(zNe)) {
			alarm.getManagementInfo().setAdjacentNe(aNe);
		    }
		}
		axxIter.close();
	    }
	}
	return matchOnSide;
    }

    private LinkManagerMBean getLinkManager() {
	// Caches the first non-null manager; while the lookup returns null, each call retries and logs
	// an error.
	if (linkManager == null) {
	    linkManager = (LinkManagerMBean) BSLookup.getLinkManager();
	    if (linkManager == null) {
		log.error("No link Manager is available");
	    }
	}
	return linkManager;
    }

    /**
     * Returns the ANe, APort, ZNe and ZPort attributes of the first link with the given Id, or
     * null if no manager is available or nothing matches.
     */
    private AttributeList getLinkAttributes(MOID link) {
	LinkManagerMBean linkFabric = getLinkManager();
	AttributeList linkAttr = null;
	if (linkFabric != null) {
	    synchronized (linkFabric) {
		AttributeList where = new AttributeList();
		where.add("Id", link);
		String selectNeAndPort[] = {
		    "ANe", "APort", "ZNe", "ZPort"
		};
		AxxIterator axxIter = linkFabric.query(64, selectNeAndPort, where);
		if (axxIter != null) {
		    if (axxIter.hasNext()) {
			Object o[] = axxIter.next_n(1);
			linkAttr = (AttributeList) o[0];
		    }
		    axxIter.close();
		}
	    }
	}
	return linkAttr;
    }

    private NotExprFilter getLinkFilter(AttributeList linkAttr)
	throws ParseException {
	// it is an 'OR' condition to check for either A or Z port..

	MOID aPort = (MOID) linkAttr.getValue("APort");
	MOID zPort = (MOID) linkAttr.getValue("ZPort");

	// When the ports print as p1 and p2, this builds DefAggr='p1' OR DefAggr='p2', matching alarms
	// on either end of the link.
	StringBuffer sb = new StringBuffer();
	sb.append("DefAggr");
	sb.append("='" + aPort.toString() + "'");
	sb.append(" OR ");
	sb.append("DefAggr");
	sb.append("='" + zPort.toString() + "'");
	NotExprFilter filter = new NotExprFilter(sb.toString());

	return filter;
    }

    private NotExprFilter getLinkFilter(MOID link)
	throws ParseException {

	// A link printing as x gives Link='x', matching alarms whose link attribute holds that link.
	StringBuffer sb = new StringBuffer();
	sb.append("Link");
	sb.append("='" + link.toString() + "'");
	NotExprFilter filter = new NotExprFilter(sb.toString());

	return filter;
    }



}
