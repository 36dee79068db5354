/*
 * Form node whose only behaviour is listing eight properties, among them file, callback and
 * onSave.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormNode;

public class Form extends AxxFormNode
{
    
    
    public String[] getAvailableProperties()
    {
        return new String[] { "title", "icon", "description", "help", "id", "file", "callback", "onSave" };
    }
}
