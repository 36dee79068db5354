package no.dravivio.im;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ListResourceBundle;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.coreim.domain.DomainMBean;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.notification.filter.ScopeFilter;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

/**
 * Create notification filters used to query the NeMgt and AlarmList mbeans
 * 
 */

public class FilterFactory {
    /**
     * Filters are built from the patterns in res with MessageFormat, where a doubled quote gives a
     * single quote; "Source=''{0}''" with MOID text m gives Source='m'.
     */
    static Logger log = Logger.getLogger();

    public static final String FILTERTYPE_OBJECT = "OBJECT";
    public static final String FILTERTYPE_MANAGEDELEMENT = "ME";
    public static final String FILTERTYPE_DEFINED = "DEFINED";
    public static final String FILTERTYPE_TOPOLOGYLINK = "TOPOLOGYLINK";
    public static final String FILTERTYPE_TOPOLOGYTRUNK = "TOPOLOGYTRUNK";
    public static final String FILTERTYPE_DOMAIN = "DOMAIN";

    private static final String FILTERTYPE_OBJECT_ALM = "OBJECT_ALM";


    /**
     * Create a alarm filter
     * 
     * @param pFilterType - what type of filter do you want to create. Use one of the
     *           FILTERTYPE_* constants.
     * @param pObject - a MOID that determine what alarm points to monitor.
     * @param pNeTypeid - second filter argument, the alarm id for FILTERTYPE_OBJECT_ALM
     * 
     * @return a filter for querying the list of alarm points.
     */
    public static NotExprFilter createAlarmFilter(String pFilterType, MOID pObject, String pNeTypeid) {
        // TOPOLOGYTRUNK and DOMAIN build OR lists and ignore pNeTypeid. Every other type must be a
        // key of res: OBJECT, OBJECT_ALM, ME, DEFINED or TOPOLOGYLINK. pObject must not be null.
        NotExprFilter filter;
        if (FILTERTYPE_TOPOLOGYTRUNK.equals(pFilterType)) {
            filter = createTrunkFilter(pObject);
        } else if (FILTERTYPE_DOMAIN.equals(pFilterType)) {
            filter = createDomainFilter(pObject);
        } else {

            filter = new NotExprFilter();
            // Only OBJECT_ALM uses the second argument; MOID m and alarm id a give Source='m' AND
            // AlarmId = 'a'.
            Object[] filterArgs = new Object[] { (pObject.toString()), pNeTypeid };

            //get the filter string from the Resource Bundle
            String theFilter = res.getString(pFilterType);
            if (theFilter == null) {
                throw new IllegalArgumentException("Unknown filter type: " + pFilterType);
            }

            try {
                String filterStr = MessageFormat.format(theFilter, filterArgs);
                filter.setFilter(filterStr);
            } catch (ParseException e) {
                // A parse failure is printed, and the filter is returned without an expression
                // from setFilter.
                e.printStackTrace();
            }

        }
        return filter;
    }


    /**
     * Creates a NE filter for alarm points
     * 
     * @param parentMoid
     * @return a filter for the alarm points of the moid
     */
    public static NotExprFilter createAlarmPointFilter(MOID parentMoid) {
        return createAlarmPointFilter(parentMoid, null);
    }


    /**
     * Creates a NE filter for alarm points
     * 
     * @param parentMoid
     * @param pAlmId the alarm id to filter on, or null for all alarms
     * @return a filter for a ne root moid
     */
    public static NotExprFilter createAlarmPointFilter(MOID parentMoid, String pAlmId) {
        NotExprFilter filter;
        // A null alarm id selects all alarms of the parent; otherwise only that one alarm is
        // selected.
        if (pAlmId == null) {
            filter = FilterFactory.createAlarmFilter(FILTERTYPE_OBJECT, parentMoid, null);
        } else {
            filter = FilterFactory.createAlarmFilter(FILTERTYPE_OBJECT_ALM, parentMoid, pAlmId);
        }

        return filter;
    }


    /**
     * @param meRoot the managed element to create a filter for
     * @return a filter for the topoman managed element
     */
    public static NotExprFilter createMeRootFilter(MOID meRoot) {
        return createAlarmFilter(FILTERTYPE_MANAGEDELEMENT, meRoot, null);
    }


    /**
     * @param definedMoid the DefinedMo to create a filter for
     * @return a filter for the topoman defined object
     */
    public static NotExprFilter createDefinedMoFilter(MOID definedMoid) {
        return createAlarmFilter(FILTERTYPE_DEFINED, definedMoid, null);
    }


    /**
     * @param linkMoid the topoman link moid
     * @return a filter for the topoman link
     */
    public static NotExprFilter createLinkFilter(MOID linkMoid) {
        return createAlarmFilter(FILTERTYPE_TOPOLOGYLINK, linkMoid, null);
    }


    /**
     * @param trunkMoid the topoman trunk moid
     * @return a filter for the topoman trunk
     */
    public static NotExprFilter createTrunkFilter(MOID trunkMoid) {
        // Trunks have no pattern of their own. Each child of the trunk in the AXXRelation
        // parent/child relation gets the link pattern, and the terms are joined with OR, e.g.
        // (Link='a') OR (Link='b'). With no children the expression is empty. Parse and relation
        // failures are logged, and the filter is returned as it stands.
        NotExprFilter filter = new NotExprFilter();

        try {

            String theFilter = res.getString(FILTERTYPE_TOPOLOGYLINK);
            if (theFilter == null) {
                throw new IllegalArgumentException("Unknown filter type: " + FILTERTYPE_TOPOLOGYLINK);
            }

            StringBuffer filterSb = new StringBuffer();

            ServiceLocator locator = ServiceLocator.getInstance();
            RelationService relServ = (RelationService)locator.lookup("RelationService", true);

            RelationResult res[] = relServ.getReferencedMBeans("AXXRelation", "parent", trunkMoid, "child", null);
            for (int i = 0; i < res.length; i++) {
                RelationResult relres = res[i];
                MOID moid = relres.getMOID();
                Object[] filterArgs = new Object[] { moid.toString() };

                String moidFilter = MessageFormat.format(theFilter, filterArgs);
                filterSb.append("(");
                filterSb.append(moidFilter);
                filterSb.append(")");
                // No OR follows the last term.
                if ((i + 1) < res.length) {
                    filterSb.append(" OR ");
                }

            }

            String filterStr = filterSb.toString();
            filter.setFilter(filterStr);

        } catch (ParseException e) {
            log.error("Failed parsing expr", e);
        } catch (RelationNotFoundException e) {
            log.error("Relation query failed", e);
        }

        return filter;
    }


    /**
     * @param domainMoid the topoman domain moid
     * @return a filter for the topoman domain
     */
    public static NotExprFilter createDomainFilter(MOID domainMoid) {
        // Each NE of the domain and each of its remote modules gets the ME pattern, and the terms
        // are joined with OR, e.g. (NE='n') OR (NE='r').
        Object filter = new NotExprFilter();
        try {

            String theFilter = res.getString(FILTERTYPE_MANAGEDELEMENT);
            if (theFilter == null) {
                throw new IllegalArgumentException("Unknown filter type: " + FILTERTYPE_MANAGEDELEMENT);
            }

            StringBuffer filterSb = new StringBuffer();

            ServiceLocator locator = ServiceLocator.getInstance();
            ManagementServer ms = (ManagementServer)locator.lookup("ManagementServer", true);
            DomainMBean domain = (DomainMBean)MBeanProxy.createInstance(domainMoid, ms);

            MOIDList nes = domain.listNEs();
            // include the remote modules of every NE in the domain
            ListIterator iterator = new ArrayList(nes).listIterator();
            // The loop walks a copy, so appending remote modules to nes does not disturb it.
            // Remote modules added here are not expanded again.
            while (iterator.hasNext()) {
                MOID ne = (MOID)iterator.next();

                MOIDList remoteModules = IMUtil.getInstance().getRemoteModules(ne);
                nes.addAll(remoteModules);

            }
            // An empty domain gets a ScopeFilter over the empty list instead of an expression.
            if (nes.isEmpty()) {
                filter = new ScopeFilter(7, nes);
            } else {
                for (Iterator iter = nes.iterator(); iter.hasNext();) {
                    MOID ne = (MOID)iter.next();
                    Object[] filterArgs = new Object[] { ne.toString() };

                    String moidFilter = MessageFormat.format(theFilter, filterArgs);
                    filterSb.append("(").append(moidFilter).append(")");

                    if (iter.hasNext()) {
                        filterSb.append(" OR ");
                    }
                }
                String filterStr = filterSb.toString();
                ((NotExprFilter)filter).setFilter(filterStr);
            }

        } catch (ParseException e) {
            log.error("Failed parsing expr", e);
        } catch (ClassNotFoundException e) {
            log.error("Failed creating proxy", e);
        }
        return (NotExprFilter)filter;
    }


    /**
     * Keys are the FILTERTYPE constants; getContents returns the contents field.
     */
    private static ListResourceBundle res = new ListResourceBundle() {
        public Object[][] getContents() {
            return contents;
        }

        final Object[][] contents = { { FILTERTYPE_OBJECT, "Source=''{0}''" },
                { FILTERTYPE_OBJECT_ALM, "Source=''{0}'' AND AlarmId = ''{1}''" }, { FILTERTYPE_MANAGEDELEMENT, "NE=''{0}''" },
                { FILTERTYPE_DEFINED, "DefAggr=''{0}''" }, { FILTERTYPE_TOPOLOGYLINK, "Link=''{0}''" } };
    };

}
