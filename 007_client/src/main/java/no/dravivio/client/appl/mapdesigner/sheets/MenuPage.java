package no.dravivio.client.appl.mapdesigner.sheets;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.map.MapObject;

/**
 * The popup menu of a map object: a menu resource id, or the menu of its managed object's
 * class.
 */
public class MenuPage extends SheetPage {
    private static final long serialVersionUID = 1L;

    private final JCheckBox classMenu = new JCheckBox("Menu of the managed object's class");
    private final JTextField menu = new JTextField(25);

    public MenuPage() {
        addRow("", classMenu);
        addRow("Menu id:", menu);
        endRows();
    }

    public void updateGUI(Object o) {
        MapObject object = objectOf((LxComponent) o);
        String m = object != null ? object.getMenu() : null;
        filling = true;
        classMenu.setSelected(MapObject.DEFAULT_MENU.equals(m));
        menu.setText(MapObject.DEFAULT_MENU.equals(m) ? "" : text(m));
        filling = false;
    }

    private String getMenu() {
        return classMenu.isSelected() ? MapObject.DEFAULT_MENU : value(menu);
    }

    /** True when the component has no map object yet but a menu is given. */
    public boolean isCustomEdited(LxComponent comp) {
        return objectOf(comp) == null && getMenu() != null;
    }

    public void apply(LxComponent comp) {
        MapObject object = objectOf(comp);
        if (object != null) {
            object.setMenu(getMenu());
        }
    }
}
