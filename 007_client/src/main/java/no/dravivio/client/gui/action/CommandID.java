package no.dravivio.client.gui.action;

/**
 * A dotted command id such as "Viewer.Open". Each store takes its own part off the front with
 * {@link #removeFirst()} and hands on the rest.
 */
public class CommandID
{
    private String id;

    public CommandID(String id)
    {
        this.id = id == null ? "" : id.trim();
    }

    /**
     * Removes and returns the part before the first dot; without a dot the whole id is returned
     * and the id becomes empty. "Test.Open" gives "Test" and leaves "Open".
     */
    public String removeFirst()
    {
        String first;
        int idx = id.indexOf('.');
        if (idx == -1)
        {
            first = id;
            id = "";
        }
        else
        {
            first = id.substring(0, idx);
            id = id.substring(idx + 1);
        }
        return first;
    }

    public String toString()
    {
        return id;
    }
}
