package no.dravivio.client.gui.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.Logger;

/**
 * A named store of actions keyed by their id. A command runs with a fresh parameter object of
 * the action, filled from the parsed command-string parameters.
 */
public class CommandContainer implements ICommandStore
{
    private static Logger log = Logger.getLogger(CommandContainer.class);

    private String name;
    private Map commands = new LinkedHashMap();

    public CommandContainer(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Adds an action under its id; an action with the same id is replaced.
     */
    public void add(AxxAction action)
    {
        commands.put(action.getId(), action);
    }

    public ICommand getCommand(String id)
    {
        return (ICommand) commands.get(id);
    }

    /**
     * The commands in the order they were added.
     */
    public List getCommandList()
    {
        return new ArrayList(commands.values());
    }

    /**
     * Builds the parameters of the command named by the rest of the id, or null when the command
     * is unknown or takes no parameters.
     */
    private AxxParam buildParams(ICommand cmd, Map params)
    {
        AxxParam param = cmd.getParamData();
        if (param != null)
        {
            param.setParams(params);
        }
        return param;
    }

    public AxxResult execute(CommandID id, Map params)
    {
        ICommand cmd = getCommand(id.toString());
        if (cmd == null)
        {
            log.warn("No command '" + id + "' in " + name);
            return ICommand.INVALID_ID;
        }
        try
        {
            AxxParam param = buildParams(cmd, params);
            if (!cmd.isAuthorized(param))
            {
                return AxxResult.error("Not authorized to run " + name + "." + id);
            }
            AxxResult result = cmd.execute(param);
            return result != null ? result : AxxResult.OK;
        }
        catch (Exception e)
        {
            log.error("Command " + name + "." + id + " failed", e);
            return AxxResult.error(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    public boolean isAuthorized(CommandID id, Map params)
    {
        ICommand cmd = getCommand(id.toString());
        if (cmd == null)
        {
            return false;
        }
        return cmd.isAuthorized(buildParams(cmd, params));
    }

    public AxxParam getParamData(CommandID id)
    {
        ICommand cmd = getCommand(id.toString());
        return cmd != null ? cmd.getParamData() : null;
    }
}
