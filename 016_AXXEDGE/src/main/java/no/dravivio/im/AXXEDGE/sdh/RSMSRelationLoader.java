/*
 * Narrows the relations read from the network element by source class. RS keeps ids ending ".1",
 * MS keeps ids ending ".2", and any other class gets the full list unchanged.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.query_new.GenericRelationLoader;

public class RSMSRelationLoader extends GenericRelationLoader
{
    @Override
    protected MOIDList readFromNE(MOID fci, QueryPathElement[] qp_elems)
    {
        MOIDList all = super.readFromNE(fci, qp_elems);
        String end_idx = null;
        if (getFromClass().equals("no.dravivio.im.AXXEDGE.sdh.RS"))
            end_idx = ".1";
        else if (getFromClass().equals("no.dravivio.im.AXXEDGE.sdh.MS"))
            end_idx = ".2";
        
        if (end_idx != null)
        {
            MOIDList filtered = new MOIDList();
            for (int i = 0; i < all.size(); i++)
            {
                MOID m = all.getMOID(i);
                // The match is a plain suffix test on the id string: "3.2.1" passes for RS, and
                // "3.2.2" passes for MS.
                if (m.getObjectId().getId().endsWith(end_idx))
                    filtered.add(m);
            }
            return filtered;
        }
        
        return all;
    }
}
