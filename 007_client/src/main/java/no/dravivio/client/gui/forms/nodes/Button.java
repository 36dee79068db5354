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
    /**
     * True while the button is disabled by a fetch whose command was not authorized.
     */
    private boolean disabledByAuthorization;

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
                // Disables the button; an authorized fetch sets enabled back to true, unless
                // the button was disabled by the form itself.
                if(!Boolean.FALSE.toString().equals(getProperty("enabled")))
                {
                    disabledByAuthorization = true;
                }
                setProperty("enabled", Boolean.FALSE.toString());
            }
            else if(disabledByAuthorization)
            {
                setProperty("enabled", Boolean.TRUE.toString());
                disabledByAuthorization = false;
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
