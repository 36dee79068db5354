package no.dravivio.client.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered set of names (attribute or column names, the keys) that either includes (type 0) or
 * excludes (type 1) what it names; type -1 filters nothing. A name may carry a value, such as the
 * constraint of an attribute. The order of the names is kept, e.g. as column order.
 */
public class Filter extends LinkedHashMap
{
    private static final long serialVersionUID = 1L;

    /** No filtering. */
    public static final int NONE = -1;
    /** Only the names are valid. */
    public static final int INCLUDE = 0;
    /** All but the names are valid. */
    public static final int EXCLUDE = 1;

    private final int type;

    public Filter(int type)
    {
        this.type = type;
    }

    public Filter(int type, String[] names)
    {
        this(type, (Object[]) names);
    }

    public Filter(int type, Object[] names)
    {
        this.type = type;
        if (names != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                put(names[i], null);
            }
        }
    }

    /**
     * A filter of the keys (and values) of the map, in its order.
     */
    public Filter(int type, Map names)
    {
        this.type = type;
        if (names != null)
        {
            putAll(names);
        }
    }

    public int getType()
    {
        return type;
    }

    /**
     * Whether the filter lets the name through.
     */
    public boolean isValid(String name)
    {
        switch (type)
        {
            case INCLUDE:
                return containsKey(name);
            case EXCLUDE:
                return !containsKey(name);
            default:
                return true;
        }
    }

    /**
     * Keeps only the names the other filter lets through; a null filter keeps all.
     */
    public void retainAll(Filter other)
    {
        if (other == null)
        {
            return;
        }
        for (Iterator i = keySet().iterator(); i.hasNext();)
        {
            if (!other.isValid(String.valueOf(i.next())))
            {
                i.remove();
            }
        }
    }

    /**
     * The names in order.
     */
    public ArrayList toArrayList()
    {
        return new ArrayList(keySet());
    }
}
