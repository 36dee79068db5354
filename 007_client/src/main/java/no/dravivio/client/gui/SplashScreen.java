package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

/**
 * A window showing an image (and an optional text) in the middle of the screen while the client
 * starts. It closes after the given number of seconds, or as soon as the window the user works
 * with next is handed to {@link #setComponent(DesktopWindow)}.
 */
public class SplashScreen extends JWindow
{
    private static SplashScreen current;

    public SplashScreen(ImageIcon image, String text, int seconds)
    {
        JLabel picture = new JLabel(image);
        picture.setBorder(new LineBorder(Color.gray));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(picture, BorderLayout.CENTER);
        if (text != null)
        {
            getContentPane().add(new JLabel(text, SwingConstants.CENTER), BorderLayout.SOUTH);
        }
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);

        synchronized (SplashScreen.class)
        {
            if (current != null)
            {
                current.dispose();
            }
            current = this;
        }
        Timer timer = new Timer(seconds * 1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                close(SplashScreen.this);
            }
        });
        timer.setRepeats(false);
        timer.start();
        setVisible(true);
    }

    private static void close(final SplashScreen splash)
    {
        synchronized (SplashScreen.class)
        {
            if (current == splash)
            {
                current = null;
            }
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                splash.dispose();
            }
        });
    }

    /**
     * The window that takes over from the splash screen is shown: the splash screen closes.
     */
    public static void setComponent(DesktopWindow window)
    {
        SplashScreen splash;
        synchronized (SplashScreen.class)
        {
            splash = current;
        }
        if (splash != null)
        {
            close(splash);
        }
    }
}
