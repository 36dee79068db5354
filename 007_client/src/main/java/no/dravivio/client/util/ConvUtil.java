package no.dravivio.client.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.OrderedMap;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Predicate;

/**
 * Conversions between maps, filters, attribute lists and arrays.
 */
public class ConvUtil
{
    /**
     * The keys of the map, in its order.
     */
    public static ArrayList toArrayList(Map map)
    {
        return new ArrayList(map.keySet());
    }

    /**
     * The names of the filter, in order.
     */
    public static ArrayList toArrayList(Filter filter)
    {
        return filter.toArrayList();
    }

    public static String[] toStringArray(List list)
    {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            Object o = list.get(i);
            result[i] = o != null ? o.toString() : null;
        }
        return result;
    }

    public static String[] toStringArray(Filter filter)
    {
        return toStringArray(filter.toArrayList());
    }

    /**
     * One attribute per entry of the map (name to value).
     */
    public static AttributeList toAttributeList(Map map)
    {
        return toAttributeList(map, null);
    }

    /**
     * One attribute per entry whose value the predicate accepts (all when it is null).
     */
    public static AttributeList toAttributeList(Map map, Predicate predicate)
    {
        AttributeList list = new AttributeList();
        for (Iterator i = map.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            if (predicate == null || predicate.evaluate(entry.getValue()))
            {
                list.add(new Attribute(String.valueOf(entry.getKey()), entry.getValue()));
            }
        }
        return list;
    }

    /**
     * The attributes as a table row (name to value, a MOID as the GUIMOID the tables show), in their
     * order: an OrderedMap, which the table models can keep as a key while its values change.
     */
    public static Map toMap(AttributeList list)
    {
        Map map = new OrderedMap();
        for (Iterator i = list.iterator(); i.hasNext();)
        {
            Attribute a = (Attribute) i.next();
            Object value = a.getValue();
            map.put(a.getName(), value instanceof MOID ? GUIMOID.getInstance((MOID) value) : value);
        }
        return map;
    }
}
