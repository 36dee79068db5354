/*
 * Form link whose fetch and commit return true only when no "id" property is set, so a link with
 * an id returns false from both without reading the model.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;

public class Hyperlink extends AxxFormNode
{

    public boolean fetch(AxxFormModel model) throws Exception
    {
        return getProperty("id")==null;
    }
    
    
    
    
    public boolean commit(AxxFormModel model) throws Exception
    {
        return getProperty("id")==null;
    }
    

    public String[] getAvailableProperties()
    {
        return new String[] { "icon", "text", "command" };
    }
}
