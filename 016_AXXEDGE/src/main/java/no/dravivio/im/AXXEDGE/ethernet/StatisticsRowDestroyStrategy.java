package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowDestroyEntry;
import no.dravivio.il.snmp.strategy.RowDestroyStrategy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

/**
 * Destroys a statistics row by setting its row status column to the destroy value, with the index
 * taken from the row MOID.
 */
public class StatisticsRowDestroyStrategy extends RowDestroyStrategy
{
    private static Category cat =
       Category.getInstance("im.AXXEDGE.ethernet.StatisticsRowDestroyStrategy");

    public Object invoke(Object[] params, SnmpAdapter adapter,
                         OperationMappingEntry opEntry)
    {

        RowDestroyEntry entry = (RowDestroyEntry)opEntry;
        MOID result = null;
        MOID rowMoid = (MOID) params[0]; //this is the moid to delete
        //find the index of the row
        OID oid = rowMoid.getObjectId();
        String index = oid.toString();
        // The index is the text after the last ':'; "<context1>etherStatsTable:18" gives "18".
        index = index.substring(index.lastIndexOf(':')+1);
        //set status to the destroy value
        String rowStatusOid = entry.getRowStatusOid();
        Integer destroyVal =
            (Integer)entry.getRowStatusDestroyValue();
        //[getRows] [<context1>etherStatsTable:18]
        String id = oid.getId();
        // Strips any "<context>" prefix. Without '>' the indexOf result is -1, so the whole id is
        // kept.
        id = id.substring(id.indexOf(">")+1);
        // When the id contains "Entry",
        // the status column is taken from the id's table name with Entry replaced by RowStatus,
        // and 6 is sent.
        if (id.indexOf("Entry") != -1)
        {
           //special handling - check table
           rowStatusOid = id.substring(0,id.indexOf(":"));
           rowStatusOid = rowStatusOid.replaceAll("Entry", "RowStatus");
           destroyVal = new Integer(6); //application should use 'destroy'
        }
        String snmpoid = rowStatusOid + "." + index;

        HashMap varbinds = new HashMap();
        varbinds.put(snmpoid, destroyVal);

        //Allows subclasses to add additional Values
        includeAdditionalValues(params, adapter, opEntry, varbinds);

        //set attributes in agent
        if (cat.isDebugEnabled()) cat.debug("values to adapter: "
                                                + varbinds);
        Map adapterResult = adapter.setAttributes(varbinds, this);
        if (cat.isDebugEnabled()) cat.debug("adapter result: "
                                            + adapterResult);
        if (adapterResult == null)
        {
            throw new OperationException(
                "Row deletion failed: " + rowMoid);
        }
         // On success this is always null; failure is signalled only by exception.
         return result;
    }
}
