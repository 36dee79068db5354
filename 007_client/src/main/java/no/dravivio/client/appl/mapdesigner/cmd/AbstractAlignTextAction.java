package no.dravivio.client.appl.mapdesigner.cmd;

import com.loox.jloox.LxAbstractTextArea;
import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.map.AxxMap;

/**
 * Base of the actions aligning the text of the selected text objects of the map (or, with
 * nothing selected, of the working set).
 */
public abstract class AbstractAlignTextAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public AbstractAlignTextAction(String id, String name, String icon, String description, String accelerator,
            char mnemonic) {
        super(id, name, icon, description, accelerator, mnemonic);
    }

    /**
     * Gives the text objects the alignment (LxTextArea.ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT),
     * as one undoable edit.
     */
    protected void alignText(int alignment) {
        AxxMap map = (AxxMap) appContext.get(AxxMap.class);
        Object[] objects = map.getSelectedObjects();
        if (objects.length == 0) {
            objects = map.getWorkingSet();
        }
        map.startUndoEdit("align text");
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof LxAbstractTextArea) {
                ((LxAbstractTextArea) objects[i]).setAlignment(alignment);
            } else if (objects[i] instanceof LxComponent) {
                ((LxComponent) objects[i]).repaint();
            }
        }
        map.finishUndoEdit();
    }
}
