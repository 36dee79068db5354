/*
 * Shows the administrative synchronization source as an editable combo box and the operational
 * source as read-only text. getComponent builds the grid once and must run first, since
 * pageWillBecomeVisible uses admSource and opSource. On the first uncached showing, the combo box
 * fetches its values and the label shows the label of the enum stored under OPER_SYNC_SOURCE.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowComboBox;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;

public class SimpleSynchronizationPage extends WorkflowPage {
  /**
   * The combo box is bound to ADMIN_SYNC_SOURCE through mgr, while opSource is only a label and is
   * never written back.
   */
  private WorkflowComboBox admSource;
  private JLabel opSource;

  public String getId() {
    return "SIMPLE_SYNCHRONIZATION";
  }

  public Icon getIcon() {
    return ResourceService.getInstance().getImage("48x48/SDH_Synchronization.gif");
  }

  public Icon getSmallIcon() {
    return ResourceService.getInstance().getImage("16x16/SDH_Synchronization.gif");
  }

  public String getName() {
    return "SDH Synchronization";
  }

  public String getDescription() {
    return "This step allows you to set up the reference sources for the selected network element's built-in SDH " +
           "Equipment Clock (SEC) and the network element synchronization output reference signal.";
  }

  public Component getComponent() {
    if (panel == null) {
      super.getComponent();

      JPanel center = new JPanel(new GridBagLayout());
      center.setOpaque(false);

      AxxGroupLabel title = new AxxGroupLabel("Synchronization Sources");

      JLabel admLabel = new JLabel("Administrative");
      JLabel opLabel = new JLabel("Operational");

      admSource = new WorkflowComboBox(mgr, "ADMIN_SYNC_SOURCE");
      opSource = new JLabel();

      // The title spans both columns with a 50 pixel gap above it; the captions sit right-aligned
      // in column 0 and the values left-aligned in column 1.
      center.add(title,
                 new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.HORIZONTAL, new Insets(50, 0, 0, 0), 0, 0));

      center.add(admLabel,
                 new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                               GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
      center.add(opLabel,
                 new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                               GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));

      center.add(admSource,
                 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                     GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      center.add(opSource,
                 new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                               GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
      // The empty AxxSpace in row 3 takes all extra width and height (weights 1.0), which holds
      // the rows above it at the top left.
      center.add(new AxxSpace(),
                 new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                           GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

      addCenter(center);
    }

    return panel;
  }

  public void pageWillBecomeVisible() {
    if (!isCached()) {
      admSource.fetch();

      // The value is cast to AxxEnum; a null value makes getLabel throw a NullPointerException,
      // which nothing here catches.
      AxxEnum sourceEnum = (AxxEnum)get("OPER_SYNC_SOURCE");
      opSource.setText(sourceEnum.getLabel());

      // Later showings skip both reads until the cache flag is cleared.
      setCached(true);
    }
  }
}
