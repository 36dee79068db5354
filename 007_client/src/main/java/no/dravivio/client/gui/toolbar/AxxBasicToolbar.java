package no.dravivio.client.gui.toolbar;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

import no.dravivio.client.gui.AxxDropdownButton;
import no.dravivio.client.gui.AxxSeparator;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.common.GUIUtil;

/**
 * A {@link javax.swing.JToolBar jToolBar} with some properties already set.
 * 
 * <p>Instantiate this class whenever a toolbar shall be created to assure
 * that settings are consistent among the applications.</p>
 * 
 * <p>These are the settings that are set:
 * <dl>
 * <dt>{@link javax.swing.JToolBar#setFloatable(boolean)}</dt>
 * <dd>false</dd>
 * <dt>{@link javax.swing.JToolBar#setRollover(boolean)}</dt>
 * <dd>true</dd>
 * </dl></p>
 */
public class AxxBasicToolbar extends JToolBar {
  /**
   * One zero-margin Insets instance shared by every button that fixMargins adjusts.
   */
  private static final Insets INSETS = new Insets(0, 0, 0, 0);

  /**
   * Creates a new toolbar with no label and a horizontal layout.
   */
  public AxxBasicToolbar() {
    super();
    init();
  }

  /**
   * Creates a new toolbar with no label and is laid out with the
   * given orientation.
   *
   * @param orientation javax.swing.JToolBar#HORIZONTAL or javax.swing.JToolBar#VERTICAL
   */
  public AxxBasicToolbar(int orientation) {
    super(orientation);
    init();
  }

  /**
   * Creates a new tool bar with a specified name.
   *
   * @param name The name of the tool bar.
   */
  public AxxBasicToolbar(String name) {
    super(name);
    init();
  }

  /**
   * Creates a new toolbar with the specified name and is laid out
   * with the given orientation.
   *
   * @param name The name of the tool bar.
   * @param orientation javax.swing.JToolBar#HORIZONTAL or javax.swing.JToolBar#VERTICAL
   */
  public AxxBasicToolbar(String name, int orientation) {
    super(name, orientation);
    init();
  }

  /**
   * Every constructor calls this after super, so all toolbars built from this class are
   * non-floatable and use rollover borders.
   */
  private void init() {
    setFloatable(false);
    setRollover(true);
  }

  /**
   * <p>Adds the specified component to this toolbar, just like JToolBar.</p>
   *
   * <p>On Look&amp;Feels other than Windows XP, the margin is set to
   * {@code new Insets(0, 0, 0, 0)} on each button.</p>
   *
   * @param comp the component to add
   * @return The added component
   * @see java.awt.Container#add(Component)
   */
  public Component add(Component comp) {
    // The component is added first and its margin fixed afterwards; the argument is returned, not
    // the result of super.add.
    super.add(comp);
    fixMargins(comp);
    return comp;
  }

  /**
   * <p>Adds the specified component to this toolbar at the specified index,
   * just like JToolBar.</p>
   *
   * <p>On Look&amp;Feels other than Windows XP, the margin is set to
   * {@code new Insets(0, 0, 0, 0)} on each button.</p>
   *
   * @param comp the component to add
   * @param index the index of the component
   * @return the added component
   * @see java.awt.Container#add(Component, int)
   */
  public Component add(Component comp, int index) {
    super.add(comp, index);
    fixMargins(comp);
    return comp;
  }

  /**
   * <p>Adds the specified component to this toolbar with the specified
   * constraints, just like JToolBar.</p>
   *
   * <p>On Look&amp;Feels other than Windows XP, the margin is set to
   * {@code new Insets(0, 0, 0, 0)} on each button.</p>
   *
   * @param comp the component to add
   * @param constraints an object expressing layout constraints for this
   * component
   * @see java.awt.Container#add(Component, Object)
   */
  public void add(Component comp, Object constraints) {
    super.add(comp, constraints);
    fixMargins(comp);
  }

  /**
   * Has no effect on the XP look. The else branch only runs for an AxxDropdownButton that is not
   * an AbstractButton, so each component gets its margin set at most once.
   */
  private void fixMargins(Component comp) {
    if (!GUIUtil.IS_XP) {
      if (comp instanceof AbstractButton) {
        ((AbstractButton)comp).setMargin(INSETS);
      }
      else if (comp instanceof AxxDropdownButton) {
        ((AxxDropdownButton)comp).setMargin(INSETS);
      }
    }
  }

  /**
   * Adds an {@link AxxSeparator} instead of the default toolbar separator.
   *
   * @see javax.swing.JToolBar#addSeparator()
   */
  public void addSeparator() {
    // Goes through this class's add, so the separator takes the same path as any other component.
    add(new AxxSeparator());
  }

  /**
   * Returns the space so the caller can keep a reference to it. The second AxxSpace argument is
   * always 5 here.
   */
  public Component addSpace(int pixels) {
    AxxSpace space = new AxxSpace(pixels, 5);
    add(space);
    return space;
  }
}
