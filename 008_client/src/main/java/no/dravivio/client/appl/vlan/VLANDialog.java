/*
 * Main VLAN settings window. initUI loads the VLAN, GVRP, Ethernets and MSTP content plugins, adds
 * each one as a panel, registers it in the application context, and wires XML export, refresh and
 * database operations to this window. The network element is chosen either through an NE toolbar
 * or through setParams. Every element change or panel switch calls load, which hides plugins whose
 * features the element lacks before handing over to the base class. save queues one operation that
 * commits every plugin in turn.
 */
package no.dravivio.client.appl.vlan;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import no.dravivio.client.appl.vlan.cmd.PropertiesAction;
import no.dravivio.client.gui.ContentBar;
import no.dravivio.client.gui.ContentPanel;
import no.dravivio.client.gui.IContentObject;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.ne.AxxNeToolbar;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.client.gui.template.IContentOperations;
import no.dravivio.client.gui.template.IContentPanel;
import no.dravivio.client.gui.template.IDbOperations;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.XMLTableFileOperations;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Operation;
import no.dravivio.common.PluginContainer;
import no.dravivio.common.PluginManager;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.mgt.MOID;

/**
 * The main window for the VLAN Settings application.
 */
public class VLANDialog extends ContentWindow implements IEnvParam, IDbOperations {
    public static final String TITLE = "VLAN settings";
    private PluginContainer ctr;
    private ArrayList plugins = new ArrayList();
    private AxxAction propertiesAction;
    private AxxNeToolbar neToolbar = null;
    /**
     * Default element read from the environment at construction; it is replaced by a toolbar
     * selection or by setParams.
     */
    private MOID ne = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");

    public void initUI() {
        initUI(VLANDialogApplicationContext.ACTIONS);
        setTitle(TITLE);
        setLocation(186, 186);
        setSize(800, 530);

        propertiesAction = appContext.getAction(PropertiesAction.class);
        editMenu.addSeparator();
        editMenu.add(propertiesAction);
        toolbar.addSeparator();
        toolbar.add(propertiesAction);

        ContentPanel panel = getContentPanel();
        ctr = PluginManager.getInstance().getPluginContainer("VLANContentOperations", IContentOperations.class.getName(), getClass().getName(), "no.dravivio.client.appl.vlan");
        // The requested names fix the plugin order, and that order is kept for panels, export
        // names, visibility checks and commits.
        plugins = ctr.getPlugins(new String[]{"VLAN", "GVRP", "Ethernets", "MSTP"});
        int num = plugins.size();
        ArrayList pluginNames = new ArrayList();
        for (int i = 0; i < num; i++) {
            IContentOperations plugin = (IContentOperations) plugins.get(i);
            addPanel(plugin);
            appContext.add(plugin.getPluginId(), plugins.get(i));
            pluginNames.add(plugin.getPluginId());
            plugin.setApplicationContext(appContext);

        }
        // Export covers exactly the plugin ids registered in the loop above, under the name
        // VLANSettings.
        appContext.setActive(IFileOperations.class, new XMLTableFileOperations(appContext, (String[]) pluginNames.toArray(new String[]{}), "VLANSettings"));
        appContext.setActive(IRefreshOperations.class, this);
        appContext.setActive(IDbOperations.class, this);
        // Stop stays disabled until save enables it for the duration of the commits.
        appContext.setActionEnabled(StopAction.class, false);

        panel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IContentPanel panel = (IContentPanel) getContentPanel().getPanel();
                // Add and Delete are disabled on the GVRP, QinQ and Provider VLAN plugins and on
                // any QinQPanel_L1L2 panel, and enabled on all others.
                boolean edit = panel != ctr.getPlugin("GVRP") && panel != ctr.getPlugin(VLANConstants.QINQ) && panel != ctr.getPlugin("Provider VLAN") && !(panel instanceof QinQPanel_L1L2);
                appContext.setActionEnabled(new String[]{"Add", "Delete"}, edit);
                // Every panel switch reloads the current element.
                load(ne);
            }
        });

        // When NE selection is prevented, no toolbar exists and setParams loads the element
        // directly instead.
        if (!Env.getInstance().getBoolean("clients.preventNESelection")) {
            neToolbar = new AxxNeToolbar("vlan");
            addToolbar(neToolbar);
            neToolbar.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Stops running work and clears the panels before switching; a null selection
                    // still reaches load.
                    stop();
                    clear();
                    ne = neToolbar.getSelectedNE();
                    if (ne != null) {
                        setSingleId(ne.toString());
                    }
                    ContentBar cb = getContentPanel().getContentBar();
                    load(ne);
                    cb.repaint();
                }
            });
        }
        appContext.add("filename", TranslationManager.getInstance().getString("$UNTITLED_XML_FILE"));
        getViewMenu(viewMenu);
    }

    public void setParams(Env env) {
        String neStr = env.getString("ne");
        // The ne parameter, when present, overrides the environment's default element.
        MOID paramNE = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
        if (neStr != null) {
            paramNE = MOID.createMOID(neStr);
        }
        // With a toolbar, the choice goes through the toolbar; without one, the field is set and
        // the element is loaded here.
        if (neToolbar != null) {
            neToolbar.setSelectedNe(paramNE);
        } else {
            ne = paramNE;
            load(paramNE);
        }
    }

    public Env getParams(Env env) {
        return env;
    }

    public void showProperties() {
        MaxEntriesPropertySheet dlg = new MaxEntriesPropertySheet(this, ne);
        dlg.setVisible(true);
    }

    /**
     * Always returns true, so the msti check in load never hides a plugin.
     */
    private boolean isMSTIMode() {
        return true;
    }

    @Override
    public void load(Object id) {
        int num = plugins.size();
        ContentPanel cPanel = getContentPanel();
        IContentObject current = cPanel.getPanel();
        for (int i = 0; i < num; i++) {
            IContentObject plugin = (IContentObject) plugins.get(i);
            String[] features = plugin.getFeatures();
            boolean visible = true;
            if (features != null) {
                // A plugin with no features list is always visible; otherwise its features must be
                // enabled on the element passed in.
                visible = MgtUtil.getInstance().isFeatureEnabled((MOID) id, features);
                if (visible && features[0].equalsIgnoreCase("msti") && !isMSTIMode()) {
                    visible = false;
                }
            }
            setObjectVisible(plugin, visible);
        }
        // If the panel shown before is now hidden, the first panel and the first bar item are
        // selected instead.
        if (!cPanel.isObjectVisible(current)) {
            IContentObject first = cPanel.getFirst();
            cPanel.showComponent(first);
            cPanel.getContentBar().setSelectedItem(0);
        }
        // Checks the ne field rather than the id argument.
        propertiesAction.setEnabled(MgtUtil.getInstance().isFeatureEnabled(ne, VLANConstants.GVRP_FEATURE));
        cPanel.getContentBar().layoutAll();
        super.load(id);
    }

    @Override
    public void save() {
        // Runs on opThread rather than the caller's thread; plugins commit in list order, and the
        // status text is updated on the event thread afterwards.
        opThread.addOp(new Operation() {
            public Object execute() {
                appContext.setActionEnabled(StopAction.class, true);
                setCursor(3);
                int num = plugins.size();
                for (int i = 0; i < num; i++) {
                    ((IContentOperations) plugins.get(i)).commit();
                }
                appContext.setActionEnabled(StopAction.class, false);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setStatusText("$READY", 2);
                        setStatusProgress(100);
                    }
                });
                setCursor(null);
                return SUCCESS;
            }
        });
    }
}
