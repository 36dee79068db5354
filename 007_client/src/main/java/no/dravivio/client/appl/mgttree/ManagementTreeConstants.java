package no.dravivio.client.appl.mgttree;

/**
 * Constants shared by the management tree window and its commands.
 */
public interface ManagementTreeConstants {
    /** Name of the application context of the management tree. */
    String APPLICATION_ID = "ManagementTree";
}
