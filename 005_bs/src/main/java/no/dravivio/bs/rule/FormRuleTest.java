/*
 * Drives the visibility of the "Group 1" destination from the "AutoUnstructureOnXcDelete" enum. It
 * passes true to propertyVisibilityChange unless the enum value is 2, and passes false at 2. It
 * always returns null, so no attribute value is changed.
 */
package no.dravivio.bs.rule;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.rule.AbstractDefaultRule;
import no.dravivio.mgt.rule.inf.IContextProvider;

public class FormRuleTest extends AbstractDefaultRule {
	private final static String SOURCE1 = "AutoUnstructureOnXcDelete";
	private final static String DESTINATION = "Group 1";

	public FormRuleTest() {
		super(new String[] { SOURCE1 }, DESTINATION);
	}

	public AttributeList evaluate(Object ctx, AttributeList list,
			IContextProvider contextProvider, Object userData) {

		Attribute autoXC = list.getAttribute(SOURCE1);
		if (autoXC != null) {
			AxxEnum enumerator = (AxxEnum) autoXC.getValue();
			boolean b = enumerator.value() != 2;
			propertyVisibilityChange(ctx, b, null);
		}

		return null;
	}
}
