/*
 * Shows the fields of one table row in a grid-bag panel and refills them whenever a Table node
 * reports a new row. getFormComponent must run first, because it stores the node that handleEvent
 * reads for its target, its children and its model. handleEvent rebuilds the child nodes from the
 * row through updateModel, resolves composite attribute references, recreates the child components
 * and, when a row is present, calls fetch. fetch queues a background operation that loads the
 * referenced values and business rules, then evaluates the rules on the Swing thread. The complex
 * set and nodeMap carry state between these steps and across events.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.forms.AxxFormContainer;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormGridBagLayout;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.forms.ITargetable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.util.GUIAttRef;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.mgt.AttRef;

/**
 * Class AbstractFormPanel contains some functionality common to all form panels.
 */
public abstract class AbstractFormPanel extends JPanel implements IFormElement, ITargetable
{   private AxxFormNode node;
	/**
	 * Holds each distinct GUIAttRef wrapper made from the row's columns. It is a sorted set, so
	 * removing and re-adding a value replaces an equal entry with the newest wrapper.
	 */
	private TreeSet<GUIAttRef> complex = new TreeSet<GUIAttRef>();
	/**
	 * Maps each child node that has an original_id to the wrapper that supplies its value. It is
	 * created on the first event that finds a target.
	 */
	private HashMap<AxxFormNode, GUIAttRef> nodeMap;

	public AbstractFormPanel()
	{   super(new FormGridBagLayout());
		// Transparent, so the parent's background shows through.
		setOpaque(false);
	}

	public JComponent getFormComponent(final Component container, final AxxFormModel model, final AxxFormNode node, final Object value)
	{   this.node = node;
		return this;
	}

	/**
	 * Utility method for getting the constraints of this component.
	 * @param node the AxxFormNode that holds the constraints.
	 * @return the Object that defines the constraints.
	 */
	public Object getConstraints(final AxxFormNode node)
	{   Rectangle r = FormUtil.getGrid(node);
		// With no weight property this gives 1.0 horizontally and 0 vertically. Passing null to
		// getInsets makes missing insets fall back to FormUtil's built-in 0, 0, 10, 10.
		Point2D.Double w = FormUtil.getWeights(node, new Point2D.Double(1.0, 0));
		int anchor = FormUtil.getAnchor(node, GridBagConstraints.NORTHWEST);
		int fill = FormUtil.getFill(node, GridBagConstraints.HORIZONTAL);
		return new GridBagConstraints(r.x, r.y, r.width, r.height, w.x, w.y, anchor, fill, FormUtil.getInsets(node, null), 0, 0);
	}

	/**
	 * Enable (or disable) this component and all of its comps.
	 * @param enabled <b>true</b> if the component must be enabled.
	 */
	public void setEnabled(final boolean enabled)
	{   super.setEnabled(enabled);
		// Reaches only direct children. A child that is also an AbstractFormPanel passes the state
		// on through this same override.
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; ++i)
			comps[i].setEnabled(enabled);
	}

	/**
	 * Update the enabled property of added components.
	 * @param comp the component being added.
	 * @param constraints the constraints of the component.
	 * @param index the index, or position of the component in this container.
	 */
	protected void addImpl(final Component comp, final Object constraints, final int index)
	{   super.addImpl(comp, constraints, index);
		// A child added later gets the panel's current enabled state.
		comp.setEnabled(isEnabled());
	}

	public void handleEvent(final AxxFormNode source, final Object data)
	{   if (isVisible() && source instanceof no.dravivio.client.gui.forms.nodes.Table)
		{   AxxTableModel table = (AxxTableModel) source.getValue();
			// These are the source table's per-column constraints, used as a fallback in
			// updateModel.
			Map constraints = source.getPropertyConstraint().getTableConstraints();
			// Keyed by row map. Each value maps the ids of that row's edited columns.
			Map edited = table.getEditedRows();
			AxxFormContainer form = FormUtil.getFormContainer(this);
			String rootTarget = (String) node.getProperty("target");
			if (rootTarget != null)
			{   if (nodeMap == null)
					nodeMap = new HashMap<AxxFormNode, GUIAttRef>();
				// Old components are dropped before the children are rebuilt.
				removeAll();
				updateModel(rootTarget, node, constraints, edited != null ? (Map) edited.get(data) : null, table.getAddedRows(), (Map) data);
				resolveComplexConstraints(data);
				int num = node.getChildrenCount();
				for (int i = 0; i < num; ++i)
					form.createComponent(node.getChild(i));
				// With no row selected, each child that is not a StringRenderer is replaced by an
				// empty StringRenderer with the same constraints, so the panel shows blanks.
				if (data == null)
				{   JComponent c;
					for (int i = 0; i < num; ++i)
					{   AxxFormNode child = node.getChild(i);
						c = form.getElement(child).getFormComponent(form, child.getModel(), child, null);
						FormGridBagLayout layout = (FormGridBagLayout) getLayout();
						Object constr = layout.getConstraints(c);
						if (!(c instanceof StringRenderer))
						{   remove(c);
							add(new StringRenderer(""), constr);
						}
					}
				}
				revalidate();
				// Values are loaded only for an actual row.
				if (data != null)
					fetch();
			}
			else
				DesktopWindow.getDesktopWindow(this).getApplicationContext().showErrorDialog(TranslationManager.getInstance().getFormattedString("$FormViewer.NO_TARGET_DEFINED", new Object[] { node.getProperty("id") }));
		}
	}

	/**
	 * Walks the node tree recursively, passing the same row to every level. For original_id
	 * "address.city", the column is "address" and the complexId is "city". The value is wrapped
	 * once and written back into the row, so later children that name "address" reuse the same
	 * wrapper.
	 */
	private void updateModel(final String rootTarget, final AxxFormNode parent, final Map constraints, final Map edited, final Map added, final Map row)
	{   if (row != null)
		{	int num = parent.getChildrenCount();
			for (int i = 0; i < num; ++i)
			{   AxxFormNode node = parent.getChild(i);
				String id = (String) node.getProperty("id");
				Object val = row != null ? row.get(id) : null;
				String orgId = (String) node.getProperty("original_id");
				// Children of a nested Table node keep their own edited flag.
				if (!(parent instanceof no.dravivio.client.gui.forms.nodes.Table))
					node.setEdited(edited != null ? edited.get(id) != null : false);
				if (id != null)
				{	PropertyConstraint pc = node.getPropertyConstraint();
					if (orgId != null)
					{   int pos = orgId.indexOf('.');
						String column = orgId.substring(0, pos);
						String complexId = orgId.substring(pos + 1);
						val = row.get(column);
						if (val instanceof AttRef && !(val instanceof GUIAttRef))
						{   val = new GUIAttRef((AttRef) val);
							row.put(column, val);
							complex.remove(val);
							complex.add((GUIAttRef) val);
						}
						if (val != null)
						{   nodeMap.put(node, (GUIAttRef) val);
							((GUIAttRef) val).add(complexId);
							pc = ((GUIAttRef) val).getPropertyConstraint(complexId);
						}
						else
						{   nodeMap.remove(node);
							node.setValue(null);
						}
					}
					// Falls back to the table's column constraint. It is cloned so that setting
					// editable does not change the shared table constraint.
					if (pc == null)
					{   pc = (PropertyConstraint) constraints.get(id);
						if (pc != null)
							pc = pc.clone();
					}
					if (pc != null)
					{   if (row != null)
						{   boolean tmp = added != null ? added.containsKey(row) : false;
							// A field is editable if its constraint allows it, or if the
							// constraint is creatable and the row appears among the added rows.
							boolean editable = pc.isEditable() || (pc.isCreatable() && tmp);
							pc.setEditable(editable);
						}
						else
							pc.setEditable(false);
					}
					node.setPropertyConstraint(pc);
					// Children without their own target inherit the panel's target.
					if (node.getProperty("target") == null)
						node.setProperty("target", rootTarget);
					node.setProperty("lazy", Boolean.TRUE.toString());
					// Children with an original_id get their value later, from the wrapper.
					if (orgId == null)
						node.setValue(val);
				}
				if (node.getChildrenCount() > 0)
					updateModel(rootTarget, node, constraints, edited, added, row);
			}
		}
	}

	/**
	 * Each wrapper first resolves its context. With a row, every mapped node copies its
	 * constraint, value and edited flag from its wrapper; without one, they are cleared. Any
	 * exception is logged and not rethrown.
	 */
	private void resolveComplexConstraints(final Object data)
	{   try
		{   Iterator<GUIAttRef> iter = complex.iterator();
			while (iter.hasNext())
				iter.next().resolveContext();
			Iterator<AxxFormNode> iter1 = nodeMap.keySet().iterator();
			while (iter1.hasNext())
			{   AxxFormNode node = iter1.next();
				if (data != null)
				{   GUIAttRef c = nodeMap.get(node);
					String orgId = (String) node.getProperty("original_id");
					String id = orgId.substring(orgId.indexOf('.') + 1);
					PropertyConstraint pc = c.getPropertyConstraint(id);
					node.setPropertyConstraint(pc);
					Object value = c.get(id);
					node.setValue(value);
					node.setEdited(c.isEdited(id));
				}
				else
				{	node.setValue(null);
					node.setPropertyConstraint(null);
					node.setEdited(false);
				}
			}
		}
		catch (Exception e)
		{   Logger.getLogger().error("Unable to resolve MOID context", e);
		}
	}

	/**
	 * Runs as an application operation. Only wrappers that are not yet fetched are fetched, then
	 * each mapped node gets its MOID and value.
	 */
	private void fetch()
	{   DesktopWindow.getDesktopWindow(this).getApplicationContext().addOp(new AppOperation()
		{   public Object execute()
			{	try
				{   Iterator<GUIAttRef> iter = complex.iterator();
					while (iter.hasNext())
					{   GUIAttRef c = iter.next();
						if (!c.isFetched())
							c.fetch(DesktopWindow.getDesktopWindow(AbstractFormPanel.this).getApplicationContext());
					}
					Iterator<AxxFormNode> iter1 = nodeMap.keySet().iterator();
					while (iter1.hasNext())
					{   AxxFormNode node = iter1.next();
						GUIAttRef c = nodeMap.get(node);
						String orgId = (String) node.getProperty("original_id");
						String id = orgId.substring(orgId.indexOf('.') + 1);
						Object value = c.get(id);
						node.setMOID(c.getMOID(id));
						node.setValue(value);
					}
					// Copying the values into a new TreeSet means a wrapper shared by several
					// nodes adds its rules once.
					iter = new TreeSet<GUIAttRef>(nodeMap.values()).iterator();
					while (iter.hasNext())
					{	GUIAttRef c = iter.next();
						Map rules = c.getBusinessRules();
						node.getModel().addBusinessRules(rules);
					}
					// Rule evaluation is posted to the event dispatch thread instead of running
					// inside the operation.
					SwingUtilities.invokeLater(new Runnable()
					{   public void run()
						{   node.getModel().evaluateRules();
						}
					});
				}
				catch (Exception e)
				{	Logger.getLogger().error("Unable to load attribute values", e);
				}
				return null;
			}
		});
	}

}
