/*
 * Combo model for enum values that removes the element remModule each time an enum is loaded
 * through setEnum.
 */
package no.dravivio.client.appl.mcn.pages.dcc;

import no.dravivio.client.gui.AxxEnumComboBoxModel;
import no.dravivio.common.val.AxxEnum;

public class ModeModel extends AxxEnumComboBoxModel {
    private final static String REMMODULE = "remModule";

    public ModeModel() {
        super(false);
    }

    public void setEnum(AxxEnum en) {
        super.setEnum(en);
        removeElement(REMMODULE); // remote module mode is not offered to users
    }
}
