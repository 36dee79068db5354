package no.dravivio.mgt.customatt;

import no.dravivio.mgt.AttributeList;

/**
 * Base of custom implementations: keeps the parameters given in the configuration.
 */
public abstract class AbstractCustomImplementation implements CustomImplementation {
    private AttributeList params = new AttributeList();

    public void handleAttributesHook(AttributeList params) {
        this.params = params;
    }

    /**
     * @return the value of the parameter of that name given in the configuration, as text, or
     *         null when it was not given
     */
    protected String getParemeterValue(String name) {
        Object value = params == null ? null : params.getValue(name);
        return value == null ? null : value.toString();
    }
}
