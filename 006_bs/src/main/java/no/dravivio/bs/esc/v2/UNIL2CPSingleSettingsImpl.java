package no.dravivio.bs.esc.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * The Layer 2 control protocol settings of a new UNI, one row per reserved L2CP destination
 * address (01-80-C2-00-00-00 to -0F and -20 to -2F), in that order: "Protocol", "Disposition"
 * (how the UNI treats the frames; 3 to start with) and "DaMac" (the address a tunnelled frame is
 * sent to, disposition 4).
 */
public class UNIL2CPSingleSettingsImpl extends ModelAttribute implements TableView {

    private static final String ATTS_ID = "Id";
    private static final String ATTS_PROTOCOL = "Protocol";
    private static final String ATTS_DISP = "Disposition";
    private static final String ATTS_DA_MAC = "DaMac";

    private static final String ENUM_DISP = "UNI_L2_CONTROL_PROT_DISP_L2";
    private static final String ENUM_NA = "NAEnum";

    private static final String[] columns = { ATTS_ID, ATTS_PROTOCOL, ATTS_DISP, ATTS_DA_MAC };

    /** The rows by the text of their id, in address order. */
    private final TreeMap rows = new TreeMap();

    public UNIL2CPSingleSettingsImpl(String name, String act) {
        super(name, act, null);
    }

    /** Makes the rows, once the model (and so the NE) is known. */
    private void init() {
        AxxEnumConstraint protocols = new AxxEnumConstraint();
        int[] addresses = new int[32];
        for (int i = 0; i < 16; i++) {
            addresses[i] = i;
            addresses[16 + i] = 0x20 + i;
        }
        for (int i = 0; i < addresses.length; i++) {
            protocols.addValue(addresses[i], "01-80-C2-00-00-" + (addresses[i] < 0x10 ? "0" : "") + Integer.toHexString(addresses[i]).toUpperCase());
        }
        ContId contId = new ContId(getModel().getResourceId().getId());
        for (int i = 0; i < addresses.length; i++) {
            MOID rowId = new MOID("UNIL2CPSINGLE", "#:" + (i < 10 ? "0" : "") + i, new RID("ESC"));
            AttributeList row = new AttributeList();
            row.add(ATTS_ID, rowId);
            row.add(ATTS_PROTOCOL, new AxxEnum(addresses[i], protocols));
            row.add(ATTS_DISP, new AxxEnum(3, ENUM_DISP, contId));
            row.add(ATTS_DA_MAC, new AxxEnum(ENUM_NA, contId));
            rows.put(rowId.toString(), row);
        }
    }

    public List getAllColumnNames() {
        return Arrays.asList(columns);
    }

    public Map getAddMap() {
        return new HashMap();
    }

    public Set getDeleteSet() {
        return new HashSet();
    }

    public Map getEditMap() {
        return new HashMap();
    }

    public String getLabel() {
        return "L2CP settings";
    }

    /**
     * @return the rows (an AxxIterator of AttributeLists) in address order
     */
    public synchronized Object getValue() {
        if (rows.isEmpty()) {
            init();
        }
        return new AxxIteratorWrapper(rows.values());
    }

    public void setValue(Object data) {
        editRow((AttributeList) data);
    }

    /**
     * Changes the columns of a row given by its "Id"; an unknown row is ignored.
     */
    public synchronized void editRow(AttributeList newRow) {
        Attribute id = newRow.getAttribute(ATTS_ID);
        if (id == null || id.getValue() == null) {
            throw new RuntimeException("No ID in Attribute List");
        }
        AttributeList current = (AttributeList) rows.get(id.getValue().toString());
        if (current != null) {
            for (int i = 0; i < newRow.size(); i++) {
                Attribute a = newRow.get(i);
                current.removeAttribute(a.getName());
                current.add(a);
            }
            setDirty(true);
        }
    }

    public synchronized void clear() {
        super.clear();
        rows.clear();
    }
}
