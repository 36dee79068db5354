/*
 * Lays out an attribute list as a two-column grid, with right-aligned names on the left and values
 * on the right. An optional title component spans both columns in row 0. Each setAttributes call
 * removes every component except the title and rebuilds the rows, using the row field to track the
 * next free grid row.
 */
package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

public class AttributeListPanel extends JPanel
{
	private static final long serialVersionUID = -2360152135770073L;

	private static final String DIVIDER = ":";
	private static final int MARGIN = 6;

	private JComponent title;
	/**
	 * The next free grid row, which starts at 1 when a title occupies row 0.
	 */
	private int row = 0;

	public AttributeListPanel()
	{
		this(null);
	}

	public AttributeListPanel(JComponent title)
	{
		super(new GridBagLayout());
		this.title = title;
		setOpaque(false);

		if(title!=null)
		{
			add(title, new GridBagConstraints(0,0, 2,1, 1,0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,MARGIN,0), 0,0));
			row++;
		}
	}

	public void setAttributes(AttributeList list)
	{
		int num = list.size();

		Component comps[] = getComponents();
		// The row counter is reset together with the removal, so the rebuilt rows start directly
		// under the title.
		row = title!=null?1:0;
		for(int i=0; i<comps.length; i++)
		{
			if(comps[i] != title)
				remove(comps[i]);
		}

		for(int i=0; i<num; i++)
		{
			// Every row except the last gets a MARGIN-pixel bottom gap. An empty list leaves only
			// the title.
			addRow(list.getAttribute(i), i!=num-1?MARGIN:0);
		}

		// Revalidates so the layout is recomputed after the components are swapped.
		validate();
	}

	/**
	 * Adds ":" unless the name already ends with it, so "Size" becomes "Size:". Enum values are
	 * shown by their label and a null value as an empty string. Both labels take the panel's
	 * foreground colour at the time they are added.
	 */
	private void addRow(Attribute attr, int bMargin)
	{
		String name = attr.getName();
		Object value = attr.getValue();

		if(!name.endsWith(DIVIDER))
			name += DIVIDER;

		if(value instanceof AxxEnum)
			value = ((AxxEnum)value).getLabel();
		else if(value instanceof AxxStringEnum)
			value = ((AxxStringEnum)value).getLabel();
		else if(value == null)
			value = "";

		JLabel label = new JLabel(name);
		JLabel valueLabel = new JLabel(value.toString());

		add(label, new GridBagConstraints(0,row, 1,1, 0,0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,bMargin,10), 0,0));

		add(valueLabel, new GridBagConstraints(1,row, 1,1, 1,0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,bMargin,0), 0,0));

		label.setForeground(getForeground());
		valueLabel.setForeground(getForeground());

		row++;
	}

	public JComponent getTitleComponent()
	{
		return title;
	}
}
