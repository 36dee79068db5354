/*
 * Gives back/forward navigation over visited addresses: one History is shared by two dropdown
 * buttons, and a non-editable combo lists the addresses that have been visited. add(Address)
 * records a new address in the history and the combo, then fires an address change to registered
 * listeners. back() and forward() step the history, reselect its current address in the combo and
 * fire the change. While code changes the combo selection, isAdjusting stays true, so only
 * selections the user makes run the combo listener's add and setAddress path. updateButtons
 * follows each history change so the back and forward actions match the history.
 */
package no.dravivio.client.gui.toolbar;

import java.awt.BorderLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import no.dravivio.client.appl.mgttree.MOIDTransferable;
import no.dravivio.client.gui.AxxDropdownButton;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.HistoryComboBoxModel;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.ToolbarLayout;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.AddressChangeEvent;
import no.dravivio.client.gui.addressing.AddressChangeListener;
import no.dravivio.client.gui.addressing.INavigational;
import no.dravivio.client.gui.renderers.AddressRenderer;
import no.dravivio.client.gui.template.INavigationOperations;
import no.dravivio.client.gui.template.cmd.BackAction;
import no.dravivio.client.gui.template.cmd.ForwardAction;
import no.dravivio.common.History;
import no.dravivio.common.HistoryEvent;
import no.dravivio.common.IHistoryReceiver;

public class AxxNavigationToolbar extends Toolbar implements INavigationOperations {
  /**
   * Passed as the history limit to both dropdown buttons and used as the combo's maximum visible
   * row count.
   */
  private static final int NUM_HISTORY = 30;

  private AxxDropdownButton back, forward;
  private BackAction  backAction;
  private ForwardAction forwardAction;
  /**
   * The address last given to add or set by the history receiver; it is null until then, which
   * lets add accept any first address.
   */
  private Address current;
  /**
   * Set only around programmatic combo changes; the combo's action listener ignores events while
   * it is true.
   */
  private boolean isAdjusting;
  private History history = new History();
  private HistoryComboBoxModel model = new HistoryComboBoxModel();
  private JPanel comboPanel = new JPanel();
  private JComboBox combo = new JComboBox(model);

  /**
   * Passed in each HistoryEvent that add records. back and forward both run changeAddress, which
   * sets the event's Address on that address's source and makes it current only when the source is
   * non-null, then refreshes the buttons.
   */
  private IHistoryReceiver listener = new IHistoryReceiver() {
    private void changeAddress(HistoryEvent event) {
      Address newAddress = (Address)event.getObject();
      INavigational source = newAddress.getSource();
      if (source != null) {
        source.setAddress(current = newAddress);
      }
      updateButtons();
    }

    public void back(HistoryEvent event) {
      changeAddress(event);
    }

    public void forward(HistoryEvent event) {
      changeAddress(event);
    }

    // Returns true for every event, so this receiver never blocks a history change.
    public boolean currentWillChange(HistoryEvent event) { return true; }
  };

  public AxxNavigationToolbar() {
    super("Navigation", "$NAVIGATION", false);

    backAction = new BackAction();
    forwardAction = new ForwardAction();

    back = new AxxDropdownButton(backAction);
    back.setBackHistory(history, NUM_HISTORY);
    add(back);
    forward = new AxxDropdownButton(forwardAction);
    forward.setForwardHistory(history, NUM_HISTORY);
    add(forward);

    comboPanel.setLayout(new BorderLayout());
    comboPanel.add(combo, BorderLayout.CENTER);
    combo.setRenderer(new AddressRenderer());
    combo.setMaximumRowCount(NUM_HISTORY);
    setFillWidth(true);
    combo.setEditable(false);
    // A small fixed gap between the forward button and the combo.
    add(new AxxSpace(3, 3));
    add(comboPanel);
    // The combo is wrapped in a panel, and the panel is used as the fill component.
    ((ToolbarLayout)getLayout()).setFillComponent(comboPanel);
    // Sets the first enabled state of both actions from the new history.
    updateButtons();
    combo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A selection by the user lands here: add ignores it if it equals current, otherwise it
        // records and announces it, and then the address's source is told to show it.
        if (!isAdjusting) {
          Address address = (Address)combo.getSelectedItem();
          add(address);
          INavigational source = address.getSource();
          if (source != null) {
            source.setAddress(address);
          }
        }
      }
    });
    // Enable drag of MOID paths from the combo
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(combo, DnDConstants.ACTION_COPY_OR_MOVE, new DragGestureListener() {
      public void dragGestureRecognized(DragGestureEvent e) {
        try {
          // Before the first add, current is null and this throws; the catch drops any failure, so
          // no drag starts.
          e.startDrag(null, new MOIDTransferable(current.getMOIDPath()));
        }
        catch (Throwable t) {}
      }
    });
  }

  private void updateButtons() {
    backAction.setEnabled(!history.isBackEmpty());
    forwardAction.setEnabled(!history.isForwardEmpty());
  }

  public void back() {
    // Captured before the history moves so the event carries both the old and the new address.
    Address previous = current;
    // Disabled while stepping; updateButtons at the end sets the final state from the history.
    backAction.setEnabled(false);
    history.back();
    isAdjusting = true;
    // Selected with isAdjusting true so the combo listener does not pass this address to add and
    // push it onto the history again.
    combo.setSelectedItem(history.getCurrent().getObject());
    fireAddressChangeEvent(previous, (Address)combo.getSelectedItem());
    isAdjusting = false;
    updateButtons();
  }

  public void forward() {
    Address previous = current;
    forwardAction.setEnabled(false);
    history.forward();
    isAdjusting = true;
    combo.setSelectedItem(history.getCurrent().getObject());
    fireAddressChangeEvent(previous, (Address)combo.getSelectedItem());
    isAdjusting = false;
    updateButtons();
  }

  /**
   * Does nothing.
   */
  public void home() {
  }

  /**
   * Adds the given Address to the history and the combo, unless it is
   * already the current one.
   *
   * @param address address to be added
   */
  public void add(Address address) {
    // Only an address different from current is recorded. For example, adding A and then A again
    // is a no-op, but A, B, A records A a second time and calls addItem for it again.
    if ((current == null) || (current != null && !current.equals(address))) {
      Address previous = current;
      History history = this.history;
      IHistoryReceiver listener = this.listener;
      current = address;
      history.add(new HistoryEvent(listener, address));
      updateButtons();
      // Guards addItem and setSelectedItem so the combo listener does not re-enter add.
      isAdjusting = true;
      combo.addItem(address);
      combo.setSelectedItem(address);
      isAdjusting = false;
      // Fired after history and combo are updated, with previous being null on the first add.
      fireAddressChangeEvent(previous, current);
    }
  }

  public AxxAction getBackAction() {
    return backAction;
  }

  public AxxAction getForwardAction() {
    return forwardAction;
  }

  // ----------------------------- Events ---------------------------------- //

  public void addAddressChangeListener(AddressChangeListener l) {
    listenerList.add(AddressChangeListener.class, l);
  }

  public void removeAddressChangeListener(AddressChangeListener l) {
    listenerList.remove(AddressChangeListener.class, l);
  }

  protected void fireAddressChangeEvent(Address previousAddress, Address newAddress) {
    // Every registered AddressChangeListener receives the same event object, in array order.
    EventListener[] list = listenerList.getListeners(AddressChangeListener.class);
    AddressChangeEvent e = new AddressChangeEvent(this, previousAddress, newAddress);
    for (int i = 0; i < list.length; i++) {
      ((AddressChangeListener)list[i]).addressChanged(e);
    }
  }
}
