package no.dravivio.common.feature;

import no.dravivio.common.msg.ApplicationException;

/**
 * A feature key that is not defined was used.
 */
public class FeatureNotSupportedException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    /**
     * @param featureKey the unknown key
     */
    public FeatureNotSupportedException(String featureKey) {
        super("Feature not supported: " + featureKey);
    }
}
