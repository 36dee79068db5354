package no.dravivio.bs.esc.v2;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * The UNIs selected for the service (second generation model): as in the first generation model,
 * and each row also holds the class of service level ("CoSLevel", an IEEE priority) of the UNI in
 * the service.
 */
public class UNISelectionTableImpl extends no.dravivio.bs.esc.v1.UNISelectionTableImpl {

    public static final String ATT_COS_LEVEL = "CoSLevel";

    private static final String ENUM_PRIORITY = "IEEE_PRIORITY";

    private final MOID ethServ;

    public UNISelectionTableImpl(MOID ethServ, String name, String act) {
        super(ethServ, name, act);
        this.ethServ = ethServ;
    }

    public List getAllColumnNames() {
        List columns = new ArrayList(super.getAllColumnNames());
        columns.add(ATT_COS_LEVEL);
        return columns;
    }

    /**
     * Adds a row; its CoS level starts at priority 0.
     */
    public MOID addRow(AttributeList newRow) {
        MOID rowId = super.addRow(newRow);
        AttributeList row = (AttributeList) getAddMap().get(rowId);
        if (row != null && row.getValue(ATT_COS_LEVEL) == null) {
            row.set(ATT_COS_LEVEL, new AxxEnum(0, ENUM_PRIORITY, new ContId(ethServ.getResourceId().getId())));
        }
        return rowId;
    }
}
