package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.mgt.AttributeList;

/**
 * Chained iterator that skips entries whose A/B pair has already been returned.
 */

public class ChainedXcIterator extends ChainedAxxIterator
{

    /**
     * Keys of A/B pairs already returned. The set grows for the lifetime of the iterator.
     */
    private Set returnedItems = new HashSet();

    /**
     * Returns the next n objects, or less if there is not (enough) of them.
     * Returns an empty array if there are no more objects.
     *
     * @param n indicates the maximum number of objects to return.
     *
     * @return the next n objects.
     */
    @Override
    public Object[] next_n(int n)
    {
        //first get the result from the super class
        ArrayList retval = new ArrayList();
        Object[] result;
        do
        {
        result = super.next_n(n);
        //if the entries have no B attribute, the result is returned unfiltered
        if ((result.length == 0) || (((AttributeList)result[0]).getAttribute("B") == null))
        {
            return result;
        }
        //loop over the result and check if the entry is already returned
        for (int i = 0; i < result.length; i++)
        {
            AttributeList list = (AttributeList)result[i];
            //create a key from the A and B values
            String key = list.getAttribute("A").getValue().toString();
            key += list.getAttribute("B").getValue().toString();
            if (!returnedItems.contains(key))
            {
                returnedItems.add(key);
                retval.add(list);
            }
        }
        } while (retval.isEmpty());
        // Duplicates are dropped, so a batch can be shorter than n while the chain
        // still has entries.
        return retval.toArray(new Object[retval.size()]);
    }
}
