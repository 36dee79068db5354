/*
 * Builds and drives a wizard page that sets up a UNI on a port. getComponent lays out, once, a
 * GridBagLayout form of workflow components, each bound through mgr to a key such as "UniName" or
 * "UniPort". pageWillBecomeVisible reads the "cosfeature" flag, reveals the colour-aware widgets
 * if it is set, and queues on one OpThread a fetch of every field plus the port info text. Picking
 * a port queues a smaller reload of layer, default priority and info on the same thread. Worker
 * threads never touch the info label directly; they pass text to the event dispatch thread with
 * invokeLater. getComponent must run before pageWillBecomeVisible, which uses components only
 * getComponent creates.
 */
package no.dravivio.client.appl.ethernet.pages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.client.appl.attributes.AttributesViewer;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.text.AxxWordwrapLabel;
import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.client.gui.text.MaxCharDocument;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTextfieldKeyListener;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowComboBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.TableRef;

/**
 * Wizard page for configuring basic properties of a UNI
 *
 */
public class UniBasicPageV1 extends WorkflowPage implements ICleanUp {

    private WorkflowTextfield txtName;
    private WorkflowTextfield txtVlanId;
    private WorkflowTextfield txtBroad;
    private WorkflowTextfield txtMulti;
    private WorkflowComboBox cbType;
    private AxxObjectEnumComboBox cbPriorityToColor;
    private AxxObjectEnumComboBox cbPort;
    private WorkflowComboBox cbLayer;
    private WorkflowComboBox defaultPortPri;
    private AxxGroupLabel lblUniProperties;
    private AxxGroupLabel lblInfo;
    private AxxGroupLabel lblStorm;
    private AxxGroupLabel lblGeneral;
    private AxxWordwrapLabel infoArea;
    /**
     * Single worker shared by the port listener and pageWillBecomeVisible; whichever runs first
     * creates it, and the other reuses it.
     */
    private OpThread opThread;
    private WorkflowCheckBox chkBroad;
    private WorkflowCheckBox chkMulti;
    private JLabel lblBroad;
    private JLabel lblMulti;
    private JLabel lblColourAware;
    private JButton btnEditCTP;
    /**
     * Holds the last port info fetched by the port-change listener; it is written on the worker
     * thread.
     */
    private Object htmlText = null;
    /**
     * Refreshed from the application context each time the page becomes visible; gates both the
     * colour-aware widgets' visibility and whether cbPriorityToColor is fetched.
     */
    private boolean isCosFeatureEnabled = false;

    @Override
    public String getId() {
        return "CREATE_UNI1";
    }

    @Override
    public Icon getIcon() {
        return ResourceService.getInstance().getImage("64x64/WANxPort.gif");
    }

    @Override
    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/WANxPort.gif");
    }

    @Override
    public String getName() {
        return "UNI Basic";
    }

    @Override
    public String getDescription() {
        return "Configure a LANx port as a UNI. The UNI must be assigned a name that is unique in the network. The system does not support any uniqueness check.\n" +
                "UNI properties are assigned default values when possible.\n\n" +
                "Note: If a LANx port is a member of a VLAN where one or more other member ports are un-tagged and configured as UNI, " +
                "all services on this UNI will be non-functional." +
                "The wizard does not stop you from doing this type of configuration and no error messages are reported from the element.";
    }

    @Override
    public Component getComponent() {
        // Construction happens only while the inherited panel field is null, so later calls skip
        // it and return the same panel.
        if (panel == null) {
            super.getComponent();
            final JPanel pnlCenter = new JPanel();
            pnlCenter.setOpaque(false);
            pnlCenter.setLayout(new GridBagLayout());

            txtName = new WorkflowTextfield(mgr, String.class, "UniName");
            // The listener is keyed with the same "UniName" key as the field it is attached to.
            txtName.addKeyListener(new WorkflowTextfieldKeyListener(mgr, "UniName", 1000));
            txtName.setColumns(25);
            // setDocument swaps the text model, so the character limit applies from here on and
            // any earlier text is dropped with the old document.
            txtName.setDocument(new MaxCharDocument(64));

            txtVlanId = new WorkflowTextfield(mgr, Integer.class, "UniUntaggedVlan");
            txtVlanId.setColumns(4);
            // The numeric mask pairs with the Integer binding of this field.
            txtVlanId.setDocument(new MaskCharDocument(MaskCharDocument.NUMERIC));

            cbPort = new AxxObjectEnumComboBox(mgr, "UniPort");
            cbPort.setPreferredSize(new Dimension(200, 20));
            AttributeListRender renderer = new AttributeListRender();
            renderer.setNoInsets(true);
            cbPort.setRenderer(renderer);
            // Runs on the event dispatch thread for every action event from the port combo.
            // cbLayer, infoArea and defaultPortPri are assigned further down; the listener reads
            // those fields only when it fires, so it needs construction to have finished first.
            cbPort.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reload the port dependent data through the operation thread
                    if (opThread == null) {
                        // this.getClass() here is the anonymous listener class, so this thread
                        // gets a different name than one created in pageWillBecomeVisible. A
                        // thread created here is not added to the application context's clean-up
                        // list.
                        opThread = new OpThread(this.getClass().getName(), 1);
                        opThread.start();
                    }

                    // The wait text is set at once on the dispatch thread; if the queued fetch
                    // returns null it is never replaced.
                    infoArea.setText("Please wait while information is loading...");
                    opThread.addOp(new Operation() {
                        @Override
                        public Object execute() {
                            // The queued operation does the fetching on the worker itself and
                            // hands only the info update to the event dispatch thread.
                            cbLayer.fetch();
                            // Layer and default port priority are refreshed after a port change,
                            // while the other fields keep their values.
                            defaultPortPri.fetch();
                            final Object value = get("UniPortInfo");    // Get the port info and display it in the info area
                            // Stored even when null, so a port without info clears the previous
                            // value.
                            htmlText = value;
                            if (value != null) {
                                // The label is a Swing component, so its update is posted to the
                                // dispatch thread; value is final so the Runnable can capture it.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        infoArea.setText(value.toString());
                                        infoArea.setCaretPosition(0);    // Set cursor position to the beginning
                                    }
                                });
                            }
                            return null;
                        }
                    });
                }
            });

            cbLayer = new WorkflowComboBox(mgr, "UniLayer");
            // Pinning the minimum size to the preferred size stops GridBagLayout from shrinking
            // the combo when space runs short.
            cbLayer.setMinimumSize(cbLayer.getPreferredSize());

            cbType = new WorkflowComboBox(mgr, "UniBundling");

            // Colour aware components stay hidden until the CoS feature is known to be enabled
            cbPriorityToColor = new AxxObjectEnumComboBox(mgr, "UniPtcProfile");
            renderer = new AttributeListRender();
            renderer.setNoInsets(true);
            cbPriorityToColor.setRenderer(renderer);
            // Stays hidden until initializeFeatureComponents finds the CoS flag set.
            cbPriorityToColor.setVisible(false);

            defaultPortPri = new WorkflowComboBox(mgr, "UniDefaultPortPriority");
            Dimension dim = defaultPortPri.getPreferredSize();
            // Only the width is fixed at 40; the height keeps the combo's own preferred height.
            defaultPortPri.setPreferredSize(new Dimension(40, dim.height));

            // Set edit CTP
            btnEditCTP = new JButton("Edit Colour Templates");
            final Dimension btnDim = cbPriorityToColor.getPreferredSize();
            // The button takes the colour combo's preferred height so the two line up in the same
            // row.
            btnEditCTP.setPreferredSize(new Dimension(150, btnDim.height));
            btnEditCTP.setVisible(false);
            btnEditCTP.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    editColourToPriorityTemplates();

                }
            });

            lblInfo = new AxxGroupLabel("Port Selection");
            lblUniProperties = new AxxGroupLabel("UNI Properties");
            lblStorm = new AxxGroupLabel("Storm Protection");
            lblGeneral = new AxxGroupLabel("General");
            lblStorm = new AxxGroupLabel("Storm Protection");
            lblBroad = new JLabel("Enable Broadcast");
            lblMulti = new JLabel("Enable Multicast");

            lblColourAware = new JLabel("802.1p to colour (colour aware BWP)");
            lblColourAware.setVisible(false);

            infoArea = new AxxWordwrapLabel();

            infoArea.setIcon(ResourceService.getInstance().getImage("tiny/Information.gif"));

            // Both storm-protection checkboxes are bound as AxxEnum values, not Boolean.
            chkBroad = new WorkflowCheckBox(mgr, AxxEnum.class, "UniBcStormProtection");
            txtBroad = new WorkflowTextfield(mgr, Integer.class, "UniBcMaxPackets");
            chkMulti = new WorkflowCheckBox(mgr, AxxEnum.class, "UniMcStormProtection");
            txtMulti = new WorkflowTextfield(mgr, Integer.class, "UniMcMaxPackets");

            //  NB! Layout is controlled by GridBagContraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady)
            int row = 0;
            // General
            pnlCenter.add(lblGeneral, new GridBagConstraints(0, row, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                             new Insets(0, 0, 5, 0), 0, 0));
            // Each ++row starts a new grid row; the field placed after it reuses row to sit in the
            // same row in columns 1 and 2.
            pnlCenter.add(new JLabel("UNI Identifier"), new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                                               GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            pnlCenter.add(txtName, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                          new Insets(5, 5, 0, 0), 0, 0));
            // Port / Layer group
            pnlCenter.add(lblInfo, new GridBagConstraints(0, ++row, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                          new Insets(25, 0, 5, 0), 0, 0));
            pnlCenter.add(new JLabel("Port"), new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                                     GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
            pnlCenter.add(cbPort, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                         new Insets(5, 5, 5, 0), 0, 0));
            pnlCenter.add(new JLabel("Layer"), new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                                      GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
            pnlCenter.add(cbLayer, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                          new Insets(5, 5, 5, 0), 0, 0));
            // infoArea is on col 3
            pnlCenter.add(infoArea, new GridBagConstraints(3, row - 1, 1, 3, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                          new Insets(5, 25, 0, 0), 0, 0));
            // Moves row to 5, the third row infoArea covers, so the next ++row puts UNI Properties
            // at 6, below the label.
            row++;    // infoArea spans one row below the layer row

            // UNI Properties
            pnlCenter.add(lblUniProperties, new GridBagConstraints(0, ++row, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                                   new Insets(25, 0, 5, 0), 0, 0));
            pnlCenter.add(new JLabel("Untagged VLAN ID"), new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                                                 GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            pnlCenter.add(txtVlanId, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                            new Insets(5, 5, 0, 0), 0, 0));
            pnlCenter.add(new JLabel("Service multiplexing/bundling"), new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            pnlCenter.add(cbType, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                         new Insets(5, 5, 0, 0), 0, 0));
            // Colour Aware
            pnlCenter.add(lblColourAware, new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                                 GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

            pnlCenter.add(cbPriorityToColor, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                                    new Insets(5, 5, 0, 0), 0, 0));
            // Placed in column 3, the same column as infoArea, beside the colour combo in the same
            // row.
            pnlCenter.add(btnEditCTP, new GridBagConstraints(3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                             new Insets(5, 10, 0, 0), 0, 0));

            // Port default Priority
            pnlCenter.add(new JLabel("Default Port Priority"), new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                                                      GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            pnlCenter.add(defaultPortPri, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                                 new Insets(5, 5, 0, 0), 0, 0));

            // storm protection
            pnlCenter.add(lblStorm, new GridBagConstraints(0, ++row, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                           new Insets(25, 0, 5, 5), 0, 0));
            pnlCenter.add(lblBroad, new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                           GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
            pnlCenter.add(chkBroad, new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                           new Insets(0, 3, 5, 0), 0, 0));
            pnlCenter.add(new JLabel("Max packets per second"), new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                                                       GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
            pnlCenter.add(txtBroad, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                           new Insets(0, 5, 5, 0), 0, 0));
            pnlCenter.add(lblMulti, new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                           GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
            pnlCenter.add(chkMulti, new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                           new Insets(0, 3, 5, 0), 0, 0));
            pnlCenter.add(new JLabel("Max packets per second"), new GridBagConstraints(0, ++row, 1, 1, 0, 0, GridBagConstraints.EAST,
                                                                                       GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            pnlCenter.add(txtMulti, new GridBagConstraints(1, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                           new Insets(0, 5, 0, 0), 0, 0));

            // empty filler label pushes the components to the top
            pnlCenter.add(new JLabel(""), new GridBagConstraints(0, ++row, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                                 new Insets(0, 0, 0, 0), 0, 0));

            addCenter(pnlCenter);
            // Called only after every component exists, since the tab order array holds the
            // current field references and would get nulls if built earlier.
            initializeTabOrder();

            // Make the name field focusable
            txtName.setFocusable(true);
        }
        return panel;
    }

    @Override
    public void pageWillBecomeVisible() {
        // Asks the wizard to keep this page cached.
        setCached(true);
        // The context must hold a Boolean under "cosfeature"; an absent entry fails on unboxing
        // with a NullPointerException before anything is loaded.
        isCosFeatureEnabled = (Boolean) getApplicationContext().get("cosfeature");
        initializeFeatureComponents();
        if (opThread == null) {
            opThread = new OpThread(this.getClass().getName(), 1);
            opThread.start();
            // Registration happens only when this path creates the thread; a thread already
            // started by the port listener is reused without being registered here.
            getApplicationContext().addCleanUp(opThread);	// Let the application context clean up the thread
        }
        infoArea.setText("Please wait while information is loading...");
        // One operation refreshes all fields, so the page reloads each time it becomes visible.
        opThread.addOp(new Operation() {

            @Override
            public Object execute() {
                try {
                    // Waits 250 ms on the worker, not on the dispatch thread; an interrupt is only
                    // logged and the fetches still run.
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    Logger.getLogger().error("Thread interrupted." + ex);
                }
                cbPort.fetch();
                cbLayer.fetch();
                txtVlanId.fetch();
                if (isCosFeatureEnabled) {
                    // The profile combo is fetched only when the feature is on, which matches when
                    // it is shown.
                    cbPriorityToColor.fetch();
                }
                cbType.fetch();
                chkBroad.fetch();
                chkMulti.fetch();
                txtBroad.fetch();
                txtMulti.fetch();
                defaultPortPri.fetch();
                // Same info update as in the port listener; a null value leaves the wait text in
                // place.
                final Object value = get("UniPortInfo");
                if (value != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            infoArea.setText(value.toString());
                            infoArea.setCaretPosition(0);    // Set cursor position to the beginning
                        }
                    });
                }
                return null;
            }
        });

    }

    /**
     * Left empty; the worker thread's clean-up is registered with the application context in
     * pageWillBecomeVisible.
     */
    @Override
    public void cleanUp() {
    }

    /**
     * Opens the priority-to-colour profile table in the AttributesViewer application. It reads the
     * element MOID stored as "NE" and queries for EthernetServicesHandler objects with that
     * element's resource id. It then reads the first match's "PriorityToColourProfile" table
     * reference and sends the viewer an Open command for that table's MOID. It is called from the
     * Edit Colour Templates button listener.
     */
    public void editColourToPriorityTemplates() {
        try {
            MOID element = (MOID) getApplicationContext().get("NE");
            MOID moid = new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", null, element.getResourceId());
            MOIDList list = MgtUtil.getInstance().getMgtService().queryMBeans(moid);
            // An empty or null query result only produces a warning, and no viewer is started.
            if (list != null && list.size() > 0) {
                // If several handlers match, only the first is used.
                moid = (MOID) list.get(0);
                TableRef bwpTable = (TableRef) MgtUtil.getInstance().getAttribute(moid, "PriorityToColourProfile");
                moid = bwpTable.getMoid();
                final AttributesViewer app =
                        (AttributesViewer) ApplicationManager.getInstance().runApplication("AttributesViewer", "AttributesViewer", null);
                String cmd = app.getId() + ".Open(file:'object://" + moid.toString() + "?provider=MANAGER,groupBy=MOC')";
                CommandManager.getInstance().execute(cmd, null);
            } else {
                getApplicationContext().warn("Unable to find Ethernet Service object!");
            }
        } catch (Exception ex) {
            getApplicationContext().error("Unable to open Bandwith Profiles table!", ex);
        }
    }

    /**
     * Configure the tab, or focus change, order of the UI components.
     */
    private void initializeTabOrder() {
        // The array order is the focus order and includes the colour widgets even while they are
        // hidden.
        setTabOrder(new JComponent[]{txtName, cbPort, cbLayer, txtVlanId, cbType, cbPriorityToColor, btnEditCTP, defaultPortPri, chkBroad, txtBroad, chkMulti, txtMulti});
    }

    /**
     * Initialize feature dependant components. This is done at
     * pageWillBecomeVisible().
     */
    private void initializeFeatureComponents() {
        // Only ever turns components on; nothing here hides them again if the flag later reads
        // false.
        if (isCosFeatureEnabled) {
            lblColourAware.setVisible(true);
            cbPriorityToColor.setVisible(true);
            btnEditCTP.setVisible(true);
        }
    }
}
