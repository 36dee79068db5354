package no.dravivio.mgt.query_new;

import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.deploy.InstanceDef;
import no.dravivio.mgt.query.QueryPath;

/**
 * Keeps the MBeans of one class of a resource in line with where they come from (the NE, other
 * MBeans, a fixed list) and answers queries of one element of that class.
 */
public interface InstanceLoader {

    void setManagedResource(ManagedResource resource);

    void setInstanceDefinitions(InstanceDef definition);

    MOIDList queryMBeans(QueryPath path);
}
