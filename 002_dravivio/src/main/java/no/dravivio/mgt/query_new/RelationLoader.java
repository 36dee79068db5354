package no.dravivio.mgt.query_new;

import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.deploy.RelationDef;
import no.dravivio.mgt.query.QueryPath;

/**
 * Keeps the relations from MBeans of one class to MBeans of another in line with the NE and
 * answers the paths between them.
 */
public interface RelationLoader {

    void setManagedResource(ManagedResource resource);

    void setRelationDefinitions(RelationDef definition);

    MOIDList queryMBeans(QueryPath path);

    /**
     * True if a change of the attribute can change the relations.
     */
    boolean isTreeEffectingAttribute(String attribute);
}
