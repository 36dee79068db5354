package no.dravivio.client.appl.devtools;

/**
 * Application context of a developer tool (e.g. the Cache Inspector): a tool opened from the
 * desktop that tells its name and what it is for.
 */
public interface IDevToolContext {

    /**
     * @return the name of the tool as shown to the user
     */
    String getApplicationName();

    /**
     * @return a short description of what the tool does
     */
    String getApplicationDescription();
}
