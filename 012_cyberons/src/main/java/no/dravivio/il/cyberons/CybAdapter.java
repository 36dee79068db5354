/*
 * Reads and writes equipment attributes over SNMP for one device, mapping attribute names to OIDs
 * and values to Java objects through a shared MIB container and a per-mapping-type value
 * converter. Single attributes go through get and set PDUs, and tables are read column by column,
 * either by a session column walk or by repeated getBulk requests when SNMPv3 is on. The inner
 * iterator pages through table rows, and ScanEntry probes every address of an IP mask with
 * asynchronous gets. Every request goes to the Target cached by target(), which is built lazily
 * and dropped by setConfig and setCommunity. Most reads and writes first call skipOperation() and
 * leave through throwEquipmentCommunicationException, which marks the helper's connected addresses
 * as disconnected.
 */
package no.dravivio.il.cyberons;

import com.normevan.snmp.CommunityTarget;
import com.normevan.snmp.GenericAddress;
import com.normevan.snmp.Integer32;
import com.normevan.snmp.IpAddress;
import com.normevan.snmp.Null;
import com.normevan.snmp.OID;
import com.normevan.snmp.PDU;
import com.normevan.snmp.PDUEvent;
import com.normevan.snmp.PDUListener;
import com.normevan.snmp.SecureTarget;
import com.normevan.snmp.Session;
import com.normevan.snmp.Target;
import com.normevan.snmp.UsmUser;
import com.normevan.snmp.VariableBinding;
import com.normevan.snmp.usm.Authenticator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.il.snmp.AbstractSnmpAdapter;
import no.dravivio.il.snmp.NEPinger;
import no.dravivio.il.snmp.ScanListener;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.il.snmp.SnmpTrapReceiver;
import no.dravivio.im.common.IpMask;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.EquipmentCommunicationException;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * SNMP adapter for Cyberons equipment.
 */
public class CybAdapter extends AbstractSnmpAdapter {

    /**
     * One session shared by every instance of this adapter; all requests, engine discovery and the
     * asynchronous scan gets go through it.
     */
    private static Session snmpSession = SessionFactory.getSession(); 

    /**
     * Built only when the config entry has an AUTH key; together with isSNMPV3 it makes target()
     * build a secure target instead of a community target.
     */
    private UsmUser secureUser = null ;
    
    /**
     * Selects the getBulk paths in getColumn and the iterator, and makes get, getNext, getBulk and
     * set copy the engine ID from the target. target() clears it when no user is set or engine
     * discovery fails, and from then on requests use the community target.
     */
    private boolean isSNMPV3 = false;
    
    /**
     * Max repetitions for each getBulk in getColumn and the iterator's preferred batch size; a
     * GETBULK entry in the config overrides the default of 20.
     */
    private int bulkRowCount = 20 ;
    
    /**
     * Authentication protocol handed to UsmUser and to engine synchronization; MD5 unless the
     * config names something other than md5.
     */
    private Authenticator authProt = Session.MD5AUTHENTICATION ;
    
    private static Category cat = Category.getInstance("il.cyberons.CybAdapter");
    
    /**
     * Shared across adapters and keyed by mapping type; setConfig registers this adapter's MIB
     * list in it before any lookup by name.
     */
    private static MIBContainer mibs = MIBContainer.getInstance();

    /**
     * Cached request target. It is volatile because target() and target(ip) replace it outside any
     * lock, and it is set to null whenever the settings change.
     */
    private volatile Target target = null ;

    public static final long UNCERTAINTY_EXPECTED_SYSTIME = 5000;

    /**
     * Static, so setBatchSize changes it for every adapter. The linked getIndexTable uses it both
     * as the least number of previous rows needed for linking and as the number of getNext
     * bindings per request.
     */
    private static int BATCH_SIZE = 8 ;

    /**
     * Number of scan requests sent at once when a scan starts; after that each reply lets one more
     * go out.
     */
    private int maxOutstandingDiscoveryRequests = 20 ;

    /**
     * Address last used for a request, kept so that the debug log shows only address changes; the
     * three-argument getAttributes uses it when no IP helper is set.
     */
    private String lastIp;

    /**
     * 
     * @param config the SNMP settings of the equipment
     */
    public CybAdapter(SnmpProperties config) {
        // The superclass stores the config first, so the getters used below return its values.
        super(config);
        Properties props = ApplicationRunner.getCurrentProfile().getProperties();
        try {
            // A missing property keeps the default of 20; a value that is not a number is logged
            // at debug level and also keeps the default.
            this.maxOutstandingDiscoveryRequests = Integer.parseInt(props.getProperty("SnmpDiscovery.MaxOutstanding", String.valueOf(this.maxOutstandingDiscoveryRequests)));
        } catch (Exception e) {
            if (cat.isDebugEnabled()) cat.debug("Failed to read property 'SnmpDiscovery.MaxOutstanding'",e);
        }
        // AUTH means SNMPv3 with a user. The protocol is MD5 when getAuthentication() equals md5
        // in any case, otherwise SHA.
        if (config != null && config.getSnmpConfigEntry() != null && config.getSnmpConfigEntry().containsKey("AUTH"))  {
            this.authProt = config.getSnmpConfigEntry().getAuthentication().equalsIgnoreCase("md5")? Session.MD5AUTHENTICATION : Session.SHAAUTHENTICATION ;
            this.secureUser  = new UsmUser(config.getSnmpConfigEntry().getUsername(),config.getSnmpConfigEntry().getPassword(), this.authProt,null,null );
            this.isSNMPV3 = true ;
            if (config.getSnmpConfigEntry() != null && config.getSnmpConfigEntry().containsKey("GETBULK")) {
                String bulk = (String)config.getSnmpConfigEntry().get("GETBULK") ;
                // A GETBULK value that is not a number throws NumberFormatException out of the
                // constructor.
                this.bulkRowCount = Integer.parseInt(bulk) ;   
            }
        } else if (config != null && config.getSnmpConfigEntry() != null && config.getSnmpConfigEntry().containsKey("SNMPV3")) {
        	if (config.getSnmpConfigEntry().containsKey("GETBULK")) {
                String bulk = (String)config.getSnmpConfigEntry().get("GETBULK") ;
                this.bulkRowCount = Integer.parseInt(bulk) ;        		
        	}
        	this.isSNMPV3 = true ;
        }
    }


    /**
     * @see no.dravivio.il.snmp.AbstractSnmpAdapter#getTableOidForColumn(java.lang.String)
     */
    public String getTableOidForColumn(String oid) {
        // Resolves the column by name or OID in the MIB of this mapping type; an unknown column is
        // an EnvironmentException that names the address and equipment id.
        DictionaryEntry entry = mibs.lookupNode(getMappingType(),oid);
        if(entry == null) {
            throw new EnvironmentException("oid:"+oid+
                             " is not defined in the MIB:" +
                                           getCurrentIp()+" ("+getConfig().getEqId()+")");
        }
        String dotOid = entry.getOID();
        // The dot count is used to cut the dotted column OID down to a parent OID, which is then
        // looked up as the table.
        int dots = StringUtil.count(dotOid,'.');
        dotOid = StringUtil.substring(dotOid,'.',dots-1);
        DictionaryEntry parent = mibs.lookupNode(getMappingType(),dotOid);
        DictionaryEntry tableEntry =
			mibs.getMIBDictionary(getMappingType()).lookupOID(dotOid);
		String result;
		// The table's MIB name is returned when the cut OID is known, otherwise the cut OID string
		// itself.
		if (tableEntry != null) {
            result = tableEntry.getName();
        } else {
            result = dotOid;
        }
        return result;
    }

    /**
     * This is a helper method.
     * It is to get info about the column oids
     * 
     * @param tableNode table node
     * @param columnOids array of column oids
     * @return info about the column oids
     */
    private DictionaryEntry[] getColumnOidInfo(DictionaryEntry tableNode, String[] columnOids) {
        // Starts empty, so a null table node with no column OIDs gives a zero-length array.
        DictionaryEntry[] columnNodes =  new DictionaryEntry[0];
        
        String mappingType = getMappingType();

        // Use all columns of the table when no column oids are given
        if ((columnOids == null || columnOids.length == 0) && (tableNode != null))
        {
            String[] columnNodesNames = tableNode.getChildren();
            columnNodes = new DictionaryEntry[columnNodesNames.length];
            for(int i = 0; i < columnNodesNames.length; i++) {
                // Lookups can return null, so callers must check each element; the iterator
                // constructor turns a null element into an EnvironmentException.
                columnNodes[i] = mibs.lookupNode(mappingType,columnNodesNames[i]);
            }
        }
        else if(columnOids != null && columnOids.length != 0)
        {
            columnNodes = new DictionaryEntry[columnOids.length];
            for(int cnIndex=0;cnIndex<columnOids.length;cnIndex++) {
                String varOid = columnOids[cnIndex];
                if ( cat.isDebugEnabled() )  cat.debug("getColumnOidInfo: mappingType=="+mappingType+", varOid=="+varOid);
                DictionaryEntry newNode = mibs.lookupNode(mappingType,varOid);
                if (newNode == null)  cat.warn("getColumnOidInfo: lookupNode returned null for ["+mappingType+","+varOid+"]");
                columnNodes[cnIndex] = newNode;
            }
        }
        return columnNodes;
    }


    /**
     * Reads the given columns of a table, or all its columns when none are given.
     */
    public SnmpTable getTable(String tableOid, String[] columnOids, int rows, Object context) {
        // The debug text is built only when debug logging is on.
        if ( cat.isDebugEnabled() ) {
            String msg = "getTable for "+tableOid+", columns={";
            if (columnOids != null) {
                for (int i=0;i<columnOids.length;i++) {
                    msg = msg + columnOids[i];
                    if ((i-1) < columnOids.length) {
                        msg = msg + ",";
                    }
                }
            }
            msg = msg + "}, get "+rows+" rows.";
            cat.debug(msg);
        }
        // A null table OID returns null rather than an empty table.
        if(tableOid == null) {
            return null;
        }

        // A device marked as unreachable fails at once without sending anything.
        if (skipOperation()) {
        	throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
					getRootMoid()));
        }

        int maxRows = rows;
	    String mappingType = getMappingType();
        DictionaryEntry node = mibs.lookupNode(mappingType, tableOid);
        // A table missing from the MIB gives an empty table and a warning instead of an exception.
        if (node == null) {
            cat.warn("getTable:Did not find the OID in the MIB. eqId="+mappingType+"attribute="+tableOid);
            return new SnmpTable();
        }

        DictionaryEntry[] columnNodes =  new DictionaryEntry[0];
        
        // With no column list every child of the table node is read, in the order getChildren
        // returns them.
        if ((columnOids == null || columnOids.length == 0) && (node != null))
        {
            String[] columnNodesNames = node.getChildren();
            columnNodes = new DictionaryEntry[columnNodesNames.length];
            for(int i = 0; i < columnNodesNames.length; i++) {
                columnNodes[i] = mibs.lookupNode(mappingType,columnNodesNames[i]);
            }
        }
        else if(columnOids != null && columnOids.length != 0)
        {
            columnNodes = new DictionaryEntry[columnOids.length];
            for(int cnIndex=0;cnIndex<columnOids.length;cnIndex++) {
                String varOid = columnOids[cnIndex];
                DictionaryEntry newNode = mibs.lookupNode(mappingType,varOid);
                columnNodes[cnIndex] = newNode;
            }
        }

        SnmpTable table = new SnmpTable();
        SnmpTable indexTable = new SnmpTable();
        // Each column is fetched with its own walk; rows of different columns are joined by
        // position in the response, not by matching index.
        if(columnNodes.length > 0) {
            for(int cn=0;cn<columnNodes.length;cn++) {
                VariableBinding[] vbs = null;
                // The first column missing from the MIB ends the loop, so later columns are left
                // out of the table.
                if (columnNodes[cn] == null)  break; // stop at the first unknown column
                
                // getColumn throws EquipmentCommunicationException when the device does not
                // answer, which ends the whole table read.
                vbs = getColumn(columnNodes[cn].getOID(),target());
                
                // The first empty column ends the loop as well; earlier columns stay in the table.
                if (vbs.length == 0)  break; // stop at the first empty column
                if (maxRows == -1 || maxRows > vbs.length) maxRows = vbs.length;
                DictionaryEntry columnNode = mibs.lookupOID(mappingType, columnNodes[cn].getOID());
                String columnName = null ;
                if (columnNode == null) {
                    columnName = columnNodes[cn].getOID();
                } else {
                    columnName = columnNode.getName();
                }
                
                // Both tables grow to the longest column seen so far, so a shorter column leaves
                // its extra rows unset.
                if (vbs.length > table.getRowCount()) {
                    table.growTo(vbs.length);
                    indexTable.growTo(vbs.length);
                }
                for(int row=0;row<vbs.length;row++) {
                    // The instance part is the response OID with the column OID and its dot
                    // removed, for example column 1.3.6.1.9.1 and response 1.3.6.1.9.1.4.7 give
                    // 4.7. Each column overwrites the same index rows.
                    String instance = OID_toString(vbs[row].getOid().getValue());
                    instance = instance.substring(columnNodes[cn].getOID().length() + 1);
                    indexTable.setValueAt(row, "instance", instance);
                    // Values are converted by the MIB syntax of this mapping type and stored under
                    // the MIB column name, or under the column OID when the MIB has no name for
                    // it.
                    Object value = getConverter().convertToJava(mappingType,vbs[row]);
                    table.setValueAt(row,columnName, value);
                }
                
            }
        }
        
        // The index table gives the instance string of each row, read from the last column
        // processed.
        table.setIndexTable(indexTable);
        return table;
    }
    
    /**
     * Builds the ordered index list of a table and reuses the indices of an earlier read: each
     * known index is asked for its getNext successor in batches, which reaches new and removed
     * rows without walking the whole column again.
     */
    public SnmpTable getIndexTable(String entryOid, SnmpTable prevIdxInp, String startIndex, Object context) {
    	if (skipOperation()) {
    		throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
					getRootMoid()));
    	}
        // SNMPv3 always takes the plain walk.
        if (this.isSNMPV3) {
            // Up-linked indices are not used with SNMPv3.
            prevIdxInp = null;
        }
        // With no earlier result, or fewer rows than one batch, a plain walk of the first column
        // is used instead.
        if (prevIdxInp == null || prevIdxInp.getRowCount() < BATCH_SIZE) {
            if (startIndex == null) {
                return getIndexTable(entryOid, context);
            } else {
                return getIndexTable(entryOid, startIndex, context);
            }
        }

        SnmpTable prevIdx = new SnmpTable();

        // Only earlier indices whose text starts with startIndex are kept, copied into a new
        // one-column table.
        if (startIndex != null && !startIndex.equals("")) {
            // first filter the input
            prevIdx.addColumn(prevIdxInp.getColumnName(0));
            int tablePos = 0;
            for (int i = 0; i < prevIdxInp.getRowCount(); i++) {
                String index = (String)prevIdxInp.getValueAt(i, 0);
                if (index.startsWith(startIndex)) {
                    prevIdx.setValueAt(tablePos++, 0, index);
                }
            }
        } else {
            prevIdx = prevIdxInp;
        }

        ArrayList<String> idx = new ArrayList<>() ;
        Map links = new HashMap();

        String mappingType = getMappingType();
        DictionaryEntry node = mibs.lookupNode(mappingType, entryOid);
        DictionaryEntry[] columnNodes = null;

	if (node == null) {
	    // If this happens, make sure that the attribute
	    // name corresponds to a MIB table.
	    cat.warn("getTable:Did not find the OID in the MIB. eqId="+mappingType+"attribute="+entryOid);
	    return new SnmpTable();
	}

	String[] childNames = node.getChildren();
	columnNodes = new DictionaryEntry[childNames.length];
	for (int i = 0; i < columnNodes.length; i++) {
	    columnNodes[i] = mibs.lookupNode(mappingType, childNames[i]);
	}

	// The first child of the entry is taken as the column whose OIDs carry the index.
	if (columnNodes.length < 1 || columnNodes[0] == null) {
	    cat.warn("unable to find first field");
	    return new SnmpTable();
	}
	String fieldOid = columnNodes[0].getOID();

        StringBuilder tmpStr = new StringBuilder();
        String topOid = fieldOid;
        // With a start index the walk is held below column.startIndex; topOid is both the first
        // request and the bound that ends the chain.
        if (startIndex != null && !startIndex.equals("")) {
            tmpStr.append(fieldOid).append(".").append(startIndex);
            topOid = tmpStr.toString();
        }

        // The null element stands for the start of the table; its link is the first index found
        // below topOid.
        idx.add(null);
        for (int i = 0; i < prevIdx.getRowCount(); i++) {
            String index = (String)prevIdx.getValueAt(i, 0);
            idx.add(index);
        }
        // Repeats until every index in idx has a recorded successor; indices found on the way are
        // added and then resolved too.
        while (idx.size() > links.size()) {
            List<String> suspects = new ArrayList<>();
            Iterator<String> iter = idx.iterator();
            // Takes up to BATCH_SIZE indices that have no link yet, scanning idx from the front.
            while (suspects.size() < BATCH_SIZE && iter.hasNext()) {
                String fallguy = iter.next();
                if (!links.containsKey(fallguy)) {
                    suspects.add(fallguy);
                }
            }
            VariableBinding[] vb = new VariableBinding[suspects.size()];
            for (int i = 0; i < suspects.size(); i++) {
                vb[i] = new VariableBinding();
                String susp = suspects.get(i);
                if (susp == null) {
                    vb[i].setOid(new OID(topOid));
                } else {
                    tmpStr.setLength(0);
                    tmpStr.append(fieldOid).append(".").append(susp);
                    vb[i].setOid(new OID(tmpStr.toString()));
                }
            }
            PDU pdu = new PDU(vb);
            // One getNext PDU carries the whole batch, one binding per index asked.
            PDU response = snmpSession.getNext(pdu, target());
            if (response == null) {
                cat.warn("getnext returned null");
                // When the device does not answer, a plain walk from startIndex is done instead.
                return getIndexTable(entryOid, startIndex, context);
            }
            VariableBinding[] ask = pdu.getVariableBindingList();
            VariableBinding[] res = response.getVariableBindingList();
            // Request and response bindings are paired by position; both are cut down to the index
            // part after fieldOid and its dot.
            for (int i = 0; i < response.length(); i++) {
                String pduOid = OID_toString(ask[i].getOid().getValue());
                String pduIdx = "";
                if (pduOid.length() > fieldOid.length()) {
                    pduIdx = pduOid.substring(fieldOid.length() + 1, pduOid.length());
                }
                String resOid = OID_toString(res[i].getOid().getValue());
                String resIdx = "";
                if (resOid.length() > fieldOid.length()) {
                    resIdx = resOid.substring(fieldOid.length() + 1, resOid.length());
                }
                // A successor inside topOid is linked to the asked index and, when new, put at the
                // front of idx so that the next batch asks for it.
                if (resOid.startsWith(topOid)) {
                    if (pduOid.equals(topOid)) {
                        links.put(null, resIdx);
                    } else {
                        links.put(pduIdx, resIdx);
                    }
                    if (!idx.contains(resIdx)) {
                        idx.add(0, resIdx);
                    }
                } else {
                    // A successor outside topOid ends the chain at that index. Example: earlier
                    // rows 1 and 2, device rows 1 and 3 give links null to 1, 1 to 3, 2 to 3, then
                    // 3 to null after a second request.
                    links.put(pduIdx, null);
                }
            }
        }
        // Indices that no link points to are no longer on the device; in the example, 2 is not a
        // successor of anything and is dropped.
        Iterator<String> i = idx.iterator();
        List<String> blacklist = new ArrayList<>();
        while (i.hasNext()) {
            String index = i.next();
            Collection c = links.values();
            if (!c.contains(index)) {
                blacklist.add(index);
            }
        }
        i = blacklist.iterator();
        while (i.hasNext()) {
            String index = i.next();
            idx.remove(index);
            links.remove(index);
        }
        // The result has the same column name as the earlier input table.
        SnmpTable res = new SnmpTable();
        res.addColumn(prevIdx.getColumnName(0));
        // Without a link from the start there is no first row, so an empty table is returned.
        if (!links.containsKey(null)) {
            return res;
        }
        String lastRow = null;
        int row = 0;
	// Follows the links from the start until one points to null; in the example this gives the
	// rows 1 and 3.
	while (true) {
	    lastRow = (String)links.get(lastRow);
	    if (lastRow == null) {
		break;
	    }
	    if (!idx.contains(lastRow)) {
		cat.warn("down-linked index not in idx table");
	    }
	    res.setValueAt(row++, 0, lastRow);
	}
	// idx also holds the null start marker, so a consistent chain is exactly one row shorter than
	// idx; in the example idx is 3, null, 1 and the result has two rows.
	if ((idx.size() - res.getRowCount()) != 1) {
	    cat.warn("result table: " + res.getRowCount() + " not one element smaller than idx table: " + idx.size());
	}
	return res;
    }

    /**
     * Walks the first column of the entry and returns each row's index under a column named by
     * that column's OID.
     */
    public SnmpTable getIndexTable(String entryOid, Object context ) {
        if (cat.isDebugEnabled())  cat.debug("getIndexTable for "+entryOid);
        String entryOidStr = entryOid;

	String mappingType = getMappingType();
	DictionaryEntry node = mibs.lookupNode(mappingType, entryOidStr);
	DictionaryEntry columnNode = null ;

	if (node == null) {
	    cat.warn("getTable:Did not find the OID in the MIB. eqId="+mappingType+"attribute="+entryOid);
	    return new SnmpTable();
	}

	String[] childNames = node.getChildren();
	// An entry without children leaves columnNode null, which returns an empty table below.
	if (childNames.length > 0) {
	    columnNode = mibs.lookupNode(mappingType, childNames[0]);
	} else {
        cat.error("getChildren returned 0 for "+node.getName());
	}

        SnmpTable table = new SnmpTable();

        // The reachability check comes after the MIB lookup, so an unknown entry returns an empty
        // table even for an unreachable device.
        if (skipOperation()) {
        	throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
					getRootMoid()));
        }

        VariableBinding[] vbs = null;
        if (columnNode == null) {
            cat.warn("Unable to get then columnnode for "+node.getName());
            return table;
        }

        vbs = getColumn(columnNode.getOID(),target());

        if (vbs.length == 0)  {
            return table;
        }
        
        String message = null;
        
        if (cat.isDebugEnabled()) {
            message = "GetColumn for " + columnNode.getName() + " returned ";
            message = message + vbs.length + " rows";
            cat.debug(message);
        }
        
        String columnName = null;
        
        // The column is named by the column OID string, not by its MIB name.
        columnName = columnNode.getOID();
        
        if (vbs.length > table.getRowCount()) 
        {
            table.growTo(vbs.length);
        }
        
        for(int row=0;row < vbs.length;row++) 
        {
            String value = OID_toString(vbs[row].getOid().getValue());
            // The index is what follows the column OID and its dot in each response OID.
            value = value.substring(columnNode.getOID().length() + 1);
            table.setValueAt(row,columnName, value);
        }
 
        return table;
    }

    /**
     * Gets the index table for a specific attribute table:
     * The difference between this method and
     * getTable is that data is not read from the table:
     * only the index column is returned.
     * The tableOid must correspond to an attribute
     * name that has a MIB table as value.
     *
     * @param tableOid table oid
     * @param startIndex filter start index
     * @return a table holding the index keys
     */

    public SnmpTable getIndexTable(String tableOid, String startIndex, Object context) {
        if (cat.isDebugEnabled()) cat.debug("getIndexTable for "+tableOid+ ", filter:"+startIndex);

        // An unreachable device fails before the MIB is looked at.
        if (skipOperation()) {
        	throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
					getRootMoid()));
        }

	String mappingType = getMappingType();
	DictionaryEntry node = mibs.lookupNode(mappingType,tableOid);
        DictionaryEntry[] columnNodes = null ;

	if (node == null) {
	    cat.warn("getTable:Did not find the OID in the MIB. eqId="+mappingType+"attribute="+tableOid);
	    return new SnmpTable();
	}

	String[] childNames = node.getChildren();
        columnNodes = new DictionaryEntry[childNames.length];
        for(int i = 0; i < columnNodes.length; i++) {
            columnNodes[i] = mibs.lookupNode(mappingType,childNames[i]);
        }

        SnmpTable table = new SnmpTable();
        if(columnNodes.length > 0) {
            VariableBinding[] vbs = null;
            if (columnNodes[0] == null) {
                return table;
            }

            // The walk is held below column.startIndex, but the index kept below strips only the
            // column OID, so with column 1.3.6.1.9.1 and start index 4 a response 1.3.6.1.9.1.4.7
            // gives 4.7.
            String vbsOid = columnNodes[0].getOID() + "." + startIndex;
            vbs = getColumn(vbsOid, target());

            if (vbs.length == 0)  {
                return table;
            }

            String columnName = null;
            columnName = columnNodes[0].getOID();

            if (vbs.length > table.getRowCount()) {
                table.growTo(vbs.length);
            }
            for(int row = 0 ; row < vbs.length ; row++) {
            	String value = OID_toString(vbs[row].getOid().getValue());
                value = value.substring(columnNodes[0].getOID().length() + 1);
                table.setValueAt(row, columnName, value);
            }
        }

	return table;
    }

    /**
     * Returns the cached target for the current address, building a new one when none is cached,
     * when the cached address text does not contain the current IP, or when the timeout has
     * changed.
     */
    private Target target() {
        String ip = null;
        // Only the read and update of lastIp are done under the lock; building the target is not.
        synchronized (this) {
            ip = getCurrentIp();
            if (lastIp == null || !lastIp.equals(ip)) {
                lastIp = ip;
                if (cat.isDebugEnabled()) {
                    cat.debug("using ip:"+ip);
                }
            }
        }
        // The target timeout is one tenth of getTimeout(), the same scaling that createTarget uses
        // for scan targets; the comparison below uses the scaled value.
        int timeout = getTimeout() / 10;
        if (target == null || ! (((IpAddress)target.getAddress()).getInetAddress().toString().indexOf(ip) >= 0)  || target.getTimeout() != timeout) {
            int retries = getRetries();
            String community = getCommunity();
            IpAddress address = new IpAddress(ip);
            SecureTarget starget = null;
            if (secureUser != null && isSNMPV3) {
                try {
                    // Engine discovery and user synchronization must succeed before a secure
                    // target can be used, and they cost extra round trips each time the target is
                    // rebuilt.
                    byte[] engineID = snmpSession.discoverAuthoritativeEngineID(address);
                    snmpSession.synchronizeWithEngine(engineID,address,
                                                      secureUser.getUserName(),
                                                      secureUser.getAuthenticationPassword(),
                                                      this.authProt);
                    starget   = new SecureTarget(address,engineID,secureUser);
                    starget.setTimeout(timeout);
                    starget.setRetries(retries);
                    starget.setVersion(3);
                } catch (Exception e) {
                	// A failed discovery clears the SNMPv3 flag and retries, which builds a
                	// community target, so the recursion stops after one more call.
                	this.isSNMPV3 = false;
                	cat.error("Unable to retrieve Authorative Engine ID on NE for snmp authentication. Trying SNMP V1. Error message : "+e.getMessage(), e.getCause()) ;
                	return target();
                }
                // The secure target is cached, so later calls skip discovery while the address and
                // timeout stay the same.
                this.target = starget;
                return this.target;

            } else {
                // no SNMPv3 user (SNMPV3 without AUTH): SNMP V1, as when no engine ID is found
                this.isSNMPV3 = false;
                // The community target uses the community and retry count held by the superclass.
                CommunityTarget comTarget = new CommunityTarget(address);
                comTarget.setTimeout(timeout);
                comTarget.setCommunity(community);
                comTarget.setRetries(retries);
                this.target = comTarget;
                return this.target;
            }
        }
        return target;

    }

    /**
     * Same as target() but for a given address, used when a request goes to a chosen interface
     * instead of the current one.
     */
    private Target target( String ip) {
    	if (lastIp == null || !lastIp.equals(ip)) {
    		// lastIp is updated before a null address is replaced, so it can be set to null.
    		lastIp = ip;
    		if (cat.isDebugEnabled()) {
    			cat.debug("using ip:"+ip);
    		}
    	}
    	if (ip == null) {
    		// A null address falls back to the address in the config.
    		ip = getConfig().getIp();
		}
    	int timeout = getTimeout() / 10;
    	if (target == null || ! (((IpAddress)target.getAddress()).getInetAddress().toString().indexOf(ip) >= 0)  || target.getTimeout() != timeout) {
    		getConfig();
    		int retries = getRetries();
    		String community = getCommunity();
    		SecureTarget starget = null;
    		if (secureUser != null && isSNMPV3) {
    			// The secure path builds its address as GenericAddress from the IP text, while the
    			// community path uses IpAddress.
    			GenericAddress address = new GenericAddress(ip);
    			byte[] engineID = null ;
    			try {
    				engineID = snmpSession.discoverAuthoritativeEngineID(address);
    				snmpSession.synchronizeWithEngine(engineID,address,
    						secureUser.getUserName(),
    						secureUser.getAuthenticationPassword(),
    						this.authProt);
    				starget   = new SecureTarget(address,engineID,secureUser);
    				starget.setTimeout(timeout);
    				starget.setRetries(retries);
    				starget.setVersion(3);
    			} catch (Exception e) {
    				this.isSNMPV3 = false ;
    				cat.error("Unable to retrieve Authorative Engine ID on NE for snmp authentication. Trying SNMP V1. Error message : "+e.getMessage(), e.getCause()) ;
    				// Like target(), a failed discovery clears the flag and the retry ends in the
    				// community branch.
    				return target(ip) ;
    			}
    			this.target = starget;
    			return starget;

    		} else {
    			// no SNMPv3 user (SNMPV3 without AUTH): SNMP V1, as when no engine ID is found
    			this.isSNMPV3 = false;
    			IpAddress address = new IpAddress(ip);
    			CommunityTarget comTarget = new CommunityTarget(address);
    			comTarget.setTimeout(timeout);
    			comTarget.setCommunity(community);
    			comTarget.setRetries(retries);
    			this.target = comTarget;
    			return comTarget;
    		}
    	}
    	return target;
    }

   /**
    * @see SnmpAdapter
    */
   @Override
   public void setConfig(SnmpProperties snmpConfig) {
       // The superclass stores the config first; it is read back so that the rest of the method
       // uses what the superclass kept.
       super.setConfig(snmpConfig);
       snmpConfig = getConfig();
       String mappingType = snmpConfig.getEqId();
       Collection mibList = snmpConfig.getMibList();
       // The converter and MIBs are set per mapping type, which every lookup and conversion in
       // this class needs first.
       setConverter(SnmpValueConverterImpl.getInstance(mappingType));
       loadValueConverter(mappingType,getConverter());
       mibs.setMibs(mappingType,(List)mibList);
       // Security state is cleared before the new entry is read, so a config without AUTH or
       // SNMPV3 drops an earlier user.
       this.secureUser = null ;
       this.isSNMPV3 = false ;
       if (snmpConfig.getSnmpConfigEntry() != null && snmpConfig.getSnmpConfigEntry().containsKey("AUTH"))  {
           // Unlike the constructor, the protocol is taken from the AUTH value itself; md5 in any
           // case gives MD5, anything else SHA.
           this.authProt = ((String)snmpConfig.getSnmpConfigEntry().get("AUTH")).equalsIgnoreCase("md5")? Session.MD5AUTHENTICATION : Session.SHAAUTHENTICATION ;
           this.secureUser  = new UsmUser(snmpConfig.getSnmpConfigEntry().getUsername(),snmpConfig.getSnmpConfigEntry().getPassword(), this.authProt,null,null );
           this.isSNMPV3 = true ;
           if (snmpConfig.getSnmpConfigEntry() != null && snmpConfig.getSnmpConfigEntry().containsKey("GETBULK")) {
               String bulk = (String)snmpConfig.getSnmpConfigEntry().get("GETBULK") ;
               this.bulkRowCount = Integer.parseInt(bulk) ;   
           }
       } else if (snmpConfig.getSnmpConfigEntry() != null && snmpConfig.getSnmpConfigEntry().containsKey("SNMPV3")) {
    	   if (snmpConfig.getSnmpConfigEntry().containsKey("GETBULK")) {
               String bulk = (String)snmpConfig.getSnmpConfigEntry().get("GETBULK") ;
               this.bulkRowCount = Integer.parseInt(bulk) ;
    	   }
    	   this.isSNMPV3 = true ;
       }
       // The cached target is dropped so that the next request builds one from the new settings.
       this.target = null ;
   }

   /**
     * Sets the community
     */
    @Override
    public synchronized void setCommunity( String c) {
        super.setCommunity(c);
        // A new community only takes effect on a newly built target, so the cached one is dropped.
        this.target = null ;
    }



    public Map<String, ? extends Object> setAttributes (Map<String, ? extends Object> oid_vals, Object context) throws AttributesOperationException {
        // Errors are not suppressed in this form.
        return setAttributes(oid_vals, context,false);
    }



    public Map<String, ? extends Object> setAttributes (Map<String, ? extends Object> oids, Object context, boolean supressError) throws AttributesOperationException {
        HashMap ret_value=null;
        if (cat.isDebugEnabled())
            cat.debug("SetAttributes, size = " + oids.size());

        if(oids == null) {
            String msg = "setAttributes: oids shall not be null";
            cat.error(msg);
            throw new AttributesOperationException(msg);
        }
        if (skipOperation()) {
        	throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
					getRootMoid()));
        }
        // One binding per map entry, in the map's iteration order; the response is matched to it
        // by position.
        VariableBinding[] vb = new VariableBinding[oids.size()];
        int vbsIndex = 0;

        Iterator i = oids.entrySet().iterator();
        while (i.hasNext()){
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            Object value = entry.getValue();
            vb[vbsIndex] = convertToSNMP(name, value, context);
            // An attribute the converter cannot map stops the whole set before anything is sent.
            if (vb[vbsIndex] == null) {
                String msg = "The attribute (" + name +  ", " + value + " failed to convert to snmp";
                throw new AttributesOperationException(msg);
            }
            vbsIndex++;
        }

        PDU pdu = new PDU(vb);

        // All values go in one set PDU, so the device applies or rejects them together.
        PDU response = set(pdu,target());

        // No response throws a timeout exception, which also marks the connected addresses as
        // disconnected.
        if (response==null) {
        	StringBuilder atts = new StringBuilder() ;
    		Iterator iter = oids.entrySet().iterator();
    		while (iter.hasNext()) {
    			Map.Entry entry = (Map.Entry) iter.next();
    			String oid = (String) entry.getKey();
    			Object val = entry.getValue();
    			atts.append(oid+"="+val);
    			if (iter.hasNext()) {
    				atts.append(", ");
    			}
    		}
        	throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
        			getRootMoid()));
        } else {
            // A non-zero error status becomes a RemoteException whose text names the failing
            // binding and adds the device's diagnostics for this request id.
            if (response.getErrorStatus().getValue() != 0 ) {
                String msg = getPduErrorMessage(response);
                Integer32 requestId = response.getRequestId();
                String errorMsg = ("[" +getIp() + "] " + getDiagnosticException(msg,requestId.getValue()));
                throw new RemoteException(errorMsg);
            }
            
            VariableBinding[] vbs_result = response.getVariableBindingList();

            // Return the values of the updated attributes, which are stored in the ret_value map.
            ret_value = new HashMap();
            // The result is keyed by the MIB name of each response OID, or the dotted OID when
            // unknown, and its value is converted from the request binding, so it holds the value
            // that was sent.
            for (int i1=0; i1<vb.length; i1++) {
                // A missing response binding is reported under a placeholder key numbered by its
                // position.
                if (vbs_result[i1] == null)
                    ret_value.put("NULL_NAME"+i1,"NULL_VALUE");
                else{
                    String mappingType = getMappingType();
                    DictionaryEntry node = mibs.lookupOID(mappingType, OID_toString(vbs_result[i1].getOid().getValue()));
                    String name = (node == null ? OID_toString(vbs_result[i1].getOid().getValue()) : node.getName());
                    Object value = getConverter().convertToJava(mappingType, vb[i1]);
                    if(cat.isDebugEnabled()){
                        cat.debug("SET - OID: "+name+", Value: \""+value+"\"");
                    }
                    ret_value.put(name, value);
                }
            }
        }

        return ret_value;
    }

    /**
     * Always throws. Before that, every address the IP helper reports as connected is marked as
     * not connected.
     */
    public void throwEquipmentCommunicationException(
			EquipmentCommunicationException ece) {
		if (ipAccessHelper != null) {
			String[] connectedArray = ipAccessHelper.getConnectedIPs();

			for (int i = 0; i < connectedArray.length; i++) {
				ipAccessHelper.setConnected(connectedArray[i], false);
			}
		}
		throw ece;
	}

    /**
     * @see no.dravivio.il.snmp.AbstractAdapter#getAttributes(List, boolean, Object)
     */
    public Map<String, ? extends Object> getAttributes(List<String> oids, boolean supressError, Object context) throws SystemException, IllegalArgumentException {
		// Without an IP helper the last used address is the target; a null address there falls
		// back to the config address inside target(ip).
		String recommentedIP = lastIp ;
		if (ipAccessHelper != null) {
			ipAccessHelper.getConnectedIPs();
			recommentedIP = ipAccessHelper.getRecommendedInterface();
			// When the helper has no recommended interface the device counts as not connected and
			// the call fails.
			if(recommentedIP == null){
				throwEquipmentCommunicationException(new EquipmentCommunicationException("Not connected " + getIp(),
						getRootMoid()));
			}
		}
		return this.getAttributes(oids, supressError, context, recommentedIP);
    	
    }
    /**
     * @see no.dravivio.il.snmp.AbstractAdapter#getAttributes(List, boolean, Object)
     * @param ip the address to query
     */
    public Map<String, ? extends Object> getAttributes(List<String> oids, boolean supressError, Object context,String ip) throws SystemException, IllegalArgumentException {
     
        // A null list is rejected before the reachability check.
        if(oids == null) {
            throw new IllegalArgumentException("oids cannot be null");
        }
        if (cat.isDebugEnabled() && !supressError)
            cat.debug("GetAttributes called..."+oids.size()+" attributes");

	Map ret_value = new LinkedHashMap();

	if (skipOperation()) {
		throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
				getRootMoid()));
	}	

        // Maps each request binding to the attribute name it came from, keeping request order; a
        // name that does not convert becomes a null key, and several such names share that one
        // entry.
        Map vbList = new LinkedHashMap(oids.size());

        for (int i=0; i<oids.size(); i++) {
            String oid = oids.get(i);
            if (oid == null) {
                throw new IllegalArgumentException("oid #"+i+" shall not have null value");
            }
             vbList.put(convertToSNMP(oid, null, context),oid);
        }

        VariableBinding[] vb = (VariableBinding[]) vbList.keySet().toArray(new VariableBinding[vbList.size()]); 
        PDU pdu = new PDU(vb);

	// The request goes to the given address through target(ip), which can replace the cached
	// target.
	PDU response = get(pdu,target(ip));

        if (response==null) {
            // The list of attributes is only built and logged when errors are not suppressed, but
            // the timeout exception is thrown in both cases.
            if (!supressError) {
            	StringBuilder atts = new StringBuilder() ;
        		Iterator<String> iter = oids.iterator();
        		while (iter.hasNext()) {
        			String oid = iter.next();
        			atts.append(oid);
        			if (iter.hasNext()) {
        				atts.append(", ");
        			}
        		}
        		String msg = getIp() +": getAttributes("+atts+"):returned null response";
        		cat.debug(msg);
            }
        	throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
					getRootMoid()));
        } else {
	    // When the batch fails, each binding is sent alone so that one bad attribute does not hide
	    // the others.
	    if (response.getErrorStatus().getValue() != 0) { // handle errstatus != 0
		VariableBinding[] newResponse = new VariableBinding[vb.length];
		VariableBinding[] singleGetVB = new VariableBinding[1];
		PDU singleGetPDU = new PDU();
		// create single get for each value
		for (int i=0; i<vb.length; i++) {
		    singleGetVB[0] = vb[i] ;
		    singleGetPDU.setVariableBindingList(singleGetVB);
		    PDU singleRespone = snmpSession.get(singleGetPDU, target(ip));
		    if (singleRespone==null) {
			// A single request with no answer keeps the request binding in place; its value is
			// then converted from it.
			newResponse[i] = vb[i] ;
		    } else {
			if (singleRespone.getErrorStatus().getValue()!=0){
			    String oid = (String)vbList.get(vb[i]);

			    String errMsg = "[" + getIp() + "] getAttributes oid="+oid+" Response returned:";
			    // The message carries the error status of the first batch response, together with
			    // the OID of the single request.
			    errMsg = errMsg + response.toStringErrorStatus()+" for "+singleGetVB[0].getOid();

			    cat.debug(errMsg);
			    throw new RemoteException(errMsg);
			} else {
			    newResponse[i] = singleRespone.getVariableBinding(0) ;
			}
		    }
		}
		response.setVariableBindingList(newResponse);
	    }
	    VariableBinding[] vbs_result = response.getVariableBindingList();
	    
	    // Null request or response bindings are skipped, so the result can hold fewer entries than
	    // were asked.
	    for (int i=0; i<vb.length; i++) {
		if (vb[i] == null || vbs_result[i] == null) { // skip bad values
		    continue;
		}
		
		// Adds the value under its MIB name, or under the dotted OID in raw context; Null values
		// are left out.
		convertToJava(ret_value, vbs_result[i], null, context);

		if( cat.isDebugEnabled() ) {
		    String oid = (String) vbList.get(vb[i]);
		    String value = "";
		    if (!ret_value.isEmpty()) {
			value = ret_value.values().toArray()[0].toString();
		    }
		    cat.debug("GET - OID: \""+oid+"\" Value: \""+value+"\"");
		}
	    }
	}
        return(ret_value);
    }

    /**
     * Like getAttributes but on the default target, and it tries each connected interface when the
     * device does not answer there.
     */
    public Map tryToGetAttributes(List<String> oids, boolean supressError, Object context) throws SystemException, IllegalArgumentException {

		if(oids == null) {
			throw new IllegalArgumentException("oids cannot be null");
		}
		
		if (cat.isDebugEnabled() && !supressError)
			cat.debug("GetAttributes called..."+oids.size()+" attributes");

		Map ret_value = new LinkedHashMap();

		if (skipOperation()) {
			throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
					getRootMoid()));
		}

		Map vbList = new LinkedHashMap(oids.size());

		for (int i=0; i<oids.size(); i++) {
			String oid = oids.get(i);
			if (oid == null) {
				throw new IllegalArgumentException("oid #"+i+" shall not have null value");
			}
			vbList.put(convertToSNMP(oid, null, context), oid);
		}

		VariableBinding[] vb = (VariableBinding[]) vbList.keySet().toArray(new VariableBinding[vbList.size()]); 
		PDU pdu = new PDU(vb);

		PDU response = get(pdu,target());

		// polling is forced first so that the connected list is fresh; the first address that
		// answers is used.
		if (response==null && ipAccessHelper != null) {
			ipAccessHelper.forceIpPolling();
			String[] connectedIPs = ipAccessHelper.getConnectedIPs();
			for (int i = 0; i < connectedIPs.length && response == null; i++) {
				response = get(pdu,target(connectedIPs[i]));
			}
		}
		if (response==null) {
			if (!supressError) {
				StringBuilder atts = new StringBuilder() ;
				Iterator<String> iter = oids.iterator();
				while (iter.hasNext()) {
					String oid = iter.next();
					atts.append(oid);
					if (iter.hasNext()) {
						atts.append(", ");
					}
				}
				String msg = getIp() +": getAttributes("+atts+"):returned null response";
				cat.debug(msg);
			}
			// The timeout is thrown directly, so the connected state of the addresses is not
			// changed here.
			throw new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid());						
		} 
		
		// As in getAttributes, a failed batch is repeated one binding at a time; the single
		// requests go to target().
		if (response.getErrorStatus().getValue() != 0) { // handle errstatus != 0
			VariableBinding[] newResponse = new VariableBinding[vb.length];
			VariableBinding[] singleGetVB = new VariableBinding[1];
			PDU singleGetPDU = new PDU();
			// create single get for each value
			for (int i=0; i<vb.length; i++) {
				singleGetVB[0] = vb[i] ;
				singleGetPDU.setVariableBindingList(singleGetVB);
				PDU singleRespone = snmpSession.get(singleGetPDU, target());
				if (singleRespone==null) {
					newResponse[i] = vb[i] ;
				} else {
					if (singleRespone.getErrorStatus().getValue()!=0){
						String oid = (String)vbList.get(vb[i]);

						String errMsg = "[" + getIp() + "] getAttributes oid="+oid+" Response returned:";
						errMsg = errMsg + response.toStringErrorStatus()+" for "+singleGetVB[0].getOid();

						cat.debug(errMsg);
						throw new RemoteException(errMsg);
					} else {
						newResponse[i] = singleRespone.getVariableBinding(0) ;
					}
				}
			}
			response.setVariableBindingList(newResponse);
		}
		VariableBinding[] vbs_result = response.getVariableBindingList();

		for (int i=0; i<vb.length; i++) {
			if (vb[i] == null || vbs_result[i] == null) { // skip bad values
				continue;
			}

			convertToJava(ret_value, vbs_result[i], null, context);
		}        
		return(ret_value);
	}    

    /**
     * Converts one binding without collecting it in a map, giving null for a Null variable.
     */
    private Object convertToJava(VariableBinding varBind, Object context) {
    	return convertToJava(null, varBind, null, context);
    }

    /**
     * Converts a binding and, when a map is given, stores it: under its MIB name, or under the
     * dotted OID when unknown or in raw context.
     */
    private Object convertToJava(Map<String,Object> ret_value, VariableBinding varBind, String name, Object context) {
        Object value = null ;
        // Null variables, as for an unset or missing instance, are neither converted nor stored.
        if (!varBind.getVariable().getClass().equals(Null.class)) {
            int[] oid = varBind.getOid().getValue();
            String oidStr = OID_toString(oid);
            // In raw context the converter gets no mapping type and the key is always the dotted
            // OID.
            if (!"RawContext".equals(context)) {
                String mappingType = getMappingType();
	        DictionaryEntry node = mibs.lookupOID(mappingType, oidStr);
                value = getConverter().convertToJava(mappingType, varBind);
                // With a given name nothing is stored in the map; only the value is returned.
                if (name == null) {
                	name = (node == null ? oidStr : node.getName());
                	if (ret_value != null) {
                		ret_value.put(name, value);
                	}
                }
            } else {
                value = getConverter().convertToJava(null,varBind);
                if (ret_value != null)  {
                	ret_value.put(oidStr,value);
                }
            }

        }
        return value;
    }
    

    /**
     * Appends the device's diagnostic text for a request id to an error message; any failure while
     * reading it is logged and the message is returned without the diagnostic.
     */
    private String getDiagnosticException(String msg, int requestId) {
        StringBuffer retValue = new StringBuffer();
        if (msg != null)
            retValue.append(msg).append("\n");
        retValue.append("Diagnostic Message\n");
        List<String> oids = new ArrayList<>();
        // The diagnostic rows are indexed by the request id of the failed PDU.
        oids.add("rsDiagnosticsText."+requestId);
        oids.add("rsDiagnosticsCode."+requestId);
        try {
			Map<String, ? extends Object> atts = null;
			try {
				// Read with errors suppressed so that a failure here does not replace the original
				// error.
				atts = this.getAttributes(oids, true,null);
			} catch (SystemException se) {}
			String diagMsg = null;
			if (atts != null) {
				try {
					diagMsg = (String)atts.get("rsDiagnosticsText");
				} catch (Exception e){}
			}

			// Only the text is appended, and it reads null when the device did not return it.
			retValue.append("rsDiagnosticsText="+diagMsg);
		}catch (Exception e) {
			cat.debug("Failed getting error diagnostics data",e);
        }
        return retValue.toString();
    }

    private String getPduErrorMessage(PDU response) {
    	// The error index is 1-based; 0 or a value past the binding count gives the out-of-range
    	// text.
    	int idx = response.getErrorIndex().getValue() ;
        StringBuffer buff = new StringBuffer("SNMP PDU Error Message (" + getIp() + ")\n");

    	if (idx > response.getVariableBindingList().length || idx <= 0) {
    		buff.append(" Error: Index out of range!");
    	} else {
    		// An error index of 2, for example, points to the binding at position 1.
    		VariableBinding errVB = response.getVariableBinding(idx-1);
    		String oidInfo = errVB.getOid().toString();
            String mappingType = getMappingType();
        	DictionaryEntry de = mibs.lookupOID(mappingType,oidInfo);
        	// The MIB name and syntax are added when the OID is known.
        	if (de != null) {
        		oidInfo = oidInfo + ", " + de.getName() + " ["+de.getSyntax()+"]";
        	}



    		buff.append("Response returned: ");
    		buff.append(response.toStringErrorStatus()+"\n");
    		buff.append("  error oid   : " + oidInfo + "\n");
    		buff.append("  error value : " + errVB.getVariable().toString() + "\n");
    	}

    	return buff.toString();
    }

    /**
     * Returns the entry below a table when the table's first child has children of its own,
     * otherwise the given name; size() uses it to find the columns.
     */
    private String ensureEntryOid(String tableOid) {
    	DictionaryEntry node, entryNode ;
        String mappingType = getMappingType();
    	node = mibs.lookupNode(mappingType,tableOid);

    	if (node != null) {
    		String[] childNames = node.getChildren();
    		if (childNames.length > 0) {
    			String possibleEntry = childNames[0];
    			entryNode = mibs.lookupNode(mappingType,possibleEntry);
    			if (entryNode != null){
    				String[] entryChilds = entryNode.getChildren();
    				if (entryChilds.length > 0) {
    					return possibleEntry;
    				}
    			}
    		}
    	}
    	return tableOid ;
    }

    /**
     * In raw context the OID is used as given; only Integer values become Integer32, any other
     * value leaves the variable unset.
     */
    private VariableBinding convertToSNMP(String oid, Object value, Object context) {
        String mappingType = getMappingType();
        if (!"RawContext".equals(context)) {
            return (VariableBinding)getConverter().convertToSNMP(mappingType,oid, value);
        } else {
            VariableBinding vb = new VariableBinding();
            vb.setOid(new OID(oid));
            if (value != null && value instanceof Integer) {
                vb.setVariable(new Integer32(((Integer)value).intValue()));
            }
            return vb;

        }
    }

    /**
     * Reads all rows of a column: with getBulk for SNMPv3, otherwise with a column walk.
     */
    private VariableBinding[] getColumn(String oid, Target target) {
        // Returns every binding of one column, or null when the OID text parses to no
        // sub-identifiers.
        int maxReps = this.bulkRowCount;
        VariableBinding[] response = null;

        OID theOid = new OID(oid);
        // An OID with no sub-identifiers is logged and nothing is sent.
        if (theOid.getValue().length == 0) {
            cat.error("getColumn: "+oid+" is probably not valid. Stopping operation.");

        } else {
            // SNMPv3 reads the column with repeated getBulk requests, each continuing from the
            // last binding of the previous response.
            if (this.isSNMPV3) {
                PDU getBulkPDU = new PDU();
                Vector validBinds = new Vector();
                int lastResponse = 0;
                boolean finished = false;
                do {
                    int actualRows = maxReps;

                    // The first request starts at the column OID itself.
                    if (getBulkPDU.getVariableBindingList().length == 0) {
                        VariableBinding vb = new VariableBinding();
                        vb.setOid(theOid);
                        getBulkPDU.append(vb);
                    }

                    getBulkPDU.setNonRepeaters(new Integer32(0));
                    getBulkPDU.setMaxRepetitions(new Integer32(actualRows));

                    PDU resp = getBulk(getBulkPDU,target());

                    // A missing response ends the loop; what was collected is returned, and with
                    // nothing collected the device counts as unreachable.
                    if (resp != null) {
                        actualRows = resp.length();
                    } else {
                        finished = true;
                        actualRows = 0;
                    }

                    if (resp == null) {
                        cat.error("CybSnmpTableIterator.next_n_table: getBulk returned null");
                        if (validBinds.size() > 0) {
                            response = new VariableBinding[validBinds.size()];
                            validBinds.copyInto(response);
                            return response;
                        }
                        throw new EquipmentCommunicationException("Timeout to " + getIp(),
                                getRootMoid());
                    }

                    for (int m=0; m < actualRows; m++) {

                        OID thisRow = null;
                        int indexSize = 0;

                        thisRow = resp.getVariableBinding(m).getOid();

                        // A binding without OID ends the walk: the collected bindings are
                        // returned, or null when there are none.
                        if (thisRow == null) {
                            getBulkPDU = new PDU();
                            getBulkPDU.append(resp.getVariableBinding(actualRows - 1));
                            int fromIndex = m;
                            for (int counter = fromIndex; counter < resp.length(); counter++) {
                                resp.removeVariableBinding(counter);
                            }
                            if (validBinds.size() > 0) {
                                response = new VariableBinding[validBinds.size()];
                                validBinds.copyInto(response);
                                return response;
                            }
                            return null;
                        }

                        // stop when the walk has left the column
                        String resultOID = OID_toString(resp.getVariableBinding(m).getOid().getValue());
                        // The walk has left the column when a response OID is not the column OID
                        // followed by a dot; 1.3.6.1.9.10.1, for example, starts with 1.3.6.1.9.1
                        // as text but ends a walk of that column.
                        if (resultOID.length() <= oid.length() ||
                            !resultOID.startsWith(oid) ||
                            resultOID.startsWith(oid) && resultOID.charAt(oid.length()) != '.') {
                            finished = true;
                            actualRows = 0;
                            break;
                        }

                        VariableBinding v = resp.getVariableBinding(m);
                        OID oidToCheck = v.getOid();

                        if (oidToCheck.rightCompare(indexSize,thisRow) != 0){
                            if (cat.isDebugEnabled())  cat.debug("getColumn: fixing PDU contents for attribute "+oid);
                            resp.setVariableBinding(m,getBulkPDU.getVariableBinding(0));
                        } else {
                            String mappingType = getMappingType();
                            Object value = getConverter().convertToJava(mappingType,v);
                            // Valid bindings are collected in response order.
                            validBinds.add(v);
                        }

                    } // end for m

                    // continue from the last returned binding
                    if (actualRows > 0) {
                        // The next getBulk starts from the last binding returned, so no row is
                        // read twice.
                        getBulkPDU.setVariableBinding(0,resp.getVariableBinding(resp.getVariableBindingList().length-1));
                    } else {
                        finished = true;
                    }

                    lastResponse += actualRows;

                } while (!finished); // end do

                if (validBinds.size() > 0) {
                    response = new VariableBinding[validBinds.size()];
                    validBinds.copyInto(response);
                }
            } else {
                // Other versions use the session's own column walk; no answer is a timeout.
                response = snmpSession.getColumn(theOid, target);
                if (response == null) {
                    if (cat.isDebugEnabled())  cat.debug("No response for " + oid + " from " + target.getAddress());
                    response = new VariableBinding[0];
                    throw new EquipmentCommunicationException("Timeout to " + getIp(),
							getRootMoid());
                }
                // An empty column is returned as it is.
                if (response.length == 0) {
                  return response;
                }
            }
            if(response != null){
                if (response.length == 0){
                    //No binds received
                    if(!PingDevice.ping(snmpSession, this.getIp(), target)){
                        this.throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(),
									getRootMoid()));
                    }
                }
            }else{
                    // A getBulk walk that collected nothing leaves response null and ends here as
                    // an empty array.
                    if (cat.isDebugEnabled())  cat.debug("No response for " + oid + " from " + target.getAddress());
                    response = new VariableBinding[0];
            }
        }

        return response;
    }

    private char dot = '.';
    private String OID_toString(int[] value) {
        StringBuilder oidToStringBuilder = new StringBuilder(30) ;
        // Sub-identifiers are printed as unsigned 32-bit numbers, so the array 1, 3, -1 becomes
        // 1.3.4294967295.
        for (int i=0; i < value.length; i++) {
            // print sub-identifiers as unsigned 32-bit values
            oidToStringBuilder.append(0xffffffffL & value[i]);

            if (i+1 != value.length) {
                oidToStringBuilder.append(dot);
            }
        }
        return  oidToStringBuilder.toString();
    }

    public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, int start, Object context) {
        // Each call creates a new iterator with its own cursor.
        return new CybSnmpTableIterator(tableOID, columnOIDs, startIndex, start, context);
    }

    /**
     * Debug settings are fixed by the log4j category; these calls only log a warning, and the
     * getters return null.
     */
    public void setDebugLevel(Priority lvl) {
        cat.warn("setDebugLevel not supported");
    }

    public void setDebugCategoryName(String name) {
        cat.warn("setDebugCategoryName not supported");
    }

    public Priority getDebugLevel() {
        cat.warn("getDebugLevel not supported");
        return null;
    }

    public String getDebugCategoryName() {
        cat.warn("getDebugCategoryName not supported");
        return null;
    }


    /**
     * Pages through table rows: getNext one row at a time, or getBulk for several rows when SNMPv3
     * is on. pdu and getBulkPDU hold the cursor between calls.
     */
    private class CybSnmpTableIterator implements SnmpTableIterator
    {
        /**
         * Cursor for getNext and hasNext, one binding per column; it is replaced by each getNext
         * response.
         */
        private PDU pdu = new PDU();
        /**
         * Cursor for the getBulk path; it is copied from pdu on first use and then holds the last
         * complete row read.
         */
        private PDU getBulkPDU = new PDU();
        private String tableOID = null;
        private SnmpTable columnTemplate = null;
        /**
         * MIB entries of the columns in the order of columnOIDs; bindings of each row follow the
         * same order.
         */
        private DictionaryEntry[] cols = null;
        private String startIndex = null;

        public CybSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, int start, Object context) {
            if(cat.isDebugEnabled()) cat.debug("CybSnmpTableIterator: new iterator for "+tableOID);
	    this.startIndex = startIndex;
            columnTemplate = new SnmpTable();

            // Without a table OID the table is found from the first column, so the column list
            // must not be empty.
            if(tableOID == null) tableOID = getTableOidForColumn(columnOIDs[0]);
            this.tableOID = tableOID;

            VariableBinding[] vb = new VariableBinding[columnOIDs.length];
            String mappingType = getMappingType();
            DictionaryEntry tableDE = mibs.lookupNode(mappingType,tableOID);
            cols = getColumnOidInfo(tableDE,columnOIDs);

            if(cols == null) {
                cat.error("CybSnmpTableIterator: getColumnOidInfo returned null");
            }

            for(int i=0;i<columnOIDs.length;i++) {
                columnTemplate.addColumn(columnOIDs[i]);
                String colName = null;
                if (cols[i] != null) {
                    colName = cols[i].getName() ;
                }
                if(colName != null)
                    {
		      // With a start index the first binding is column.startIndex, so getNext starts
		      // inside that part of the table.
		      if(startIndex != null && !startIndex.equals("")) {
			vb[i] = convertToSNMP(colName + "." + startIndex, null, context) ;
 		      }
		      else {
 			vb[i] = convertToSNMP(colName, null, context) ;
		      }
                    }
                // A column unknown to the MIB, or one the converter cannot map, stops the iterator
                // at construction.
                if(vb[i] == null) {
                    throw new EnvironmentException("Unable to find oid '"+columnOIDs[i]+
                                                   "' in mib for "+getCurrentIp()+" ("+getConfig().getEqId()+")");
                }
            }
            pdu = new PDU(vb);
            if (cat.isDebugEnabled())  cat.debug("initial pdu: "+printPDU(pdu));

            // A positive start reads and discards that many rows first, moving the cursor.
            if (start > 0) next_n_table(start);
        }

        /**
         * Returns the next SnmpTable in the enumeration.
         *
         * @return     the next SnmpTable in the enumeraton.
         */
        public Object next() {
            // A single row on the getNext path; null when the table is exhausted.
            return next_n_table(1);
        }

        /**
         * Returns the next batch_size number of elements
         * in the enumeration, as a SnmpTable.
         *
         * @param n
	 * 	   the number of rows to get
         * @return wanted the next n SnmpTable in the enumeration.
         */
        public SnmpTable next_n_table(int n){

            SnmpTable t = new SnmpTable();
            SnmpTable it = new SnmpTable(new String[] {"index"});

            if(cat.isDebugEnabled()) cat.debug("CybSnmpTableIterator: next_n_table ("+n+") "+tableOID);

            // The result has one column per requested column, named by the names the caller gave.
            for(int o=0;o<columnTemplate.getColumnCount ();o++)
                t.addColumn(columnTemplate.getColumnName (o));

            boolean tooSmallPDU = false;
            int lastResponse = 0;

            // getBulk is only used for SNMPv3 batches of more than one row
            if ((isSNMPV3 && n == 1) || !isSNMPV3) {

                for(int m=0; m < n; m++) {
                    OID thisRow = null;
                    int indexSize = 0;

                    // Only the OIDs are copied into fresh bindings, so the request carries no
                    // values from the last response.
                    for(int x=0; x <pdu.length (); x++) {
                        VariableBinding vb = new VariableBinding();
                        vb.setOid(pdu.getVariableBinding(x).getOid());
                        pdu.setVariableBinding(x,vb);
                    }

                    if (cat.isDebugEnabled())  cat.debug("getNext: "+printPDU(pdu));

                    PDU response = getNext(pdu,target());

                    if (cat.isDebugEnabled())  cat.debug("response: " + printPDU(response));

                    if (response == null) {
                        cat.error("CybSnmpTableIterator.next_n_table: getNext returned null");
                        if (t.getRowCount() > 0) {
                            t.setIndexTable(it);
                            return t;
                        }
                        return null;
                    }

                    // thisRow is the lowest OID of the row still inside its column; null means the
                    // walk has left the table.
                    thisRow = getThisRow (response, 0);

                    if (thisRow == null) {
                        if (t.getRowCount() > 0) {
                            t.setIndexTable(it);
                            return t;
                        }
                        return null;
                    }

                    if (cols.length > 0) {
                        if (cat.isDebugEnabled())  cat.debug("column: " + cols[0].getOID()
                                        + ", entry: " + response.getVariableBinding(0).getOid().toString());
                        // The index is the first binding's OID minus the first column's OID and
                        // its dot.
                        String index = OID_toString(response.getVariableBinding(0).getOid().getValue())
                            .substring(cols[0].getOID().length() + 1);
                        it.setValueAt(m, 0, index);
                    }

                    for(int o=0;o<columnTemplate.getColumnCount ();o++){

                        VariableBinding v = response.getVariableBinding(o);
                        OID oid = v.getOid();

                        // A binding that is not on the row being read keeps the request binding
                        // for that column, so that column is asked again from the same place.
                        if (oid.rightCompare(indexSize,thisRow) != 0){
                            if (cat.isDebugEnabled())  cat.debug("CybSnmpTableIterator.next_n_table: fixing PDU contents for field "+cols[o].getName());
                            response.setVariableBinding(o,pdu.getVariableBinding(o));
                        } else {
                            String mappingType = getMappingType();
                            Object value = getConverter().convertToJava(mappingType,v);
                            t.setValueAt(m,cols[o].getName(),value);
                        }
                    }//end for o

                    // The response becomes the next request, moving the cursor one row on.
                    pdu = response;
                }
            }
            else
            {
                // The getBulk path asks for the rows still missing and repeats until n rows are
                // read or the table ends; pdu is not moved here, so hasNext and the getNext path
                // still start from their own cursor.
                do {
                    tooSmallPDU = false;
                    int actualRows = n;

                    if (getBulkPDU.getVariableBindingList().length == 0) {
                        for (int x=0; x < pdu.length(); x++) {
                            getBulkPDU.append(pdu.getVariableBinding(x));
                        }
                    }
                    getBulkPDU.setNonRepeaters(new Integer32(0));
                    // Max repetitions is the number of rows still missing, so later requests ask
                    // for less.
                    getBulkPDU.setMaxRepetitions(new Integer32(actualRows - lastResponse));

                    if (cat.isDebugEnabled())  cat.debug("getBulk: " + printPDU(pdu));

                    PDU response = getBulk(getBulkPDU,target());

                    if (response != null) {
                        // The response holds rows one after another, one binding per column. 14
                        // bindings for 3 columns are 4 full rows with 2 left over, which marks the
                        // response as too small.
                        actualRows = response.length() / cols.length;
                        tooSmallPDU = response.length() % cols.length != 0;
                    } else {
                        actualRows = 0;
                    }

                    if (cat.isDebugEnabled())  cat.debug("response: " + printPDU(response));

                    if (response == null) {
                        cat.error("CybSnmpTableIterator.next_n_table: getBulk returned null");
                        if (t.getRowCount() > 0) {
                            t.setIndexTable(it);
                            return t;
                        }
                        return null;
                    }

                    for (int m=0; m < actualRows; m++) {

                        OID thisRow = null;
                        int indexSize = 0;

                        thisRow = getThisRow (response, m);

                        // A walk that leaves the table rebuilds the bulk cursor from the last full
                        // row and returns what was read, or null when nothing was.
                        if (thisRow == null) {
                            getBulkPDU = new PDU();
                            for(int x=0; x < cols.length; x++){
                                getBulkPDU.append(response.getVariableBinding(x +
                                                                              (actualRows - 1) * cols.length));
                            }
                            int fromIndex = m * cols.length;
                            for (int counter = fromIndex; counter < response.length(); counter++) {
                                response.removeVariableBinding(counter);
                            }
                            if (t.getRowCount() > 0) {
                                t.setIndexTable(it);
                                return t;
                            }
                            return null;
                        }

                        if (cols.length > 0) {
                            if (cat.isDebugEnabled())  cat.debug("column: " + cols[0].getOID()
                                                          + ", entry: " + response.getVariableBinding(0).getOid().toString());
                            // Bindings of row m start at m times the column count; the first of
                            // them gives the index.
                            String index = OID_toString(response.getVariableBinding(0+m*cols.length)
                                                       .getOid().getValue())
                                .substring(cols[0].getOID().length() + 1);
                            // Rows of later requests are placed after the ones already read.
                            it.setValueAt(m + lastResponse, 0, index);
                        }

                        for(int o=0;o<columnTemplate.getColumnCount ();o++){
                            VariableBinding v = response.getVariableBinding(o+m*cols.length);
                            OID oid = v.getOid();

                            if (oid.rightCompare(indexSize,thisRow) != 0){
                                if (cat.isDebugEnabled())  cat.debug("CybSnmpTableIterator.next_n_table: fixing PDU contents for field "+cols[o].getName());
                                response.setVariableBinding(o+m*cols.length,pdu.getVariableBinding(o));
                            } else {
                                String mappingType = getMappingType();
                                Object value = getConverter().convertToJava(mappingType,v);
                                t.setValueAt(m + lastResponse,cols[o].getName(),value);
                            }
                        }
                    } // end for m

                    // continue from the last complete row of the response
                    int diff = response.length()%cols.length;

                    if (response.length() >= cols.length) {
                        for(int x=0; x < cols.length; x++) {
                            getBulkPDU.setVariableBinding(x,response.getVariableBinding(x+
                                                       (response.getVariableBindingList().length - cols.length - diff)));
                        }
                    } else {
                        // Fewer bindings than columns end the loop by counting the batch as
                        // complete.
                        tooSmallPDU = false;
                        lastResponse = n;
                    }

                    // A response may hold fewer rows than requested;
                    // keep asking until n rows are read.

                    lastResponse += actualRows;

                } while (tooSmallPDU || lastResponse < n);
            }

            t.setIndexTable(it);
            return t;
        }

        /**
         * Used only for debug text; a null PDU prints as <null>.
         */
        private String printPDU(PDU _pdu) {
            if (_pdu == null) {
                return "<null>";
            }
            String out = "";
            VariableBinding[] vbs = _pdu.getVariableBindingList();
            for (int i=0; i<vbs.length; i++) {
                out = out + "vb "+OID_toString(vbs[i].getOid().getValue())+"="+vbs[i].getVariable().toString()+"\n";
            }
            return out;
        }

        /**
         * Returns the next batch_size number of elements
         * in the enumeration, as an array. Use next_n_table()
         * to get them as a table.
         *
         * @param n
	 * 	   the size of the batch
         * @return rows the next n rows in the enumeration, none when no row is left.
         */
        public Object[] next_n(int n){
            // The table is split into single-row tables, at most n of them.
            SnmpTable st = next_n_table(n);
            if (st == null) return new Object[0];
            int len = st.getRowCount();
            if(n < len) len = n;
            Object[] objs = new  Object[len];
            for(int m=0;m<len;m++){
                SnmpTable t = new SnmpTable();
                for(int o=0;o<st.getColumnCount ();o++) {
                    t.addColumn(st.getColumnName (o));
                    t.setValueAt(0,o,st.getValueAt (m,o));
                }
                objs[m]=t;
            }
            return objs;
        }

        /**
         * Tests if this enumeration contains more elements, in this case
         * tables.
         *
         * @return     <code>true</code> if this enumeration object contains more elements;
         *             <code>false</code> otherwise.
         */
        public boolean hasNext() {
            // A closed iterator reports no more rows.
            if (pdu == null) {
                cat.warn("CybSnmpTableIterator.hasNext: already did close()");
                return false;
            }
            // Probes the next row with getNext without moving the cursor, so each call costs a
            // round trip and the next read asks again.
            PDU response = getNext(pdu,target());

            if (response == null) {
                cat.warn("CybSnmpTableIterator.getThisRow: getNext returned null");
                return false;
            }

            OID thisRow = null;
            // Only a response with exactly one binding per column can give a row.
            if (response.length() == cols.length) {
                thisRow = getThisRow (response, 0);
            }

            if (cat.isDebugEnabled())  cat.debug("thisRow: "+thisRow);

            if (thisRow == null) {
                if (cat.isDebugEnabled()) {
                    cat.debug("question: " + printPDU(pdu));
                    cat.debug("response: " + printPDU(response));
                }
                return false;
            }

            return true;
        }

        /**
         * Finds the lowest OID of row rowCount among the first max(1, columnCount - 1) columns
         * that still lies within its column, or column.startIndex; with 3 columns only 2 bindings
         * are checked.
         */
        private OID getThisRow (PDU _pdu, int rowCount) {
            OID thisRow = null;
            int indexSize = 0;
            int columnCount = columnTemplate.getColumnCount();
            // A response too short to hold that row gives null.
            if (_pdu.getVariableBindingList().length >= columnCount + columnCount * rowCount) {
                for(int o=0;o <Math.max(1,columnCount - 1);o++){
                    VariableBinding v = _pdu.getVariableBinding(o+rowCount * columnCount);
                    OID oid = v.getOid();

                    if (indexSize == 0) {
                        // The index length is taken from the first binding as its OID length minus
                        // the column OID length.
                        indexSize = oid.length()-new OID(cols[o].getOID()).length();
                    }

                    if (thisRow == null || oid.rightCompare(indexSize,thisRow) < 0) {
			OID columnOid = null;
			if(startIndex != null && !startIndex.equals(""))
			    columnOid = new OID(cols[o].getOID() + "." + startIndex);
			else
			    columnOid = new OID(cols[o].getOID());
                        if(oid.leftCompare(columnOid.length(),columnOid) == 0)
                            thisRow = oid;
                    }
                }
            }
            return thisRow;
        }

        /**
         * This operation instructs the iterator to give up
         * system resources.
         *
         * The iterator is no longer useable after calling this
         * operation.
         */
        public void close(){
            // Only hasNext checks for a closed iterator; the other methods need these fields.
            pdu = null;
            columnTemplate = null;
            cols=null;
            tableOID = null;
        }

        public int size() {
            // Walks the whole first column of the entry on each call.
            SnmpTable st = getIndexTable(ensureEntryOid(tableOID),null);
            return st.getRowCount();
        }

        /**
         * Returns a preferred batch size by this iterator. Zero means
         * that the iterator does not have a preferred batch size.
         *
         * @return the preferred batch size
         */
        public int getPreferredBatchSize() {
            // SNMPv3 prefers the getBulk row count; 0 means no preference.
            if (isSNMPV3) {
                return bulkRowCount ;
            }
            return 0 ;
        }

        public void remove(){
            throw new  UnsupportedOperationException();
        }
    }

    /* (non-Javadoc)
     * @see no.dravivio.il.snmp.AbstractAdapter#createNEPinger(java.lang.String, java.lang.String, int, long)
     */
    protected NEPinger createNEPinger(String ip, String community, int retries, long timeout) {
        CybNEPinger ping = new CybNEPinger(this, ip, community, retries, timeout) ;
        // For SNMPv3 the pinger gets its own secure target; any failure, including a missing user,
        // is logged and leaves the pinger with a null secure target.
        if (isSNMPV3) {
        	IpAddress address = new IpAddress(ip);
        	SecureTarget starget = null ;
        	try {
        		byte[] engineID = snmpSession.discoverAuthoritativeEngineID(address);
        		snmpSession.synchronizeWithEngine(engineID,address,
        				secureUser.getUserName(),
        				secureUser.getAuthenticationPassword(),
        				this.authProt);
        		starget   = new SecureTarget(address,engineID,secureUser);
        		starget.setTimeout(timeout);
        		starget.setRetries(retries);
        		starget.setVersion(3);
        	} catch (Exception e) {
        		cat.fatal("Failed to create secure target for NE Pinger (IP:"+getCurrentIp()+")",e);
        	}
        	ping.setSecureTarget(starget);
        }
        return ping ;
    }

    /* (non-Javadoc)
     * @see no.dravivio.il.snmp.AbstractAdapter#getTrapReceiver()
     */
    protected SnmpTrapReceiver getTrapReceiver(SnmpProperties settings) {
        // The receiver comes from a shared instance chosen by the settings.
        return TrapReceiver.getInstance(settings);
    }
    
    public void verifyTrapReceiver() throws Exception {

        TrapReceiver tr = TrapReceiver.getInstance();

    	// Verification only runs when a receiver instance exists.
    	if (tr != null) {
    		tr.verify();
    	}
        
    }


    public String getType() {
        return "cyberons";
    }


    /**
     * @param batch_size number of indices asked for in one getNext request
     */
    public static void setBatchSize(int batch_size) {
        // Static, so the new size applies to every adapter at once.
        BATCH_SIZE = batch_size;
    }
    
    /* (non-Javadoc)
     * @see no.dravivio.il.snmp.AbstractAdapter#scanNetwork(java.lang.String, java.lang.String, int, int, no.dravivio.il.snmp.ScanListener, java.lang.Object)
     */
    public void scanNetwork(String ipMask, String oid, String community, int retries, int timeout, ScanListener listener, Object handback) {
        // The entry is registered before scanning starts so that cancelScan can find it while
        // replies arrive.
        ScanEntry entry = new ScanEntry(ipMask,oid,community,retries,timeout,listener,handback);
        synchronized (this.scanEntries) {
            this.scanEntries.put(entry,listener);
        }
        entry.scan();
    }
    
    /**
     * Cancels only the first scan found for the listener; later callbacks of that scan are
     * dropped.
     */
    public synchronized void cancelScan(ScanListener listener) {

        if (this.scanEntries.containsValue(listener)) {
            synchronized (this.scanEntries) {
                Iterator<ScanEntry> iter = this.scanEntries.keySet().iterator();
                boolean found = false;
                while (!found && iter.hasNext()) {
                    ScanEntry entry = iter.next();
                    ScanListener l = this.scanEntries.get(entry);
                    if (l.equals(listener)) {
                        found = true;
                        this.scanEntries.remove(entry);
                        entry.cancelScan();
                    }
                }
            }
        }
    }
    
    
    /**
     * Probes every address of an IP mask with one asynchronous get each, keeping a bounded number
     * in flight and passing each result to the listener on a timer thread.
     */
    class ScanEntry implements PDUListener {
        
        private ScanListener listener ;
        
        private Object handback ;
        
        private VariableBinding[] vb = new VariableBinding[1];
        
        /**
         * Targets not yet sent, in mask order; entries move to sentTargets when their request goes
         * out.
         */
        private List<CommunityTarget> waitingTargets = new ArrayList<>();
        
        /**
         * Targets sent but not answered; the scan is finished when this list and waitingTargets
         * are both empty.
         */
        private List<Target> sentTargets = new ArrayList<>();
        
        private List<PDU> sentPDUs = new ArrayList<>();
        
        /**
         * Runs the listener callbacks away from the session's callback thread, in the order they
         * are scheduled.
         */
        private Timer callbackTimer = new Timer();
        
        private boolean scanCancelled = false;
        
        ScanEntry(String ipMask, String oid, String community, int retries, int timeout, ScanListener listener, Object handback) {
            this.listener = listener ;
            this.handback = handback;
            // An OID the converter cannot map leaves the scan without targets, so nothing is sent
            // and the listener is never called.
            this.vb[0] = convertToSNMP(oid,null,null);
            if(this.vb[0] == null) {
                return;
            }
            createTargets(ipMask,community,retries,timeout);
        }
        
        private void createTargets(String ipMask, String community, int retries, int timeout) {
            IpMask mask = new IpMask(ipMask);
            Collection<String> addresses = mask.getAdresses();
            Iterator<String> iter = addresses.iterator();
            while (iter.hasNext()) {
                String ip = iter.next();
                createTarget(ip,community,retries,timeout);
            }
        }
        
        private void createTarget(String ip, String community, int retries, int timeout) {
            IpAddress address = new IpAddress(ip);
            CommunityTarget t = new CommunityTarget(address);
            t.setCommunity(community);
            t.setRetries(retries);
            // Same scaling as in target(): the target timeout is one tenth of the given one.
            t.setTimeout(timeout / 10);
            this.waitingTargets.add(t);
        }
        
        public void scan() {
            // The first round sends at most maxOutstandingDiscoveryRequests requests.
            scan(maxOutstandingDiscoveryRequests);
        }
        
        /**
         * Sends up to maxNew waiting targets; each target is also the notification handle, so a
         * reply can be matched back to it.
         */
        private synchronized void scan(int maxNew) {
            while (this.waitingTargets.size() > 0  &&  maxNew > 0) {
                PDU pdu = new PDU(vb);
                final  Target t = this.waitingTargets.get(0);
                this.waitingTargets.remove(0);
                synchronized (this.sentTargets) {
                    this.sentTargets.add(t);
                }
                synchronized (this.sentPDUs) {
                    this.sentPDUs.add(pdu);
                    maxNew--;
                }
                try {
					// A failed send is logged; that target then stays in sentTargets.
					snmpSession.get(pdu,t,t,this);
				} catch (Exception e) {
					cat.error("scan",e);
				}
            }
        }
        
        public void cancelScan() {
            this.scanCancelled = true;
        }
        
        /**
         * Handles one reply or timeout: records it, sends the next waiting target, and schedules
         * the listener callbacks.
         */
        public synchronized void onPDU(PDUEvent pdu) {
            if (this.scanCancelled) {
                return ;
            }
            boolean finished = false;
            synchronized (this.sentPDUs) {
                this.sentPDUs.remove(pdu.getRequest());
            }
            final Target t = ((Target) pdu.getNotificationHandle());
            synchronized (this.sentTargets) {
                // An event whose target is not pending, such as a second event for the same
                // target, is ignored.
                if (!this.sentTargets.remove(t)) return ;
            }
            // The last outstanding reply finishes the scan and removes it from the adapter's scan
            // list.
            if (this.sentTargets.size() == 0  &&  this.waitingTargets.size() == 0) {
                synchronized (scanEntries) { scanEntries.remove(this); }
                finished = true;
            }
            // Each reply frees one slot, so the number in flight stays at most the starting limit.
            this.scan(1);
            PDU response = pdu.getResponse();
            TimerTask task ;
            // No response means the address did not answer within its retries.
            if (response == null) {
                task = new TimerTask() {
                    public void run() {
                        if (!scanCancelled) {
                            listener.connectionNok(t.getAddress().toString(),handback);
                        }
                    }
                };
            } else {
                // Further events for this request are cancelled; the value is converted from the
                // first binding and named by the MIB.
                snmpSession.cancel(response, this);
                VariableBinding vbs[] = response.getVariableBindingList() ;
                final Object value = convertToJava(vbs[0],null);
                task = new TimerTask() {
                    public void run() {
                        if (!scanCancelled) {
                            listener.connectionOk(t.getAddress().toString(),value,handback);
                        }
                    }
                };
            }
            TimerTask finishedTask = null ;
            if (finished) {
                finishedTask = new TimerTask() {
                    public void run() {
                        if (!scanCancelled) {
                            listener.finished(handback);
                        }
                    }
                };
            }
            // The callback is scheduled, not called, so listener code never runs inside the
            // session's event thread.
            callbackTimer.schedule(task,0);
            // a Timer runs tasks due in the same millisecond in any order: finished is due later
            if (finishedTask != null) callbackTimer.schedule(finishedTask,1);
        }
    }
    
    /**
     * Maps each running scan to its listener; every access holds the map's own lock.
     */
    private Map<ScanEntry,ScanListener> scanEntries = new HashMap<ScanEntry,ScanListener>();


	/**
	 * Sends a getBulk and records its round-trip time, or a lost contact when no response comes
	 * back.
	 */
	private PDU getBulk(PDU pdu, Target target) {
    	if (pdu != null) {
    		if (pdu.getVariableBindingList().length == 0) {
    			cat.warn("empty get was sent!");
    		}
    	} else {
    		cat.error("get: PDU was null!");
    	}
    	long start = System.currentTimeMillis();
    	if (isSNMPV3) {
    		// With SNMPv3 the target must be a SecureTarget, whose engine ID becomes the PDU's
    		// context engine ID.
    		pdu.setContextEngineID(((SecureTarget)target).getAuthoritativeEngineID());
    	}

    	PDU response = snmpSession.getBulk(pdu, target);

    	long diff =  System.currentTimeMillis() - start;
    	if (response != null) {

    		registerOperationTime(diff);

    	} else {
    		this.registerNoContact();
    	}

    	return response;
    }


	/**
	 * Sends a get with the same timing and contact bookkeeping as getBulk.
	 */
	private PDU get(PDU pdu, Target target) {
    	if (pdu != null) {
    		if (pdu.getVariableBindingList().length == 0) {
    			cat.warn("empty get was sent!");
    		}
    	} else {
    		cat.error("get: PDU was null!");
    	}
    	long start = System.currentTimeMillis();
    	if (isSNMPV3) {
    		pdu.setContextEngineID(((SecureTarget)target).getAuthoritativeEngineID());
    	}

    	PDU response = snmpSession.get(pdu, target);

    	long diff =  System.currentTimeMillis() - start;
    	if (response != null) {

    		registerOperationTime(diff);

    	} else {
    		this.registerNoContact();
    	}

    	return response;
    }

	/**
	 * Sends a getNext with the same engine ID and timing bookkeeping but without the empty-PDU
	 * checks.
	 */
	private PDU getNext(PDU pdu, Target target) {
    	long start = System.currentTimeMillis();
    	if (isSNMPV3) {
    		pdu.setContextEngineID(((SecureTarget)target).getAuthoritativeEngineID());
    	}
    	PDU response = snmpSession.getNext(pdu, target);
    	long diff =  System.currentTimeMillis() - start;
    	if (response != null) {
    		registerOperationTime(diff);
    	} else {
    		this.registerNoContact();
    	}

    	return response;
    }

	/**
	 * Records the time only on success; a missing set response does not count as lost contact
	 * here.
	 */
	private PDU set(PDU pdu, Target target) {
    	long start = System.currentTimeMillis();
    	if (isSNMPV3) {
    		pdu.setContextEngineID(((SecureTarget)target).getAuthoritativeEngineID());
    	}
    	PDU response = snmpSession.set(pdu, target);
    	long diff =  System.currentTimeMillis() - start;
    	if (response != null) {
    		registerOperationTime(diff);
    	}
    	return response;
    }
    
    /**
     * Registers or removes this device's trap listener once; hasAddedTrapListener keeps repeated
     * calls from adding it twice.
     */
    public void setTrapsEnabled(boolean enabled) {
        if (this.trapReceiver != null) {
            String ip = getIp();
            if (enabled && !this.hasAddedTrapListener) {
                String eqId = getMappingType();
                // A secure target registers the listener with its engine ID; target() may build a
                // target here, with engine discovery for SNMPv3.
                if (target() instanceof SecureTarget) {
                    ((TrapReceiver)trapReceiver).addTrapListener(ip,((SecureTarget) target()).getAuthoritativeEngineID(),eqId,trapListener);
                } else {
                    trapReceiver.addTrapListener(ip,eqId,trapListener);
                }
                // Each alias address of the device is registered too, so traps from any of them
                // reach the same listener.
                Collection<String> aliases = this.getIpAliases();
                Iterator<String> iter = aliases.iterator();
                while (iter.hasNext()) {
                    String alias = iter.next();
                    trapReceiver.addTrapListener(alias,eqId,trapListener);

                }
                this.hasAddedTrapListener = true;
                // Pinging follows the trap state: on while traps are enabled, off once they are
                // disabled.
                setPingEnabled(true);
            } else if (!enabled && this.hasAddedTrapListener) {
                // Removal passes a null address for this listener.
                trapReceiver.removeTrapListener(null,trapListener);
                this.hasAddedTrapListener = false;
                setPingEnabled(false);
            }
        }
    }
    
}
