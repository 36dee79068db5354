/*
 * Plain form node offering icon, text and antialias properties; everything else comes from the
 * base class.
 */
package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormNode;

public class Label extends AxxFormNode
{

    public String[] getAvailableProperties()
    {
        return new String[] { "icon", "text", "antialias" };
    }
}
