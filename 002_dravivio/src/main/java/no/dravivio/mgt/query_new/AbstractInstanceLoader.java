package no.dravivio.mgt.query_new;

import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagedResourceWhere;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.db.MBeanContainerDB;
import no.dravivio.mgt.deploy.InstanceDef;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * Base of the instance loaders. A query of the loader's class first brings the resource's MBeans
 * of the class within the query's scope in line with the source ({@link #readSource(QueryPath)}):
 * missing ones are created, those the source no longer has are deleted. Then it answers from the
 * resource. The scope is the queried MBean when the query names one, else the MBeans whose index
 * starts with the query's index filter, else all of the class. The definition's attribute
 * "features" lists features of the resource of which one must be enabled for the source to be read.
 */
public abstract class AbstractInstanceLoader implements InstanceLoader {

    private static final Logger log = Logger.getLogger();

    private ManagedResource managedResource;
    private InstanceDef definition;

    public void setManagedResource(ManagedResource resource) {
        this.managedResource = resource;
    }

    protected ManagedResource getManagedResource() {
        return managedResource;
    }

    public void setInstanceDefinitions(InstanceDef definition) {
        this.definition = definition;
        handleAttributesHook();
    }

    /**
     * Reads the parameters of the definition; nothing by default.
     */
    protected void handleAttributesHook() {
    }

    /**
     * The parameters of the definition.
     */
    protected AttributeList getAttributes() {
        AttributeList list = definition == null ? null : definition.getAttributeList();
        return list == null ? new AttributeList() : list;
    }

    public String getClassName() {
        return definition.getClassName();
    }

    protected RID getRID() {
        return managedResource.getRID();
    }

    protected MBeanContainerDB getMBeanContainerDB() {
        return managedResource.getContainerDB();
    }

    /**
     * True when the definition names no features, or one of them is enabled on the resource.
     */
    protected boolean isFeaturesOk() {
        Object features = getAttributes().getValue("features");
        if (features == null) {
            return true;
        }
        FeatureList enabled = managedResource.getFeatures(true);
        StringTokenizer st = new StringTokenizer(features.toString(), ", ");
        while (st.hasMoreTokens()) {
            if (enabled.getFeature(st.nextToken().toLowerCase()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The MBeans of the class that should exist within the scope of the query.
     */
    protected abstract MOIDList readSource(QueryPath qp);

    public MOIDList queryMBeans(QueryPath qp) {
        String cn = getClassName();
        MOIDList fromSource = inScope(readSource(qp), qp);
        MOIDList fromDB = readFromDB(cn, qp);
        createNewEntries(fromSource, fromDB);
        deleteObsoleteEntries(fromSource, fromDB);
        return readFromDB(cn, qp);
    }

    /**
     * The resource's MBeans of the class within the scope of the query.
     */
    protected MOIDList readFromDB(String cn, QueryPath qp) {
        return inScope(getMBeanContainerDB().find(new MOID(cn, null, getRID()), (QueryPath) null), qp);
    }

    /**
     * The resource's MBeans matching the MOID.
     */
    protected MOIDList readFromDB(MOID moid) {
        return getMBeanContainerDB().find(moid, (QueryPath) null);
    }

    private MOIDList inScope(MOIDList moids, QueryPath qp) {
        QueryPathElement e = qp.getQueryPathElements()[0];
        MOID query = e.getElementMOID();
        String filter = e.getContextFilter();
        MOIDList result = new MOIDList();
        for (Object mObj : moids) {
            MOID m = (MOID) mObj;
            if (query.getObjectId() != null) {
                if (query.getObjectId().equals(m.getObjectId())) {
                    result.add(m);
                }
            } else if (filter != null && filter.length() > 0) {
                String index = MOIDUtil.getIndexPart(m);
                if (index != null && (index.equals(filter) || index.startsWith(filter + "."))) {
                    result.add(m);
                }
            } else {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Creates the MBeans of the source the resource lacks.
     */
    protected void createNewEntries(MOIDList fromSource, MOIDList fromDB) {
        for (Object mObj : fromSource) {
            MOID m = (MOID) mObj;
            if (!fromDB.contains(m)) {
                try {
                    getMBeanContainerDB().create(m);
                } catch (InstanceAlreadyExistsException e) {
                    // there already
                } catch (MBeanException e) {
                    log.error("Cannot create " + m, e);
                }
            }
        }
    }

    /**
     * Deletes the MBeans of the resource the source no longer has.
     */
    protected void deleteObsoleteEntries(MOIDList fromSource, MOIDList fromDB) {
        for (Object mObj : fromDB) {
            MOID m = (MOID) mObj;
            if (!fromSource.contains(m)) {
                getMBeanContainerDB().delete(m);
            }
        }
    }

    /**
     * The selection of the first element of the query for the resource: its index filter and its
     * other attributes as values rows must have.
     */
    protected IWhere createWhereStatement(QueryPath qp) {
        QueryPathElement e = qp.getQueryPathElements()[0];
        AttributeList values = new AttributeList();
        if (e.getAttributeList() != null) {
            values.addAll(e.getAttributeList());
            values.removeAllAttributes(QueryPathElement.CONTEXT_FILTER);
        }
        return new ManagedResourceWhere(e.getContextFilter(), values);
    }
}
