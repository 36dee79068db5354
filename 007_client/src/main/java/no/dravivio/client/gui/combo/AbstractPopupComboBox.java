package no.dravivio.client.gui.combo;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A combo box whose drop-down is a popup menu of the user's choice (e.g. a calendar) instead of a
 * list. The combo shows its value through its renderer. The popup may be made as wide as the
 * combo.
 */
public abstract class AbstractPopupComboBox extends JComboBox
{
    private JPopupMenu popupMenu;
    private boolean adjustWidth = false;

    public void updateUI()
    {
        setUI(new BasicComboBoxUI()
        {
            protected ComboPopup createPopup()
            {
                return new MenuPopup();
            }
        });
    }

    public void setPopupMenu(JPopupMenu menu)
    {
        popupMenu = menu;
    }

    public JPopupMenu getPopupMenu()
    {
        return popupMenu;
    }

    /**
     * Whether the popup is made at least as wide as the combo.
     */
    public void setAdjustWidth(boolean adjust)
    {
        adjustWidth = adjust;
    }

    /**
     * The drop-down of the combo: shows the popup menu below the combo.
     */
    private class MenuPopup implements ComboPopup
    {
        private final JList list = new JList();

        private final MouseListener mouse = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (isEnabled())
                {
                    if (isVisible())
                    {
                        hide();
                    }
                    else
                    {
                        show();
                    }
                }
            }
        };

        public void show()
        {
            if (popupMenu == null)
            {
                return;
            }
            if (adjustWidth)
            {
                Dimension d = popupMenu.getPreferredSize();
                popupMenu.setPopupSize(Math.max(d.width, getWidth()), d.height);
            }
            popupMenu.show(AbstractPopupComboBox.this, 0, getHeight());
        }

        public void hide()
        {
            if (popupMenu != null)
            {
                popupMenu.setVisible(false);
            }
        }

        public boolean isVisible()
        {
            return popupMenu != null && popupMenu.isVisible();
        }

        public JList getList()
        {
            return list;
        }

        public MouseListener getMouseListener()
        {
            return mouse;
        }

        public MouseMotionListener getMouseMotionListener()
        {
            return new MouseMotionAdapter()
            {
            };
        }

        public KeyListener getKeyListener()
        {
            return null;
        }

        public void uninstallingUI()
        {
        }
    }
}
