package no.dravivio.client.startup;

import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import no.dravivio.client.gui.AxxOverlayIcon;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ApplicationStatus;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.build.Release;

/**
 * This class represents a Windows tray icon, and provides a status-reporting
 * mechanism through the ApplicationStatus interface.  The icon has a popup
 * menu with a shutdown item.
 *
 * The base icon path is retrieved from the overridden method, and an overlay
 * is drawn on top of it to indicate the status.  Icon and overlay filepaths
 * are relative to iconPath.
 */
public abstract class AbstractTrayIcon implements ApplicationStatus
{
    private static Logger log = Logger.getLogger();

    /**
     * Relative directory; getImage prefixes it to each base and overlay path, e.g.
     * "../res/images/icons/overlay/gear.gif".
     */
    private static String iconPath    = "../res/images/icons/";

    private static String initOverlayPath     = "overlay/hourglass.gif";
    private static String failedOverlayPath   = "overlay/redcross.gif";
    private static String shutdownOverlayPath = "overlay/gear.gif";


    private WindowsTrayIcon        trayIcon;
    private AxxOverlayIcon         icon;
    private TrayIconPopupSimpleItem shutdownItem;
    private String                 lastStatusText;

    /**
     * Constructor.  Loads the Windows dll, and sets up the tray icon with
     * a popup menu holding the shutdown item.
     */
    public AbstractTrayIcon()
    {
        // Any Throwable, including a failed native load, is only logged. trayIcon then stays null,
        // so setStatus does nothing and getIcon returns null.
        try
        {
            String prodName = getProductName();
            // The lib/ext location is tried first, then lib/ext/native. If neither exists, nothing
            // is loaded here.
            File path = new File("../lib/ext/TrayIcon12.dll");
            if (path.exists())
                System.load(path.getCanonicalPath());
            else
            {
                log.debug("Could not find dll " + path.getPath());
                path = new File("../lib/ext/native/TrayIcon12.dll");
                if (path.exists())
                    System.load(path.getCanonicalPath());
                else
                    log.debug("Could not find dll " + path.getPath());
            }

            // A second process with the same product name gets no icon of its own, and the fields
            // stay null.
            if (WindowsTrayIcon.isRunning(prodName))
                log.error("Tray icon for " + prodName + " already running");
            else
            {
                // Use the Windows look and feel if available.
                try
                {
                    // A failure is ignored and the current look and feel is kept.
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                }
                catch (Exception ex)
                {
                }

                // initTrayIcon is called before any WindowsTrayIcon is constructed.
                WindowsTrayIcon.initTrayIcon(prodName);

                Image baseImage = getImage(getBaseIconPath());
                // Starts with no overlay; setStatus swaps the overlay later. The tray image is
                // always 16x16.
                this.icon      = new AxxOverlayIcon(baseImage, null, 0);
                trayIcon = new WindowsTrayIcon(icon.getImage(), 16, 16);

                TrayIconPopup popup  = new TrayIconPopup();
                shutdownItem = new TrayIconPopupSimpleItem("&Shutdown");
                // Disabled until status 2 enables it, so shutdown cannot be chosen from the menu
                // before then. Once enabled, it stays enabled after later statuses.
                shutdownItem.setEnabled(false);
                shutdownItem.setDefault(true);

                // Add listener
                shutdownItem.addActionListener(getShutdownListener());

                // Add to popup menu
                popup.addMenuItem(shutdownItem);

                trayIcon.setPopup(popup);

                // Now show it
                trayIcon.setVisible(true);

                // Releases the native tray resources on every JVM exit, including System.exit
                // calls elsewhere.
                Runtime.getRuntime().addShutdownHook(new Thread()
                {
                    @Override
                    public void run() { WindowsTrayIcon.cleanUp(); }
                });
            }
        }
        catch (Throwable t)
        {
            log.debug("Will not start tray icon", t);
        }
    }

    /**
     * Sets the appearance/status-signaling properties according to the
     * ApplicationStatus identifiers.
     *
     * @param status a status identified by ApplicationStatus.
     * @see ApplicationStatus
     */
    public void setStatus(int status)
    {
        // Unrecognised status values leave text null, so the tooltip and image stay unchanged.
        String prodName = getProductName();
        if (trayIcon!=null)
        {
            String text = null;
            Image  overlay = null;

            switch (status)
            {
                case 1:
                    text      = prodName + " (init...)";
                    overlay   = getImage(getInitOverlayPath());
                    break;

                case 2:
                    shutdownItem.setEnabled(true);
                    // No overlay is set for status 2, which clears any overlay shown before.
                    text = prodName;

                    break;

                case 3:
                    text    = prodName + " (failed!)";
                    overlay = getImage(getFailedOverlayPath());
                    break;

                case 4:
                    text    = prodName + " (shutting down...)";
                    overlay = getImage(getShutdownOverlayPath());
                    break;
            }

            if (text != null)
            {
                // Kept so that setAdditionalText can rebuild the tooltip from this base text.
                lastStatusText = text;
                trayIcon.setToolTipText(text);
                icon.setOverlayImage(overlay, 3);

                // The tooltip and overlay are already updated when this fails; the failure is only
                // logged.
                try
                {
                    trayIcon.setImage(icon.getImage(), 16, 16);
                }
                catch (Exception e)
                {
                    log.error("Failed updating tray icon", e);
                }
            }
        }
    }

    /**
     * Allows the icon to append additional information to the tooltip text for
     * progress feedback.
     *
     * @param additionalText a feedback message passed on from another status-reporting
     *              mechanism.
     */
    public void setAdditionalText(String additionalText)
    {
        // Does nothing before the first recognised status. The text is appended without a
        // separator, e.g. "Prod (init...)" + ": step 2".
        if (lastStatusText != null)
        {
            if (additionalText != null)
                trayIcon.setToolTipText(lastStatusText+additionalText);
            else
                trayIcon.setToolTipText(lastStatusText);
        }
    }

    /**
     * Returns null and logs when the repository has no URL for the file. Callers pass the null on
     * unchecked.
     */
    private Image getImage(String path)
    {
        File  file  = new File( getIconPath() + path);
        Image image = null;

        URL url = ResourceRepository.getInstance().getURL(file);
        if (url != null)
        {
            ImageIcon icon = new ImageIcon(url);
            image = icon.getImage();
        }
        else
            log.error("Image " + path + " not found");

        return image;
    }

    /**
     * Returns the product name from the service configuration to use for all
     * relevant ids.
     *
     * @return the product name
     */
    public String getProductName()
    {
        // Read from the current profile on every call, not cached.
        ServiceProfile profile = ApplicationRunner.getCurrentProfile();
        String         appName = profile.getName();
        String         prodName = Release.getInstance().getProductName(appName);

        return prodName;
    }

    /**
     * Returns the current icon.
     *
     * @return the current icon.
     */
    public ImageIcon getIcon()
    {
        return icon;
    }

    /**
     * Returns the directory that icon and overlay paths are relative to.
     *
     * @return the icon directory path
     */
    public String getIconPath()
    {
        return iconPath;
    }

    /**
     * Returns the listener for the shutdown menu item.  It asks the user for
     * confirmation unless disabled or headless.
     *
     * @return the shutdown listener.
     */
    public ActionListener getShutdownListener()
    {
        ActionListener shutdownListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int choice = JOptionPane.YES_OPTION;

                ServiceProfile profile       = ApplicationRunner.getCurrentProfile();
                // The key is "<profile name>.ConfirmExit" and defaults to "true". Any other value
                // skips the dialog.
                String         confirmExit   = profile.getProperty(profile.getName() + ".ConfirmExit", "true");

                // JOptionPane cannot show a dialog when headless, so confirmation is skipped
                // there.
                if ("false".equals(System.getProperty("java.awt.headless", "false")) && confirmExit.equals("true"))
                {
                    choice = JOptionPane.showConfirmDialog(null,
                        "Are you sure you want to shutdown the " + getProductName() + "?",
                        "Shutdown", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, getIcon());
                }
                if (choice == JOptionPane.YES_OPTION)
                {
                    // Shutdown failures are only logged and the process keeps running.
                    try
                    {
                        shutdown();
                    }
                    catch (Exception ex)
                    {
                        log.error("Failed shutting down the " + getProductName(), ex);
                    }
                }
            }
        };

        return shutdownListener;
    }

    public String getShutdownOverlayPath()
    {
        return shutdownOverlayPath;
    }

    public String getFailedOverlayPath()
    {
        return failedOverlayPath;
    }

    public String getInitOverlayPath()
    {
        return initOverlayPath;
    }

    public abstract String getBaseIconPath();
    public abstract void          shutdown();
}
