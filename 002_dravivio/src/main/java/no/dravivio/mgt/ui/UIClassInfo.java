/*
 * Holds the UI metadata for one configured class: its name, labels, image, ordering flag, parent
 * class names, attribute set and split names. It is serializable, and as an Inheritance it can be
 * merged and reordered by the inheritance resolver.
 */
package no.dravivio.mgt.ui;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import no.dravivio.common.config.Inheritance;

public class UIClassInfo implements Inheritance, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String userLabel;

	private String shortUserLabel;

	private String image;

	private boolean useOrdering;

	/**
	 * Until setParentClasses is called, this is the immutable empty set, so adding to the set
	 * returned by the getter fails with UnsupportedOperationException.
	 */
	private Set<String> parentClasses = Collections.emptySet();

	/**
	 * Stays null until setAttributes or the first addAttribute, so callers of getAttributes must
	 * allow for null.
	 */
	private UIAttributeInfoSet attributes;

	private String splitNames;

	public UIClassInfo(String name) {
		attributes = null;
		this.name = name;
	}

	public UIClassInfo(String name, String userLabel) {
		attributes = null;
		this.name = name;
		this.userLabel = userLabel;
	}

	/**
	 * A null argument keeps the current flag. Otherwise the match ignores case, so "TRUE" gives
	 * true while "yes" or "1" gives false.
	 */
	public void setUseOrdering(String useOrdering) {
		if (useOrdering != null) {
			this.useOrdering = useOrdering.toLowerCase().equals("true");
		}
	}

	public boolean hasUseOrdering() {
		return useOrdering;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserLabel() {
		return userLabel;
	}

	public void setUserLabel(String userLabel) {
		this.userLabel = userLabel;
	}

	public UIAttributeInfoSet getAttributes() {
		return attributes;
	}

	public void setAttributes(UIAttributeInfoSet attributes) {
		this.attributes = attributes;
	}

	/**
	 * Creates the set on first use, then returns whatever the set's add reports.
	 */
	public boolean addAttribute(UIAttributeInfo attribute) {
		if (attributes == null) {
			attributes = new UIAttributeInfoSet();
		}
		return attributes.add(attribute);
	}

	public void setParentClasses(Set<String> parents) {
		// Stores the caller's set itself, so later changes the caller makes to it show through
		// here.
		parentClasses = parents;
	}

	public Set<String> getParentClasses() {
		return parentClasses;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getShortUserLabel() {
		return shortUserLabel;
	}

	public void setShortUserLabel(String shortUserLabel) {
		this.shortUserLabel = shortUserLabel;
	}

	public String getSplitNames() {
		return splitNames;
	}

	public void setSplitNames(String splitNames) {
		this.splitNames = splitNames;
	}

	/**
	 * Shows only the name, for example "UIClassInfo[Node]".
	 */
	public String toString() {
		return (new StringBuilder()).append("UIClassInfo[").append(name)
				.append("]").toString();
	}
}
