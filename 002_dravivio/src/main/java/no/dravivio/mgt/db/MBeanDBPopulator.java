package no.dravivio.mgt.db;

/**
 * This interface controlls the population of an MBeanContainerDB implementation.
 */
public interface MBeanDBPopulator{

  /**
   * Loads information into an MBeanContainerDB.
   * 
   *
   * @throws DBErrorException On any errors reading, parsing, or storing information.
   *
   * @see MBeanFactory
   * @see MBeanContainerDB 
   */
	public void initDB() throws DBErrorException;
}
