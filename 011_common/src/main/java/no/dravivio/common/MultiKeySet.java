package no.dravivio.common;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A MultiKeySet containing MultiKey objects. The objects will be sorted into
 * one or more buckets based on the properties in the MultiKey. Calls on query
 * will match all the properties set in the MultiKey - and not just the first
 * property specified.
 */
public class MultiKeySet extends AbstractSet
{
    /** Subcollections */
    private Map buckets;
    /** All elements in a collection */
    private Collection all;
    /** Class used instansiate new buckets. Must extend Collection */
    private Class bucketClass;
    /** Id for lookup of All-collections ie a collection with all elements */
    private static final Object ALL_VALUE_ID = new Object();


    public MultiKeySet()
    {
        this(BinarySortSet.class);
    }


    /**
     * The bucketClass must extend Collection
     */
    public MultiKeySet(Class bucketClass)
    {
        // createBucket casts new instances to Collection, so other classes are refused here.
        if(!Collection.class.isAssignableFrom(bucketClass))
        {
            throw new IllegalArgumentException(
                "The bucket class must be of type collection: " +
                bucketClass.getName());
        }
        buckets = new HashMap();
        all = new HashSet();
        this.bucketClass = bucketClass;
    }


    /**
     * Will return any element of this set as long as it matches all properties
     * set in the specified element
     *
     * @param key The key with properties indicating elements to return
     * @return A matching element or null if none was found
     */
    public MultiKey get(MultiKey key)
    {
        // Returns the first element the query result yields. Which one depends on that set's
        // order.
        Set set = query(key);
        Iterator iter = set.iterator();
        MultiKey result;

        if(iter.hasNext())
        {
            result = (MultiKey)iter.next();
        }
        else
        {
            // Not found.
            result = null;
        }

        return result;
    }

    /**
     * Will return any collection containing values matching the properties
     * of the <code>key</code>.
     * @param key The key with properties indicating elements to return
     * @return A collection containing all matching elements
     */
    public Set query(MultiKey key)
    {
        Object[] vals = key.getProperties();
        Object[] ids = key.getPropertyIds();
        Set candidates = null;
        int criterias = 0;

        for(int i=0; i<vals.length; i++)
        {
            Object value = vals[i];
            boolean negation = false;

            if(value == null)
            {
                // Null means no constrain
                continue;
            }
            else if(value instanceof Not)
            {
                // Then invert the search
                negation = true;
                value = ((Not)value).val;
            }

            criterias++;

            Object id = ids[i];
            // This also applies to negation: a Not on an id that no entry ever had matches
            // nothing.
            Map bucketMap = (Map)buckets.get(id);
            if(bucketMap == null)
            {
                // No constrains on this key means no object will match.
                candidates = Collections.EMPTY_SET;
                break;
            }

            // Buckets are cast to Set here, so query needs a bucket class that implements Set.
            Set bucket = (Set)bucketMap.get(value);

            // Negation yields the id's all-bucket minus the value's bucket. Since add files null
            // values under a null key, Not(null) matches entries whose property for this id is
            // non-null.
            if(negation)
            {
                Set allBucket = (Set)bucketMap.get(ALL_VALUE_ID);
                Set notBucket = (Set)createBucket();

                notBucket.addAll(allBucket);
                if(bucket != null)
                {
                    notBucket.removeAll(bucket);
                }
                bucket = notBucket;
            }

            if(bucket == null)
            {
                // No convering elements means no object will match.
                candidates = Collections.EMPTY_SET;
                break;
            }

            if(candidates != null)
            {
                candidates.retainAll(bucket);
                if(candidates.isEmpty())
                {
                    break;
                }
            }
            else
            {
                // The first criterion copies its bucket, so retainAll below narrows the copy and
                // never the stored bucket.
                candidates = new BinarySortSet(bucket);
            }
        }

        // criterias counts constraints even when the loop broke early.
        if(criterias > 0)
        {
            if(candidates == null)
            {
                candidates = Collections.EMPTY_SET;
            }
        }
        else
        {
            // All values sent to us
            candidates = new BinarySortSet(all);
        }

        // The result is either a new BinarySortSet or the immutable Collections.EMPTY_SET, so
        // callers must not add to it.
        return candidates;
    }


    public Iterator iterator()
    {
        final Iterator iter = new ArrayList(all).iterator();
        return new Iterator()
        {
            private Object last;

            public boolean hasNext()
            {
                return iter.hasNext();
            }

            public Object next()
            {
                last = iter.next();
                return last;
            }

            public void remove()
            {
                iter.remove();
                MultiKeySet.this.remove((MultiKey)last);
            }
        };
    }


    public boolean add(Object entry)
    {
        // Elements that are not MultiKey fail here with ClassCastException.
        return add((MultiKey)entry);
    }


    public boolean add(MultiKey entry)
    {
        boolean added = false;

        Object[] vals = entry.getProperties();
        Object[] ids = entry.getPropertyIds();
        Collection modifiedBuckets = new ArrayList();
        Collection allBuckets = new ArrayList();

        // Try to add. We will undo this afterwards if it fails
        for(int i=0; i<vals.length; i++)
        {
            Object val = vals[i];
            Object id = ids[i];

            Map bucketMap = (Map)buckets.get(id);
            Collection allBucket;
            if(bucketMap == null)
            {
                bucketMap = new HashMap();
                buckets.put(id, bucketMap);
                // Also create the all-bucket
                allBucket = createBucket();
                bucketMap.put(ALL_VALUE_ID, allBucket);
            }
            else
            {
                allBucket = (Collection)bucketMap.get(ALL_VALUE_ID);
            }

            // All-buckets are collected here but filled only after every value bucket accepted the
            // entry, so a rejected add never has to undo them.
            allBuckets.add(allBucket);

            Collection bucket = (Collection)bucketMap.get(val);
            if(bucket == null)
            {
                bucket = createBucket();
                bucketMap.put(val, bucket);
            }

            // A false return means the entry is already in this bucket. Earlier buckets filled by
            // this call lose it again. Bucket maps and buckets created on the way stay in place.
            added = bucket.add(entry);
            if(added)
            {
                modifiedBuckets.add(bucket);
            }
            else
            {
                // The entry was already in the buckets.
                // Undo our adds.
                Iterator iter = modifiedBuckets.iterator();
                while(iter.hasNext())
                {
                    Collection modifiedBucket = (Collection)iter.next();
                    modifiedBucket.remove(entry);
                }
                break;
            }
        }

        // With zero properties the loop never runs, added stays false and the entry is not stored.
        if(added)
        {
            all.add(entry);
            Iterator allIter = allBuckets.iterator();
            while(allIter.hasNext())
            {
                Collection set = (Collection)allIter.next();
                set.add(entry);
            }
        }

        return added;
    }


    public boolean remove(MultiKey key)
    {
        boolean result = false;

        Object[] vals = key.getProperties();
        Object[] ids = key.getPropertyIds();

        for(int i=0; i<vals.length; i++)
        {
            Object value = vals[i];

            Object id = ids[i];
            Map bucketMap = (Map)buckets.get(id);
            if(bucketMap == null)
            {
                // No constrains on this key means no object will match.
                continue;
            }

            Set bucket = (Set)bucketMap.get(value);

            if(bucket == null)
            {
                // No convering elements means no object will match
                continue;
            }

            // Removal visits only the buckets named by the key's values. The key is
            // matched by the buckets' own equality.
            boolean removed = bucket.remove(key);
            if(removed)
            {
                result = true;

                // The key existed in this bucket. Also remove it from the all-collection
                Set allBucket = (Set)bucketMap.get(ALL_VALUE_ID);
                // Invariant: an entry in a value bucket is also in that id's all-bucket and in
                // all. A break in it is reported as IllegalStateException.
                if(!allBucket.remove(key))
                {
                    throw new IllegalStateException("Entry removed from bucket " +
                                                   id +
                                                   "(" +value+ "), but not from single all");
                }
            }
        }

        if(result)
        {
            if(all.remove(key) == false)
            {
                throw new IllegalStateException("Entry removed from bucket(s), but did not exist in 'all'-collection");
            }
        }

        return result;
    }


    public int size()
    {
        return all.size();
    }


    public boolean contains(Object o)
    {
        return all.contains(o);
    }


    public void clear()
    {
        all.clear();
        // The all-buckets live inside the bucket maps and are cleared with them.
        buckets.clear();
    }


    private final Collection createBucket()
    {
        Collection result;

        try
        {
            // Needs an accessible no-argument constructor. Any failure becomes a RuntimeException
            // that keeps only the message.
            result = (Collection)bucketClass.newInstance();
        }
        catch(Exception e)
        {
            throw new RuntimeException("Failed instansiate bucket class: " +
                                       e.getMessage());
        }

        return result;
    }


    /**
     * Wraps a property value in a query key to match entries whose value for that id differs.
     */
    public static class Not
    {
        Object val;

        public Not(Object val)
        {
            this.val = val;
        }
    }
}
