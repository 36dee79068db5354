/*
 * A toolbar toggle button that either shows its label under the icon or moves it into the tooltip,
 * removes a trailing "..." from its text, and shows a gray icon that turns to the color icon on
 * rollover and selection. Every constructor runs init, which applies the label mode and the
 * gray-icon mode and clears the mnemonic. The Action constructor also copies the action's
 * "toggleState" property into the selected state. label and colorIcon keep the last text and color
 * icon so the mode setters can apply them again.
 */
package no.dravivio.client.gui.toolbar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import no.dravivio.client.gui.IToolbarComponent;
import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.common.GUIUtil;

public class ToggleToolbarButton extends JToggleButton implements IToolbarComponent {
  protected boolean showLabel = true;
  private String label;
  private CommandAction commandAction;
  private boolean showGrayIcon;
  private Icon colorIcon;

  public ToggleToolbarButton() {
    super();
    init();
  }

  public ToggleToolbarButton(String text) {
    super(text);
    init();
  }

  public ToggleToolbarButton(String text, boolean selected) {
    super(text, selected);
    init();
  }

  public ToggleToolbarButton(String text, Icon icon) {
    super(text, icon);
    init();
  }

  public ToggleToolbarButton(String text, Icon icon, boolean selected) {
    super(text, icon, selected);
    init();
  }

  public ToggleToolbarButton(Action a) {
    super(a);
    init();
    a.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        // The new value must be a Boolean; any other type fails the cast.
        if (e.getPropertyName().equals("toggleState")) {
          setSelected(((Boolean)e.getNewValue()).booleanValue());
        }
      }
    });
  }

  public ToggleToolbarButton(Icon icon) {
    super(icon);
    init();
  }

  public ToggleToolbarButton(Icon icon, boolean selected) {
    super(icon, selected);
    init();
  }

  private void init() {
    super.setRequestFocusEnabled(false);
    // Applies the stored label again in the current mode: the text goes under the icon, or into
    // the tooltip when hidden.
    setShowLabel(showLabel);
    // Applies the stored color icon again with gray mode on.
    setShowGrayIcon(true);
    // Zero clears any mnemonic.
    setMnemonic(0);
  }

  public void setShowLabel(boolean visible) {
    showLabel = visible;
    if (showLabel) {
      super.setText(label);
      setVerticalTextPosition(SwingConstants.BOTTOM);
      setHorizontalTextPosition(SwingConstants.CENTER);
      setToolTipText(null);
    }
    else {
      super.setText(null);
      setVerticalTextPosition(SwingConstants.CENTER);
      setHorizontalTextPosition(SwingConstants.RIGHT);
      setToolTipText(label);
    }
  }

  public void setText(String text) {
    // "Save..." becomes "Save"; null and text without the suffix pass through unchanged.
    if (text != null && text.endsWith("...")) {
      text = text.substring(0, text.length() - 3);
    }
    label = text;
    if (showLabel) {
      super.setText(label);
    }
    else {
      setToolTipText(label);
    }
  }

  public CommandAction getCommandAction() {
    return commandAction;
  }

  public void setCommandAction(CommandAction commandAction) {
    this.commandAction = commandAction;
  }

  /**
   * Calls setIcon with the stored color icon so the new mode takes effect at once.
   */
  public void setShowGrayIcon(boolean enabled) {
    showGrayIcon = enabled;
    setIcon(colorIcon);
  }

  public void setIcon(Icon icon) {
    colorIcon = icon;
    // A non-null icon must be an ImageIcon or the cast fails; a null icon gives null gray and
    // disabled icons.
    Icon gray = icon != null ? GUIUtil.getGrayImage((ImageIcon)icon) : null;
    // On XP or with gray mode off, the color icon shows directly; otherwise gray is the normal
    // icon and color is shown on rollover and when selected.
    if (GUIUtil.IS_XP || !showGrayIcon) {
      super.setIcon(icon);
    }
    else {
      setRolloverIcon(icon);
      super.setIcon(gray);
      setSelectedIcon(icon);
    }
    // The disabled icon is derived from the gray image, not from the color one.
    setDisabledIcon(gray != null ? GUIUtil.getDisabledImage((ImageIcon)gray) : null);
  }

  public void setAction(Action action) {
    super.setAction(action);
    // The action's NAME must be non-null, and the text goes through setText so a trailing "..." is
    // removed.
    setText(action.getValue(Action.NAME).toString());
  }
}
