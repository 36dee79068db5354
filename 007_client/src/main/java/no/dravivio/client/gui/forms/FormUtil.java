package no.dravivio.client.gui.forms;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import no.dravivio.client.appl.formviewer.FormViewerConstants;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.xml.AxxXmlReaderErrorHandler;
import no.dravivio.mgt.MOID;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Class FormUtil provides some static utility methods.
 */
public class FormUtil implements FormViewerConstants
{
	/**
	 * Maps each element tag to the name of a class that implements AxxFormNode, as listed in the
	 * FormElements.xml config files.
	 */
	public static Map getNodes()
	{   return getConfig("class", AxxFormNode.class);
	}

	/**
	 * Maps each element tag to the name of a class that implements IFormRenderer, read from the
	 * same config files as getNodes.
	 */
	public static Map getComponents()
	{   return getConfig("component", IFormRenderer.class);
	}

	/**
	 * Never returns null. A failure on one item is logged and that item skipped, so the map can be
	 * partial or empty.
	 */
	private static Map getConfig(final String attr, final Class iface)
	{   Map map = new HashMap();
		try
		{	XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(new DefaultHandler()
			{   public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException
				{   if (tag.equals("item"))
					{	try
						{   String eTag = attributes.getValue("tag");
							String data = attributes.getValue(attr);
							// The class is loaded only to check its type. The map stores the class
							// name string, not the Class.
							Class cls = Class.forName(data);
							if (iface.isAssignableFrom(cls))
								map.put(eTag, data);
							else
								Logger.getLogger().error("Element " + eTag + " is not of type " + data);
						}
						catch (Throwable t)
						{   Logger.getLogger().error("Unable to add element " + tag, t);
						}
					}
				}
			});
			// The common file is parsed before the product file. Both fill the same map, so a
			// product entry with the same tag replaces the common one.
			String filename = "../res/config/FormElements.xml";
			reader.setErrorHandler(new AxxXmlReaderErrorHandler(filename));
			InputStream is = ResourceRepository.getInstance().getResourceInputStream(filename);
			try
			{	reader.parse(new InputSource(is));
			}
			finally
			{	is.close();
			}
			// The product-specific file is optional. Any failure reading it is ignored and the
			// common entries are kept.
			try
			{	String product = MgtUtil.getSystemId();
				filename = "../res/config/" + product + "/FormElements.xml";
				is = ResourceRepository.getInstance().getResourceInputStream(filename);
				try
				{	reader.parse(new InputSource(is));
				}
				finally
				{	is.close();
				}
			}
			catch (Throwable t)
			{
			}
		}
		catch (Throwable t)
		{   Logger.getLogger().error("Unable to read form elements", t);
		}
		return map;
	}

	/**
	 * Utility method for retrieving a Point2D.Double that defines the grid weight.
	 * (used by the GridBagLayout)
	 * @param node the AxxFormNode that holds the weight property.
	 * @param def the default value.
	 * @return the Point2D.Double object that defines the weight.
	 */
	public static Point2D.Double getWeights(final AxxFormNode node, final Point2D.Double def)
	{   String value = (String) node.getProperty("weight");
		// Missing components stay 0, so "0.5" gives (0.5, 0.0) and "0.5,1" gives (0.5, 1.0).
		double[] weights = new double[2];
		// With no weight property the def instance itself is returned. If def is null too, the
		// result is (0, 0).
		if (value != null)
		{	String[] set = value.split(",");
			for (int i = 0; i < set.length; ++i)
			{	if (set[i] != null)
					weights[i] = Double.parseDouble(set[i]);
			}
		}
		else if (def != null)
			return def;
		return new Point2D.Double(weights[0], weights[1]);
	}

	/**
	 * Get an int value.
	 * @param value the string containing the value.
	 * @param def the default value.
	 * @return an int value that is the parsed, or default value.
	 */
	public static int getInt(final String value, final int def)
	{   if (value != null)
		{	try
			{   return Integer.parseInt(value);
			}
			catch (Throwable t)
			{
			}
		}
		// def is returned for a null or unparsable string.
		return def;
	}

	/**
	 * The result has one entry per comma-separated item, not def.length, so "1,2" with def {0,0,0}
	 * gives {1,2}. Any unparsable item makes the whole call return def.
	 */
	public static int[] getInts(final String value, final int[] def)
	{	if (value != null)
		{	try
			{	String[] set = value.split(",");
				int[] ints = new int[set.length];
				int len = Math.min(ints.length, def.length);
				for (int i = 0; i < len; ++i)
					ints[i] = def[i];
				for (int i = 0; i < set.length; ++i)
				{	if (set[i] != null)
						ints[i] = Integer.parseInt(set[i]);
				}
				return ints;
			}
			catch (Throwable t)
			{
			}
		}
		return def;
	}

	/**
	 * Utility method for retrieving an Insets object that defines the insets property of a node.
	 * @param node the AxxFormNode that holds the insets property.
	 * @param def the default value.
	 * @return the Insets object.
	 */
	public static Insets getInsets(final AxxFormNode node, final Insets def)
	{   String value = (String) node.getProperty("insets");
		// Used when the property lists fewer than four values: "5,5" gives Insets(5, 5, 10, 10).
		int[] insets = { 0, 0, 10, 10 };
		// An empty string counts as absent, so def is used.
		if (value != null && value.length() > 0)
		{	String[] set = value.split(",");
			for (int i = 0; i < set.length; ++i)
			{	if (set[i] != null)
					insets[i] = Integer.parseInt(set[i]);
			}
		}
		else if (def != null)
			return def;
		// The values are read in the order top, left, bottom, right.
		return new Insets(insets[0], insets[1], insets[2], insets[3]);
	}

	/**
	 * Utility method for retrieving an int value that defines the anchor property of a node.
	 * @param node the AxxFormNode that holds the anchor property.
	 * @param def the default value.
	 * @return the int value that defines the anchor property.
	 */
	public static int getAnchor(final AxxFormNode node, final int def)
	{   String anchor = (String) node.getProperty("anchor");
		// Names are matched case-sensitively. An unknown or missing name gives def.
		if (anchor != null)
		{	if (anchor.equals("northwest"))
				return GridBagConstraints.NORTHWEST;
			if (anchor.equals("north"))
				return GridBagConstraints.NORTH;
			if (anchor.equals("northeast"))
				return GridBagConstraints.NORTHEAST;
			if (anchor.equals("east"))
				return GridBagConstraints.EAST;
			if (anchor.equals("southeast"))
				return GridBagConstraints.SOUTHEAST;
			if (anchor.equals("south"))
				return GridBagConstraints.SOUTH;
			if (anchor.equals("southwest"))
				return GridBagConstraints.SOUTHWEST;
			if (anchor.equals("west"))
				return GridBagConstraints.WEST;
			if (anchor.equals("center"))
				return GridBagConstraints.CENTER;
		}
		return def;
	}

	/**
	 * Utility method for retrieving an int value that defines the fill property of a node.
	 * @param node the AxxFormNode that holds the fill property.
	 * @param def the default value.
	 * @return the int value that defines the fill property.
	 */
	public static int getFill(final AxxFormNode node, final int def)
	{   String fill = (String) node.getProperty("fill");
		// Names are matched case-sensitively. An unknown or missing name gives def.
		if (fill != null)
		{	if (fill.equals("horizontal"))
				return GridBagConstraints.HORIZONTAL;
			if (fill.equals("vertical"))
				return GridBagConstraints.VERTICAL;
			if (fill.equals("both"))
				return GridBagConstraints.BOTH;
			if (fill.equals("none"))
				return GridBagConstraints.NONE;
		}
		return def;
	}

	/**
	 * Utility method for retrieving an Rectangle object that defines the x, y, width, height properties of a node.
	 * @param node the AxxFormNode that holds the properties.
	 * @return the Rectangle object.
	 */
	public static Rectangle getGrid(final AxxFormNode node)
	{   int x = getInt((String) node.getProperty("x"), 0);
		// A missing or unparsable x or y is 0 and a width or height is 1. A node with no grid
		// properties therefore takes one cell at (0, 0).
		int y = getInt((String) node.getProperty("y"), 0);
		int w = getInt((String) node.getProperty("width"), 1);
		int h = getInt((String) node.getProperty("height"), 1);
		return new Rectangle(x, y, w, h);
	}

	/**
	 * Utility method for retrieving a boolean value for an object.
	 * @param bool the boolean wrapper, or the Boolean value toString.
	 * @return the boolean value that defines the object.
	 */
	public static boolean getBoolean(final Object bool)
	{   try
		{	if (bool instanceof Boolean)
				return ((Boolean) bool);
			// Boolean.valueOf returns the shared Boolean.TRUE for any case of "true", so the
			// identity test holds. A null argument ends up returning false.
			return Boolean.valueOf(bool.toString()) == Boolean.TRUE;
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	/**
	 * Utility method for getting the model from any form component.
	 * @param element the component used for displaying the model.
	 * @return the model. (<b>null</b> if the component does not display nodes).
	 */
	public static AxxFormModel getRootModel(final IFormElement element)
	{   for (Component comp = (Component) element; comp != null; comp = comp.getParent())
		{   if (comp instanceof AxxFormContainer)
				return ((AxxFormContainer) comp).getModel();
		}
		return null;
	}

	/**
	 * Like getRootModel, but it accepts any Component and returns the container itself, or null
	 * when there is none.
	 */
	public static AxxFormContainer getFormContainer(Component comp)
	{   while (comp != null && !(comp instanceof AxxFormContainer))
			comp = comp.getParent();
		return (comp instanceof AxxFormContainer) ? (AxxFormContainer) comp : null;
	}

	/**
	 * Utility method for finding the targets of a node. Each target must be of
	 * type ITargetable, and the node must have a target property.
	 * @param form the form in which <code>node</code> exists.
	 * @param node the source node.
	 * @return the array of node targets.
	 */
	public static ITargetable[] getTargets(final AxxFormContainer form, final AxxFormNode node)
	{   String ids = (String) node.getProperty("target");
		// The target property is a comma-separated list of node ids, and items are not trimmed.
		if (ids != null)
		{	String[] targets = ids.split(",");
			ArrayList list = new ArrayList();
			AxxFormModel model = node.getModel();
			for (int i = 0; i < targets.length; ++i)
			{   AxxFormNode target = model.getNode(targets[i]);
				// A targetable form element is preferred over its node when both qualify.
				IFormElement element = form.getElement(target);
				if (element instanceof ITargetable)
					list.add((ITargetable) element);
				else if (target instanceof ITargetable)
					list.add((ITargetable) target);
				else
				{	if (target == null)
						DesktopWindow.getDesktopWindow(form).showErrorDialog(TranslationManager.getInstance().getString("$FormViewer.TARGET_DOES_NOT_EXIST"));
					else
						DesktopWindow.getDesktopWindow(form).showErrorDialog(TranslationManager.getInstance().getFormattedString("$FormViewer.INVALID_TARGET", new String[] { targets[i] }));
					// One unresolved id shows an error and cancels the whole list, so no target is
					// fired.
					return new ITargetable[0];
				}
			}
			return (ITargetable[]) list.toArray(new ITargetable[0]);
		}
		return new ITargetable[0];
	}

	/**
	 * Utility method for getting a form component by id.
	 * @param form the form that holds the model.
	 * @param id the id of the component (defined in the model).
	 * @return the component (<b>null</b> if it does not exist).
	 */
	public static JComponent getComponent(final AxxFormContainer form, final String id)
	{   JComponent comp = null;
		AxxFormModel model = form.getModel();
		// Returns null when no node has this id.
		AxxFormNode node = model.getNode(id);
		if (node != null)
		{   IFormElement element = form.getElement(node);
			// The component is requested with a null container.
			comp = element.getFormComponent(null, model, node, node.getValue());
		}
		return comp;
	}

	/**
	 * Returns one component per node matching moid and id, in model order. The array is empty when
	 * nothing matches.
	 */
	public static JComponent[] getComponent(final AxxFormContainer form, final String id, final MOID moid)
	{	AxxFormModel model = form.getModel();
		AxxFormNode[] nodes = model.getNodes(moid, id);
		JComponent[] comps = new JComponent[nodes.length];
		for (int i = 0; i < nodes.length; ++i)
		{	AxxFormNode node = nodes[i];
			IFormElement element = form.getElement(node);
			comps[i] = element.getFormComponent(null, model, node, node.getValue());
		}
		return comps;
	}

	/**
	 * Utility method for firing a target.
	 * @param form the form in which <code>node</code> exists.
	 * @param node the node firing the target.
	 * @param value the value to send the targets.
	 */
	public static void invokeTargets(final AxxFormContainer form, final AxxFormNode node, final Object value)
	{	ITargetable[] target = FormUtil.getTargets(form, node);
		// Targets fire in the order they are listed in the target property.
		for (int i = 0; i < target.length; ++i)
			target[i].handleEvent(node, value);
	}

}
