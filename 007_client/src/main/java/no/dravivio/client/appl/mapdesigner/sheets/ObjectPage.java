package no.dravivio.client.appl.mapdesigner.sheets;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapObject;
import no.dravivio.mgt.MOID;

/**
 * The general properties of a map component: its name and, as a map object, its hyperlink,
 * tool tip, feature, managed object and whether links are drawn to it dynamically. A component
 * becomes a map object when one of these is given.
 */
public class ObjectPage extends SheetPage {
    private static final long serialVersionUID = 1L;

    private final ApplicationContext appContext;
    private final JTextField name = new JTextField(25);
    private final JTextField hyperlink = new JTextField(25);
    private final JTextField tooltip = new JTextField(25);
    private final JTextField feature = new JTextField(25);
    private final JTextField moid = new JTextField(25);
    private final JCheckBox dynamicLinks = new JCheckBox("Draw topology links to this object");

    public ObjectPage(ApplicationContext appContext) {
        this.appContext = appContext;
        addRow("Name:", name);
        addRow("Hyperlink:", hyperlink);
        addRow("Tool tip:", tooltip);
        addRow("Feature:", feature);
        addRow("Managed object:", moid);
        addRow("", dynamicLinks);
        endRows();
    }

    public void updateGUI(Object o) {
        LxComponent comp = (LxComponent) o;
        MapObject object = objectOf(comp);
        filling = true;
        name.setText(text(object != null ? object.getName() : comp.getName()));
        hyperlink.setText(object != null ? text(object.getHyperlink()) : "");
        tooltip.setText(object != null ? text(object.getTooltip()) : "");
        feature.setText(object != null ? text(object.getFeature()) : "");
        moid.setText(object != null ? text(object.getMOID()) : "");
        dynamicLinks.setSelected(object != null && object.isDynamicLinksEnabled());
        filling = false;
    }

    /** True when the component has no map object yet but this page gives it one's properties. */
    public boolean isCustomEdited(LxComponent comp) {
        return objectOf(comp) == null && (value(hyperlink) != null || value(tooltip) != null
                || value(feature) != null || value(moid) != null || dynamicLinks.isSelected());
    }

    /** Makes the component a map object (named uniquely when it has no name). */
    public void createMapObject(LxComponent comp) {
        AxxMap map = mapOf(comp);
        if (map == null || map.getModel().get(comp) != null) {
            return;
        }
        if (comp.getName() == null) {
            comp.setName(map.getUniqueName(comp, value(name) != null ? value(name) : "object"));
        }
        map.getModel().add(new MapObject(comp));
    }

    /**
     * Sets the name (false when another object has it) and the map object's properties.
     */
    public boolean apply(LxComponent comp) {
        AxxMap map = mapOf(comp);
        String n = value(name);
        if (map != null && n != null && !n.equals(comp.getName()) && !map.setUniqueName(comp, n)) {
            return false;
        }
        MapObject object = objectOf(comp);
        if (object != null) {
            object.setHyperlink(value(hyperlink));
            object.setTooltip(value(tooltip));
            object.setFeature(value(feature));
            String m = value(moid);
            object.setMOID(m != null && MOID.isMOID(m) ? MOID.createMOID(m) : null);
            object.setDynamicLinksEnabled(dynamicLinks.isSelected());
        }
        return true;
    }
}
