/*
 * Instance loader that keeps only the remote entries whose ExpectedType reads 2, the value
 * ProvisionedModules names AXX10_BASIC. Each kept entry is re-keyed under this loader's class name
 * and resource id.
 */
package no.dravivio.im.AXXEDGE.remote;

import java.util.Iterator;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericInstanceLoader;

public class AXX10InstanceLoader extends GenericInstanceLoader{
    protected MOIDList readFromNE(String cn, QueryPath qp){
        MOIDList rc = new MOIDList();
        MOIDList all_remotes = super.readFromNE(cn, qp);
        Iterator iter = all_remotes.iterator();
        while(iter.hasNext()){
            MOID next = (MOID)iter.next();
            // One attribute read per entry; a null or any other type drops the entry.
            Integer type = (Integer)this.getManagedResource().getAttribute(next, "ExpectedType");
            if(type!=null && type.intValue()==2){
                String idx = MOIDUtil.getIndexPart(next);
                // For example, an entry whose index part is 5 becomes object id axx10:5.
                MOID overridden = new MOID(getClassName(), "axx10:" + idx, this.getRID());
                rc.add(overridden);
            }
        }
        return rc;
    }
}
