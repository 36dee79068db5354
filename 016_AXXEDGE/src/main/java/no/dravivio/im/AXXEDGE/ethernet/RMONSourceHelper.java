/*
 * Translates between RMON alarm source enum values and SNMP object identifiers of one RMON table.
 * The lazily created singleton fills two static maps in its constructor. One maps each enum value
 * to a column OID prefix, and the other maps the table OID to an enum offset. getObjectIdentifier
 * appends a row index to a column prefix, and getSourceEnum goes the other way by stripping index
 * and column, then adding the column number to the table offset. Failures are logged and give
 * null, an NA enum or 0 instead of an exception.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.ObjectIdentifier;

import org.apache.log4j.Category;

/**
 * RMONSource for central AxxEdge class.
 * This class handles the translation between AxxEnum value and snmp ObjectId.
 */
public class RMONSourceHelper {
	private static Category cat = Category.getInstance("im.AXXEDGE.ethernet.RMONSourceHelper");
    /**
     * Keys are Integer enum values; each value is a column OID ending in a dot, so a row index can
     * be appended directly.
     */
    private static HashMap OID_MAP = new HashMap();
    /**
     * Keys are table OIDs without a trailing dot; each value is the offset added to a column
     * number to get the enum value.
     */
    private static HashMap TABLE_MAP = new HashMap();

    /**
     * Enum type that getSourceEnum uses for a source it resolves through TABLE_MAP.
     */
    private static final String ENUM_SOURCE="no.dravivio.im.AXXEDGE.ethernet.RMONAlarm:Source"; 
    // Make critical error alarm to NA
    private static final String ENUM_NA = "NAEnum";

    private static RMONSourceHelper _INSTANCE = null;
    /**
     * Returns the singleton instance.
     */
    public static RMONSourceHelper getInstance() {
        if (_INSTANCE==null) {
            _INSTANCE = new  RMONSourceHelper();
        }
        return _INSTANCE;
    }
    
    private RMONSourceHelper() {
	    final String alpha = "1.3.6.1.2.1.16.1.1.1";
	    
	    // Each enum value is 1000 plus its column number, matching the 1000 offset in TABLE_MAP,
	    // so the two maps stay inverse; 1005 maps to "1.3.6.1.2.1.16.1.1.1.5.".
	    OID_MAP.put(new Integer(1003), alpha+".3.");
	    OID_MAP.put(new Integer(1004), alpha+".4.");
	    OID_MAP.put(new Integer(1005), alpha+".5.");
	    OID_MAP.put(new Integer(1006), alpha+".6.");
	    OID_MAP.put(new Integer(1007), alpha+".7.");
	    OID_MAP.put(new Integer(1008), alpha+".8.");
	    OID_MAP.put(new Integer(1009), alpha+".9.");
	    OID_MAP.put(new Integer(1010), alpha+".10.");
	    OID_MAP.put(new Integer(1011), alpha+".11.");
	    OID_MAP.put(new Integer(1012), alpha+".12.");
	    OID_MAP.put(new Integer(1013), alpha+".13.");
	    OID_MAP.put(new Integer(1014), alpha+".14.");
	    OID_MAP.put(new Integer(1015), alpha+".15.");
	    OID_MAP.put(new Integer(1016), alpha+".16.");
	    OID_MAP.put(new Integer(1017), alpha+".17.");
	    OID_MAP.put(new Integer(1018), alpha+".18.");
	    OID_MAP.put(new Integer(1019), alpha+".19.");

	    // The different tables..
	    TABLE_MAP.put(alpha, new Integer(1000));
    }
    
    /**
     * Fetch the object identifier based on the specified enum value.
     * @param ae the enum value.
     * @return the object identifier.
     */
    public ObjectIdentifier getObjectIdentifier(AxxEnum ae, Integer index) {
        try {
            String base = (String)OID_MAP.get(new Integer(ae.value()));
		    // An enum value outside 1003..1019 is logged and gives null.
		    if (base==null) {
		        cat.error("getObjectIdentifier: Unknown value "+ae.value());
		        return null;
		    }
		    // For 1005 and index 7 the result is "1.3.6.1.2.1.16.1.1.1.5.7"; a null index throws
		    // and is caught below, also giving null.
		    base += index.toString();
		    return new ObjectIdentifier(base);
        } catch (Exception ex) {
	        cat.error("getObjectIdentifier ["+ae+","+index+"]",ex);
        }
        return null;
    }
    
    /**
     * Return the correct AxxEnum based on oi and contId.
     * Also includes handling for unknown values, which is used when 
     * RMON is setup with a source that is not an axxedge.
     */
    public AxxEnum getSourceEnum(ObjectIdentifier oi, ContId contId) {
        String oiValue = null;
        try {
            // .1.3.6.1.2.1.16.1.1.1.5.1.1
            oiValue = oi.toString();
            // For "1.3.6.1.2.1.16.1.1.1.5.7" the column OID is "...16.1.1.1.5" and the table OID
            // is "...16.1.1.1"; only the last component is treated as the row index.
            String columnOid = oiValue.substring(0, oiValue.lastIndexOf("."));
            String tableOid = columnOid.substring(0, columnOid.lastIndexOf("."));
		    Integer tableOffset = (Integer)TABLE_MAP.get(tableOid);
		    // A table not in TABLE_MAP still gives a displayable value: enum 0 in a constraint
		    // built here, whose text is the full OID.
		    if (tableOffset == null) {
		        cat.error("Unable to identify table ["+tableOid+"]");
		        AxxEnumConstraint aec = new AxxEnumConstraint("RMONSourceUnknown");
		        aec.addValue(0,oiValue,"unknown source");
		        return new AxxEnum(0,aec);
		    }
		    // In the example the column is 5, which plus the offset 1000 gives 1005, the value
		    // getObjectIdentifier accepts.
		    columnOid = columnOid.substring(columnOid.lastIndexOf(".")+1);
		    int i = Integer.parseInt(columnOid);
		    i += tableOffset.intValue();
		    
		    return new AxxEnum(i, ENUM_SOURCE, contId);
        } catch(Exception ex) {
            // A null oi, an OID without enough dots, or a non-numeric column all end here with the
            // NA enum.
            if (oi!=null) {
	            cat.error("getSourceEnum ["+oi.toString()+"] caught "+ex.getClass().getName(),ex);
            } else {
	            cat.error("getSourceEnum [null] caught "+ex.getClass().getName(),ex);
            }
            return new AxxEnum(ENUM_NA, contId);
        }
    }
    
    /**
     * Return the last part of the specified objectIdentifier.
     */
    public Integer getSourceIndex(ObjectIdentifier oi) {
        String oiValue = null;
        try {
            oiValue = oi.toString();
            // Without any dot, lastIndexOf gives -1 and the whole string is parsed; a non-numeric
            // result gives 0 below.
            oiValue = oiValue.substring(oiValue.lastIndexOf(".")+1);
            return new Integer(oiValue);
        } catch(Exception ex) {
            if (oi!=null) {
	            cat.error("getSourceEnum ["+oi.toString()+"] caught "+ex.getClass().getName(),ex);
            } else {
	            cat.error("getSourceEnum [null] caught "+ex.getClass().getName(),ex);
            }
            return new Integer(0);
        }
    }
}
