/*
 * Container node that tags itself "group" when constructed and offers only a title property.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormNode;

public class Group extends AxxFormNode
{

    public Group()
    {
        setTag("group");
    }
    
    public String[] getAvailableProperties()
    {
        return new String[] { "title" };
    }
}
