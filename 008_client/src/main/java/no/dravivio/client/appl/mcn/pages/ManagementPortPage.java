/*
 * Wizard page where the user picks the management port's protocol stack and edits its IP address
 * and subnet mask. initPlugin reads the OSI_SUPPORTED branding flag, which decides whether the OSI
 * choices are laid out and whether the description warns about a restart, so it must run before
 * getDescription and getComponent. getComponent builds four radio items and two bound text fields
 * once. On an uncached show, pageWillBecomeVisible enables the OSI items by licence feature,
 * fetches the fields and selects the item matching the MGTPORT enum. Each radio click writes a
 * code into that same enum and stores it back under MGTPORT, and setCached(false) clears the
 * visible selection through a hidden button.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.radio.AxxParagraphRadioButton;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.MOID;

public class ManagementPortPage extends WorkflowPage {

  /**
   * Codes for the MGTPORT enum. Each radio listener writes one, and pageWillBecomeVisible maps the
   * stored one back to a selection.
   */
  private static final int NOT_USED = 1;
  private static final int IP = 2;
  private static final int OSI = 3;
  private static final int IPOSI = 4;

  private AxxParagraphRadioButton disabled;
  private AxxParagraphRadioButton ip;
  private AxxParagraphRadioButton osi;
  private AxxParagraphRadioButton iposi;

  private WorkflowTextfield ipAddress;
  private WorkflowTextfield subnetMask;
  
  private JRadioButton dummy; // Hidden button, selected to clear the group on reset

  
  /**
   * Enum read from MGTPORT on each uncached show. The radio listeners change its value in place
   * and store the same object back, so they rely on it having been loaded first.
   */
  private AxxEnum en;
  /**
   * Read once in initPlugin. When false, the OSI items are still created, grouped and given
   * listeners but never added to the layout, and the restart warning is left out.
   */
  private boolean osiSupported;

  @Override
  public void initPlugin() {
    osiSupported = (Boolean) MgtUtil.getInstance().getBrandingProperty("OSI_SUPPORTED");
  }

  @Override
  public String getId() {
    return "MANAGEMENT_PORT";
  }

  @Override
  public Icon getSmallIcon() {
    return ResourceService.getInstance().getImage("hw/Port2.gif");
  }

  @Override
  public String getName() {
    return "Management Port";
  }

  @Override
  public Icon getIcon() {
    return ResourceService.getInstance().getImage("large/Port.gif");
  }

  @Override
  public String getDescription() {

    String desc =
           "This step allows you to select which of the available protocol stacks you want to use for the management port.";

    if (osiSupported) {
      desc += " Selecting OSI will require a restart of the selected network element.";
    }

    return  desc;
  }


  @Override
  public Component getComponent() {

    if (panel == null) {
      super.getComponent();
      // CLI name from the vendor branding, quoted in the Disabled item's text as the way to enable
      // the port again.
      String cli = (String) MgtUtil.getInstance().getBrandingProperty("VENDOR_INFO", "CLI_NAME");
      ResourceService svc = ResourceService.getInstance();
      JPanel center = new JPanel(new GridBagLayout());
      center.setOpaque(false);
      Font f = DesktopWindow.getFont();
      // Title font for the four items: bold and four points larger than the desktop font, so a
      // size of 12 becomes 16.
      Font font = new Font(f.getName(), Font.BOLD, f.getSize()+4);

      disabled = new AxxParagraphRadioButton();
      disabled.setTitle("Disabled");
      disabled.setText("Disables the management port. Caution: Disabling the management port may result in losing connection with the network element. A disabled management port can be enabled again from " + cli + ".");
      disabled.setIcon(svc.getImage("32x32/Unavailable.gif"));
      disabled.setTitleFont(font);

      ip = new AxxParagraphRadioButton();
      ip.setTitle("IP");
      ip.setText("Select this item if you want to activate the IP protocol for the management port.");
      ip.setIcon(svc.getImage("32x32/IP.gif"));
      ip.setTitleFont(font);

      osi = new AxxParagraphRadioButton();
      osi.setTitle("OSI");
      osi.setText("Select this item if you want to activate the OSI protocol for the management port. This item is disabled if the selected network element has no OSI license installed.");
      osi.setIcon(svc.getImage("32x32/OSI.gif"));
      osi.setTitleFont(font);

      iposi = new AxxParagraphRadioButton();
      iposi.setTitle("IP and OSI");
      iposi.setText("Select this item if you want to activate the IP and OSI protocols for the management port. This item is disabled if the selected network element has no OSI license installed.");
      iposi.setIcon(svc.getImage("32x32/IPOSI.gif"));
      iposi.setTitleFont(font);

      AxxGroupLabel title = new AxxGroupLabel("Change Management Port's IP Address");

      JLabel ipLabel = new JLabel("IP Address");
      ipAddress = new WorkflowTextfield(mgr, IPAddress.class, "MGTIPTABLE.IPADDRESS", 12);
      // Minimum size is pinned to the preferred size because GridBagLayout falls back to minimum
      // sizes when space is short. Without it, these NONE-filled fields could shrink.
      ipAddress.setMinimumSize(ipAddress.getPreferredSize());

      JLabel maskLabel = new JLabel("Subnet Mask");
      subnetMask = new WorkflowTextfield(mgr, IPAddress.class, "MGTIPTABLE.SUBNETMASK", 12);
      subnetMask.setMinimumSize(subnetMask.getPreferredSize());

      // Grid plan: the radio items sit in rows 0 to 3 spanning all four columns, and the group
      // title sits in row 4. Row 5 holds the address label, address field, mask label and mask
      // field in columns 0 to 3.
      center.add(disabled, new GridBagConstraints(0,
                                                  0,
                                                  4,
                                                  1,
                                                  1.0,
                                                  0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 10),
                                                  0,
                                                  0));

      center.add(ip, new GridBagConstraints(0,
                                            1,
                                            4,
                                            1,
                                            1.0,
                                            0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(20, 0, 0, 10),
                                            0,
                                            0));


      // When OSI is unsupported, rows 2 and 3 stay empty. GridBagLayout gives empty rows no
      // height, so the title follows directly under the IP item.
      if (osiSupported) {
        center.add(osi, new GridBagConstraints(0,
                                               2,
                                               4,
                                               1,
                                               1.0,
                                               0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(20, 0, 0, 10),
                                               0,
                                               0));

        center.add(iposi, new GridBagConstraints(0,
                                                 3,
                                                 4,
                                                 1,
                                                 1.0,
                                                 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(20, 0, 0, 10),
                                                 0,
                                                 0));
      }

      center.add(title, new GridBagConstraints(0,
                                               4,
                                               4,
                                               1,
                                               1.0,
                                               0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(40, 0, 5, 0),
                                               0,
                                               0));

      center.add(ipLabel, new GridBagConstraints(0,
                                                 5,
                                                 1,
                                                 1,
                                                 0.0,
                                                 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 5),
                                                 0,
                                                 0));

      center.add(ipAddress, new GridBagConstraints(1,
                                                   5,
                                                   1,
                                                   1,
                                                   0.0,
                                                   0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 30),
                                                   0,
                                                   0));

      center.add(maskLabel, new GridBagConstraints(2,
                                                   5,
                                                   1,
                                                   1,
                                                   0.0,
                                                   0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 5),
                                                   0,
                                                   0));

      center.add(subnetMask, new GridBagConstraints(3,
                                                   5,
                                                   1,
                                                   1,
                                                   0.0,
                                                   0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0),
                                                   0,
                                                   0));


      
      // Invisible filler with full weight in both directions takes all extra space, keeping the
      // controls packed at the top left.
      center.add(new JLabel(), new GridBagConstraints(3,
                                    7,
                                    3,
                                    1,
                                    1.0,
                                    1.0,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.BOTH,
                                    new Insets(0, 0, 0, 0),
                                    0,
                                    0));

      addCenter(center);

      // One group makes the choices exclusive. The hidden dummy joins it so that selecting the
      // dummy clears all four visible items.
      ButtonGroup grp = new ButtonGroup();
      grp.add(disabled.getRadioButton());
      grp.add(ip.getRadioButton());
      grp.add(osi.getRadioButton());
      grp.add(iposi.getRadioButton());
      grp.add(dummy = new JRadioButton());

      // Each listener sets its code on the shared enum and writes it to MGTPORT at once, so the
      // stored value follows every click. For example, choosing IP stores value 2.
      disabled.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          en.setValue(NOT_USED);
          ManagementPortPage.this.set("MGTPORT", en);
        }});

      ip.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          en.setValue(IP);
          ManagementPortPage.this.set("MGTPORT", en);
        }});

      osi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          en.setValue(OSI);
          ManagementPortPage.this.set("MGTPORT", en);
        }});

      iposi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          en.setValue(IPOSI);
          ManagementPortPage.this.set("MGTPORT", en);
        }});

      // Keyboard focus order: the four radio buttons, then the address field, then the mask field.
      setTabOrder(new JComponent[] {disabled.getRadioButton(),
                                    ip.getRadioButton(),
                                    osi.getRadioButton(),
                                    iposi.getRadioButton(),
                                    ipAddress,
                                    subnetMask});
    }

    return panel;
  }

  @Override
  public void pageWillBecomeVisible() {
    // Superclass handling runs on every show; the rest runs only on an uncached show.
    super.pageWillBecomeVisible();
    if (!isCached()) {
      MOID moid = (MOID) getApplicationContext().get(MOID.class);
      // The OSI and IP-and-OSI items are enabled only when the element has the osi feature,
      // whether or not they are laid out.
      boolean hasOSI = MgtUtil.getInstance().isFeatureEnabled(moid, "osi");
      osi.setEnabled(hasOSI);
      iposi.setEnabled(hasOSI);

      // Both fields reload their bound MGTIPTABLE values.
      ipAddress.fetch();
      subnetMask.fetch();

      en = (AxxEnum) get("MGTPORT");
      // A stored code of 3, for example, selects the OSI item. A value outside 1 to 4 matches no
      // case, and none of the four is selected by this call.
      switch (en.value()) {
        case NOT_USED: disabled.setSelected(true); break;
        case IP: ip.setSelected(true); break;
        case OSI: osi.setSelected(true); break;
        case IPOSI: iposi.setSelected(true); break;
      }
      // The page is marked cached so later shows keep the user's choices until setCached(false)
      // forces a reload.
      setCached(true);
    }
  }
  
  @Override
  public void setCached(boolean cached) {
    // Uncaching selects the hidden dummy so no stale choice shows before the next reload. The
    // dummy is null until getComponent has run, so the null check is needed.
    super.setCached(cached);
    if (!cached && dummy != null) {
      dummy.setSelected(true);
    }
  }
}
