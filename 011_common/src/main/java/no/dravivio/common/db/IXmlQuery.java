package no.dravivio.common.db;

import no.dravivio.common.AxxIterator;

import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

/**
 * Query access to the storage.
 */
public interface IXmlQuery {

	/**
	 * Simply a guideline towards what is expected by the underlying storage. No implementations are
	 * responsible for honoring these.
	 */
	public static final String PREFIX_XPATH = "xpath:"; //$NON-NLS-1$
	/**
	 * Like PREFIX_XPATH, only a hint; the query methods below take the query string as given, and
	 * nothing in this interface requires either prefix.
	 */
	public static final String PREFIX_SQL = "sql:"; //$NON-NLS-1$

	/**
	 * The simplest form of calling is where we provide only the query.
	 * @param storageId String
	 * @param query String
	 * @return AxxIterator
	 * @throws XMLDBException
	 */
	public AxxIterator query(String storageId, String query) throws XMLDBException;


	/**
	 * Format the result as a String.
	 * @param storageId String
	 * @param query String
	 * @return String
	 */
	public String queryAsString(String storageId, String query) throws XMLDBException;

	/**
	 * Query with a resourceName specified.
	 * @param storageId String
	 * @param resourceName String
	 * @param query String
	 * @return AxxIterator
	 * @throws XMLDBException
	 */

	public AxxIterator queryResource(String storageId, String resourceName, String query) throws XMLDBException;


	/**
	 * See above. But converted to String
	 * @param storageId String
	 * @param resourceName String
	 * @param query String
	 * @return String
	 */
	public String queryResourceAsString(String storageId, String resourceName, String query) throws XMLDBException;

	/**
	 * Query returning an XML:DB ResourceSet.
	 * @param storageId String
	 * @param query String
	 * @return ResourceSet
	 * @throws XMLDBException
	 */
	public ResourceSet queryXmlDb(String storageId, String query) throws XMLDBException;


	/**
	 * See above...
	 * @param storageId String
	 * @param query String
	 * @return String
	 */
	public String queryXmlDbAsString(String storageId, String query) throws XMLDBException;


	/**
	 * Query with a resourceName specified, returning an XML:DB ResourceSet.
	 * @param storageId String
	 * @param resourceName String
	 * @param query String
	 * @return ResourceSet
	 * @throws XMLDBException
	 */

	public ResourceSet queryXmlDbResource(String storageId, String resourceName, String query) throws XMLDBException;

	/**
	 * See above. But as String
	 * @param storageId String
	 * @param resourceName String
	 * @param query String
	 * @return String
	 * @throws XMLDBException
	 */
	public String queryXmlDbResourceAsString(String storageId, String resourceName, String query) throws XMLDBException;
}
