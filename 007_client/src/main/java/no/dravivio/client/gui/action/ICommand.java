package no.dravivio.client.gui.action;

/**
 * A command that a command store runs by id with parameters parsed from a command string.
 */
public interface ICommand
{
    AxxResult OK = AxxResult.OK;
    AxxResult ERROR = AxxResult.error("Command failed");
    /** Returned when no command matches the id. */
    AxxResult INVALID_ID = AxxResult.error("No such command");

    String getId();

    /**
     * A fresh parameter object for this command, or null when it takes no parameters.
     */
    AxxParam getParamData();

    boolean isAuthorized(AxxParam param);

    AxxResult execute(AxxParam param);
}
