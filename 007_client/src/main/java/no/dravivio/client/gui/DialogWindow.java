/*
 * Provides an abstract dialog on top of DesktopWindow. The constructor turns the window into a
 * JDialogWrapper frame and lays out a hidden info label, a content panel and a bottom button row
 * in a GridBagLayout through super.add and super.setLayout. The overridden add, setLayout,
 * setBorder and repaint methods act on the content panel, so subclasses fill it without touching
 * the outer grid. OK runs apply and disposes only when apply returns true, while Cancel sets the
 * cancelling flag and disposes. setVisible calls initUI before the first showing and, with
 * auto-pack on, sizes the window to its content.
 */
package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Adds standard dialog button panel and basic methods to a DesktopWindow.
 * <br>
 * Buttons are added and removed automatically, although only one mode can be
 * used at a time.
 * <br>
 * All added components are added to the centerPanel.
 *
 */
public abstract class DialogWindow extends DesktopWindow {
  /**
   * These are the button modes for setButtons. CLOSE shows only the cancel button, relabelled
   * Close, so pressing it still calls cancel().
   */
  public final static int OK_APPLY_CANCEL = 1;
  public final static int OK_CANCEL = 2;
  public final static int OK = 3;
  public final static int CLOSE = 4; //uses cancel button for this.

  /**
   * This is the outer grid width in columns. The button row is row 11 (MAX_WIDTH - 3), the spacer
   * is column 10, the standard buttons are columns 11 to 13, and the content panel covers rows 2
   * to 10.
   */
  private final static int MAX_WIDTH = 14;

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  protected JButton ok = new JButton();
  protected JButton cancel = new JButton();
  protected JButton apply = new JButton();
  private JPanel centerPanel = new JPanel();
  private JPanel space = new JPanel();
  private AxxMultilineLabel2 info = new AxxMultilineLabel2();
  private JLabel icon = new JLabel();
  private boolean cancelling = false;
  private boolean packDialog = true;
  /**
   * Holds the next grid column for addButtonComponent. Added components fill columns 0, 1, 2 and
   * so on, left of the spacer.
   */
  private int pos = 0;
  /**
   * Holds the OK, Apply and Cancel buttons plus everything added through addButtonComponent.
   * setShowButtons and auto-sizing act on this list.
   */
  private ArrayList buttons = new ArrayList();
  private boolean autoSizeButtons = false;
  private int minButtonWidth = 40;

  /**
   * Creates an untitled, non-modal dialog owned by the desktop.
   */
  public DialogWindow() {
    this(null, Desktop.getInstance(), false);
  }

  public DialogWindow(String title, DesktopWindow parent, boolean modal) {
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    JDialogWrapper.setParent(parent, modal);
    setFrameType(JDialogWrapper.class);
    setTitle(title);
    // This call goes to the overridden setLayout, so the BorderLayout belongs to the content
    // panel. jbInit sets the outer grid itself through super.setLayout.
    setLayout(new BorderLayout());
    setResizable(false);

    try {
      jbInit();
      // Gives the three standard buttons one width: the widest preferred width, but at least 75
      // pixels. An exception from jbInit is only printed, and construction continues.
      adjustWidest(
        new JComponent[] { ok, apply, cancel },
        75);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    setRecallBounds(false);
    // Apply starts disabled until a subclass calls setModified(true).
    setModified(false);
    buttons.add(ok);
    buttons.add(apply);
    buttons.add(cancel);
  }

  //<<<<<<<<<<<<<< METHODS >>>>>>>>>>>>>>>>>>>>

  public void setButtons(int buttons) {
    // Only shows or hides the three standard buttons. A value other than the four constants
    // changes nothing.
    switch (buttons) {
      case OK_APPLY_CANCEL :
        ok.setVisible(true);
        apply.setVisible(true);
        cancel.setVisible(true);
        break;

      case OK_CANCEL :
        ok.setVisible(true);
        apply.setVisible(false);
        cancel.setVisible(true);
        break;

      case OK :
        ok.setVisible(true);
        apply.setVisible(false);
        cancel.setVisible(false);
        break;

      case CLOSE :
        ok.setVisible(false);
        apply.setVisible(false);
        cancel.setVisible(true);
        cancel.setText("Close");
        break;
    }
  }

  public void setModal(boolean modal) {
    // The cast needs getFrame to return a JDialog; any other frame throws ClassCastException.
    JDialog d = (JDialog) getFrame();
    d.setModal(modal);
  }

  /**
   * Sets each component's preferred and minimum width to the largest preferred width, at least
   * minWidth, keeping each component's own height, and returns that width. Example: widths 60, 82
   * and 70 with minWidth 75 give 82 for all three, and widths 50 and 60 give 75.
   */
  protected int adjustWidest(JComponent[] comp, int minWidth) {
    Dimension[] widths = new Dimension[comp.length];
    int widest = minWidth;

    for (int i = 0; i < comp.length; i++) {
      widths[i] = comp[i].getPreferredSize();

      if (widest < widths[i].width) {
        widest = widths[i].width;
      }
    }

    for (int i = 0; i < comp.length; i++) {
      widths[i].width = widest;
      comp[i].setPreferredSize(widths[i]);
      comp[i].setMinimumSize(widths[i]);
    }

    return widest;
  }

  private void jbInit() throws Exception {
    info.setVisible(false);
    icon.setVisible(false);
    ok.setText("OK");
    super.setLayout(gridBagLayout1);
    cancel.setText("Cancel");
    apply.setText("Apply");
    info.setText("Information");

    setInsets(new Insets(0, 0, 0, 0));

    super.add(info,
      new GridBagConstraints(0, 0, MAX_WIDTH, 1, 0.0, 0.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 6, 5, 5), 0, 0));
    // The spacer has weightx 1.0 and the buttons 0.0, so all spare width goes to the spacer and
    // the buttons sit at the right edge.
    super.add(space,
      new GridBagConstraints(MAX_WIDTH - 4, MAX_WIDTH - 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 6, 6, 5), 0, 0));
    // Buttons read OK, Cancel, Apply from left to right, while the focus chain below runs OK,
    // Apply, Cancel.
    super.add(ok,
      new GridBagConstraints(MAX_WIDTH - 3, MAX_WIDTH - 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 6, 6), 0, 0));
    super.add(cancel,
      new GridBagConstraints(MAX_WIDTH - 2, MAX_WIDTH - 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 6, 6), 0, 0));
    super.add(apply,
      new GridBagConstraints(MAX_WIDTH - 1, MAX_WIDTH - 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 6, 5), 0, 0));

    ok.setNextFocusableComponent(apply);
    apply.setNextFocusableComponent(cancel);
    setDefaultButton(ok);
    ok.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ok();
      }
    });
    apply.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        apply();
      }
    });
    cancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel();
      }
    });
  }

  public void setModified(boolean modified) {
    // Apply is enabled only while changes are pending; apply() clears this again.
    apply.setEnabled(modified);
  }

  public void setText(String text) {
    info.setText(text);
    // The info label starts hidden, and setting its text or icon reveals it.
    info.setVisible(true);
  }

  public void setIcon(Icon infoIcon) {
    info.setIcon(infoIcon);
    info.setVisible(true);
  }

  /**
   * A subclass's apply can return false to keep the dialog open, because dispose is then skipped.
   */
  public boolean ok() {
    boolean result;

    result = apply();

    if (result) {
      dispose();
    }

    return result;
  }

  public boolean apply() {
    setModified(false);

    return true;
  }

  public void cancel() {
    // This flag is set before dispose, so a cleanUp reached during this close does not call cancel
    // a second time.
    cancelling = true;
    dispose();
  }

  public void cleanUp() {
    super.cleanUp();

    // If a close reaches cleanUp without going through cancel, cancel runs here, and that disposes
    // the dialog too.
    if (!cancelling) {
      cancel();
    }
  }

  public void add(Component c, Object constraints, int index) {
    centerPanel.add(c, constraints, index);
  }

  public void add(Component c, Object constraints) {
    centerPanel.add(c, constraints);
  }

  public Component add(Component c) {
    // BorderLayout.CENTER matches the content panel's layout set in the constructor. After
    // setLayout replaces that layout, this constraint goes to the new manager.
    centerPanel.add(c, BorderLayout.CENTER);

    return c;
  }

  public void setAutoSizeButtons(boolean autoSize, int minWidth) {
    autoSizeButtons = autoSize;
    // Takes effect on the next addButtonComponent call, which then resizes every listed button.
    minButtonWidth = minWidth;
  }

  /**
   * Adds a button in the button bar.  <code>c</code> can be any component, but
   * a Button or BevelButton is suggested.
   */
  public void addButtonComponent(Component c) {
    int xofs = 6;

    if (pos == 0) {
      xofs = 5;
    }

    // Added components take the left columns of the button row, so they sit on the left while the
    // standard buttons stay right.
    super.add(c,
      new GridBagConstraints(pos++, MAX_WIDTH - 3, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, xofs, 6, 0), 0, 0));
    buttons.add(c);

    if (autoSizeButtons) {
      // Auto-sizing covers the standard buttons as well, so every component added here must be a
      // JComponent or this cast throws ClassCastException.
      JComponent[] comps = new JComponent[buttons.size()];
      Iterator i = buttons.iterator();

      for (int cnt = 0; i.hasNext();) {
        Component comp = (Component) i.next();
        comps[cnt++] = (JComponent) comp;
      }

      adjustWidest(comps, minButtonWidth);
    }
  }

  public void setLayout(LayoutManager lm) {
    centerPanel.setLayout(lm);
  }

  public void setBorder(Border border) {
    centerPanel.setBorder(border);
  }

  public void repaint() {
    centerPanel.repaint();
  }

  public void setAutoPack(boolean packDialog) {
    this.packDialog = packDialog;
  }

  private boolean first = true;

  /**
   * Inserts the initUI() call before the first showing and sizes the
   * dialog if auto-pack.
   */
  public void setVisible(boolean visible) {
    if (visible && first) {
      initUI();
    }

    // Any show or hide clears the cancelling flag, so a later close can again run cancel from
    // cleanUp.
    cancelling = false;

    if (visible && packDialog) {
      Dimension size = getContentPane().getPreferredSize();

      // Gives the info label the content width, then measures again, so the window size reflects
      // the label laid out at that width.
      info.setSize(size.width, 10);

      size = getContentPane().getPreferredSize();

      Insets insets = getInsets();

      // Adds the window insets to the content size. Example: content 300 by 200 with insets top
      // 30, left 5, bottom 5 and right 5 gives 310 by 235.
      size.height += insets.top + insets.bottom;
      size.width += insets.left + insets.right;

      setSize(size);
    }

    first = false;

    super.setVisible(visible);
  }

  public void setShowButtons(boolean visible) {
    Iterator i = buttons.iterator();

    while (i.hasNext()) {
      Component c = (Component) i.next();
      c.setVisible(visible);
    }

    space.setVisible(visible);
  }

  public void setShowApply(boolean visible) {
    apply.setVisible(visible);
  }

  public void setInsets(Insets insets) {
    // The content panel is re-added with the new insets. It spans all 14 columns and rows 2 to 10
    // with full weight.
    remove(centerPanel);
    super.add(centerPanel,
      new GridBagConstraints(0, 2, MAX_WIDTH, MAX_WIDTH - 5, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
  }

  public void setEnabled(boolean enabled) {
    // Only the three standard buttons are affected. Enabling also turns Apply on whatever
    // setModified last set.
    ok.setEnabled(enabled);
    cancel.setEnabled(enabled);
    apply.setEnabled(enabled);
  }

  public JButton getOKButton() {
    return ok;
  }

  public JButton getApplyButton() {
    return apply;
  }

  public JButton getCancelButton() {
    return cancel;
  }

  public JPanel getCenterPanel() {
    return centerPanel;
  }

  public void setTabOrder(JComponent[] comps) {
    // Builds a closed focus cycle: for a, b, c the focus runs a to b, b to c and c back to a. At
    // least one component is required.
    for (int i = 0; i < comps.length - 1; i++) {
      comps[i].setNextFocusableComponent(comps[i + 1]);
    }

    comps[comps.length-1].setNextFocusableComponent(comps[0]);
  }
}
