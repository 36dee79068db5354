package no.dravivio.common.resource;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.common.Env;

/**
 * One element of a template configuration file: its tag, its attributes (the "id" attribute is
 * its id) and the elements inside it that have builders.
 */
public class TagData {

    private final String tag;
    private final Env attributes;
    private ArrayList children;

    /**
     * @param tag the tag name
     * @param attributes the attributes, or null
     */
    public TagData(String tag, Env attributes) {
        this.tag = tag;
        this.attributes = attributes;
    }

    public String getTag() {
        return tag;
    }

    /**
     * @return the "id" attribute, or null
     */
    public String getId() {
        return attributes == null ? null : attributes.getString("id", null);
    }

    public Env getAttributes() {
        return attributes;
    }

    /**
     * @return the child elements, or null when there are none
     */
    public ArrayList getChildren() {
        return children;
    }

    public void addChild(TagData child) {
        if (children == null) {
            children = new ArrayList();
        }
        children.add(child);
    }

    /**
     * @param tag a tag name
     * @return the first child of that tag, or null
     */
    public TagData getChildByTag(String tag) {
        if (children != null) {
            for (Iterator i = children.iterator(); i.hasNext();) {
                TagData child = (TagData) i.next();
                if (tag.equals(child.getTag())) {
                    return child;
                }
            }
        }
        return null;
    }

    public String toString() {
        return "<" + tag + (getId() != null ? " id=\"" + getId() + "\"" : "") + ">";
    }
}
