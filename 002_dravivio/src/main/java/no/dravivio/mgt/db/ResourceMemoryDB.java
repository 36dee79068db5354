package no.dravivio.mgt.db;

import java.util.LinkedHashSet;
import java.util.Set;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.query.QueryPath;

/**
 * The memory store of one managed resource: a {@link MemoryDBImpl} where a query MOID naming
 * neither class nor object id finds every MBean held (of the query's resource, when it names one).
 */
public class ResourceMemoryDB extends MemoryDBImpl {

    private final Set<MOID> held = new LinkedHashSet<MOID>();

    @Override
    public void insertMBean(Mo bean) throws DBErrorException {
        super.insertMBean(bean);
        synchronized (held) {
            held.add(bean.getId());
        }
    }

    @Override
    public void delete(MOID moid) throws DBErrorException {
        super.delete(moid);
        synchronized (held) {
            held.remove(moid);
        }
    }

    @Override
    public MOIDList find(MOID moid, QueryPath path) {
        if (moid == null || moid.getClassname() != null || moid.getObjectId() != null) {
            return super.find(moid, path);
        }
        MOIDList result = new MOIDList();
        synchronized (held) {
            for (MOID m : held) {
                if (moid.getResourceId() == null || moid.getResourceId().equals(m.getResourceId())) {
                    result.add(m);
                }
            }
        }
        return result;
    }
}
