package no.dravivio.client.gui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;

/**
 * Combo box model choosing the value of an {@link AxxEnum} among the values its constraint
 * allows. The items are the labels of the values (Strings, as AxxComboTableCell reads them);
 * choosing another value marks the model edited.
 */
public class AxxEnumComboBoxModel extends AbstractListModel implements ComboBoxModel
{
    private AxxEnum[] values = new AxxEnum[0];
    private AxxEnum selected;
    private boolean edited = false;
    private final boolean allowNone;

    public AxxEnumComboBoxModel()
    {
        this(false);
    }

    /**
     * @param allowNone whether "no value" (null) is offered first
     */
    public AxxEnumComboBoxModel(boolean allowNone)
    {
        this.allowNone = allowNone;
    }

    /**
     * Shows the values allowed for the enum and selects it; the model is not edited afterwards.
     */
    public void setEnum(AxxEnum value)
    {
        AxxValueConstraint c = value != null ? value.getConstraint() : null;
        values = c instanceof AxxEnumConstraint ? ((AxxEnumConstraint) c).getAxxValueSet() : (value != null ? new AxxEnum[] {value} : new AxxEnum[0]);
        selected = value;
        edited = false;
        fireContentsChanged(this, -1, getSize());
    }

    /**
     * The chosen value.
     */
    public AxxEnum getEnum()
    {
        return selected;
    }

    public boolean isEdited()
    {
        return edited;
    }

    public void clearEdited()
    {
        edited = false;
    }

    public int getSize()
    {
        return values.length + (allowNone ? 1 : 0);
    }

    public Object getElementAt(int index)
    {
        if (allowNone)
        {
            return index == 0 ? null : values[index - 1].getLabel();
        }
        return values[index].getLabel();
    }

    public void setSelectedItem(Object item)
    {
        AxxEnum value = item instanceof String ? valueOf((String) item) : (AxxEnum) item;
        boolean same = value == null ? selected == null : (selected != null && value.value() == selected.value());
        if (!same)
        {
            edited = true;
        }
        selected = value;
        fireContentsChanged(this, -1, -1);
    }

    public Object getSelectedItem()
    {
        if (selected == null)
        {
            return null;
        }
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].value() == selected.value())
            {
                return values[i].getLabel();
            }
        }
        return selected.getLabel();
    }

    private AxxEnum valueOf(String label)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (label.equals(values[i].getLabel()))
            {
                return values[i];
            }
        }
        return null;
    }

    /**
     * Takes the value of the label out of those offered (not out of the value chosen).
     */
    public void removeElement(String label)
    {
        java.util.ArrayList kept = new java.util.ArrayList();
        for (int i = 0; i < values.length; i++)
        {
            if (label == null || !label.equals(values[i].getLabel()))
            {
                kept.add(values[i]);
            }
        }
        if (kept.size() != values.length)
        {
            values = (AxxEnum[]) kept.toArray(new AxxEnum[kept.size()]);
            fireContentsChanged(this, -1, getSize());
        }
    }
}
