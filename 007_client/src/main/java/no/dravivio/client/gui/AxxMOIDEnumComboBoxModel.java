package no.dravivio.client.gui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;

/**
 * Combo box model choosing the value of an {@link AxxMOIDEnum} (a choice among objects) among
 * the items its constraint offers.
 */
public class AxxMOIDEnumComboBoxModel extends AbstractListModel implements ComboBoxModel
{
    private AxxMOIDEnum[] values = new AxxMOIDEnum[0];
    private AxxMOIDEnum selected;
    private final boolean allowNone;

    public AxxMOIDEnumComboBoxModel()
    {
        this(false);
    }

    /**
     * @param allowNone whether "no value" (null) is offered first
     */
    public AxxMOIDEnumComboBoxModel(boolean allowNone)
    {
        this.allowNone = allowNone;
    }

    public void setEnum(AxxMOIDEnum value)
    {
        AxxValueConstraint c = value != null ? value.getConstraint() : null;
        values = c instanceof AxxMOIDEnumConstraint ? ((AxxMOIDEnumConstraint) c).getAxxValueSet() : (value != null ? new AxxMOIDEnum[] {value} : new AxxMOIDEnum[0]);
        selected = value;
        fireContentsChanged(this, -1, getSize());
    }

    public AxxMOIDEnum getEnum()
    {
        return selected;
    }

    public int getSize()
    {
        return values.length + (allowNone ? 1 : 0);
    }

    public Object getElementAt(int index)
    {
        if (allowNone)
        {
            return index == 0 ? null : values[index - 1];
        }
        return values[index];
    }

    public void setSelectedItem(Object item)
    {
        selected = (AxxMOIDEnum) item;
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
            if (String.valueOf(values[i].value()).equals(selected.value()))
            {
                return values[i];
            }
        }
        return selected;
    }
}
