package no.dravivio.mgt.util;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

import org.apache.commons.collections.Predicate;

/**
 * Predicate based on JMX attribute values.
 */
public abstract class AttributePredicate implements Predicate {
	/** Name of attribute. */
	private String attName;
	/** Returned value if no attribute value is present. */
	private boolean resIfNull;

	/**
	 * Constructor.
	 * @param	attributeName	Name of attribute.
	 * @param	resultIfNull	Returned value if no attribute value is present.
	 */
	public AttributePredicate(String attributeName, boolean resultIfNull) {
		attName = attributeName;
		resIfNull = resultIfNull;
	}

	/**
	 * Input must be an AttributeList, otherwise this throws ClassCastException. A missing
	 * attribute or one with a null value returns resIfNull without calling the subclass.
	 */
	public synchronized boolean evaluate(Object object) {
		AttributeList currentList = (AttributeList)object;
		Attribute att = currentList.getAttribute(attName);
		boolean rc = false;
		if(null != att && null != att.getValue()) {
			rc = evaluateAttribute(currentList, att.getValue());
		}
		else {
			rc = resIfNull;
		}
		return rc;
	}

	/**
	 * The default passes on only the value. Subclasses that need the rest of the list can override
	 * this.
	 */
	protected boolean evaluateAttribute(AttributeList value, Object object) {
		return evaluateAttribute(object);
	}

	protected abstract boolean evaluateAttribute(Object value);
}
