package no.dravivio.common.val;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An enum constraint that keeps its items in the order they were added.
 */
public class InOrderAxxEnumConstraint extends AxxEnumConstraint {

    private static final long serialVersionUID = 1L;

    public InOrderAxxEnumConstraint() {
        super();
    }

    public InOrderAxxEnumConstraint(String constraintId) {
        super(constraintId);
    }

    protected Map createItems() {
        return new LinkedHashMap();
    }
}
