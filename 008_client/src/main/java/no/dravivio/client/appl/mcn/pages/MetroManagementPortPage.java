/*
 * Builds and fills a wizard page for the management IP settings and up to four management ports.
 * getComponent lays out, once, a four-column grid: an IP protocol checkbox, an IP configuration
 * block, and a 2×2 block of port groups, each showing link status, admin status and description.
 * pageWillBecomeVisible reads values by key through get, writes them into the widgets, lets the
 * bound fields fetch their own values, and hides every port group whose link status stayed empty.
 * The checkbox writes back through set under MGTPORT, reusing the AxxEnum that
 * pageWillBecomeVisible read, so the page must be built and then shown before the checkbox is
 * toggled.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxOverlayIcon;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.forms.AxxParagraphCheckBox;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowLabel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;

/**
 * The wizard reaches this page under the id MANAGEMENT_PORT_METRO; every widget field is created
 * in getComponent and filled in pageWillBecomeVisible, so none of them can be used before
 * getComponent has run.
 */
public class MetroManagementPortPage extends WorkflowPage {

    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final String LINKSTATUS  = "Operational Status";
    /**
     * Caption texts shared by all four port groups; DESCRIPTION also labels the description field
     * of the IP configuration block.
     */
    private static final String ADMINSTATUS = "Admin Status";
    private static final String DESCRIPTION = "Description";

    //~ Instance fields ------------------------------------------------------------------------------------------------

    private AxxParagraphCheckBox ip;
    /**
     * Holds the value read under MGTPORT; the checkbox listener overwrites its value with 1 or 4
     * and passes this same object back to set.
     */
    private AxxEnum              ipEnum;

    /**
     * Link status text for port slots 1 to 4; they start empty and stay empty when no status is
     * stored for the slot, which hidePortsNotInstalled takes as the sign that the port is absent.
     */
    private JLabel             link1;
    private JLabel             link2;
    private JLabel             link3;
    private JLabel             link4;
    /**
     * Admin status text per slot, written only when an AxxEnum is stored for that slot.
     */
    private JLabel             admin1;
    private JLabel             admin2;
    private JLabel             admin3;
    private JLabel             admin4;
    /**
     * Editable per-port descriptions bound to the keys MGTPORT_DESCRIPTION_1 to _4 and loaded by
     * fetch.
     */
    private WorkflowTextfield  desc1;
    private WorkflowTextfield  desc2;
    private WorkflowTextfield  desc3;
    private WorkflowTextfield  desc4;
    /**
     * Per-slot captions kept as fields so that a whole port group, captions included, can be
     * hidden together.
     */
    private JLabel             linkLabel1;
    private JLabel             linkLabel2;
    private JLabel             linkLabel3;
    private JLabel             linkLabel4;
    private JLabel             adminLabel1;
    private JLabel             adminLabel2;
    private JLabel             adminLabel3;
    private JLabel             adminLabel4;
    private JLabel             descLabel1;
    private JLabel             descLabel2;
    private JLabel             descLabel3;
    private JLabel             descLabel4;
    /**
     * Group headers per port slot, titled from MGTPORT_LABEL_1 to _4 on each load.
     */
    private AxxGroupLabel      mgtLabel1;
    private AxxGroupLabel      mgtLabel2;
    private AxxGroupLabel      mgtLabel3;
    private AxxGroupLabel      mgtLabel4;
    private JLabel             operStateLabel;
    private JLabel             descriptionLabel;
    private JLabel             gatewayEnableLabel;
    private JLabel             subnetMaskLabel;
    private JLabel             ipAddressLabel;
    /**
     * Widgets bound to the management IP configuration keys; each loads its own value through
     * fetch in pageWillBecomeVisible.
     */
    private WorkflowLabel      operState;
    private WorkflowTextfield  description;
    private WorkflowCheckBox   gatewayEnable;
    private WorkflowTextfield  ipAddress;
    private WorkflowTextfield  subnetMask;

    //~ Methods --------------------------------------------------------------------------------------------------------

    public String getId() {
        // Key that identifies this page in the wizard; the other Metro pages below follow the same
        // _METRO pattern.
        return "MANAGEMENT_PORT_METRO";
    }


    /**
     * Images are looked up by path through the shared ResourceService on every call; the page
     * keeps no reference to them.
     */
    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("hw/Port2.gif");
    }


    /**
     * Title shown for this step in the wizard.
     */
    public String getName() {
        return "Management Ports";
    }


    /**
     * Large icon for the step, loaded by path on every call like the small one.
     */
    public Icon getIcon() {
        return ResourceService.getInstance().getImage("large/Port.gif");
    }


    /**
     * Help text for the step.
     */
    public String getDescription() {
        return "This step allows you to enable or disable the management ports.";
    }


    /**
     * Builds the widget tree only while panel is null, so repeated calls return the first build;
     * super.getComponent() runs before anything else and addCenter puts the finished grid into the
     * page.
     */
    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            ResourceService svc = ResourceService.getInstance();

            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);

            // The title font is the desktop font made bold and 4 points larger; a 12-point desktop
            // font gives a 16-point title.
            Font f    = DesktopWindow.getFont();
            Font font = new Font(f.getName(), Font.BOLD, f.getSize() + 4);

            // IP protocol
            ip = new AxxParagraphCheckBox();
            ip.setTitleFont(font);
            ip.setIcon(new AxxOverlayIcon("32x32/IP.gif", "hw/Port2.gif", 3));
            ip.setTitle("Management Ports");
            ip.setText("Check this item if you want to activate the IP protocol for the management ports.");
            // Maps the checkbox to 1 when selected and 4 otherwise, stores that in the shared
            // ipEnum and hands it to set under MGTPORT; ipEnum is only assigned in
            // pageWillBecomeVisible, so a click must come after the page has been shown.
            ip.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ipEnum.setValue(ip.isSelected() ? 1 : 4);
                        set("MGTPORT", ipEnum);
                    }
                });


            operStateLabel     = new JLabel("Operational Status");                                              // same as link status
            descriptionLabel   = new JLabel(DESCRIPTION);
            gatewayEnableLabel = new JLabel("Enable Gateway");
            ipAddressLabel     = new JLabel("IP Address");
            subnetMaskLabel    = new JLabel("Subnet Mask");
            // Each bound widget takes mgr, the value class it edits and the key it reads and
            // writes; the values appear only once fetch is called in pageWillBecomeVisible.
            operState          = new WorkflowLabel(mgr, "OperState");
            description        = new WorkflowTextfield(mgr, String.class, "Management Port Interface Description");
            gatewayEnable      = new WorkflowCheckBox(mgr, AxxEnum.class, "Management Port Interface GatewayEnable");
            ipAddress          = new WorkflowTextfield(mgr, IPAddress.class, "Management Port Interface IpAddress");
            subnetMask         = new WorkflowTextfield(mgr, IPAddress.class, "Management Port Interface SubnetMask");

            // mgmt port config
            mgtLabel1  = new AxxGroupLabel();
            // The four port groups are built alike and differ only in the number at the end of
            // their keys, so layout slot n always shows the values stored under suffix n.
            mgtLabel1.setIcon(svc.getImage("hw/Port.gif"));
            linkLabel1 = new JLabel(LINKSTATUS);
            adminLabel1 = new JLabel(ADMINSTATUS);
            descLabel1  = new JLabel(DESCRIPTION);
            link1       = new JLabel();
            admin1      = new JLabel();
            desc1       = new WorkflowTextfield(mgr, String.class, "MGTPORT_DESCRIPTION_1");
            // Setting the preferred size to its current value pins it, so the field width no
            // longer follows the length of the text that fetch loads later.
            desc1.setPreferredSize(desc1.getPreferredSize());

            mgtLabel2   = new AxxGroupLabel();
            mgtLabel2.setIcon(svc.getImage("hw/Port.gif"));
            linkLabel2  = new JLabel(LINKSTATUS);
            adminLabel2 = new JLabel(ADMINSTATUS);
            descLabel2  = new JLabel(DESCRIPTION);
            link2       = new JLabel();
            admin2      = new JLabel();
            desc2       = new WorkflowTextfield(mgr, String.class, "MGTPORT_DESCRIPTION_2");
            desc2.setPreferredSize(desc2.getPreferredSize());

            mgtLabel3   = new AxxGroupLabel();
            mgtLabel3.setIcon(svc.getImage("hw/Port.gif"));
            linkLabel3  = new JLabel(LINKSTATUS);
            adminLabel3 = new JLabel(ADMINSTATUS);
            descLabel3  = new JLabel(DESCRIPTION);
            link3       = new JLabel();
            admin3      = new JLabel();
            desc3       = new WorkflowTextfield(mgr, String.class, "MGTPORT_DESCRIPTION_3");
            desc3.setPreferredSize(desc3.getPreferredSize());

            mgtLabel4   = new AxxGroupLabel();
            mgtLabel4.setIcon(svc.getImage("hw/Port.gif"));
            linkLabel4  = new JLabel(LINKSTATUS);
            adminLabel4 = new JLabel(ADMINSTATUS);
            descLabel4  = new JLabel(DESCRIPTION);
            link4       = new JLabel();
            admin4      = new JLabel();
            desc4       = new WorkflowTextfield(mgr, String.class, "MGTPORT_DESCRIPTION_4");
            desc4.setPreferredSize(desc4.getPreferredSize());

            // Four grid columns, label then value twice; the checkbox and the section header span
            // all four, labels sit EAST with weightx 0, and the IP configuration values fill WEST
            // with weightx 0.5 each, so both value columns share spare width.
            center.add(ip,
                       new GridBagConstraints(0, 0, 4, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            // The 25-pixel top inset sets the IP configuration section apart from the checkbox
            // above it.
            center.add(new AxxGroupLabel("Management ip configuration"),
                       new GridBagConstraints(0, 1, 4, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(25, 0, 0, 25), 0, 0));
            // Left pair holds gateway, operational status and description in rows 2 to 4; the
            // right pair in columns 2 and 3 holds IP address and subnet mask in rows 2 and 3 only,
            // leaving row 4 empty on the right.
            center.add(gatewayEnableLabel,
                       new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(operStateLabel,
                       new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(descriptionLabel,
                       new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(ipAddressLabel,
                       new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(subnetMaskLabel,
                       new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(gatewayEnable,
                       new GridBagConstraints(1, 2, 1, 1, 0.5, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(operState,
                       new GridBagConstraints(1, 3, 1, 1, 0.5, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(description,
                       new GridBagConstraints(1, 4, 1, 1, 0.5, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(ipAddress,
                       new GridBagConstraints(3, 2, 1, 1, 0.5, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(subnetMask,
                       new GridBagConstraints(3, 3, 1, 1, 0.5, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));

            // Port groups form a 2×2 block: slot 1 in columns 0–1 and slot 2 in columns 2–3 over
            // rows 7 to 10, with each header spanning two columns under a 25-pixel gap; rows 5 and
            // 6 hold nothing and so take no height.
            center.add(mgtLabel1,
                       new GridBagConstraints(0, 7, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(25, 0, 0, 25), 0, 0));
            center.add(linkLabel1,
                       new GridBagConstraints(0, 8, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(adminLabel1,
                       new GridBagConstraints(0, 9, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(descLabel1,
                       new GridBagConstraints(0, 10, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(link1,
                       new GridBagConstraints(1, 8, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(admin1,
                       new GridBagConstraints(1, 9, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(desc1,
                       new GridBagConstraints(1, 10, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));

            center.add(mgtLabel2,
                       new GridBagConstraints(2, 7, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(25, 0, 0, 25), 0, 0));
            center.add(linkLabel2,
                       new GridBagConstraints(2, 8, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(adminLabel2,
                       new GridBagConstraints(2, 9, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(descLabel2,
                       new GridBagConstraints(2, 10, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(link2,
                       new GridBagConstraints(3, 8, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(admin2,
                       new GridBagConstraints(3, 9, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(desc2,
                       new GridBagConstraints(3, 10, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));

            // Slots 3 and 4 repeat the same pattern in rows 11 to 14, directly under slots 1 and
            // 2.
            center.add(mgtLabel3,
                       new GridBagConstraints(0, 11, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(25, 0, 0, 25), 0, 0));
            center.add(linkLabel3,
                       new GridBagConstraints(0, 12, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(adminLabel3,
                       new GridBagConstraints(0, 13, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(descLabel3,
                       new GridBagConstraints(0, 14, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(link3,
                       new GridBagConstraints(1, 12, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(admin3,
                       new GridBagConstraints(1, 13, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(desc3,
                       new GridBagConstraints(1, 14, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));

            center.add(mgtLabel4,
                       new GridBagConstraints(2, 11, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(25, 0, 0, 25), 0, 0));
            center.add(linkLabel4,
                       new GridBagConstraints(2, 12, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(adminLabel4,
                       new GridBagConstraints(2, 13, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(descLabel4,
                       new GridBagConstraints(2, 14, 1, 1, 0, 0, GridBagConstraints.EAST,
                                              GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            center.add(link4,
                       new GridBagConstraints(3, 12, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(admin4,
                       new GridBagConstraints(3, 13, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            center.add(desc4,
                       new GridBagConstraints(3, 14, 1, 1, 0, 0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 25), 0, 0));
            // The filler in row 15 has weighty 1 and takes all spare height, which keeps the grid
            // at the top; hidden port groups then leave blank space at the bottom instead of
            // spreading the rows apart.
            center.add(new AxxSpace(),
                       new GridBagConstraints(0, 15, 4, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // Tab order covers only the editable controls; the checkbox is reached through
            // ip.getCheckBox(), while operState and the status labels are left out.
            setTabOrder(new JComponent[] {
                            ip.getCheckBox(), gatewayEnable, ipAddress, subnetMask, description,
                            desc1, desc2, desc3, desc4
                        });
            // The grid is added only after all children and the tab order are in place.
            addCenter(center);
        }

        return panel;
    }


    /**
     * Reloads every shown value only while isCached() is false; setCached(true) at the end makes
     * later visits skip the reload, so widget contents, edits included, stay as they are while the
     * flag is set.
     */
    public void pageWillBecomeVisible() {
        if (!isCached()) {
            // With no MGTPORT value the checkbox is hidden and its selection left alone; otherwise
            // it is selected only for value 1, so any other value, not just 4, shows as unchecked.
            ipEnum = (AxxEnum) get("MGTPORT");

            if (ipEnum != null) {
                ip.setSelected(ipEnum.value() == 1);
            }

            ip.setVisible(ipEnum != null);

            // set the port labels
            mgtLabel1.setText((String) get("MGTPORT_LABEL_1"));
            mgtLabel2.setText((String) get("MGTPORT_LABEL_2"));
            mgtLabel3.setText((String) get("MGTPORT_LABEL_3"));
            mgtLabel4.setText((String) get("MGTPORT_LABEL_4"));

            // set link status
            AxxEnum e = (AxxEnum) get("MGTPORT_LINKSTATUS_1");

            // A missing status leaves the label untouched, so on the first load it stays empty;
            // that empty text is what hidePortsNotInstalled treats as an absent port.
            if (e != null) {
                link1.setText(e.getLabel());
            }

            e = (AxxEnum) get("MGTPORT_LINKSTATUS_2");

            if (e != null) {
                link2.setText(e.getLabel());
            }


            e = (AxxEnum) get("MGTPORT_LINKSTATUS_3");

            if (e != null) {
                link3.setText(e.getLabel());
            }

            e = (AxxEnum) get("MGTPORT_LINKSTATUS_4");

            if (e != null) {
                link4.setText(e.getLabel());
            }

            // set admin status
            e = (AxxEnum) get("MGTPORT_ADMINSTATUS_1");

            // Admin status follows the same null rule but plays no part in deciding which ports
            // are hidden.
            if (e != null) {
                admin1.setText(e.getLabel());
            }

            e = (AxxEnum) get("MGTPORT_ADMINSTATUS_2");

            if (e != null) {
                admin2.setText(e.getLabel());
            }


            e = (AxxEnum) get("MGTPORT_ADMINSTATUS_3");

            if (e != null) {
                admin3.setText(e.getLabel());
            }

            e = (AxxEnum) get("MGTPORT_ADMINSTATUS_4");

            if (e != null) {
                admin4.setText(e.getLabel());
            }

            // Each bound widget loads its own value by key, after the plain labels above have been
            // set.
            desc1.fetch();
            desc2.fetch();
            desc3.fetch();
            desc4.fetch();
            operState.fetch();
            gatewayEnable.fetch();
            ipAddress.fetch();
            subnetMask.fetch();
            description.fetch();
            // Hiding must run after the link labels are filled, since it decides only from their
            // text.
            hidePortsNotInstalled();
            // Marks the page as loaded so the next visit skips all of the above.
            setCached(true);
        }
    }


    /**
     * Hides the first port group that is still visible and has empty link status text, then calls
     * itself again; every call but the last hides one group, so it ends after at most four hides
     * plus one call that finds none. Example: slots 2 and 4 without link status give three calls,
     * hiding slot 2, then slot 4, then finding nothing.
     */
    private void hidePortsNotInstalled() {
        JComponent[] comps = null;
        String       empty = "";

        // The isVisible check lets each recursive call move past groups already hidden; without it
        // the same group would be chosen again on every call and the recursion would never end.
        if (link1.isVisible() && link1.getText().equals(empty)) {
            comps = new JComponent[] {
                        mgtLabel1, link1, admin1, desc1, linkLabel1, adminLabel1, descLabel1
                    };
        } else if (link2.isVisible() && link2.getText().equals(empty)) {
            comps = new JComponent[] {
                        mgtLabel2, link2, admin2, desc2, linkLabel2, adminLabel2, descLabel2
                    };
        } else if (link3.isVisible() && link3.getText().equals(empty)) {
            comps = new JComponent[] {
                        mgtLabel3, link3, admin3, desc3, linkLabel3, adminLabel3, descLabel3
                    };
        } else if (link4.isVisible() && link4.getText().equals(empty)) {
            comps = new JComponent[] {
                        mgtLabel4, link4, admin4, desc4, linkLabel4, adminLabel4, descLabel4
                    };
        }

        if (comps != null) {
            for (int i = 0; i < comps.length; i++) {
                comps[i].setVisible(false);
            }

            hidePortsNotInstalled();
        }
    }
}
