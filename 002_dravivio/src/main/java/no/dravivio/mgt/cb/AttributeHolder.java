package no.dravivio.mgt.cb;

import java.io.Serializable;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Attributes to set on one object, as offered in a {@link SetAttributesAction}.
 */
public class AttributeHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final MOID moid;
    private final AttributeList attributes;
    private final boolean optional;

    /**
     * @param optional true if the client may leave these attributes unset when others fail
     */
    public AttributeHolder(MOID moid, AttributeList attributes, boolean optional) {
        this.moid = moid;
        this.attributes = attributes;
        this.optional = optional;
    }

    public MOID getMOID() {
        return moid;
    }

    public AttributeList getAttributes() {
        return attributes;
    }

    public boolean isOptional() {
        return optional;
    }
}
