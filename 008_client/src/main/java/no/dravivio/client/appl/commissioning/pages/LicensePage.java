/*
 * Shows the install state of licensed features for a network element as a table page in a wizard.
 * getComponent builds the table over a LicenseTableModel keyed "LICENSE", with special rendering
 * and editing for License cells, and starts a worker OpThread. On the first showing,
 * pageWillBecomeVisible restores saved column settings, sets per-column constraints and queues the
 * model fetch on that worker. pageWillBecomeInvisible saves the column settings again, and cleanUp
 * ends the worker. getComponent must run before the visibility callbacks, because it creates
 * table, model and opThread.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JPanel;

import no.dravivio.bs.com.License;
import no.dravivio.client.appl.commissioning.pages.license.LicenseEditor;
import no.dravivio.client.appl.commissioning.pages.license.LicenseRenderer;
import no.dravivio.client.appl.commissioning.pages.license.LicenseTableModel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;

public class LicensePage
        extends WorkflowPage
        implements ICleanUp {

    /**
     * Column names in display order. The same four names key the constraint map in
     * pageWillBecomeVisible and are the columns passed to readTableSettings.
     */
    private static final Filter COLUMNS = new Filter(0, new String[]{"Install", "Feature", "Removable", "Location"});

    /**
     * Key under which TableManager reads the column settings on showing and stores them on hiding,
     * so a layout survives between sessions.
     */
    private static final String TABLE_ID = "FeatureLicenses";
    protected AxxTable table;
    private LicenseTableModel model;
    private OpThread opThread;

    public String getId() {
        return "LIC_DOWNLOAD";
    }

    public Icon getIcon() {
        return ResourceService.getInstance().getImage("48x48/License.gif");
    }

    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/License.gif");
    }

    public String getName() {
        return "Licenses";
    }

    public String getDescription() {
        return "This step lists the install-state of the licensed features for the selected network element.";
    }

    public Component getComponent() {
        // The build runs only while panel is null. super.getComponent() comes first, and the
        // method returns panel, so later calls reuse the same component once the superclass has
        // set it.
        if (panel == null) {
            super.getComponent();
            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);
            table = new AxxTable();

            table.setModel(model = new LicenseTableModel(mgr, "LICENSE", COLUMNS));

            table.setAlternateForeground(true);
            table.addRenderer(License.class, new LicenseRenderer());
            table.addEditor(License.class, new LicenseEditor());

            AxxScrollPane scrollPane = new AxxScrollPane(table);
            scrollPane.setBorder(new AxxFormBorder());
            // A small preferred size lets the BOTH fill and the 1.0 weights below decide the real
            // size, instead of the table's own preferred size.
            scrollPane.setPreferredSize(new Dimension(50, 50));

            center.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            addCenter(center);
            // Worker thread named after the class. The fetch queued in pageWillBecomeVisible is
            // handed to it rather than run by the caller.
            opThread = new OpThread(getClass().getName(), 1);
            opThread.start();
        }
        return panel;
    }

    public void pageWillBecomeVisible() {
        // The load runs once. Later showings skip it while the cached flag stays set.
        if (!isCached()) {
            try {
                TableManager.getInstance().readTableSettings(TABLE_ID, ConvUtil.toArrayList(COLUMNS), table, true);
                HashMap map = new HashMap();
                // Only the Install column gets a type, Boolean with value FALSE, and the display
                // label "Installed". The other three columns pass null value and type. All four
                // pass false for each of the four flags.
                PropertyConstraint installed = new PropertyConstraint(Boolean.FALSE, Boolean.class.getName(), false, false, false, false);
                installed.setUserLabel("Installed");
                map.put("Install", installed);
                map.put("Feature", new PropertyConstraint(null, null, false, false, false, false));
                map.put("Removable", new PropertyConstraint(null, null, false, false, false, false));
                map.put("Location", new PropertyConstraint(null, null, false, false, false, false));
                table.setConstraints(map);

            }
            catch (Throwable t) {
                Logger.getLogger().error("Unable to get table constraints", t);
            }
            table.setViewText(AxxViewport.WAITTEXT);
            opThread.addOp(new Operation() {
                public Object execute() {
                    model.fetch();
                    // The wait text is cleared only after fetch returns. While the fetch runs, the
                    // table keeps showing the wait text set just above.
                    table.setViewText(null);
                    return null;
                }
            });
            // The flag is set as soon as the fetch is queued, not when it finishes, so showing the
            // page again meanwhile does not queue a second fetch.
            setCached(true);
        }
    }

    public void pageWillBecomeInvisible() {
        // Ends any open cell edit before the page leaves and before the settings are stored.
        table.editingStopped(null);
        TableManager.getInstance().storeTableSettings(TABLE_ID, table, true);
    }

    public void cleanUp() {
        if (opThread != null) {
            // The null check covers a page whose component was never built, since opThread is only
            // created in getComponent.
            opThread.endThread();
        }
    }
}
