/*
 * Attribute that remembers an original value next to its current one, so edits can be detected and
 * undone, and caches a short display string for the current value.
 */
package no.dravivio.client.appl.mgttree;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MOID;

public class OIAttribute extends Attribute {

	/**
	 * Baseline for hasChanged and revertToOriginal; the constructor sets it to the initial value.
	 */
	Object oVal;
	String vStr;
	boolean editable;

	public OIAttribute(String name, Object value, boolean editable) {
		super(name, value);
		this.editable = editable;
		updateValueString();
		setOriginalValue(value);
	}

	public String getValueString() {
		return vStr;
	}

	/**
	 * Moves only the baseline; the current value and display string stay as they are.
	 */
	public void setOriginalValue(Object value) {
		this.oVal = value;
	}

	public void newValueIsOriginal() {
		setOriginalValue(getValue());
	}

	public void revertToOriginal() {
		setValue(oVal);
	}

	/**
	 * Assigns the inherited field directly, then rebuilds the display string.
	 */
	public void setValue(Object value) {
		this.value = value;
		updateValueString();
	}

	/**
	 * Two nulls count as unchanged; otherwise equals decides.
	 */
	public boolean hasChanged() {
		if (this.value != null)
			return !this.value.equals(oVal);
		else
			return oVal != null;
	}

	/**
	 * A null value leaves vStr as it was, so an attribute created with null shows null. A MOID of
	 * class "Port" shows as "[-> Port]".
	 */
	public void updateValueString() {
		if (value instanceof MOID) {
			vStr = "[-> "
				+ ((MOID) value).getClassname()
				+ "]";
		} else if (value instanceof Object[]) {
			vStr = "[...]";
		} else if (value instanceof Exception) {
			vStr = "(Error!)";
		} else if (value != null) {
			vStr = value.toString();
		}
	}

	public String toString() {
		return this.getName() + "=" + this.getValueString();
		
	}

	public boolean isEditable() {
		return editable;
	}
}
