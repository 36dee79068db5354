package no.dravivio.mgt.query_new;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.db.DBErrorException;
import no.dravivio.mgt.deploy.RelationDef;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.relation.InvalidRelationIdException;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationException;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationServiceDB;
import no.dravivio.mgt.relation.Role;

import org.apache.log4j.Category;

/**
 * Base class for relation loaders defined by a RelationDef.
 */
public abstract class AbstractRelationLoader implements RelationLoader {

    /**
     * Instance of the RelationDef for this relation
     */
    private RelationDef relationDef;


    /**
     * attribute managedResource
     */
    protected ManagedResource managedResource;
    /**
     * Holds the names of attributes whose value is "treeEffecting". It stays null until
     * setRelationDefinitions has run.
     */
    protected ArrayList treeEffectingAttributes;

    /**
     * Get a logger instance.
     */
    static Category cat = Category.getInstance("RelationSynchLoader");

    /**
     * Abstract method to be implemented by subclasses.
     *
     * @param queryPath
     *
     * @return MOIDList
     */
    public abstract MOIDList queryMBeans(QueryPath queryPath);


    /**
     * Sets the managedResource
     *
     * @param managedResource managedResource from our managedResource.
     */
    public void setManagedResource(ManagedResource managedResource) {
        this.managedResource = managedResource;
    }


    /**
     * Gets the managedResource
     *
     * @return managedResource returns the implemented managedResource.
     */
    protected ManagedResource getManagedResource() {
        return managedResource;
    }

    public AttributeList getAttributes() {
        return relationDef.getAttributeList();
    }



    /**
     * Set the relationDefs
     *
     * @param relationDef
     *
     * Inits the relation
     */
    public void setRelationDefinitions(RelationDef relationDef) {

        this.relationDef = relationDef;
        // The hook reads getAttributes, so relationDef must be assigned first.
        handleAttributesHook();
    }

    /**
     * Subclasses may override this to designate tree-effecting attributes differently.
     */
    protected void handleAttributesHook() {
        // Designate the treeeffecting attributes for this RelationLoader
        List allAttributes = getAttributes();
        treeEffectingAttributes = new ArrayList();

        Iterator iter = allAttributes.iterator();


        while (iter.hasNext()) {
            Attribute element = (Attribute) iter.next();
            if (element.getValue().equals("treeEffecting")) {
                treeEffectingAttributes.add(element.getName());
            }
        }

    }

    /**
     * Requires setRelationDefinitions to have been called, since the list is built there.
     */
    public boolean isTreeEffectingAttribute (String attribute) {
        return treeEffectingAttributes.contains(attribute);
    }

    /**
     * Gets the fromClass
     *
     * @return String
     */
    protected String getFromClass() {
        return relationDef.getFromClass();
    }


    /**
     * Gets the fromRole
     *
     * @return String
     */
    protected String getFromRole() {
        return relationDef.getFromRole();
    }

    /**
     * Gets the toRole
     *
     * @return String
     */
    protected String getToRole() {
        return relationDef.getToRole();
    }


    /**
     * Gets the toClass
     *
     * @return String
     */
    protected String getToClass() {
        return relationDef.getToClass();
    }

    /**
     * Gets the relationType
     *
     * @return String
     */
    protected String getRelationType() {
        return relationDef.getRelationType();
    }


    /**
     * Gets the children
     *
     * @return MOIDList
     */
    protected MOIDList getChildren(MOID topMoid) {
        MOIDList retval = new MOIDList();

        try {
            RelationResult[] results = managedResource.getRelationDB().
                getReferencedMBeans(getRelationType(), getFromRole(),
                                    topMoid, getToRole(), getToClass());

            if (results != null && results.length > 0) {
                for (int i = 0; i < results.length; i++) {
                    retval.add(results[i].getMOID());
                }
            }
        } catch (RelationNotFoundException rnfEx) {
            cat.error("Error when trying to load MOIDs!", rnfEx);
        }

        return retval;
    }

    /**
     * Creates a relation in the relation database.
     *
     * @param parent
     * @param child
     */
    protected void createRelation(MOID parent, MOID child) throws DBErrorException, InvalidRelationIdException {
        // The parent always fills the from role and the child the to role, matching the lookup in
        // getChildren.
        Role[] roleArray = new Role[2];
        roleArray[0] = new Role(getFromRole(), parent);
        roleArray[1] = new Role(getToRole(), child);

        managedResource.getRelationDB().addRelation(new Relation(createRelationId(parent, child), getRelationType(),
                  roleArray));
    }

    /**
     * Delete a relation from the relation database.
     *
     * @param parent
     * @param child
     * @throws MBeanException
     */
    protected void deleteRelation(MOID parent, MOID child) throws MBeanException, RelationException {

        try {
            // The id is rebuilt from the same parts as in createRelation, so the relation created
            // for this pair is the one removed. A missing relation is logged, not thrown.
            getManagedResource().getRelationDB().removeRelation(createRelationId(parent, child));
        } catch (RelationNotFoundException rnfEx) {
            cat.error("Error when trying to delete Relation!", rnfEx);
        }

    }

    /**
     * Joins parent object id, child object id and parent resource id with ':',
     * e.g. "12", "7" and "3" give "12:7:3".
     */
    protected String createRelationId(MOID parent, MOID child) {
        StringBuffer relIdBuff = new StringBuffer();

        relIdBuff.setLength(0);
        relIdBuff.append(parent.getObjectId().getId());
        relIdBuff.append(':');
        relIdBuff.append(child.getObjectId().getId());
        relIdBuff.append(':');
        relIdBuff.append(parent.getResourceId().getId());

        return relIdBuff.toString();
    }

    protected RID getRID() {
        return getManagedResource().getRID();
    }


    protected RelationServiceDB getRelationDB() {
        return getManagedResource().getRelationDB();
    }


}
