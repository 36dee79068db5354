package no.dravivio.mgt.query_new;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.mgt.deploy.RelationDef;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * The relation loaders of a resource by their definitions. A loader answers a path of two or more
 * elements whose first element is of its from class and whose second is of its to class (or
 * any), with the roles of the first element, when given, those of the definition.
 */
public class RelationsDB {

    private final Map<RelationDef, RelationLoader> loaders = new LinkedHashMap<RelationDef, RelationLoader>();

    public synchronized void put(RelationDef definition, RelationLoader loader) {
        loaders.put(definition, loader);
    }

    public boolean hasRelationLoader(QueryPath path) {
        return !get(path).isEmpty();
    }

    /**
     * The loaders answering the path.
     */
    public synchronized List<RelationLoader> get(QueryPath path) {
        List<RelationLoader> result = new ArrayList<RelationLoader>();
        QueryPathElement[] e = path.getQueryPathElements();
        if (e == null || e.length < 2) {
            return result;
        }
        String from = e[0].getElementMOID().getClassname();
        String to = e[1].getElementMOID().getClassname();
        for (Map.Entry<RelationDef, RelationLoader> entry : loaders.entrySet()) {
            RelationDef d = entry.getKey();
            if (d.getFromClass() != null && d.getFromClass().equals(from)
                    && (to == null || to.equals(d.getToClass()))
                    && (e[0].getRoleFrom() == null || e[0].getRoleFrom().equals(d.getFromRole()))
                    && (e[0].getRoleTo() == null || e[0].getRoleTo().equals(d.getToRole()))
                    && (e[0].getRelationType() == null || e[0].getRelationType().equals(d.getRelationType()))) {
                result.add(entry.getValue());
            }
        }
        return result;
    }
}
