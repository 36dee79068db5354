package no.dravivio.client.gui;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * The frame a {@link DesktopWindow} is shown in: a frame of its own ({@link JFrameWrapper}), a
 * dialog ({@link JDialogWrapper}) or a place in the desktop ({@link DockedWrapper}).
 */
public interface IFrame
{
    void setDesktopWindow(DesktopWindow dw);

    DesktopWindow getDesktopWindow();

    void setContentPane(Container container);

    Container getContentPane();

    void setTitle(String title);

    String getTitle();

    void setIcon(ImageIcon icon);

    ImageIcon getIcon();

    void setVisible(boolean visible);

    boolean isVisible();

    void toFront();

    void dispose();

    void setResizable(boolean resizable);

    void setDefaultButton(JButton button);

    JButton getDefaultButton();

    boolean isNoTitle();

    /**
     * Removes or restores the title bar; returns whether the title bar is now removed.
     */
    boolean setNoTitle(boolean noTitle);

    /**
     * The bounds the frame has when it is not maximized.
     */
    Rectangle getNormalBounds();

    int getExtendedState();

    void setExtendedState(int state);

    Rectangle getBounds();

    void setBounds(Rectangle bounds);

    void setSize(int width, int height);

    Dimension getSize();

    void setLocation(int x, int y);

    Point getLocation();

    Insets getInsets();

    void setCursor(Cursor cursor);

    void validate();
}
