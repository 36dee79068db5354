/*
 * Keeps one global registry of resource plugins keyed by type name and routes reads and writes to
 * the plugin registered for a type. create must run before getInstance, which throws otherwise;
 * plugins are then added with addResource, and flush passes the call on to each of them. Menu and
 * environment lookups by parent id first resolve a template entry through TemplateResource. They
 * then fetch the object that entry references from the plugin registered as "RepositoryObject".
 * main builds a small test window.
 */
package no.dravivio.common.resource;

import java.awt.BorderLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;

import org.apache.log4j.BasicConfigurator;

public class ResourceService implements IResourceManager
{
	/**
	 * Set only by create, and each call replaces the previous instance along with its plugins.
	 */
	private static ResourceService instance = null;
	private HashMap resources;
	private Logger log = Logger.getLogger(getClass());
	
	//
	// Create
	//
	private ResourceService()
	{
		resources = new HashMap();
	}
	
	/** Create global instance */
	public static void create()
	{
		instance = new ResourceService();
		// The map is still empty at this point, so plugins added later are not flushed here.
		instance.flush();
	}
	
	/** Adds a resource plugin */
	public void addResource(String name, IResource resource)
	{
		// Adding a plugin under a name already in use replaces the earlier one.
		resources.put(name, resource);
	}

	//
	// Statics
	//
	public static ResourceService getInstance()
	{
		if (instance == null) throw new RuntimeException("ResourceService not created");
		return (instance);
	}

	/** Check if object is created */
	public static boolean isCreated()
	{
		return (instance != null);
	}
	
	//
	// Methods
	//
	public Object getResource(String type, Object id)
	{
		return getResource(type, id, null);
	}
	
	/** Return resource (or tooltip or whatever) */
	public Object getResource(String type, Object id, String groupId)
	{
		Object result = null;
		IResource res = (IResource) resources.get(type);
		// With a group, the lookup first tries groupId + "." + id without a default, so group
		// "tree" and id "open" look up "tree.open". Only if that returns null is the plain id
		// asked for with returnDefault true.
		if (groupId != null && res != null)
			{
				result = res.getResource(groupId + "." + id, false);
			}
		if (result == null && res != null)
			{
				return res.getResource(id, true);
			}
		// Returns null when no plugin is registered for type.
		return result;
	}
	
	/** Sets an resource */
	public boolean setResource(String type, Object id, Object value)
	{
		IResource res = (IResource)resources.get(type);
		if (res != null)
		{
			return res.setResource(id, value);
		}
		// Unknown types report false.
		return false;
	}
	
	/** Flushes service */
	public void flush()
	{
		Iterator iter = resources.values().iterator();
		while (iter.hasNext())
			{
				((IResource)iter.next()).flush();
			}
	}
	
	/** Get menu item */
	public JMenu getMenu(String id)
	{
		// Menus come from the RepositoryObject plugin, not the Menu plugin, and its result is cast
		// to JMenu.
		IResource res = (IResource) resources.get("RepositoryObject");
		return (res != null ? (JMenu)res.getResource(id, true) : null);
	}

	public JMenu getMenuByParentID(String id)
	{
		TagData item = null;
		TagData menu = null;
		// The parent's resolved template data must have a menu child, and that child's id names
		// the menu to fetch.
		if ((item = TemplateResource.getInstance().getResolvedTagData(id, true)) != null)
			{
				menu = item.getChildByTag("menu");
			}
		if (menu != null)
			{
				return getMenu(menu.getId());
			}
		return null;
	}

	public Env getEnvByParentID(String envId, String parentId)
	{
		TagData dndData = null;
		TagData item = null;
		if ((item = TemplateResource.getInstance().getResolvedTagData(parentId, true)) != null)
			{
				dndData = item.getChildByTag(envId);
			}
		if (dndData != null)
			{
				IResource res = (IResource) resources.get("RepositoryObject");
				// Requires a RepositoryObject plugin to be registered whenever the parent has a
				// child with tag envId.
				return (Env)res.getResource(dndData.getId(), true);
		}
		return null;
	}
	
	
	public JPopupMenu getPopupMenu(String id)
	{
		JMenu menu;
		return ((menu = getMenu(id)) != null ? menu.getPopupMenu() : null);
	}
	
	/** Return image icon for name */
	public ImageIcon getImage(String id)
	{
		IResource res = (IResource)resources.get(ImageResource.ID);
		if (res != null)
			{
				return ((ImageIcon)res.getResource(id, true));
			}
		log.warn("ResourceService getImage() : '"+ImageResource.ID+"' resource not loaded");
		return(null);
	}

	/** Return gray image icon for name */
	public ImageIcon getGrayImage(String id)
	{
		// The plugin under ImageResource.ID must be an ImageResource, because this cast is what
		// reaches getGrayImage.
		ImageResource res = (ImageResource)resources.get(ImageResource.ID);
		if (res != null)
			{
				return (res.getGrayImage(id));
			}
		log.warn("ResourceService getGrayImage() : '"+ImageResource.ID+"' resource not loaded");
		return(null);
	}


	//
	// Test
	//
	public static void main(String[] args)
	{
		BasicConfigurator.configure(); 

		// The test makes an instance with no plugins, so getImage logs a warning and returns null,
		// and getPopupMenu returns null.
		final ResourceService svc = new ResourceService();
		JFrame frame = new JFrame("Resource test");
		
		try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		catch(Exception e)
			{
			// silent 
			}
		
		frame.setBounds(200, 200, 400, 400);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
		
		JLabel label;
		frame.getContentPane().add(label = new JLabel("Label", svc.getImage("C:\\Archive\\VLAN.gif"), JLabel.CENTER), BorderLayout.NORTH);
		
		final JPanel panel = new JPanel();
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		panel.addMouseListener(new MouseAdapter()
			{
				JPopupMenu popup = null;
				public void mousePressed(MouseEvent e)
					{
							// Each right-button press flushes every plugin and then builds a fresh
							// popup for the test id.
							if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
							{
								svc.flush();
								popup = svc.getPopupMenu("no.dravivio.menu.test");
								if (popup != null) popup.show(panel, e.getX(), e.getY());
							} // if
					}
			});
		
		frame.setVisible(true);
	}
}
