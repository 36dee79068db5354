/*
 * Finds the context row whose threshold type value matches the type in the evaluated attributes.
 * It then marks each attribute holding "N/A" as not changeable on that row. Subclasses supply the
 * type attribute name through getType(), and evaluate returns null on every path. Its only effect
 * is the setDestAttName and propertyStateChange pair it issues for each "N/A" attribute.
 */
package no.dravivio.im.AXXEDGE.device;

import java.util.Map;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.rule.AbstractDefaultRule;
import no.dravivio.mgt.rule.inf.IContextProvider;

/**
 * Base rule for PM thresholds: attributes with the value "N/A" are marked as
 * not changeable on the row matching the threshold type given by getType().
 */
public abstract class PmThresholdBusinessRule extends AbstractDefaultRule {

    public PmThresholdBusinessRule(String[] sources, String destination) {
        super( sources, destination );
    }

    protected abstract String getType();

    public AttributeList evaluate(Object sourceContext,
            AttributeList atts,
            IContextProvider contextProvider,
            Object userData) {
        Object[] rows;
        Map<?, ?> row;
        int i = 0;
        int index = 0;
        int typeValue;
        AxxEnum type;
        AxxEnum rowType;
        Integer rowValue;
        String name;
        Object value;

        rows = contextProvider.getContexts();
        if (rows == null) {
            return null;
        }
        // Expects atts to carry the type attribute, with an AxxEnum wrapping an Integer; each
        // context row must be a Map holding the same kind of value under that name.
        type = (AxxEnum) atts.getAttribute( getType() ).getValue();
        typeValue = (Integer) type.getValue();
        for (i = 0; i < rows.length; i++) {
            row = (Map<?, ?>) rows[ i ];
            rowType = (AxxEnum) row.get( getType() );
            rowValue = (Integer) rowType.getValue();
            // Integer is unboxed against int here, so values are compared by number. If no row
            // matches, index stays 0 and the first row is used.
            if (rowValue == typeValue) {
                index = i;
                break;
            }
        }
        for (Attribute attribute : atts) {
            name = attribute.getName();
            value = attribute.getValue();
            if (value instanceof String && ((String) value).equals( "N/A" )) {
                // The destination name is set for each "N/A" attribute just before its
                // propertyStateChange call, so each call is paired with that attribute's name.
                setDestAttName( name );
                propertyStateChange( rows[ index ], false, null );
            }
        }
        return null;
    }
}
