/*
 * Clears performance counters on the Ethernet service PM rows that belong to a menu target. A
 * filter is derived from the target's MOID. The egress and ingress PM tables named by the handler
 * are then scanned, and every row whose index matches gets a ClearCounters=1 set queued in one
 * shared Batch. That batch is executed once at the end, and failures are logged and never reach
 * the caller.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchOp;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;

/**
 * ClearPMUtil
 */
public class ClearPMUtil
{
    private static final Logger                       log = Logger.getLogger();

    private static final String ATT_ETHSERV_PM_INGRESS    = "EthernetServicePmIngress";
    private static final String ATT_ETHSERV_PM_EGRESS     = "EthernetServicePmEgress";
    private static final String ATT_CLEAR_PM              = "ClearCounters";
    private static final Integer                      CLEAR_PM_VAL = new Integer(1);

    /**
     * do the task of clear counters
     * @param server Management server reference
     * @param resource Resource on which PM entries are
     * @param mefHandler EthernetServicesHandler reference
     * @param pmPoint MOID of the PM for which we have the clear counters menu
     */
    public static void doClearCounters(ManagementServer server, ManagedResource resource, MOID mefHandler, MOID pmPoint)
    {
        String filter = resolveFilter(pmPoint);
        try
        {
            Batch b = new Batch();
            inspectTable(server, resource, mefHandler, filter, ATT_ETHSERV_PM_EGRESS, b);
            inspectTable(server, resource, mefHandler, filter, ATT_ETHSERV_PM_INGRESS, b);
            // When no row matched, the batch is empty and nothing is sent to the resource.
            if (b.size() > 0)
            {
                resource.executeBatch(b);
                if (b.hasErrors())
                {
                    BatchOp op = b.getFirstBatchOpWithError();
                    if (op != null)
                    {
                        // Only the first failed operation is rethrown; it lands in the catch below
                        // and is logged, so the caller cannot tell that clearing failed.
                        throw op.getException();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            log.error("doClearCounters:"+resource.getRID()+","+mefHandler+","+pmPoint, ex);
        }
    }

    /**
     * Traverses the maching PM table
     */
    private static void inspectTable(ManagementServer server, ManagedResource resource, MOID mefHandler,
            String filter, String tblAtt, Batch b)
    {
        try
        {
            // The handler's attribute holds the MOID of the PM table, which is then proxied as a
            // table MBean.
            MOID pmTblRef = (MOID)resource.getAttribute(mefHandler, tblAtt);
            AxxMBTableMBean pmTbl = (AxxMBTableMBean)MBeanProxy.createInstance(pmTblRef, server);
            AxxIterator pmTbl_iter = pmTbl.getRowIterator(new String[0]);
            try
            {
            for (; pmTbl_iter.hasNext(); )
            {
                // Rows are fetched ten at a time, and the finally below closes the iterator even
                // when reading fails.
                Object[] next_n = pmTbl_iter.next_n(10);
                for (int i = 0; i < next_n.length; i++)
                {
                    MoAttributeList next = (MoAttributeList)next_n[i];
                    String matchTo = MOIDUtil.getIndexPart(next.getMOID());
                    if (match(matchTo, filter))
                    {
                        if (log.isDebugEnabled())
                            log.debug("clear '"+matchTo+"'");
                        // issue attribute set:
                        b.setAttribute(next.getMOID(), new Attribute(ATT_CLEAR_PM, CLEAR_PM_VAL));
                    }
                }
            }
            }
            finally
            {
                pmTbl_iter.close();
            }
        }
        catch (Exception ex)
        {
            // Errors are swallowed per table, so a failure on the egress table still lets
            // doClearCounters inspect ingress.
            log.error("inspectTable", ex);
        }
    }

    private static boolean match(String matchTo, String filter)
    {
        if (filter.startsWith("*.*."))
        {
            String sid = filter.substring(4);
            int sp = matchTo.indexOf(".");
            sp = matchTo.indexOf(".", sp+1);
            int ep = matchTo.indexOf(".", sp+1);
            String entry_sid = matchTo.substring(sp+1, ep);
            return sid.equals(entry_sid);
        }
        return matchTo.startsWith(filter);
    }
    
    /**
     * @see no.dravivio.im.AXXEDGE.es.EthernetService
     * @param root  MOID of menu target
     * @return      string handler used in matching on the pm-table-instance identifiers
     */
    private static String resolveFilter(MOID root)
    {
        // An EthernetService target yields "*.*." plus its index, so match compares it with the
        // service id field of each PM row.
        if (root.getClassname().equals("no.dravivio.im.AXXEDGE.es.EthernetService"))
        {
            return "*.*."+MOIDUtil.getIndexPart(root);
        }
        // we assume UNI or FCP then:
        String oid = root.getObjectId().getId();
        int fieldStart = -1,
        end = oid.indexOf(":");
        if (end == -1) { return ""; }
        int start = end+1;
        for (int pos = 3; pos > 0; pos = (end == -1?0:pos-1))
        {
            fieldStart = end+1;
            end = oid.indexOf(".", fieldStart+1);
        }
        if (end == -1) { end = oid.length(); }
        return oid.substring(start, end);
    }
}
