/*
 * Folder node for all links; it owns no model and hands out the shared "LinkModel" from the
 * application context.
 */
package no.dravivio.client.appl.topologyeditor.nodes;

import no.dravivio.client.appl.topologyeditor.models.LinkTableModel;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.model.AxxPersistenceTableModel;
import no.dravivio.client.gui.tree.AxxTreeNode;

public class LinkFolderTreeNode extends AxxTreeNode implements ITopologyTreeNode {
	private LinkTableModel model;
	private ApplicationContext appContext;
	
	public LinkFolderTreeNode(ApplicationContext appContext) {
		super("Links");
		this.appContext = appContext;
	}
	
	public AxxPersistenceTableModel getModel() {
		// The field is filled only here, so save and clear work only after getModel has run at
		// least once.
		return model = (LinkTableModel) appContext.get("LinkModel");
	}
	
	public void save(DesktopWindow app) {
		model.save(app);
	}
	
	public void clear() {
		model.removeAll();
	}
}
