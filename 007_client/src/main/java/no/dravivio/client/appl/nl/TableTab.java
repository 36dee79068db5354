package no.dravivio.client.appl.nl;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;

/**
 * A fixed page of a notification window (current alarms, alarm or event trace, a history): its
 * notification container, the filter settings of its filter toolbar, its window title and the
 * column layout of the shared table while the page is shown. The column layout is kept by the
 * table manager under "Alarms-" and the page's configuration name; the page's row limit is read
 * from the window configuration, under "&lt;configName&gt;.maxrows".
 */
public class TableTab implements ICleanUp {
    /** Prefix of the table configuration ids of the pages. */
    public static final String CONFIG_PREFIX = "Alarms-";
    /** Row limit of a page whose configuration gives none. */
    public static final int DEFAULT_MAX_ROWS = 1000;

    private final String name;
    private final String configName;
    private final int notificationType;
    private final NotificationContainer container;
    private Env filterData;
    private String lastSelectedFilter;
    private String windowTitle;
    private int maxRows = DEFAULT_MAX_ROWS;

    /**
     * @param name the page name shown
     * @param configName the name its settings are kept under
     * @param notificationType the type of its notifications (7 alarms, 9 events, 5 protection
     *            switches)
     */
    public TableTab(String name, String configName, int notificationType) {
        this.name = name;
        this.configName = configName;
        this.notificationType = notificationType;
        this.container = new NotificationContainer(configName);
    }

    /**
     * The label of a notification type: "Alarm", "Event" or "Protection Switch".
     */
    public static String getNotificationTypeLabel(int notificationType) {
        switch (notificationType) {
            case AlarmNotification.TYPE_ID: return "Alarm";
            case EventNotification.TYPE_ID: return "Event";
            case ProtectionSwitchNotification.TYPE_ID: return "Protection Switch";
            default: return "Notification";
        }
    }

    public String getName() {
        return name;
    }

    public String getConfigName() {
        return configName;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public NotificationContainer getContainer() {
        return container;
    }

    /**
     * Reads the page's row limit from the window configuration (may be null) and gives it to the
     * container.
     */
    public void initConfig(Env config) {
        if (config != null) {
            maxRows = config.getInt(configName + ".maxrows", maxRows);
        }
        container.setMaxAlarms(maxRows);
    }

    public int getMaxRows() {
        return maxRows;
    }

    public Env getFilterData() {
        return filterData;
    }

    public void setFilterData(Env filterData) {
        this.filterData = filterData;
    }

    public String getLastSelectedFilter() {
        return lastSelectedFilter;
    }

    public void setLastSelectedFilter(String filter) {
        lastSelectedFilter = filter;
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    public void setWindowTitle(String title) {
        windowTitle = title;
    }

    private String getTableConfigId() {
        return CONFIG_PREFIX + configName;
    }

    /**
     * Shows the page's notifications in the table, with the page's column layout.
     */
    public void set(AxxTable table) {
        TableModel model = container.getModel();
        table.setModel(model);
        TableManager tm = TableManager.getInstance();
        if (tm != null) {
            List<String> columns = new ArrayList<String>();
            for (int i = 0; i < model.getColumnCount(); i++) {
                columns.add(model.getColumnName(i));
            }
            tm.readTableSettings(getTableConfigId(), columns, table, true);
        }
    }

    /**
     * Keeps the column layout the table has now for the page.
     */
    public void update(AxxTable table) {
        TableManager tm = TableManager.getInstance();
        if (tm != null) {
            tm.storeTableSettings(getTableConfigId(), table, true);
        }
    }

    /** Ends the page's container. */
    public void cleanUp() {
        container.cleanUp();
    }

    public String toString() {
        return name;
    }
}
