/*
 * Form node whose commit always returns false; fetch and the list of available properties come
 * from the base class.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;

public class ChoiceParagraph extends AxxFormNode
{
    
    public boolean commit(AxxFormModel model) throws Exception
    {
        return false;
    }
    
    public String[] getAvailableProperties()
    {
        return super.getAvailableProperties();
    }
}
