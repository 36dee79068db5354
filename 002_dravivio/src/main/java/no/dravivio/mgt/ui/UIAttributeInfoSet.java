package no.dravivio.mgt.ui;

import java.util.LinkedHashMap;

/**
 * The attributes of a class as shown to the user, by attribute name, in the order added.
 */
public class UIAttributeInfoSet extends LinkedHashMap<String, UIAttributeInfo> {
    private static final long serialVersionUID = 1L;

    /**
     * Adds the attribute, replacing one of the same name in its place.
     *
     * @return true if no attribute of that name was there before
     */
    public boolean add(UIAttributeInfo info) {
        return put(info.getName(), info) == null;
    }

    public UIAttributeInfo getAttributeInfo(String name) {
        return get(name);
    }
}
