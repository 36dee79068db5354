package no.dravivio.client.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Colors, borders and insets shared by the tables and forms.
 */
public interface GUIConstants
{
    /** Text of values edited but not yet saved. */
    Color EDIT_COLOR = new Color(0, 0, 192);

    /** Dashed line around a component being edited. */
    Stroke EDITBORDER_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] {2.0f, 2.0f}, 0.0f);

    /** Room inside a table cell. */
    Insets INSETS = new Insets(1, 3, 1, 3);

    /** Room inside the items of a combo box in a form. */
    Insets FORM_COMBO_INSETS = new Insets(1, 4, 1, 4);

    /** Border of a table cell without focus: only room. */
    Border NO_CELL_BORDER = new EmptyBorder(1, 3, 1, 3);

    /** Border of the table cell with the focus. */
    Border FOCUS_CELL_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(UIManager.getColor("Table.focusCellHighlight") != null
                    ? UIManager.getColor("Table.focusCellHighlight") : Color.darkGray),
            new EmptyBorder(0, 2, 0, 2));
}
