package no.dravivio.bs.rule;

import java.util.Objects;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.rule.AbstractDefaultRule;
import no.dravivio.mgt.rule.inf.IContextProvider;

/**
 * Copies Location into Label whenever the two values differ.
 */
public class LabelRule extends AbstractDefaultRule {
	private final static String SOURCE = "Location";

	private final static String DESTINATION = "Label";

	public LabelRule() {
		super(new String[] { SOURCE }, DESTINATION);
	}

	public AttributeList evaluate(Object ctx, AttributeList list,
			IContextProvider contextProvider, Object userData) {
		Attribute location = list.getAttribute(SOURCE);
		Attribute label = list.getAttribute(DESTINATION);
		// This is a value comparison, so equal but distinct objects do not count as a change.
		// Both attributes are expected in the list.
		if (!Objects.equals(location.getValue(), label.getValue())) {
			Object value = location.getValue();
			propertyValueChange(ctx, value, label.getValue(), userData);
			AttributeList reply = new AttributeList();
			// Replies under the destination name from the base class, which the constructor sets
			// to Label.
			reply.add(new Attribute(getDestinationAttributeName(), value));
			return reply;
		}
		return null;
	}
}
