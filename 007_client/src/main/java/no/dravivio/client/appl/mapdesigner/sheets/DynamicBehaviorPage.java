package no.dravivio.client.appl.mapdesigner.sheets;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.map.ColorBehavior;
import no.dravivio.client.gui.map.IBehavior;
import no.dravivio.client.gui.map.MapObject;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;

/**
 * What a map object does when its data source reports a change: nothing, or color its line or
 * its fill by a coloring function.
 */
public class DynamicBehaviorPage extends SheetPage {
    private static final long serialVersionUID = 1L;

    private static final String NONE = "None";

    private final JComboBox behavior = new JComboBox(new String[] {NONE, ColorBehavior.FOREGROUND,
        ColorBehavior.BACKGROUND});
    private final JTextField scheme = new JTextField(FunctionFactoryMBean.FUNCTION_STANDARD_ALARM_COLOR, 25);

    public DynamicBehaviorPage() {
        addRow("Behavior:", behavior);
        addRow("Coloring function:", scheme);
        endRows();
    }

    public void updateGUI(Object o) {
        MapObject object = objectOf((LxComponent) o);
        IBehavior b = object != null ? object.getBehavior() : null;
        filling = true;
        behavior.setSelectedItem(b != null ? b.getName() : NONE);
        scheme.setText(b instanceof ColorBehavior ? ((ColorBehavior) b).getScheme()
                : FunctionFactoryMBean.FUNCTION_STANDARD_ALARM_COLOR);
        filling = false;
    }

    /** True when the component has no map object yet but a behavior is chosen. */
    public boolean isCustomEdited(LxComponent comp) {
        return objectOf(comp) == null && !NONE.equals(behavior.getSelectedItem());
    }

    public void apply(LxComponent comp) {
        MapObject object = objectOf(comp);
        if (object == null) {
            return;
        }
        String name = (String) behavior.getSelectedItem();
        object.setBehavior(NONE.equals(name) ? null : new ColorBehavior(name, value(scheme)));
    }
}
