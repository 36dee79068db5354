/*
 * Holds the display and editing rules for one property: the constraint object and type name, the
 * editable, enabled and visible flags, labels, unit, default value and table options. Editability
 * is tracked twice. Disabling forces editable off, while orgEditable remembers the value to
 * restore on re-enabling. getConstraintValue turns a constraint into an initial value, and clone
 * copies this state into a new instance.
 */
package no.dravivio.client.gui.table;

import java.util.Date;
import java.util.Map;

import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.mgt.AxxUnit;

public class PropertyConstraint implements Cloneable {

	private boolean creatable = false;

	private boolean editable = false;
	/**
	 * Editable state restored by setEnabled(true); the constructor and setEditable keep it equal
	 * to editable.
	 */
	private boolean orgEditable;

	private boolean complex = false;
	private boolean table = false;
	private Object constraint = null;
	private String type = null;
	private String description;

	private boolean isHyperlink;

	private AxxUnit unit;

	private String userLabel = null;
	private String shortUserLabel = null;
	private String icon = null;

	private Object defaultValue;

	private boolean tableHasAdd;
	private boolean tableHasDelete;

	private boolean enabled = true;
	private boolean visible = true;

	private Map tableConstraints;

	public PropertyConstraint(Object constraint, String type, boolean editable, boolean complex,
			boolean table, boolean creatable) {
		this.type = type;
		this.constraint = constraint;
		this.editable = editable;
		this.orgEditable = editable;
		this.complex = complex;
		this.table = table;
		this.creatable = creatable;
	}

	public PropertyConstraint() {
	}

	public void setOriginalEditableState(boolean origState) {
		this.orgEditable = origState;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public boolean isTable() {
		return table;
	}

	public boolean isComplex() {
		return complex;
	}

	public Object getConstraint() {
		return constraint;
	}

	public AxxUnit getUnit() {
		return unit;
	}

	public void setUnit(AxxUnit unit) {
		this.unit = unit;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isCreatable() {
		return creatable;
	}

	/**
	 * Picks an initial value by the constraint's kind. An AxxValueConstraint creates it from the
	 * default. Integer, String, Long and Boolean constraints return the default, or else 0, "", 0L
	 * or false; for example, an Integer constraint with no default yields 0. A null pc gives null.
	 */
	public static Object getConstraintValue(PropertyConstraint pc) {

		Object value = null;
		if (pc != null) {
			Object c = pc.getConstraint();
			Object defvalue = pc.getDefaultValue();

			if (c instanceof AxxValueConstraint) {
				value = ((AxxValueConstraint) c).createValue(defvalue);
			} else if (c instanceof Integer) {
				value = defvalue != null ? defvalue : new Integer(0);
			} else if (c instanceof String) {
				value = defvalue != null ? defvalue : "";
			} else if (c instanceof Long || Long.class.getName().equals(pc.type)) {
				value = defvalue != null ? defvalue : new Long(0);
			} else if (c instanceof Boolean) {
				value = defvalue != null ? defvalue : new Boolean(false);
			} else {
				// Other kinds return the default if set, the epoch for java.util.Date, or an
				// instance made with the named class's no-argument constructor. Any exception
				// leaves the result null.
				try {
					String type = pc.getType();
					if (defvalue != null) {
						value = defvalue;
					} else if (type.equals("java.util.Date")) {
						value = new Date(0); // the epoch
					} else {
						value = Class.forName(type).newInstance();
					}
				} catch (Exception e) {
				}
			}
		}

		return value;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object value) {
		defaultValue = value;
	}

	public void setHyperlink(boolean isHyperlink) {
		this.isHyperlink = isHyperlink;
	}

	public boolean isHyperlink() {
		return isHyperlink;
	}

	public String getUserLabel() {
		return userLabel;
	}

	public void setUserLabel(String userLabel) {
		this.userLabel = userLabel;
	}

	public String getShortUserLabel() {
		return shortUserLabel;
	}

	public void setShortUserLabel(String userLabel) {
		this.shortUserLabel = userLabel;
	}

	public void setTableHasAdd(boolean enabled) {
		this.tableHasAdd = enabled;
	}

	public boolean getTableHasAdd() {
		return tableHasAdd;
	}

	public void setTableHasDelete(boolean enabled) {
		this.tableHasDelete = enabled;
	}

	public boolean getTableHasDelete() {
		return tableHasDelete;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		this.orgEditable = editable;
	}

	/**
	 * Disabling forces editable to false without touching orgEditable, and enabling restores it.
	 * For example: editable true, then setEnabled(false) gives false, then setEnabled(true) gives
	 * true again.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			editable = orgEditable;
		} else {
			editable = false;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setTableConstraints(Map constraints) {
		this.tableConstraints = constraints;
	}

	public Map getTableConstraints() {
		return tableConstraints;
	}

	/**
	 * The constructor takes the current editable flag, and setEnabled then forces it off for a
	 * disabled source. setOriginalEditableState runs last, so the copy restores the source's
	 * original editability when it is re-enabled. The default value and the table-constraint map
	 * are the same objects as in the source.
	 */
	public PropertyConstraint clone() {
		PropertyConstraint pc = new PropertyConstraint(getConstraint(), getType(), isEditable(),
				isComplex(), isTable(), isCreatable());
		pc.setDefaultValue(getDefaultValue());
		pc.setDescription(getDescription());
		pc.setTableConstraints(getTableConstraints());
		pc.setTableHasAdd(getTableHasAdd());
		pc.setTableHasDelete(getTableHasDelete());
		pc.setUnit(getUnit());
		pc.setUserLabel(getUserLabel());
		pc.setHyperlink(isHyperlink());
		pc.setVisible(isVisible());
		pc.setEnabled(isEnabled());
		pc.setOriginalEditableState(orgEditable);
		return pc;
	}

	public String toString() {
		return "[type: " + type + ", visible: " + visible + ", editable: " + editable
				+ ", enabled: " + enabled + "]";
	}

	/**
	 * Keeps only the upper-case letters, so "Max Speed Limit" gives "MSL". The result is cached in
	 * shortUserLabel, and once that is set the argument is ignored.
	 */
	public String createSmallUserLabel(String userLabel) {
		if (shortUserLabel == null) {
			shortUserLabel = "";
			for (int i = 0; i < userLabel.length(); i++) {
				if (Character.isUpperCase(userLabel.charAt(i))) {
					shortUserLabel += userLabel.charAt(i);
				}
			}
		}
		return shortUserLabel;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
