/*
 * Form node offering only an "id" property; its fetch and commit both return false without reading
 * the model or changing any node state.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;

public class Choice extends AxxFormNode
{


    public boolean fetch(AxxFormModel model) throws Exception
    {
        return false;
    }
    
    public boolean commit(AxxFormModel model) throws Exception
    {
        return false;
    }
    
    public String[] getAvailableProperties()
    {
        return new String[] { "id" };
    }
}
