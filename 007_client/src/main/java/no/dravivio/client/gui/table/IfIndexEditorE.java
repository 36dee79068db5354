/*
 * Editor for IfIndexE values that builds a new IfIndexE from the text field only when the text
 * differs from the current value's string form.
 */
package no.dravivio.client.gui.table;

import no.dravivio.client.gui.editors.IfIndexEditor;
import no.dravivio.im.common.IfIndexE;

public class IfIndexEditorE extends IfIndexEditor
{

	public Object getCellEditorValue()
	{
        String v = textField.getText();
        if (!v.equals(editValue.toString())) 
        {
            editValue = new IfIndexE(v);
        }
        return editValue;
	}

}
