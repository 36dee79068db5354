package no.dravivio.client.gui.action;

import java.util.Map;

/**
 * A named store of commands. The first part of a command id names the store; the rest is handed
 * to the store.
 */
public interface ICommandStore
{
    String getName();

    AxxResult execute(CommandID id, Map params);

    boolean isAuthorized(CommandID id, Map params);

    AxxParam getParamData(CommandID id);
}
