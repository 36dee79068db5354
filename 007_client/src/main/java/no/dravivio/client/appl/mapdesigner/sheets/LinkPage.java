package no.dravivio.client.appl.mapdesigner.sheets;

import javax.swing.JLabel;
import javax.swing.JTextField;

import com.loox.jloox.LxAbstractLink;
import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.map.MapLink;

/**
 * A link: the objects it joins and (for a map link) its type.
 */
public class LinkPage extends SheetPage {
    private static final long serialVersionUID = 1L;

    private final JLabel start = new JLabel();
    private final JLabel end = new JLabel();
    private final JTextField type = new JTextField(5);

    public LinkPage() {
        addRow("From:", start);
        addRow("To:", end);
        addRow("Type:", type);
        endRows();
    }

    private static String nameOf(LxComponent c) {
        return c == null ? "(none)" : c.getName() != null ? c.getName() : c.getClass().getSimpleName();
    }

    public void updateGUI(Object o) {
        if (!(o instanceof LxAbstractLink)) {
            return;
        }
        LxAbstractLink link = (LxAbstractLink) o;
        filling = true;
        start.setText(nameOf(link.getStartComponent()));
        end.setText(nameOf(link.getEndComponent()));
        type.setText(link instanceof MapLink ? Integer.toString(((MapLink) link).getType()) : "");
        type.setEnabled(link instanceof MapLink);
        filling = false;
    }

    public void apply(LxComponent comp) {
        if (comp instanceof MapLink) {
            MapLink link = (MapLink) comp;
            int t = (int) number(type, link.getType());
            if (t != link.getType()) {
                link.setType(t);
            }
        }
    }
}
