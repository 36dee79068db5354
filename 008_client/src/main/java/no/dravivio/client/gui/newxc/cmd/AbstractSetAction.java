package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.IXcPanel;
import no.dravivio.client.gui.newxc.XcFreeList;

/**
 * Base of the actions that put the selected free termination points into a column of the
 * selected cross connects of the page shown (A, B, protection ...).
 */
public abstract class AbstractSetAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public AbstractSetAction(String id, String name, String iconFileName, String description,
            String accelerator, String mnemonic) {
        super(id, name, iconFileName, description, accelerator, mnemonic);
    }

    public AbstractSetAction(String id, String name, String iconFileName, String description,
            String accelerator, char mnemonic) {
        super(id, name, iconFileName, description, accelerator, mnemonic);
    }

    /**
     * @return the cross-connect page shown, or null
     */
    protected AbstractXcPanel getPanel() {
        return (AbstractXcPanel) appContext.get(IXcPanel.class);
    }

    /**
     * Sets a column of the selected cross connects from the selected free termination points,
     * the first free one into the first selected cross connect and so on.
     *
     * @param column the column (or the page's name of it, e.g. "A1" or "Leg")
     * @return the result
     */
    protected AxxResult setColumn(String column) {
        AbstractXcPanel panel = getPanel();
        if (panel == null) {
            return AxxResult.error("No cross-connect page is shown");
        }
        XcFreeList freeList = (XcFreeList) panel.getFreeComponent();
        panel.setColumn(column, freeList.getSelectedRows());
        panel.getTable().repaint();
        return AxxResult.OK;
    }
}
