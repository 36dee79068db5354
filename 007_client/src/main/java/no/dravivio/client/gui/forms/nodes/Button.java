package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.util.GUIUtil2;

/**
 * Button whose command is checked for authorization each time the form is fetched.
 */
public class Button extends AxxFormNode
{

    @Override
    public boolean fetch(AxxFormModel model) throws Exception
    {
        String command = (String)getProperty("command");
        if(command != null)
        {
            // Context placeholders are resolved first, so the check sees the concrete command.
            String tmpcmd = CommandManager.resolveContext(command, model);
            boolean isAuthorized = GUIUtil2.isAuthorized(tmpcmd);
            if(!isAuthorized)
            {
                // This only ever disables the button; an authorized fetch does not set enabled
                // back to true.
                setProperty("enabled", Boolean.FALSE.toString());
            }
        }
        return super.fetch(model);
    }
    
    @Override
    public String[] getAvailableProperties()
    {
        return new String[] { "title", "icon", "command" };
    }
    
}
