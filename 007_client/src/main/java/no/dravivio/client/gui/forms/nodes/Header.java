/*
 * Form node whose only behaviour is offering a single title property.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormNode;

public class Header extends AxxFormNode
{
    
    
    public String[] getAvailableProperties()
    {
        return new String[] { "title" };
    }
}
