package no.dravivio.mgt.db;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.QueryExp;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * MBean objects can be queried. The query may have a the classname
 * part set. This is not needed, but a smart implemetation may take advantage
 * of this. The moid can have an objectid part. This may be usefull
 * when checking if an object exists. By empty MOID we mean an MOID that has classname 
 * and objectId part both == null. A null moid should be treated as an empty.
 */
public interface QueryHandler extends NotificationListener  {

	/**
	 * Perform query.
	 * @param moid The object to apply the query on, and/or class return type.
	 * @param query The query or null if no query.
	 */
	public MOIDList query(MOID moid, QueryExp query);

}
