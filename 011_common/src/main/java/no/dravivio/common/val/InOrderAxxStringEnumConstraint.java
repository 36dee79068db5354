package no.dravivio.common.val;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A string enum constraint that keeps its items in the order they were added.
 */
public class InOrderAxxStringEnumConstraint extends AxxStringEnumConstraint {

    private static final long serialVersionUID = 1L;

    public InOrderAxxStringEnumConstraint() {
        super();
    }

    public InOrderAxxStringEnumConstraint(String constraintId) {
        super(constraintId);
    }

    protected Map createItems() {
        return new LinkedHashMap();
    }
}
