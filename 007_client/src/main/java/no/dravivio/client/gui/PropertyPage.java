package no.dravivio.client.gui;

import javax.swing.JPanel;

/**
 * A page of a {@link PropertySheet}: it shows the properties of an object and tells the sheet
 * when the user changed one.
 */
public class PropertyPage extends JPanel
{
    /**
     * Shows the properties of the object; nothing to show here.
     */
    public void updateGUI(Object object)
    {
    }

    /**
     * Tells the sheet the page holds changes (when the sheet allows modifications now).
     */
    public void setModified(boolean modified)
    {
        DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
        if (dw instanceof PropertySheet)
        {
            ((PropertySheet) dw).pageModified(modified);
        }
    }
}
