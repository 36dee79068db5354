package no.dravivio.im.common.pm;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * This class holds the result that is returned from a data collector after
 * a data collection operation.
 */
public class PMDataCollectorResult {

    /**
     * Values for neId. The default, AXXEDGE, uses the default branches of the slot, port and CBKLM
     * lookups.
     */
    public static final int AXXEDGE = 1;
    public static final int AXX155A = 2;
    public static final int AXX155E = 3;
    public static final int AXX155 = 4;
    public static final int AXXMETRO = 5;
    /**
     * Remains at its previous value when setNeType matches none of the known types.
     */
    private int neId = 1;

    /**
     * data maps MOID to AttributeList. info holds metadata such as ERROR, NE_MOID and
     * G826_ENDTIME. help maps object-id strings to CBKLM values used for AXX155E.
     */
    private HashMap data = new HashMap();
    private HashMap info = new HashMap();
    private HashMap help = new HashMap();

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(1000);
        Iterator iter = data.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            sb.append("\nObject :" + entry.getKey().toString());
            sb.append("\nDataset:" + entry.getValue().toString());
        }
        sb.append("\nSize   :" + data.size());

        return sb.toString();
    }

    /**
     * Adds one 'row' containing the result for one 'object' (MOID) to the
     * result set.
     *
     * @param key     The MOID of the object.
     * @param attList The list of attributes with respective value-
     */
    public void putResult(MOID key, AttributeList attList) {
        data.put(key, attList);
    }

    /**
     * Adds one attribute to the result set for one object.
     *
     * @param key The MOID of the object this attribute belongs to.
     */
    public void putResult(MOID key, String attName, Object attValue) {
        // The list is created on the first attribute for a MOID. Later attributes are added to the
        // same list.
        AttributeList list = (AttributeList) data.get(key);
        if (list == null) {
            list = new AttributeList();
            data.put(key, list);
        }
        list.add(attName, attValue);
    }

    /**
     * Adds one DataCollectorResult to this result.
     */
    public void putResult(PMDataCollectorResult result) {
        // On a shared key, the other result's entry replaces this one; attribute lists for the
        // same MOID are not merged.
        data.putAll(result.data);
        info.putAll(result.info);
        help.putAll(result.help);
    }

    /**
     * Returns a subset of the values for the MOID.
     *
     * @param key The object to return the result to.
     * @return AttributeList The result for the object.
     */
    public AttributeList getResult(MOID key) {
        return (AttributeList) data.get(key);
    }

    /**
     * Returns the live map, so changes made through it alter this result.
     */
    public Map getResult() {
        return data;
    }

    /**
     * Returns a specific attribute result for one object.
     *
     * @param key The object to get information from.
     * @param attName The attribute of the object to get information for.
     * @return Object The result.
     */
    public Object getResult(MOID key, String attName) {
        AttributeList list = (AttributeList) data.get(key);
        if (list != null) {
            Attribute att = list.getAttribute(attName);
            if (att != null) {
                return att.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the number of objects in the result.
     * @return The objectcount.
     */
    public int size() {
        return data.size();
    }

    public Set keySet() {
        return data.keySet();
    }

    /**
     * Adds one information attribute to the result set.
     */
    public void putInfoAttribute(String key, Object value) {
        info.put(key, value);
    }

    /**
     * Adds one help attribute attribute to the result set.
     */
    public void putHelpAttribute(String key, Object value) {
        help.put(key, value);
    }

    /**
     * Returns an information attribute.
     */
    public Object getInfoAttribute(String key) {
        return info.get(key);
    }

    public Object getErrorValue() {
        return info.get("ERROR");
    }

    public boolean hasError() {
        return info.get("ERROR") != null;
    }

    public Date getEndTime() {
        return (Date) info.get("G826_ENDTIME");
    }

    public MOID getNeMoid() {
        return (MOID) info.get("NE_MOID");
    }

    public void setNeType(String neType) {

        // Substring tests run in this order and the first match wins. For example, a type
        // containing "AXX155A" gets 2 and is never tested against the later patterns.
        if (neType.indexOf("AXXEDGE") != -1) {
            neId = AXXEDGE;
        } else if (neType.indexOf("AXX155A") != -1) {
            neId = AXX155A;
        } else if (neType.indexOf("AXX155E") != -1) {
            neId = AXX155E;
        } else if (neType.indexOf("AXX155_R2") != -1) {
            neId = AXX155;
        } else if (neType.indexOf("AXXMETRO") != -1) {
            neId = AXXMETRO;
        }
    }

    public String getSlot(MOID m) {
        switch (neId) {
            case AXX155E:
                return get155ESlotNumber(m);
            case AXX155:
                return get155R2SlotNumber(m);
            case AXXMETRO:
                return MOIDUtil.getIndexAt(m, 1);
            default:
                return MOIDUtil.getIndexAt(m, 1);
        }
    }

    public String getPort(MOID m) {
        switch (neId) {
            case AXX155E:
                return MOIDUtil.getIndexAt(m, 1);
            case AXX155:
                return get155R2PortNumber(m);
            case AXXMETRO:
                return MOIDUtil.getIndexAt(m, 2);
            default:
                return MOIDUtil.getIndexAt(m, 2);
        }
    }

    public String getCBKLM(MOID m) {
        switch (neId) {
            case AXX155E:
                return get155ECBKLM(m);
            case AXX155:
                return get155R2CBKLM(m);
            case AXXMETRO:
                return getAXXMETRO_DCBKLM(m);
            default:
                return MOIDUtil.getIndexPart(m, 3, -1);
        }
    }

    /**
     * Example: "x1x2x3x4x5x6" becomes ".1.2.3.4.5.6", and the first dot is then dropped to give
     * "1.2.3.4.5.6". A null value, or one of any other length, is returned unchanged.
     */
    private String getAXXMETRO_DCBKLM(MOID m) {
        // a 12 character index is turned into dotted form by replacing every other character
        String dcbklm  = MOIDUtil.getIndexPart(m, 3, -1);
        if (dcbklm != null && dcbklm.length() == 12) {
            char[] idxChars = dcbklm.toCharArray();
            for (int i = 0; i < idxChars.length; i+=2) {
                idxChars[i] = '.';
            }
            dcbklm = new String(idxChars, 1, 11);
        }

        return dcbklm;
    }

    private String get155ESlotNumber(MOID m) {
        if (m.getClassname().equals("no.dravivio.im.AXXEDGE.pdh.VC12")) {
            return "1";
        } else if (m.getClassname().equals("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel")) {
            return "4";
        } else {
            return "2";
        }
    }

    private String get155ECBKLM(MOID m) {
        // An entry in help keyed by the object id takes precedence over the index-derived value.
        Object val = help.get(m.getObjectId().toString());
        if (val != null) {
            return val.toString();
        } else {
            return MOIDUtil.getIndexPart(m, 3, -1);
        }
    }

    // methods for AXX155_R2
    private String get155R2SlotNumber(MOID m) {
        if (m.getClassname().equals("no.dravivio.im.AXX155_R2.pdh.VC12")) {
            return "1";
        } else if (m.getClassname().equals("no.dravivio.im.AXX155_R2.ethernet.WANVC12Channel")) {
            return "3";
        } else {
            return "2";
        }
    }

    private String get155R2PortNumber(MOID m) {
        if (m.getClassname().equals("no.dravivio.im.AXX155_R2.pdh.VC12")) {
            // Port is index 1 minus 210, so an index of 211 gives "1".
            int val = MOIDUtil.parseIntIndexAt(m, 1);
            return "" + (val - (210));
        } else if (m.getClassname().equals("no.dravivio.im.AXX155_R2.ethernet.WANVC12Channel")) {
            return "5";
        } else if (m.getClassname().equals("no.dravivio.im.AXX155_R2.sdh.VC4")) {
            return "1";
        } else {
            return MOIDUtil.getIndexAt(m, 2);
        }
    }

    private String get155R2CBKLM(MOID m) {
        if (m.getClassname().equals("no.dravivio.im.AXX155_R2.ethernet.WANVC12Channel") ||
                m.getClassname().equals("no.dravivio.im.AXX155_R2.pdh.VC12")) {
            String cbklm = m.getObjectId().toString();
            cbklm = cbklm.substring(cbklm.indexOf(".") + 1);
            return cbklm;
        } else if (m.getClassname().equals("no.dravivio.im.AXX155_R2.sdh.VC4")) {
            return "1.1.1.0.0";
        } else {
            return MOIDUtil.getIndexPart(m, 3, -1);
        }
    }
}
