/*
 * Form node tagged "buttonparagraph" from construction that offers only a "title" property; its
 * commit always returns false and fetch comes from the base class.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;

public class ButtonParagraph extends AxxFormNode
{

    public ButtonParagraph()
    {
    	setTag("buttonparagraph");
    }
    
    @Override
    public boolean commit(AxxFormModel model) throws Exception
    {
        return false;
    }
    
    public String[] getAvailableProperties()
    {
        return new String[] { "title" };
    }
}
