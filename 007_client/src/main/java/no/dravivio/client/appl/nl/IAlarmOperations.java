package no.dravivio.client.appl.nl;

/**
 * What the commands of the notification list do with the selected notifications of the page
 * shown.
 */
public interface IAlarmOperations {
    /** Marks the selected alarms acknowledged; returns how many were. */
    int ack();

    /** Puts a comment on the selected alarms; returns how many got it. */
    int comment(String text);

    /** Removes the selected alarms that are not clearable (they never clear themselves). */
    int remove();

    /** Empties the page shown (a trace page). */
    void clear();

    /** Selects the notification with the id on the page shown; false when there is none. */
    boolean select(long id);
}
