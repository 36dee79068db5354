/*
 * Wizard step that edits the default gateway, the management port with its IP address and subnet
 * mask, and the MAC filter of the selected element. getComponent builds the form once and wires
 * the two checkboxes. pageWillBecomeVisible then fetches the text fields and reads the MGTPORT and
 * MACFILTER enums on the first visit only. The enum objects read there are kept in fields, so the
 * checkbox listeners change those same objects and store them back with set. Both MGTPORT and
 * MACFILTER use their own numeric codes for on and off.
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
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.forms.AxxParagraphCheckBox;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;

public class CommonSettingsPage extends WorkflowPage {

    private AxxParagraphCheckBox mgtPort;
    private AxxParagraphCheckBox mac;
    private WorkflowTextfield gateway;
    private WorkflowTextfield ipAddress;
    private WorkflowTextfield subnetMask;
    /**
     * Hold the objects read for MGTPORT and MACFILTER in pageWillBecomeVisible; they stay null
     * until then, or when no value exists, and in that case the listeners change only the screen.
     */
    private AxxEnum mgtEnum;
    private AxxEnum macEnum;


    public CommonSettingsPage() {
    }

    public String getId() {
        return "COMMON_SETTINGS";
    }

    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/NEConfig.gif");
    }

    public String getName() {
        return "Common Settings";
    }

    public Icon getIcon() {
        return ResourceService.getInstance().getImage("64x64/NEConfig.gif");
    }

    public String getDescription() {
        return "This step allows you to configure the default gateway, " +
        	   "the management port settings and the MAC filter on the selected " +
        	   "network element.";
    }

    /**
     * Builds the form only while panel is null; later calls return the same panel.
     */
    public Component getComponent() {
        if (panel == null) {
        	super.getComponent();
        	
        	// Vendor and CLI names come from branding properties and are spliced into the checkbox
        	// help texts below.
        	String vendor = (String)MgtUtil.getInstance().getBrandingProperty("VENDOR_INFO", "NAME");
        	String cli = (String)MgtUtil.getInstance().getBrandingProperty("VENDOR_INFO", "CLI_NAME");

            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);
            
            Font baseFont = DesktopWindow.getFont();
            // Title font is the desktop font in bold and four points larger, e.g. a 12 point base
            // gives 16.
            Font font = new Font(baseFont.getName(), Font.BOLD, baseFont.getSize() + 4);
            
            JPanel gatewayPanel = new JPanel(new GridBagLayout());
            gatewayPanel.setOpaque(false);
            
            AxxGroupLabel gatewayTitle = new AxxGroupLabel("Gateway");
            
            JLabel gatewayLabel = new JLabel("Default Gateway");
            gateway = new WorkflowTextfield(mgr, IPAddress.class, "GATEWAYTABLE.IPADDRESS", 12);
            // Pinning the minimum size to the preferred size keeps GridBagLayout from shrinking
            // the field to its minimum width when the window is too narrow.
            gateway.setMinimumSize(gateway.getPreferredSize());
            
            // Gateway block: the title spans four columns on row 0, and the label sits
            // right-aligned next to the field on row 1.
            gatewayPanel.add(gatewayTitle, new GridBagConstraints(0, 0, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            gatewayPanel.add(gatewayLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            gatewayPanel.add(gateway, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            
            AxxGroupLabel mgtTitle = new AxxGroupLabel("Management Port");
            
            mgtPort = new AxxParagraphCheckBox();
            mgtPort.setTitle("Management Port");
            mgtPort.setText("Enables/Disables the management port. A disabled management port " +
            				"can be enabled again from " + cli + ".");
            mgtPort.setIcon(ResourceService.getInstance().getImage("32x32/Port.gif"));
            mgtPort.setTitleFont(font);
            
            JLabel ipLabel = new JLabel("IP Address");
            ipAddress = new WorkflowTextfield(mgr, IPAddress.class, "MGTIPTABLE.IPADDRESS", 12);
            ipAddress.setMinimumSize(ipAddress.getPreferredSize());
            
            JLabel maskLabel = new JLabel("Subnet Mask");
            subnetMask = new WorkflowTextfield(mgr, IPAddress.class, "MGTIPTABLE.SUBNETMASK", 12);
            subnetMask.setMinimumSize(subnetMask.getPreferredSize());
            
            AxxGroupLabel macTitle = new AxxGroupLabel("Media Access Control (MAC) Filter");
            
            mac = new AxxParagraphCheckBox();
            mac.setTitle("MAC-Filter");
            mac.setText("Enables/Disables the MAC-filter. When enabled, the management port " +
            			"will reject ethernet traffic with MAC addresses outside the address " +
            			"range assigned to " + vendor + " products.");
            mac.setIcon(ResourceService.getInstance().getImage("32x32/MacFilter.gif"));
            mac.setTitleFont(font);

            center.add(gatewayPanel, new GridBagConstraints(0, 0, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            
            // Each section title gets a 50 pixel top gap to separate it from the block above;
            // gridwidth 4 lets titles and checkboxes span all four columns used by the IP row.
            center.add(mgtTitle, new GridBagConstraints(0, 1, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(50, 0, 5, 0), 0, 0));
            
            center.add(mgtPort, new GridBagConstraints(0, 2, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            
            // IP and mask share row 3; the 69 pixel left inset indents them under the management
            // port checkbox.
            center.add(ipLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 69, 0, 5), 0, 0));
            center.add(ipAddress, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 30), 0, 0));
            center.add(maskLabel, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 5), 0, 0));
            center.add(subnetMask, new GridBagConstraints(3, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
            
            center.add(macTitle, new GridBagConstraints(0, 4, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(50, 0, 5, 0), 0, 0));
            
            center.add(mac, new GridBagConstraints(0, 5, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            
            addCenter(center);
            
            // Keyboard focus follows the visual order from top to bottom and skips the labels.
            setTabOrder(new JComponent[] { gateway, mgtPort, ipAddress, subnetMask, mac }); 
            
            mgtPort.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean selected = mgtPort.isSelected();
                    // MGTPORT uses 2 for enabled and 1 for disabled. When mgtEnum holds the
                    // object read in pageWillBecomeVisible, that object is changed and stored
                    // back.
                    if (mgtEnum != null) {
                        mgtEnum.setValue(selected ? 2 : 1);
                        set("MGTPORT", mgtEnum);
                    }
                    // Runs even when no MGTPORT value was loaded, so the IP fields always follow
                    // the checkbox.
                    setMgtPort(selected);
                }
            });
            
            mac.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean selected = mac.isSelected();
                    // Without a loaded value, the click changes only the checkbox.
                    if (macEnum != null) {
                        // MACFILTER uses the opposite coding to MGTPORT: 1 means enabled and 2
                        // means disabled, so a checked box writes 1.
                        macEnum.setValue(selected ? 1 : 2);
                        set("MACFILTER", macEnum);
                    }
                }
            });
        }
        return panel;
    }

    /**
     * Requires getComponent to have run, since it uses the fields created there.
     */
    public void pageWillBecomeVisible() {
        super.pageWillBecomeVisible();

        // Loads from the element only on the first visit; setCached(true) afterwards makes later
        // visits keep the user's edits instead of fetching again.
        if (!isCached()) {
            gateway.fetch();
			
			// The assignment keeps the read object for the listener; a value of 2 checks the box
			// and enables the IP fields, and any other value clears the box and disables the
			// fields.
			if ((mgtEnum = (AxxEnum)get("MGTPORT")) != null) {
				setMgtPort(mgtEnum.value() == 2);
			}
            // Value 1 checks the MAC box; when MACFILTER is absent, the box keeps its current
            // state.
            if ((macEnum = (AxxEnum)get("MACFILTER")) != null)
				mac.setSelected(macEnum.value() == 1);

            ipAddress.fetch();
            subnetMask.fetch();

            setCached(true);
        }
    }
    
    /**
     * Keeps the checkbox and the address fields in step: IP address and mask are editable only
     * while the management port is enabled.
     */
    private void setMgtPort(boolean selected) {
    	mgtPort.setSelected(selected);
        ipAddress.setEnabled(selected);
        subnetMask.setEnabled(selected);
    }
}
