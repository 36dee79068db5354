package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JSplitPane;

/**
 * A split pane that follows the visibility of its two components: a hidden component gives its
 * room to the other, and the pane hides itself when both are hidden. A component can be expanded
 * to take the whole pane and restored again.
 */
public class SplitPane extends JSplitPane
{
    private int savedDivider = -1;

    private ComponentListener visibilityListener = new ComponentAdapter()
    {
        public void componentShown(ComponentEvent e)
        {
            updateVisibility();
        }

        public void componentHidden(ComponentEvent e)
        {
            updateVisibility();
        }
    };

    public SplitPane(int orientation)
    {
        super(orientation);
        setLeftComponent(null);
        setRightComponent(null);
        setContinuousLayout(true);
        setBorder(null);
    }

    public SplitPane(int orientation, Component first, Component second)
    {
        this(orientation);
        setLeftComponent(first);
        setRightComponent(second);
    }

    public void setLeftComponent(Component comp)
    {
        track(getLeftComponent(), comp);
        super.setLeftComponent(comp);
        updateVisibility();
    }

    public void setRightComponent(Component comp)
    {
        track(getRightComponent(), comp);
        super.setRightComponent(comp);
        updateVisibility();
    }

    private void track(Component old, Component comp)
    {
        if (old != null)
        {
            old.removeComponentListener(visibilityListener);
        }
        if (comp != null)
        {
            comp.addComponentListener(visibilityListener);
        }
    }

    private void updateVisibility()
    {
        Component left = getLeftComponent();
        Component right = getRightComponent();
        boolean any = (left != null && left.isVisible()) || (right != null && right.isVisible());
        if (left != null || right != null)
        {
            setVisible(any);
        }
        revalidate();
        repaint();
    }

    /**
     * Whether the divider keeps its distance to the right (bottom) edge when the pane is
     * resized, so the second component keeps its size.
     */
    public void setAttachOpposite(boolean opposite)
    {
        setResizeWeight(opposite ? 1.0 : 0.0);
    }

    /**
     * Lets the component (one side of this pane) take the whole pane, or, when it already does,
     * shows the other side again at the divider it had.
     */
    public void toggleExpand(Component comp)
    {
        Component other = comp == getLeftComponent() ? getRightComponent() : getLeftComponent();
        if (other == null)
        {
            return;
        }
        if (other.isVisible())
        {
            savedDivider = getDividerLocation();
            other.setVisible(false);
        }
        else
        {
            other.setVisible(true);
            if (savedDivider >= 0)
            {
                setDividerLocation(savedDivider);
            }
        }
    }
}
