package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Navigation by mouse gestures: dragging with the right button to the left goes back, to the
 * right goes forward; the side buttons of a mouse (4 and 5) do the same.
 */
public abstract class MouseGestureListener extends MouseAdapter
{
    /** Least horizontal drag that counts as a gesture, in pixels. */
    private static final int DISTANCE = 40;

    private int startX = -1;

    public abstract void back();

    public abstract void forward();

    public void mousePressed(MouseEvent e)
    {
        startX = SwingUtilities.isRightMouseButton(e) ? e.getXOnScreen() : -1;
    }

    public void mouseReleased(MouseEvent e)
    {
        if (e.getButton() == 4)
        {
            back();
            return;
        }
        if (e.getButton() == 5)
        {
            forward();
            return;
        }
        if (startX >= 0 && SwingUtilities.isRightMouseButton(e))
        {
            int dx = e.getXOnScreen() - startX;
            if (dx <= -DISTANCE)
            {
                back();
            }
            else if (dx >= DISTANCE)
            {
                forward();
            }
        }
        startX = -1;
    }

    /**
     * Installs the listener on the component and all components inside it.
     */
    public static void installMouseGesturesRecursively(JComponent comp, MouseGestureListener listener)
    {
        install(comp, listener);
    }

    private static void install(Component comp, MouseGestureListener listener)
    {
        comp.removeMouseListener(listener);
        comp.addMouseListener(listener);
        if (comp instanceof Container)
        {
            Component[] children = ((Container) comp).getComponents();
            for (int i = 0; i < children.length; i++)
            {
                install(children[i], listener);
            }
        }
    }
}
