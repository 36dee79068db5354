/*
 * Declares what one managed resource offers: startup and shutdown with shutdown listeners,
 * attribute reads and writes on a MOID, single and bulk row changes tagged with a rollbackId,
 * iteration, creation, deletion and invocation on classes, feature lists, MBean queries, and
 * access to its container, databases and notification handler. init takes the Properties and
 * MBeanContainer the resource works with.
 */
package no.dravivio.mgt;

import java.util.List;
import java.util.Properties;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.mgt.db.MBeanContainerDB;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.relation.RelationServiceDB;

public interface ManagedResource {
	ConstraintRepositoryImpl getConstraintRepository();
	String getEquipmentType();
	String getEquipmentTypeVersion();
	String getUserLabel();
	void setUserLabel(String s);
	void startup();	
	void shutdown(boolean rollback);
	void addShutdownListener(ShutdownListener l);
	void removeShutdownListener(ShutdownListener l);
	/**
	 * Each attribute accessor has an overload with a rawAccess flag; only the reads declare
	 * SystemException, while the writes declare no checked exception.
	 */
	Object getAttribute(MOID moid, String attributeName) throws SystemException;
	Object getAttribute(MOID moid,String attributeName, boolean rawAccess) throws SystemException; 
	void setAttribute(MOID moid, String attributeName, Object attributeValue); 

	AttributeList getAttributes(MOID moid,String attributeNames[]) throws SystemException;
	AttributeList getAttributes(MOID moid,String attributeNames[], boolean rawAccess) throws SystemException;
	void setAttributes(MOID moid,AttributeList attributes);
	
	/**
	 * The single-row forms return a MOID or nothing, while the bulk forms addRows, deleteRows and
	 * editRows return an AxxIterator; editRows alone takes no rollbackId.
	 */
	MOID addRow(MOID moid, AttributeList attributes,String rollbackId) throws AttributeNotFoundException, InvalidAttributeValueException;
	AxxIterator addRows(MOID moid, List<AttributeList> rows,String rollbackId) throws AttributeNotFoundException, InvalidAttributeValueException;
	void deleteRow(MOID moid, String rollbackId) throws InstanceNotFoundException;
	AxxIterator deleteRows(MOIDList rows, String rollbackId) throws InstanceNotFoundException;
	
	AxxIterator editRows(MoAttributeList[] objs);
	int getMultipleOperationsSize();
	
	AxxIterator getIterator(String classname,String context,IWhere where,String[] attrnames);
	MOID create(String classname,String context,AttributeList attrs);
	void delete(MOID moid);
	Object invoke(MOID moid,String functionname, AttributeList params);
	RID getRID();
	boolean isConnected();	
	FeatureList getFeatures(boolean onlyEnabled);
	void addFeature(Feature feature);
	void setFeatureEnabled(String category,boolean value);
	/**
	 * queryMBeans has three overloads: by QueryPath or by a MOID query both give a MOIDList, and
	 * the deprecated form taking a MOID and a QueryExp gives an AxxIterator.
	 */
	MOIDList queryMBeans(QueryPath qp);
	void init(Properties props,MBeanContainer container);
	Properties getProperties(); 
	MOIDList queryMBeans(MOID queryExp);
	MBeanContainer getMBeanContainer();	
	MBeanContainerDB getContainerDB();
	RelationServiceDB getRelationDB();
	NotificationHandler getNotificationHandler();
	ManagedResource getResourceImpl();
	void executeBatch(Batch b);
	String[] getMappedAttributes(MOID moid,String[] attributes);
	long getDelayAfterSet(MOID moid);	
	@Deprecated AxxIterator queryMBeans(MOID moid, QueryExp query);
	boolean exists(MOID mb);	
	
}
