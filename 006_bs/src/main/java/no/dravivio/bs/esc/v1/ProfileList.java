package no.dravivio.bs.esc.v1;

import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;

/**
 * The choice of one profile of the NE (e.g. a priority to colour profile): an enum of the profile
 * instances. Each read offers the profiles the NE has now, the choice kept.
 */
public class ProfileList extends ModelAttribute {

    /**
     * @param profiles the profile instances (an enum with a constraint id), the default choice
     *            selected
     */
    public ProfileList(String name, String actGroup, AxxStringEnum profiles) {
        super(name, actGroup, profiles);
    }

    public Object getValue() {
        Object v = super.getValue();
        if (v instanceof AxxStringEnum) {
            AxxStringEnum current = (AxxStringEnum) v;
            // An enum with a dynamic constraint (no id) cannot be read again and stays as it is.
            if (current.getConstraintId() != null) {
                return new AxxStringEnum(current.value(), current.getConstraintId(), current.getContainerId());
            }
        }
        return v;
    }
}
