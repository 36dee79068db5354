/*
 * Renders trunk nodes, colouring unselected ones by the state of their row in the trunk folder
 * table: red when deleted, blue when edited or when the node has no MOID yet.
 */
package no.dravivio.client.appl.topologyeditor.nodes;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;

import javax.swing.JTree;

import no.dravivio.client.appl.topologyeditor.models.TopologyTreeModel;
import no.dravivio.client.appl.topologyeditor.models.TrunkFolderTableModel;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.renderers.MOIDRenderer;

public class TrunkRenderer
	extends MOIDRenderer
{
	private boolean first = true;
	private TrunkFolderTableModel folderModel; 
	
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		TrunkTreeNode node = (TrunkTreeNode) value;
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (!selected) {
			// The folder model is looked up on the first unselected paint and reused afterwards,
			// so the renderer stays bound to the context of the first tree it draws.
			if (first) {
				ApplicationContext appContext = DesktopWindow.getDesktopWindow(tree).getApplicationContext();
				folderModel = (TrunkFolderTableModel) ((TopologyTreeModel) appContext.get(TopologyTreeModel.class)).getTrunkFolder().getModel();
				first = false;
			}
			Map map = (Map) node.getUserObject();
			// A node without a row Map keeps the colour set by the superclass.
			if (map != null) {
				if (folderModel.isRowDeleted(map)) {
					setForeground(Color.red);
				}
				else if (folderModel.isRowEdited(map)) {
					setForeground(Color.blue);
				}
				else if (node.getMOID() == null) {
					setForeground(Color.blue);
				}
			}
		}
		return this;
	}
}
