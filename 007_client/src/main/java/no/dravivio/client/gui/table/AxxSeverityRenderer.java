package no.dravivio.client.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

import no.dravivio.bs.BSLookup;
import no.dravivio.common.Logger;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;
import no.dravivio.mgt.notification.Severity;

/**
 * Draws a severity with the background of the standard alarm colouring: the colours of the
 * server function "Standard Alarm Coloring", else red, orange, yellow, cyan, green and white for
 * critical, major, minor, warning, cleared and indeterminate.
 */
public class AxxSeverityRenderer extends AxxTableRenderer {

    private static final long serialVersionUID = 1L;

    private static Map colors;

    private static synchronized Map getColors() {
        if (colors == null) {
            Map map = null;
            boolean asked = false;
            BaseService handler = ServiceLocator.getInstance().lookup("ClientNotificationHandler", false);
            try {
                // before a log on (AXXTMN's Show log) there is no server to ask: BSLookup would wait for one
                if (handler != null && handler.isReady()) {
                    asked = true;
                    FunctionFactoryMBean ffm = (FunctionFactoryMBean) BSLookup.getFunctionFactoryMBean();
                    map = ffm.getFunctionMap("Standard Alarm Coloring");
                }
            } catch (Throwable t) {
                Logger.getLogger().debug("Standard alarm colours not available, using defaults", t);
            }
            if (map == null || map.isEmpty()) {
                map = new HashMap();
                map.put(Severity.SEVERITY_CRITICAL, Color.red);
                map.put(Severity.SEVERITY_MAJOR, Color.orange);
                map.put(Severity.SEVERITY_MINOR, Color.yellow);
                map.put(Severity.SEVERITY_WARNING, Color.cyan);
                map.put(Severity.SEVERITY_CLEARED, Color.green);
                map.put(Severity.SEVERITY_INDETERMINATE, Color.white);
            }
            if (!asked) {
                return map;
            }
            colors = map;
        }
        return colors;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value != null && !isSelected) {
            Object c = getColors().get(value);
            if (c instanceof Color) {
                setBackground((Color) c);
                setForeground(Color.black);
            }
        }
        return this;
    }
}
