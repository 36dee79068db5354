/*
 * Adapts a JDialog to the IFrame interface. All instances share a static owner frame and modality
 * flag. setParent sets them, once from the static initializer when a Desktop instance exists, and
 * they are read only when a dialog is constructed. Closing goes through the DesktopWindow given to
 * setDesktopWindow when one is set.
 */
package no.dravivio.client.gui;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;

import no.dravivio.client.gui.border.AxxMenuBorder;

public class JDialogWrapper extends JDialog implements IFrame
{
  /**
   * Shared by every instance; a change through setParent affects only dialogs constructed
   * afterwards.
   */
  private static JFrame parent;
  private static boolean useModal = false;

  private DesktopWindow owner;
  private ImageIcon icon = null;

  boolean undecorated = false;

  static
  {
    if (Desktop.getInstance() != null)
    {
      setParent(Desktop.getInstance(), false);
    }
  }

  public JDialogWrapper()
  {
    super(parent, useModal);
    // Default closing is disabled so the listener below decides: it disposes the owning
    // DesktopWindow if one is set, otherwise this dialog.
    super.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent e)
        {
          if (owner != null)
          {
            owner.dispose();
          }
          else
          {
            dispose();
          }
        }
      });
  }

  public void setDesktopWindow(DesktopWindow dw)
  {
    this.owner = dw;
  }

  public DesktopWindow getDesktopWindow()
  {
    return owner;
  }

  public void setContentPane(Container container)
  {
    // A null container is ignored, so the current content pane stays in place.
    if (container != null)
    {
      container.setVisible(true);
      super.setContentPane(container);
    }
  }

  public void setVisible(boolean v)
  {
    super.setVisible(v);
  }

  public static void setParent(DesktopWindow dw, boolean modal)
  {
    if (dw != null)
    {
      Container cont = dw.getContentPane();
      // Walks up from the window's content pane to the first enclosing JFrame; if none is found
      // the previous parent stays, but useModal is still updated.
      while (!(cont instanceof JFrame) && cont != null)
      {
        cont = cont.getParent();
      }
      if (cont instanceof JFrame)
      {
        parent = (JFrame)cont;
      }
    }
    useModal = modal;
  }

  public void dispose()
  {
    super.dispose();
  }

  public void setDefaultButton(JButton button)
  {
    JRootPane root = getRootPane();
    if (root != null)
    {
      root.setDefaultButton(button);
    }
  }

  public JButton getDefaultButton()
  {
    JRootPane root = getRootPane();
    if (root != null)
    {
      return root.getDefaultButton();
    }
    return null;
  }

  /**
   * Get window icon.
   */
  public ImageIcon getIcon()
  {
    return icon;
  }

  /**
   * Set window icon.
   */
  public void setIcon(ImageIcon icon)
  {
    this.icon = icon;
  }

  /**
   * Return state for title bar visibility.
   */
  public boolean isNoTitle()
  {
    return undecorated;
  }

  /**
   * Set state for title bar visibility.
   */
  public boolean setNoTitle(boolean undecorated)
  {
    String javaVersion = System.getProperty("java.version");
    if (javaVersion.startsWith("1.4") || javaVersion.startsWith("1.5") || javaVersion.startsWith("1.6"))
    {
      try
    {
        Class[] pTypes = new Class[] { Boolean.TYPE };
        // setUndecorated is looked up and invoked by reflection, and only when java.version starts
        // with one of the listed prefixes; otherwise, or if the call throws, the flag stays
        // unchanged and its current value is returned.
        Method m = JDialog.class.getMethod("setUndecorated", pTypes);
        Object[] args = new Object[] { new Boolean(undecorated) };
        m.invoke(this, args);
        ((JComponent)getContentPane()).setBorder(new AxxMenuBorder());
        this.undecorated = undecorated;
    }
    catch (Exception ex)
    {
    }
    }
    return this.undecorated;
  }

  /**
   * Get normal state bounds.
   */
  public Rectangle getNormalBounds()
  {
    return getBounds();
  }

  /**
   * Get extended window state.
   */
  public int getExtendedState()
  {
    return 0; // NORMAL
  }

  public void setExtendedState(int state)
  {
    // Do nothing; no way to maximize a JDialog
  }
}
