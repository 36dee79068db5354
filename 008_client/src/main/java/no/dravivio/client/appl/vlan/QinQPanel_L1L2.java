/*
 * Shows a two-tab table editor for the provider VLAN (QinQ) layer-1 and layer-2 port tables of a
 * network element, with one AxxMBTableModel per tab sharing a single table. open finds the
 * element's bridge, follows its QinQ attribute to both port tables, loads their constraints and
 * rows, and then finishes the UI updates on the event thread. Switching tabs stores the outgoing
 * tab's table settings under prevTab, swaps in the other model and its constraints, and restores
 * the incoming tab's settings. commit saves both models, and isEdited reports pending changes in
 * either one.
 */
package no.dravivio.client.appl.vlan;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.AxxMBTableModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.ContentTable;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QinQPanel_L1L2 extends ContentTable implements VlanTranslationConstants {
    private static final long serialVersionUID = -1898096090433502125L;
    private static final String TITLE = "$Vlan.Provider VLAN";
    private static final String LAYER1 = "$LAYER_1";
    private static final String LAYER2 = "$LAYER_2";
    /**
     * Settings keys for TableManager; prevTab always holds one of these two, matching the model
     * currently shown.
     */
    private static final String TABLE_ID_1 = "AV-Layer1Port";
    private static final String TABLE_ID_2 = "AV-Layer2Port";
    private static final String DIVIDER = "Divider";

    private MOID ne = null;
    private AxxTabScrollBar scrollBar;
    private AxxMBTableModel l1Model, l2Model;
    /**
     * Starts at the layer-2 key because initPlugin installs l2Model first and LAYER2 is the first
     * tab.
     */
    private String prevTab = TABLE_ID_2;
    /**
     * Filled in by open and left null until a load reaches them, so switching tabs before that
     * passes null constraints.
     */
    private Map l1Constraints, l2Constraints;

    public QinQPanel_L1L2() {
        super(TITLE, TITLE, ResourceService.getInstance().getImage("large/QinQ.gif"));
    }

    @Override
    public void initPlugin() {
        super.initPlugin();
        table.installDefaultCells();

        l1Model = new AxxMBTableModel();
        l2Model = new AxxMBTableModel();
        // Tab order is layer 2 then layer 1, so index 0 is the layer-2 table.
        scrollBar = new AxxTabScrollBar(new String[]{LAYER2, LAYER1});
        setHorizontalScrollBar(scrollBar);
        table.setModel(l2Model);

        scrollBar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs before prevTab changes, so the settings are stored under the tab being
                // left.
                TableManager.getInstance().storeTableSettings(prevTab, table, true);
                String id = scrollBar.getSelectedName();
                // Ends any cell edit while the outgoing model is still installed.
                table.editingStopped(null);
                ArrayList cols;
                if (id.equals(LAYER1)) {
                    prevTab = TABLE_ID_1;
                    table.setModel(l1Model);
                    cols = ConvUtil.toArrayList(l1Constraints);
                    table.setConstraints(l1Constraints);
                } else {
                    prevTab = TABLE_ID_2;
                    table.setModel(l2Model);
                    cols = ConvUtil.toArrayList(l2Constraints);
                    table.setConstraints(l2Constraints);
                }
                // cols comes from the same constraints just applied, so the restored settings line
                // up with the new model's columns.
                TableManager.getInstance().readTableSettings(prevTab, cols, table, true);
            }
        });
    }

    public void clear() {
        ne = null;
    }

    public void open(final Object id, final boolean buffered) {
        // Reloads only for a non-null id that is either unbuffered or a different object from the
        // current ne; the comparison is by reference, so an equal but distinct MOID still reloads.
        // showInfo runs in every case.
        if (id != null && (!buffered || (buffered && id != ne))) {
            ne = (MOID) id;
            final DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
            MgtUtil mgtUtil = MgtUtil.getInstance();
            app.setStatusText(TranslationManager.getInstance().getFormattedString("$Vlan.LOADING_TITLE_DATA", new Object[]{TITLE}), 1);
            table.setViewText("$PLEASE_WAIT_WHILE_LOADING_DATA");
            // Add monitoring stays off while the models are cleared and loaded, and is turned back
            // on only in the deferred block below.
            l1Model.setMonitorAdd(false);
            l2Model.setMonitorAdd(false);
            l1Model.removeAll();
            l2Model.removeAll();
            app.setStatusProgress(0);
            try {
                // The lookup chain is the element's bridge, then its QinQ attribute reference,
                // then the Layer1Port and Layer2Port table references under that MOID. Any failure
                // jumps to the catch, so if layer 1 fails, layer 2 is not loaded either.
                MOID bridge = BSLookup.getBridge((MOID) id).getId();
                AttRef qinq = (AttRef) mgtUtil.getAttribute(bridge, VLANConstants.QINQ);
                MOID moid = qinq.getMoid();
                TableRef tRef = (TableRef) mgtUtil.getAttribute(moid, VLANConstants.QINQ_L1);
                l1Constraints = MgtUtil.getInstance().getConstraints(tRef.getMoid());
                l1Model.setMOID(tRef.getMoid());
                l1Model.setFilter(new Filter(0, l1Constraints));
                l1Model.load(app);
                tRef = (TableRef) mgtUtil.getAttribute(moid, VLANConstants.QINQ_L2);
                l2Constraints = MgtUtil.getInstance().getConstraints(tRef.getMoid());
                l2Model.setMOID(tRef.getMoid());
                l2Model.setFilter(new Filter(0, l2Constraints));
                l2Model.load(app);
            } catch (Throwable t) {
                Logger.getLogger().error("$Vlan.UNABLE_TO_LOAD_QINQ", t);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    scrollBar.setSelectedIndex(scrollBar.getSelectedIndex());
                    app.setStatusProgress(100);
                    l1Model.setMonitorAdd(true);
                    l2Model.setMonitorAdd(true);
                    table.setViewText(null);
                    app.setStatusText("$DONE", 2);
                }
            });
        }
        showInfo();
    }

    /**
     * Does nothing until open has set ne; otherwise it ends the pending cell edit and saves layer
     * 1, then layer 2.
     */
    public void commit() {
        if (ne != null) {
            DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
            app.setStatusText(TranslationManager.getInstance().getFormattedString("$Vlan.SAVING_ITEMS", new Object[]{TITLE}));
            table.editingStopped(null);
            l1Model.save(app);
            l2Model.save(app);
        }
    }

    @Override
    public String getPluginId() {
        return "QinQ_L1L2";
    }

    @Override
    public boolean isEdited() {
        return l1Model.hasAddedRows()
                || l1Model.hasDeletedRows()
                || l1Model.hasEditedRows()
                || l2Model.hasAddedRows()
                || l2Model.hasDeletedRows()
                || l2Model.hasEditedRows();
    }

    public void redo() {
    }

    public void undo() {
    }

    /**
     * Exports only the model currently shown in the table, not both layers.
     */
    public Element getDOM(Document document) {
        TableModel model = table.getModel();
        if (model instanceof AxxTableModel) {
            return ((AxxTableModel) model).getDOM(document, getPluginId().replace(' ', '_'));
        }
        return null;
    }

    public XmlTagHandler getXmlHandler() {
        TableModel model = table.getModel();
        if (model instanceof AxxTableModel) {
            return ((AxxTableModel) model).getXmlHandler(getPluginId().replace(' ', '_'));
        }
        return null;
    }

    public void iconSelected() {
        DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
        ((ContentWindow) app).getContentPanel().setTitleVisible(true);

    }

    public String[] getFeatures() {
        return new String[]{"providervlan_l1l2"};
    }

    @Override
    public Env getConfig() {
        Env env = new Env();
        // Stores the current tab's table settings as a side effect; only the divider location goes
        // into the returned Env.
        TableManager.getInstance().storeTableSettings(prevTab, table, true);
        env.set(DIVIDER, new Integer(scrollBar.getDividerLocation()));
        return env;
    }

    public void setConfig(Env env) {
        // Reads settings for whichever tab prevTab names, with no column list; the divider falls
        // back to 244 when the Env has no Divider value.
        TableManager.getInstance().readTableSettings(prevTab, null, table, true);
        scrollBar.setDividerLocation(env.getInt(DIVIDER, 244));
    }
}
