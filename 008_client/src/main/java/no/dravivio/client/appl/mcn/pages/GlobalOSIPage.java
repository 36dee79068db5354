/*
 * Edits a network element's OSI settings as a wizard page: the NSAP area address, system identity
 * and network selector, a gateway flag with its NSAP, the OSI IP address and mask, the
 * intermediate system mode, and the L1 and L2 buffer sizes. The text fields are WorkflowTextfields
 * bound to attribute paths of mgr, and they load through fetch. The gateway flag and IS mode are
 * AxxEnum values that are read with get and written back with set from the action listeners.
 * getComponent lays out the grid once and must run before pageWillBecomeVisible. On each uncached
 * visit, grid row 4 is filled either by the gateway checkbox or by a plain heading, depending on
 * the managed object's class.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxEnumComboBoxModel;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.forms.AxxFormCheckBox;
import no.dravivio.client.gui.text.AutoWhitespaceDocument;
import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.MOID;

public class GlobalOSIPage extends WorkflowPage {

   private static final String AREA_ADDRESS = "Area Address";
   private static final String SYSTEM_IDENTITY = "System Identity";
   private static final String NETWORK_SELECTOR = "Network Selector";
   private static final String GATEWAY = "Gateway";

   private static final int AREA_ADDRESS_COLS = 18;
   private static final int IP_COLS = 12;
   private static final int SPACE = 5;
   private static final int MIDDLE = 50;
   /**
    * Constraints for grid row 4, which spans four columns with a 25-pixel top gap. They can be
    * shared because GridBagLayout stores a copy of the constraints on each add, and either the
    * gateway checkbox or its label is placed with them.
    */
   private static final GridBagConstraints GBC = new GridBagConstraints(0, 4, 4, 1, 1.0, 0.0,
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(SPACE * 5, 0, 0, 0), 0, 0);

   /**
    * The text fields are bound to attribute paths when they are built, and pageWillBecomeVisible
    * fills them by calling fetch on each.
    */
   private WorkflowTextfield areaAddress, systemId, netSelector, nsap;
   private AxxFormCheckBox gateway;
   private AxxGroupLabel gatewayLabel;
   private WorkflowTextfield ipAddress, netMask;
   private JComboBox isMode;
   private WorkflowTextfield bufSize1, bufSize2;
   private JPanel center;
   /**
    * These are read in pageWillBecomeVisible. isModeEnum keeps the last IS mode stored, so the
    * combo listener writes only when the value changes.
    */
   private AxxEnum gatewayEnum, isModeEnum;

   public String getId() {
      return "GLOBAL_OSI_SETTINGS";
   }

   public Icon getSmallIcon() {
      return ResourceService.getInstance().getImage("hw/OSI2.gif");
   }

   public String getName() {
      return "Global OSI Settings";
   }

   public Icon getIcon() {
      return ResourceService.getInstance().getImage("large/OSI.gif");
   }

   public String getDescription() {
      return "This step allows you to configure the global OSI settings on the selected network element.";
   }

   public Component getComponent() {
      if (panel == null) {
         super.getComponent();
         center = new JPanel(new GridBagLayout());
         center.setOpaque(false);

         // Filler in column 5 with weight 1.0, outside the form columns 0–3, which gives the spare
         // width a column of its own.
         center.add(new AxxSpace(), new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

         AxxGroupLabel nsapTitle = new AxxGroupLabel(
               "Network Service Access Points (NSAP) Address");
         JLabel areaAddressLabel = new JLabel(AREA_ADDRESS);
         JLabel systemIdLabel = new JLabel(SYSTEM_IDENTITY);
         JLabel netSelectorLabel = new JLabel(NETWORK_SELECTOR);
         areaAddress = new WorkflowTextfield(mgr, ByteArray.class, "AREAADDRESSTABLE.AREAADDRESS1",
               AREA_ADDRESS_COLS);
         // Pinning the minimum size to the preferred size stops GridBagLayout from shrinking the
         // field to its minimum when space runs short; systemId, netSelector and nsap are pinned
         // the same way.
         areaAddress.setMinimumSize(areaAddress.getPreferredSize());
         areaAddress.setDocument(new AutoWhitespaceDocument(7, null, 36, 2,
               areaAddress));
         systemId = new WorkflowTextfield(mgr, ByteArray.class, "SYSTEMIDENTITY", IP_COLS);
         systemId.setMinimumSize(systemId.getPreferredSize());
         systemId.setDocument(new AutoWhitespaceDocument(7, null, 16, 2,
               systemId));
         netSelector = new WorkflowTextfield(mgr, ByteArray.class, "NETWORKSELECTOR", IP_COLS);
         netSelector.setMinimumSize(netSelector.getPreferredSize());
         netSelector.setDocument(new MaskCharDocument(MaskCharDocument.HEX, 2));

         center.add(nsapTitle, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
         center.add(areaAddressLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(SPACE, 0, 0, SPACE), 0, 0));
         center.add(areaAddress, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 0, 0), 0, 0));

         // System identity and network selector share row 2: labels in columns 0 and 2, fields in
         // columns 1 and 3. The right inset of MIDDLE on systemId keeps the two pairs apart.
         center.add(systemIdLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(SPACE, 0, 0, SPACE), 0, 0));
         center.add(netSelectorLabel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(SPACE, 0, 0, SPACE), 0, 0));

         center.add(systemId, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 0, MIDDLE), 0, 0));
         center.add(netSelector, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 0, 0), 0, 0));

         // Both gateway widgets are created here but not added; pageWillBecomeVisible places one
         // of them in row 4.
         JLabel nsapLabel = new JLabel("NSAP");
         gateway = new AxxFormCheckBox(GATEWAY);
         gatewayLabel = new AxxGroupLabel(GATEWAY);

         nsap = new WorkflowTextfield(mgr, ByteArray.class, "GATEWAYNSAP", AREA_ADDRESS_COLS);
         nsap.setMinimumSize(nsap.getPreferredSize());
         nsap.setDocument(new AutoWhitespaceDocument(7, null, 40, 2, nsap));

         // The NSAP field sits in row 5, under the gateway row, and spans columns 1–3 like the
         // area address.
         center.add(nsapLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(SPACE, 0, 0, SPACE), 0, 0));
         center.add(nsap, new GridBagConstraints(1, 5, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 0, 0), 0, 0));

         AxxGroupLabel osititle = new AxxGroupLabel("OSI IP Address");
         JLabel osiipLabel = new JLabel("IP Address");
         JLabel osinetMask = new JLabel("Network Mask");
         ipAddress = new WorkflowTextfield(mgr, IPAddress.class, "OSIIPTABLE.MGTIPTABLE.IPADDRESS",
               IP_COLS);
         netMask = new WorkflowTextfield(mgr, IPAddress.class, "OSIIPTABLE.MGTIPTABLE.SUBNETMASK", IP_COLS);

         // Two blocks sit side by side: OSI IP in columns 0–1 over rows 7–9, and General Settings
         // in columns 2–3 over rows 7–10. Each heading has weight 0.5.
         center.add(osititle, new GridBagConstraints(0, 7, 2, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE * 5, 0, 0, 0), 0, 0));
         center.add(osiipLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(SPACE, 0, 0, SPACE), 0, 0));
         center.add(osinetMask, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(SPACE, 0, 0, SPACE), 0, 0));

         center.add(ipAddress, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 0, MIDDLE), 0, 0));
         center.add(netMask, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 0, MIDDLE), 0, 0));

         AxxGroupLabel genSettings = new AxxGroupLabel("General Settings");
         JLabel modeLabel = new JLabel("Intermediate System Mode");
         JLabel l1Label = new JLabel("L1 Buffer Size");
         JLabel l2Label = new JLabel("L2 Buffer Size");
         // The combo starts with an empty enum model, and pageWillBecomeVisible installs the IS
         // mode value.
         isMode = new JComboBox(new AxxEnumComboBoxModel());
         bufSize1 = new WorkflowTextfield(mgr, Integer.class, "L1BUFFERSIZE");
         bufSize2 = new WorkflowTextfield(mgr, Integer.class, "L2BUFFERSIZE");

         center.add(genSettings, new GridBagConstraints(2, 7, 2, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE * 5, 0, 0, 0), 0, 0));
         center.add(modeLabel, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(SPACE, 0, 0, SPACE), 0, 0));
         center.add(l1Label, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(SPACE, 0, 0, SPACE), 0, 0));
         center.add(l2Label, new GridBagConstraints(2, 10, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(SPACE, 0, 0, SPACE), 0, 0));

         center.add(isMode, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 0, 0), 0, 0));
         center.add(bufSize1, new GridBagConstraints(3, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 0, 0), 0, 0));
         center.add(bufSize2, new GridBagConstraints(3, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 0, 0), 0, 0));

         // An empty label in row 12, weighted 1.0 both ways, takes up the remaining space so the
         // rows above stay packed at the top left.
         center.add(new JLabel(), new GridBagConstraints(3, 12, 4, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

         addCenter(center);

         // Tab order follows the visual order. It includes gateway even on visits where only
         // gatewayLabel is in the panel.
         setTabOrder(new JComponent[]{areaAddress, systemId, netSelector, gateway, nsap, ipAddress, netMask,
               isMode, bufSize1, bufSize2});

         // Enables or disables nsap through setGateway, then stores 1 (checked) or 2 (unchecked)
         // under "GATEWAY". gatewayEnum is read only when the checkbox is placed, and the checkbox
         // can only be clicked then.
         gateway.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               setGateway(gateway.isSelected());
               gatewayEnum.setValue(gateway.isSelected() ? 1 : 2);
               set(GATEWAY.toUpperCase(), gatewayEnum);
            }
         });

         // Compares the combo's enum with isModeEnum and calls set only on a change. isModeEnum
         // then takes the new value, so a repeated event with the same choice writes nothing.
         isMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               AxxEnum en = ((AxxEnumComboBoxModel) isMode.getModel()).getEnum();
               if (en.value() != isModeEnum.value()) {
                  set("ISMODE", en);
                  isModeEnum.setValue(en.value());
               }
            }
         });
      }
      return panel;
   }

   /**
    * The NSAP field is editable only while the gateway box is unchecked; for example, a stored
    * value of 1 checks the box and disables nsap.
    */
   private void setGateway(boolean enabled) {
      gateway.setSelected(enabled);
      boolean revert = !enabled;
      nsap.setEnabled(revert);
   }

   public void pageWillBecomeVisible() {
      // The parent hook runs on every visit, and the loading below runs only when the page is not
      // cached.
      super.pageWillBecomeVisible();

      if (!isCached()) {
         MOID moid = ((MOID)getApplicationContext().get(MOID.class));
         // enable is false only when the managed object's class name equals that exact AXXLINK
         // name. In that case the heading replaces the checkbox.
         final boolean enable = !moid.getClassname().equals("no.dravivio.im.AXXLINK.AXXLINK");

         areaAddress.fetch();
         systemId.fetch();
         netSelector.fetch();

         // Both widgets are removed first, which does nothing for one that is not in the panel.
         // This keeps row 4 holding exactly one of them across repeated uncached visits.
         center.remove(gateway);
         center.remove(gatewayLabel);
         if (enable) {
            center.add(gateway, GBC);
            // The stored "GATEWAY" value sets the checkbox: 1 means checked, and any other value
            // means unchecked with nsap enabled.
            gatewayEnum = (AxxEnum) get(GATEWAY.toUpperCase());
            setGateway(gatewayEnum.value() == 1);
         }
         else {
            center.add(gatewayLabel, GBC);
         }

         nsap.fetch();
         ipAddress.fetch();
         netMask.fetch();
         isModeEnum = ((AxxEnum) get("ISMODE"));
         ((AxxEnumComboBoxModel) isMode.getModel()).setEnum((AxxEnum)isModeEnum.clone());
         bufSize1.fetch();
         bufSize2.fetch();

         // Later visits skip the fetches until setCached(false) is called.
         setCached(true);
      }
   }


}
