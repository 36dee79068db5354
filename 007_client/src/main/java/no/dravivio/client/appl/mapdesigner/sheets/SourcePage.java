package no.dravivio.client.appl.mapdesigner.sheets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.map.MapObject;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * The data source of a map object: the event it subscribes to (alarms, attribute changes,
 * availability, protection), the managed object (class, object id, resource id; %..%
 * variables are resolved against the map's managed object), the attribute and the alarm
 * aggregation.
 */
public class SourcePage extends SheetPage {
    private static final long serialVersionUID = 1L;

    private final JCheckBox enabled = new JCheckBox("Subscribe to data changes");
    private final JComboBox type = new JComboBox(MapObject.DataEvent.TYPES);
    private final JTextField className = new JTextField(25);
    private final JTextField oid = new JTextField(25);
    private final JTextField rid = new JTextField(25);
    private final JTextField attribute = new JTextField(25);
    private final JComboBox aggregation = new JComboBox(MapObject.DataEvent.AGGREGATIONS);

    public SourcePage() {
        addRow("", enabled);
        addRow("Event type:", type);
        addRow("Class:", className);
        addRow("Object id:", oid);
        addRow("Resource id:", rid);
        addRow("Attribute:", attribute);
        addRow("Aggregation:", aggregation);
        endRows();
    }

    public void updateGUI(Object o) {
        MapObject object = objectOf((LxComponent) o);
        MapObject.DataEvent e = object != null ? object.getDataEvent() : null;
        MOID source = e != null ? e.getSource() : null;
        filling = true;
        enabled.setSelected(e != null && e.isEnabled());
        type.setSelectedItem(e != null ? e.getType() : "NONE");
        className.setText(source != null ? text(source.getClassname()) : "");
        oid.setText(source != null ? text(source.getObjectId()) : "");
        rid.setText(source != null ? text(source.getResourceId()) : "");
        attribute.setText(e != null ? text(e.getAttribute()) : "");
        aggregation.setSelectedItem(e != null ? e.getAggregation() : "OBJECT");
        filling = false;
    }

    /** The managed object of the fields, or null when no class is given. */
    public MOID getDataSource() {
        String cls = value(className);
        if (cls == null) {
            return null;
        }
        return new MOID(cls, text(value(oid)), new RID(text(value(rid))));
    }

    /** True when the component has no map object yet but a data source is given. */
    public boolean isCustomEdited(LxComponent comp) {
        return objectOf(comp) == null && (enabled.isSelected() || value(className) != null);
    }

    public void apply(LxComponent comp) {
        MapObject object = objectOf(comp);
        if (object == null) {
            return;
        }
        MapObject.DataEvent e = object.getDataEvent();
        e.setEnabled(enabled.isSelected());
        e.setType((String) type.getSelectedItem());
        e.setSource(getDataSource());
        e.setAttribute(value(attribute));
        e.setAggregation((String) aggregation.getSelectedItem());
    }
}
