package no.dravivio.im.AXXEDGE;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.SnmpAdapter;

/**
 * Helper class to write AVC notifications into the AVC history table of the equipment.
 * <br><br>
 * The vm-id may vary from instance to instance.
 *
 */
public class SendAVCHelper {


    /**
    * maximum length for the columns.
    */
    private static final int MAX_UDF_LENGTH = 160;
    private static final int MAX_ID_LENGTH = 160;

    // column names
    private static final String COLUMN_CID = "ClassId";
    private static final String COLUMN_IID = "InstanceId";
    private static final String COLUMN_CT = "ChangeType";
    private static final String COLUMN_UDF = "Udf";
    private static final String COLUMN_RS = "RowStatus";

    /**
     * The singleton instance of this class.
     */
    private static SendAVCHelper INSTANCE = null;

    /**
     * Static Map containing OIDs for the columns in each equipment type AVC history table.<p>
     *
     * <code>MAP{"EQTYPE" -> &lt;OID Map&gt;}</code> <br>
     * where&nbsp<code>&lt;OID Map&gt; = MAP{"COL_TYPE" -> OID (String)}</code>
     */
    private static Map EQ_MAP = new HashMap();

    /**
     * The unique VM identifier.
     */
    private String vmId = null;

    /**
     * Initalizes the value of the EQ_MAP
     */
    private SendAVCHelper(){
        Map EDGE_MAP = new HashMap();
        EDGE_MAP.put(COLUMN_CID, "axxEdgeAvcHistoryClassId.0");
        EDGE_MAP.put(COLUMN_IID, "axxEdgeAvcHistoryInstanceId.0");
        EDGE_MAP.put(COLUMN_CT, "axxEdgeAvcHistoryChangeType.0");
        EDGE_MAP.put(COLUMN_UDF, "axxEdgeAvcHistoryUdf.0");
        EDGE_MAP.put(COLUMN_RS, "axxEdgeAvcHistoryRowStatus.0");

        Map CONNECT_MAP = new HashMap();
        CONNECT_MAP.put(COLUMN_CID, "axxConnectAvcHistoryClassId.0");
        CONNECT_MAP.put(COLUMN_IID, "axxConnectAvcHistoryInstanceId.0");
        CONNECT_MAP.put(COLUMN_CT, "axxConnectAvcHistoryChangeType.0");
        CONNECT_MAP.put(COLUMN_UDF, "axxConnectAvcHistoryUdf.0");
        CONNECT_MAP.put(COLUMN_RS, "axxConnectAvcHistoryRowStatus.0");

        Map OMS846_MAP = new HashMap();
        OMS846_MAP.put(COLUMN_CID, "oms846AvcHistoryClassId.0");
        OMS846_MAP.put(COLUMN_IID, "oms846AvcHistoryInstanceId.0");
        OMS846_MAP.put(COLUMN_CT, "oms846AvcHistoryChangeType.0");
        OMS846_MAP.put(COLUMN_UDF, "oms846AvcHistoryUdf.0");
        OMS846_MAP.put(COLUMN_RS, "oms846AvcHistoryRowStatus.0");

        EQ_MAP.put("AXXEDGE", EDGE_MAP);
        EQ_MAP.put("AXXCONNECT", CONNECT_MAP);
        EQ_MAP.put("OMS846", OMS846_MAP);

    }

    /**
     * Returns the singleton instance of this object.
     *
     * @return the instance of this object.
     */
    public static synchronized SendAVCHelper getInstance(){
        if(INSTANCE == null){
            INSTANCE = new SendAVCHelper();
        }
        return INSTANCE;
    }

    /**
     * Returns the OID column name for ClassId.
     * @param eqtype equipment type
     * @return classid column name
     */
    private String getClassIdOID(String eqtype){
        return getColumnOID(eqtype,COLUMN_CID);
    }

    /**
     * Returns the OID column name for InstanceId column.
     * @param eqtype equipment type
     * @return instanceid column name
     */
    private String getInstanceIdOID(String eqtype){
        return getColumnOID(eqtype,COLUMN_IID);
    }

    /**
     * Returns the OID column name for ChangeType column.
     *
     * @param eqtype equipment type
     * @return changetype column name
     */
    private String getChangeTypeOID(String eqtype){
        return getColumnOID(eqtype, COLUMN_CT);
    }

    /**
     * Returns the OID column name for Udf column.
     *
     * @param eqtype equipment type
     * @return udf column name
     */
    private String getUdfOID(String eqtype){
        return getColumnOID(eqtype, COLUMN_UDF);
    }

    /**
     * Returns the OID column name for RowStatus column.
     *
     * @param eqtype equipment type
     * @return rowstatus column name
     */
    private String getRowStatusOID(String eqtype){
        return getColumnOID(eqtype, COLUMN_RS);
    }


    /**
     * Returns the OID column name for the specified column type for specified equipment.
     *
     * @param eqtype - the equipment id (-type).
     * @param coltype - the column type
     *
     * @return the column name for that column containing the AVC History information
     */
    private String getColumnOID(String eqtype, String coltype){
        String eqkey = eqtype;
        int us_idx = eqtype.indexOf("_");
        if(us_idx != -1){
            eqkey = eqkey.substring(0,us_idx);
        }
        Map eq_values = (Map)EQ_MAP.get(eqkey);
        if(eq_values != null){
            return (String)eq_values.get(coltype);
        }
        return "";
    }

    /**
     * Sends an avc notification to the specified adapter with the specified information. <p>
     *
     * While the udf string is longer than 160 characters, its last '|' separated part
     * is stripped off. Too long class and instance ids are cut.
     *
     *
     * @param clname - the class where the instance is.
     * @param instance - the instance id.
     * @param avcType the type of change (created, modified, deleted).
     * @param udf a bit vector of the attributes that were changed (modified).
     * @param adapter the SnmpAdapter accessing the equipment.
     */
    public void sendAVC(String clname, String instance, Integer avcType, String udf, SnmpAdapter adapter){
        if(instance == null){
            instance = "";
        }
        if(clname == null){
            clname = "";
        }

        // strip off too long udf, class and instance ids
        if(udf != null) {
            int lastSep;
            while(udf.length() > MAX_UDF_LENGTH){
                lastSep = udf.lastIndexOf('|');
                if(lastSep == -1){
                    System.err.println("Stripping UDF " + udf);
                    udf = "";
                } else {
                    System.err.println("Stripping UDF " + udf.substring(lastSep + 1));
                    udf = udf.substring(0, lastSep);
                }
            }
        } else {
            udf = "";
        }
        String _vmId = getVmId();
        if(instance.length()+vmId.length()+1 > MAX_ID_LENGTH){
            System.err.println("Stripping instanceid " + instance);
            instance = instance.substring(0,MAX_ID_LENGTH-_vmId.length()-1);
        }
        instance = instance+'@'+_vmId;
        if(clname.length() > MAX_ID_LENGTH){
            System.err.println("Stripping classid " + clname);
            clname = clname.substring(clname.length()-MAX_ID_LENGTH);
        }
        HashMap atts = new HashMap();
        atts.put(getClassIdOID(adapter.getMappingType()),clname);
        atts.put(getInstanceIdOID(adapter.getMappingType()),instance);
        atts.put(getChangeTypeOID(adapter.getMappingType()),avcType);
        atts.put(getUdfOID(adapter.getMappingType()),udf);
        atts.put(getRowStatusOID(adapter.getMappingType()),new Integer(4));
        adapter.setAttributes(atts,null,true);
    }

    /**
     * Returns a (unique within local network) vm identifier. This is based on
     * the two last bytes in the ip-address and some string of the time the
     * call is executed. If the ip is not accessible, an unknown_&lttime based string&gt; is returned.
     *
     * @return the vm id based on last part of ip and time the method is first called
     *          (e.g. "13.35_ab12" or "unknown_cc22")
     */
    public synchronized String getVmId() {
        if(vmId == null){
            String timeHex = Long.toHexString(System.currentTimeMillis() % 65535); // max 4 chars in length
            try {
                InetAddress localHost = InetAddress.getLocalHost();
                byte[] address = localHost.getAddress();
                vmId = String.valueOf(address[2])+"."+address[3]+"_"+timeHex;
            } catch(Exception e) { // No ip found.
                vmId = "unknown_" + timeHex;
            }
        }
        return vmId;
    }
}
