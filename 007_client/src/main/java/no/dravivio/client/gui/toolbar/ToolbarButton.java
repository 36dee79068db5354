/*
 * A toolbar push button with the same label modes, "..." removal and gray-to-color icon handling
 * as the toggle button, but with no toggleState link to its action. setIcon(null) clears only the
 * icon on display; colorIcon and the rollover, selected and disabled icons keep their earlier
 * values, so a later setShowGrayIcon brings back the old color icon.
 */
package no.dravivio.client.gui.toolbar;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import no.dravivio.client.gui.IToolbarComponent;
import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.common.GUIUtil;

public class ToolbarButton extends JButton implements IToolbarComponent {
  protected boolean showLabel = true;
  private String label;
  private CommandAction commandAction;
  private boolean showGrayIcon;
  private Icon colorIcon;

  public ToolbarButton(Action a) {
    super(a);
    init();
  }

  public ToolbarButton(String text, Icon icon) {
    super(text, icon);
    init();
  }

  private void init() {
    setRequestFocusEnabled(false);
    // Applies the stored label again, under the icon or as the tooltip.
    setShowLabel(showLabel);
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
    // "Print..." becomes "Print"; null passes through.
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

  public void setShowGrayIcon(boolean enabled) {
    showGrayIcon = enabled;
    setIcon(colorIcon);
  }

  public void setIcon(Icon icon) {
    // A non-null icon must be an ImageIcon or the cast fails.
    if (icon != null) {
      colorIcon = icon;
      Icon gray = GUIUtil.getGrayImage((ImageIcon)icon);
      // On XP or with gray mode off, the color icon shows directly; otherwise gray is normal and
      // color shows on rollover and selection.
      if (GUIUtil.IS_XP || !showGrayIcon) {
        super.setIcon(icon);
      }
      else {
        setRolloverIcon(icon);
        super.setIcon(gray);
        setSelectedIcon(icon);
      }
      // The disabled icon comes from the gray image.
      setDisabledIcon(GUIUtil.getDisabledImage((ImageIcon)gray));
    }
    else {
      super.setIcon(icon);
    }
  }

  /**
   * Always false, so the button never takes keyboard focus, whatever setRequestFocusEnabled says.
   */
  public boolean isFocusable() {
    return false;
  }
}
