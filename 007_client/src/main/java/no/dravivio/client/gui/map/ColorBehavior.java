package no.dravivio.client.gui.map;

import java.awt.Color;

import com.loox.jloox.LxAbstractGroup;
import com.loox.jloox.LxAbstractTextArea;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxElement;

import no.dravivio.common.Logger;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.funcfac.CompositeColor;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;

/**
 * Colors a map object by the reported value, through a coloring function of the function
 * factory (such as "Standard Alarm Coloring"). Behaviors whose name has "foreground" in it color
 * the line (the text of a text); the others color the fill (through {@link IAlarmObject} where
 * the component is one).
 */
public class ColorBehavior implements IBehavior {
    public static final String FOREGROUND = "Change foreground color";
    public static final String BACKGROUND = "Change background color";

    private final String name;
    private final String scheme;

    /**
     * @param name the behavior's name, such as "Change foreground color"
     * @param scheme the coloring function, such as "Standard Alarm Coloring"
     */
    public ColorBehavior(String name, String scheme) {
        this.name = name;
        this.scheme = scheme;
    }

    public String getName() {
        return name;
    }

    public String getScheme() {
        return scheme;
    }

    public boolean isForeground() {
        return name != null && name.toLowerCase().indexOf("foreground") != -1;
    }

    public void handleChange(DynamicMapEvent event) {
        MapObject object = event.getObject();
        LxComponent comp = object.getComponent();
        if (comp == null) {
            return;
        }
        Object value = event.getReport().getValue();
        Object result;
        try {
            FunctionFactoryMBean fac = (FunctionFactoryMBean) IMLookup.getFunctionFactoryMBean();
            result = fac.getValue(scheme, value);
        } catch (Exception e) {
            Logger.getLogger().error("Unable to color map object " + object.getName() + " by " + scheme, e);
            return;
        }
        Color color = null;
        if (result instanceof CompositeColor) {
            CompositeColor cc = (CompositeColor) result;
            color = isForeground() ? cc.getForegroundColor() : cc.getBackgroundColor();
        } else if (result instanceof Color) {
            color = (Color) result;
        }
        apply(comp, object.getMOID(), color);
    }

    private void apply(LxComponent comp, MOID moid, Color color) {
        if (isForeground()) {
            if (comp instanceof LxAbstractTextArea) {
                ((LxAbstractTextArea) comp).setTextColor(color != null ? color : Color.black);
            } else if (comp instanceof LxElement) {
                ((LxElement) comp).setLineColor(color != null ? color : Color.black);
            } else if (comp instanceof LxAbstractGroup) {
                ((LxAbstractGroup) comp).setLineColor(color != null ? color : Color.black);
            }
        } else if (comp instanceof IAlarmObject) {
            ((IAlarmObject) comp).setAlarmColor(moid, color);
        } else if (comp instanceof LxElement) {
            ((LxElement) comp).setPaint(color);
        } else if (comp instanceof LxAbstractGroup) {
            ((LxAbstractGroup) comp).setPaint(color);
        }
    }
}
