package no.dravivio.mgt;

/**
 * Tells which management operations serve the MBeans of a resource.
 */
public interface ResourceLocator {

    ManagementOperations getResource(RID rid);
}
