package no.dravivio.client.gui.filter;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

/**
 * A text telling the user how to give values (e.g. by dragging objects from the management tree
 * onto it); objects dropped in the accepted flavour are passed to the callback.
 */
public class PossibleValuesLabel extends JPanel implements IPossibleValueUI {

    private static final long serialVersionUID = 1L;

    private ICallback callback;
    private DataFlavor flavor;

    public PossibleValuesLabel(String text) {
        super(new BorderLayout());
        JLabel label = new JLabel("<html>" + text + "</html>", SwingConstants.CENTER);
        add(label, BorderLayout.CENTER);
        new DropTarget(this, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            public void drop(DropTargetDropEvent e) {
                Transferable t = e.getTransferable();
                if (flavor == null || !t.isDataFlavorSupported(flavor)) {
                    e.rejectDrop();
                    return;
                }
                e.acceptDrop(DnDConstants.ACTION_COPY);
                try {
                    Object data = t.getTransferData(flavor);
                    if (data instanceof MOID && !(data instanceof GUIMOID)) {
                        data = GUIMOID.getInstance((MOID) data);
                    }
                    if (callback != null) {
                        callback.call(data);
                    }
                    e.dropComplete(true);
                } catch (Exception ex) {
                    Logger.getLogger().warn("Drop failed", ex);
                    e.dropComplete(false);
                }
            }
        }, true);
    }

    /**
     * The data flavour drops are accepted in.
     */
    public void setDropFlavor(DataFlavor flavor) {
        this.flavor = flavor;
    }

    public JComponent getPossibleValueUI() {
        return this;
    }

    public void setSelectionCallback(ICallback callback) {
        this.callback = callback;
    }

    public void init(Env config) {
    }
}
