/*
 * Tree node for a single trunk, holding a lazily created TrunkTableModel of its links and, when
 * built from a selection, its A and Z network elements. The second constructor makes a node with
 * no MOID and fills its model with the given links, taking their user data from the shared
 * "LinkModel".
 */
package no.dravivio.client.appl.topologyeditor.nodes;

import java.util.Map;

import javax.swing.Icon;

import no.dravivio.client.appl.topologyeditor.models.TrunkTableModel;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.model.AxxPersistenceTableModel;
import no.dravivio.client.gui.table.model.FabricTableModel;
import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

public class TrunkTreeNode
	extends MOIDTreeNode
	implements ITopologyTreeNode
{
	private static final Icon icon=ResourceService.getInstance().getImage("hw/Trunk.gif");
	private TrunkTableModel model;
	private MOID aNE;
	private MOID zNE;
	private ApplicationContext appContext;
	
	public TrunkTreeNode(ApplicationContext context, MOID moid, String label) {
		super(moid);
		appContext = context;
		setLabel(label);
	}
	
	public TrunkTreeNode(ApplicationContext appContext, String name, MOID aNE, MOID zNE, Map[] links) {
		// A null MOID marks the trunk as not yet stored, which the renderer shows in blue.
		this(appContext,null,name);
		FabricTableModel linkModel = (FabricTableModel) appContext.get("LinkModel");
		this.aNE = aNE;
		this.zNE = zNE;
		// Called for its side effect of creating model, which the next lines use.
		getModel();
		model.setMonitorAdd(true);
		for (int i=0;i<links.length;i++) {
			model.add(links[i], linkModel.getUserData(links[i]));
		}
	}
	
	public Icon getIcon() {
		return icon;
	}
	
	public AxxPersistenceTableModel getModel() {
		if (model == null) {
			model = new TrunkTableModel(appContext,this);
			try {
				// Constraints come from the topology link class; any failure is ignored, and the
				// model is used without them.
				Map constraints = MgtUtil.getInstance().getConstraints("no.dravivio.im.tplgy.link.TopologyLink");
				model.setConstraints(constraints);
			}
			catch (Exception e) {
				
			}
		}
		return model;
	}
	
	public MOID getANe() {
		return aNE;
	}
	
	public MOID getZNe() {
		return zNE;
	}
	
	/**
	 * Both save and clear do nothing until getModel has created the model.
	 */
	public void save(DesktopWindow app) {
		if (model != null) {
			model.save(app);
		}
	}
	
	public void clear() {
		if (model != null) {
			model.removeAll();
		}
	}
}
