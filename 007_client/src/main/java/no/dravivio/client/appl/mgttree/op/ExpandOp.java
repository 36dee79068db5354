/*
 * Refreshes the management-tree model for one node as an Operation, enabling the Stop action
 * during the refresh and showing progress in the status bar. The refresh runs on the thread that
 * calls execute, and the status text and progress updates are posted to the Swing event thread.
 */
package no.dravivio.client.appl.mgttree.op;

import javax.swing.SwingUtilities;

import no.dravivio.client.appl.mgttree.MOIDTreeNode;
import no.dravivio.client.appl.mgttree.ManagementTreeModel;
import no.dravivio.client.appl.mgttree.cmd.Stop;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.common.Operation;

public class ExpandOp extends Operation {

    MOIDTreeNode node;
    ManagementTreeModel model;
    ApplicationContext context;

    public ExpandOp(MOIDTreeNode node, ApplicationContext context, ManagementTreeModel model) {
        this.node = node;
        this.context = context;
        this.model = model;
    }

    /**
     * Stop is enabled only while the refresh runs; the reset below runs even if refresh throws.
     */
    public Object execute() {
        context.setActionEnabled(Stop.class, true);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                context.setStatusText("Expanding...");
                context.setStatusProgress(50);
            }
        });

        try {
            // Blocks until the refresh returns; an exception reaches the caller after the finally
            // block, and SUCCESS is not returned.
            model.refresh(node);
        } finally {
            // Queued behind the start runnable, so the cleared text and full progress always
            // replace "Expanding..." and 50.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    context.setStatusText(null);
                    context.setStatusProgress(100);
                }
            });
            context.setActionEnabled(Stop.class, false);
        }
        return SUCCESS;
    }
}
