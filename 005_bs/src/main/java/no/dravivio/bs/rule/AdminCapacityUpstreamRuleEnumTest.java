/*
 * A rule that derives the "AdminCapacityUpstream" attribute from the "Concatenation" attribute.
 * evaluate reads both attributes from the list and asks createEnum for a candidate enum tagged
 * with a capacity object name. If the candidate differs from the current destination, evaluate
 * reports the change through propertyValueChange and returns a one-entry reply. If either
 * attribute is absent or nothing differs, it returns null.
 */
package no.dravivio.bs.rule;

import java.util.Objects;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.rule.AbstractDefaultRule;
import no.dravivio.mgt.rule.inf.IContextProvider;

public class AdminCapacityUpstreamRuleEnumTest extends AbstractDefaultRule {
	private final static String SOURCE = "Concatenation";

	private final static String DESTINATION = "AdminCapacityUpstream";

	/**
	 * Concatenation codes read from the source enum's value(). The code 20 maps to the same object
	 * name as VC12.
	 */
	public static final int VCAT_CONCAT_PROPRIETARY_N = 20;
	public static final int VCAT_CONCAT_VC12_N = 11;
	public static final int VCAT_CONCAT_VC3_N = 12;
	public static final int VCAT_CONCAT_VC4_N = 13;

	public AdminCapacityUpstreamRuleEnumTest() {
		super(new String[] { SOURCE }, DESTINATION);
	}

	public AttributeList evaluate(Object ctx, AttributeList list,
			IContextProvider contextProvider, Object userData) {
		Attribute concat = list.getAttribute(SOURCE);
		Attribute adminCapacity = list.getAttribute(DESTINATION);
		if (concat != null && adminCapacity != null) {
			// A source value that is not an AxxEnum fails this cast with ClassCastException.
			AxxEnum anEnum = createEnum(((AxxEnum) concat.getValue()).value());
			Object value = adminCapacity.getValue();
			// createEnum always builds a new instance of value 0, so the values are compared with
			// equals and, as equals ignores it, the object name too.
			if (!anEnum.equals(value)
					|| !Objects.equals(anEnum.getConstraintId(), ((AxxEnum) value).getConstraintId())) {
				// The old destination value is passed along with the new one, and the reply
				// carries only the destination attribute.
				propertyValueChange(ctx, anEnum, adminCapacity.getValue(),
						userData);
				AttributeList reply = new AttributeList();
				reply.add(new Attribute(DESTINATION, anEnum));
				return reply;
			}
		}
		return null;
	}

	/**
	 * The switch selects the object name from the code, for example 12 gives CapacityGEVC3. Any
	 * other code leaves the name null, so the result is value 0 with a null name.
	 */
	private AxxEnum createEnum(int value) {
		String objectName = null;
		switch (value) {
		case VCAT_CONCAT_VC12_N:
			objectName = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC12";
			break;
		case VCAT_CONCAT_VC3_N:
			objectName = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityGEVC3";
			break;
		case VCAT_CONCAT_VC4_N:
			objectName = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityGEVC4";
			break;
		case 20:
			objectName = "no.dravivio.im.AXXEDGE.ethernet.Bandwidth:CapacityFEVC12";
			break;
		default:
			break;
		}
		return new AxxEnum(0, objectName);
	}
}
