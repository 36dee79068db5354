/*
 * Instance loader that keeps only the remote entries whose ExpectedType reads 3, the value
 * ProvisionedModules names AXX11.
 */
package no.dravivio.im.AXXEDGE.remote;

import java.util.Iterator;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericInstanceLoader;

public class AXX11InstanceLoader extends GenericInstanceLoader{
    protected MOIDList readFromNE(String cn, QueryPath qp){
        MOIDList rc = new MOIDList();
        MOIDList all_remotes = super.readFromNE(cn, qp);
        Iterator iter = all_remotes.iterator();
        while(iter.hasNext()){
            MOID next = (MOID)iter.next();
            Integer type = (Integer)this.getManagedResource().getAttribute(next, "ExpectedType");
            // Null and other types are skipped; unlike the AXX10 loader, kept entries are returned
            // with their ids unchanged.
            if(type!=null && type.intValue()==3){
                rc.add(next);
            }
        }
        return rc;
    }
}
