/*
 * Renders GUIMOID values as icon plus label in tables, lists and forms. It uses this single
 * component for every call, so each call overwrites the text and icon set by the previous one. The
 * form path registers one listener with GUIMOIDContainer that repaints when the MOID last shown in
 * a form is updated, and cleanUp removes that listener.
 */
package no.dravivio.client.gui.table;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.GUIMOIDContainer;
import no.dravivio.client.util.GUIMOIDListener;
import no.dravivio.common.ICleanUp;
import no.dravivio.mgt.MOID;

public class GUIMOIDRenderer extends AxxTableRenderer implements ListCellRenderer, IFormRenderer, ICleanUp
{

    /**
     * When true, getComponent shows the base icon and base label instead of the installed ones.
     */
    protected boolean useBaseIcon = false;

    private Border defaultBorder = GUIConstants.NO_CELL_BORDER;
    private Border focusBorder = GUIConstants.FOCUS_CELL_BORDER;

    private boolean initialized = false;
    /**
     * MOID last shown through getFormComponent; the update listener compares against it.
     */
    private GUIMOID moid;
    private GUIMOIDListener listener;

    /**
     * Creates new table cell renderer with moid icons and labels
     */
    public GUIMOIDRenderer()
    {

    }

    /**
     * Use base icon for this moid instead of the installed icon.
     * Also use the base label instead of the installed label.
     * 
     * @param useBase If true the base icon is used
     */
    public void setUseBaseIcon(boolean useBase)
    {
        this.useBaseIcon = useBase;
    }


    /**
     * Non-GUIMOID values show their toString with no icon; null gives null text.
     */
    public JComponent getComponent(Object value)
    {
        if (value instanceof GUIMOID)
        {
            GUIMOID guiMoid = (GUIMOID) value;
            if (useBaseIcon)
            {
                setIcon(guiMoid.getBaseIcon());
            }
            else
            {
                setIcon(guiMoid.getIcon());
            }
            if (useBaseIcon)
            {
                setText(guiMoid.getBaseLabel());
            }
            else
            {
                setText(guiMoid.getLabel());
            }
        }
        else
        {
            setText(value != null ? value.toString() : null);
            setIcon(null);
        }
        return this;
    }

    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        // The super call sets the table colours, borders and base text, which getComponent then
        // replaces with the icon and label.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        return getComponent(value);
    }

    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean hasFocus)
    {
        setOpaque(true);
        setBackground(isSelected ? AxxTable.SELECTION_BACKGROUND : AxxTable.BACKGROUND);
        setForeground(isSelected ? AxxTable.SELECTION_FOREGROUND : AxxTable.FOREGROUND);
        // The focus border needs both selection and focus; otherwise the default border is used.
        setBorder((isSelected && hasFocus) ? focusBorder : defaultBorder);
        return getComponent(value);

    }


    public void setMOID(GUIMOID moid)
    {
        getComponent(moid);
    }

    /** 
     * Set the supported MOID
     * @param moid The supported MOID
     */
    public void setMOID(MOID moid)
    {
        setMOID(GUIMOID.getInstance(moid));
    }

    /** 
     * Get the IForm component for this value
     * @param container The form/table that holds this value
     * @param node The fia node that the value belongs to
     * @return The IForm component for this value
     */
    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value)
    {
        // Cleared on each call so that a value which is not a MOID instance leaves no MOID for the
        // listener to refresh.
        this.moid = null;
        if (value instanceof MOID)
        {
            value = GUIMOID.getInstance((MOID) value);
            this.moid = (GUIMOID) value;
        }
        // The listener is added only once per renderer, however many form components it serves.
        if (!initialized)
        {
            listener = new GUIMOIDListener()
            {
                public void moidUpdate(GUIMOID in)
                {
                    // Updates for other MOIDs are ignored.
                    if (in.equals(moid))
                    {
                        GUIMOIDRenderer.this.getComponent(GUIMOIDRenderer.this.moid);
                    }
                }
            };
            GUIMOIDContainer.getInstance().addUpdateListener(listener);
            initialized = true;
        }
        return getComponent(value);
    }

    public void setItemBorders(Border defaultBorder, Border focusBorder)
    {
        this.defaultBorder = defaultBorder;
        this.focusBorder = focusBorder;
    }

    public void cleanUp()
    {
        // Detaches this renderer's listener from GUIMOIDContainer.
        GUIMOIDContainer.getInstance().removeUpdateListener(listener);
        listener = null;
    }

}
