package no.dravivio.client.gui;

import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;

import no.dravivio.common.resource.ResourceService;

/**
 * Status bar item telling whether a filter is set: a filter icon, with the filter's entries as
 * tooltip; empty when there is no filter.
 */
public class FilterIndicator extends JLabel
{
    public void setFilter(Map filter)
    {
        if (filter == null || filter.isEmpty())
        {
            setIcon(null);
            setText("");
            setToolTipText(null);
            return;
        }
        setIcon(ResourceService.getInstance().getImage("tiny/Filter.gif"));
        setText(AxxLabel.translate("$FILTERED"));
        StringBuffer sb = new StringBuffer("<html>");
        for (Iterator i = filter.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            sb.append(e.getKey()).append(": ").append(e.getValue());
            if (i.hasNext())
            {
                sb.append("<br>");
            }
        }
        setToolTipText(sb.append("</html>").toString());
    }
}
