/*
 * Display-only form node offering icon, text and antialias properties; its fetch and commit both
 * return false without reading or writing the model.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;

public class EnumLabel extends AxxFormNode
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
        return new String[] { "icon", "text", "antialias" };
    }
}
