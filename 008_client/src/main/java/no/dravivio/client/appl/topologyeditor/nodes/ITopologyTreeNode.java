/*
 * Common contract for editor tree nodes that own a table model and can save or clear its pending
 * contents.
 */
package no.dravivio.client.appl.topologyeditor.nodes;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.model.AxxPersistenceTableModel;

public interface ITopologyTreeNode {
	public AxxPersistenceTableModel getModel();
	public void save(DesktopWindow app);
	public void clear();
}
