package no.dravivio.mgt;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.query.QueryPath;

/**
 * The operations on MBeans, each addressed by a MOID: get and set attributes, create, delete,
 * invoke operations, query and run batches.
 */
public interface ManagementOperations {

    /**
     * The kinds of operation, for authorization checks.
     */
    enum OperationType {
        GET, SET, INVOKE, CREATE, DELETE
    }

    Object getAttribute(MOID moid, String attribute) throws MBeanException;

    AttributeList getAttributes(MOID moid, String[] attributes) throws MBeanException;

    void setAttribute(MOID moid, Attribute attribute) throws MBeanException;

    void setAttributes(MOID moid, AttributeList attributes) throws MBeanException;

    /**
     * Creates an MBean.
     *
     * @param moid the MOID of the new MBean; without object id one is made
     * @param params the arguments of its constructor, or null
     * @param signature the class names of the constructor parameters, or null
     * @return the MOID of the new MBean
     */
    MOID create(MOID moid, Object[] params, String[] signature) throws MBeanException;

    void delete(MOID moid);

    /**
     * Invokes an operation of an MBean.
     *
     * @param signature the class names of the parameters
     */
    Object invoke(MOID moid, String method, Object[] args, String[] signature) throws MBeanException;

    /**
     * The MBeans matching a query path.
     */
    MOIDList queryMBeans(QueryPath path);

    /**
     * The MBeans matching a MOID; null parts match anything.
     */
    MOIDList queryMBeans(MOID moid);

    AxxIterator queryMBeans(MOID moid, QueryExp exp);

    String getEquipmentType(RID rid);

    /**
     * Runs the operations of a batch; see {@link Batch#getOperationMode()}.
     */
    void executeBatch(Batch batch);
}
