/*
 * Loads menu definitions from XML files named by Env keys and caches each one as a tree of
 * ResourceItem lists. Every getResource call builds a fresh Swing JMenu from the cached tree.
 * During parsing, the tag handlers share the outer fields stack, menu and item: MenuHandler pushes
 * a new list, the item handlers append to the list on top, and a closing menu tag pops that list
 * into menu. setResource drops the cached tree and writes a JPopupMenu back as XML using the same
 * tags, but only with names and set flags.
 */
package no.dravivio.common.resource;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MenuResource extends Resource
{
	public static final String ID = "Menu";
	
	//
	// Inner types
	//
	private static final int SUBMENU	= -1;
	/**
	 * SEPARATOR is 0, so a ResourceItem made with the no-arg constructor is a separator until a
	 * handler changes its type. createMenu also treats any unmatched type code as a separator.
	 */
	private static final int SEPARATOR  = 0;
	private static final int NORMAL 	= 1;
	private static final int TOGGLE 	= 2;
	private static final int RADIO 		= 3;
	
	/**
	 * Spaces added per nesting level when writing: root entries get 2 spaces, and the children of
	 * a first-level submenu get 4.
	 */
	private static final int PAD    	= 2;
	
	/**
	 * One parsed menu entry; subMenu is set only for SUBMENU entries and holds the nested
	 * ResourceItems.
	 */
	public static class ResourceItem
	{
		public String   name;
		 
		public int	type = SEPARATOR;
		public boolean checked;
		public String   group;
		public ArrayList subMenu;
		public String	action;
		public boolean  enabled;
		public char	    mnemonic;
		public String	accellerator;
	
		public ResourceItem()
		{
		}
		
		/**
		 * Only this constructor sets enabled to true. The no-arg form leaves it false, which has
		 * no effect because separators and submenus get no JMenuItem to disable.
		 */
		public ResourceItem(String _name, String _action)
		{
			name    = _name;
			action  = _action;
			enabled = true;
		}

	}
	
	private class ItemHandler extends XmlTagHandler
	{
		public String getTag()
			{
				return("item");
			}
		
		public void startElement(Attributes atts, XmlContext context)
		throws SAXException
			{
				//
				// Add item to current menu
				//
				ArrayList list = (ArrayList)stack.peek();
				// Storing the entry in the shared item field lets ToggleHandler and RadioHandler,
				// which call this method first, adjust the same entry.
				list.add(item = new ResourceItem(atts.getValue("name"), null));
				item.type = NORMAL;
				
				//
				// Get extra attributes
				//
				String value = atts.getValue("enabled");
				if (value != null)
					{
						// Any value other than exactly "true" disables the item, and a missing
						// attribute keeps the constructor's true.
						item.enabled = value.equals("true");
					}
				
				//
				// Save action
				//
				item.action = atts.getValue("action");
			}
	}
	
	private class ToggleHandler extends ItemHandler
	{
		public String getTag()
			{
			return("toggle");
			}
		
		public void startElement(Attributes atts, XmlContext context)
		throws SAXException
			{
			super.startElement(atts, context);
			item.type = TOGGLE;
			
			String set = atts.getValue("set");
			if (set != null)
				{
				// Only set="true" checks the entry; a missing or different value leaves it
				// unchecked.
				item.checked = set.equals("true");
				}
			}
	}
	
	private class RadioHandler extends ToggleHandler
	{
		public String getTag()
			{
				return("radio");
			}
		
		public void startElement(Attributes atts, XmlContext context)
		throws SAXException
			{
				super.startElement(atts, context);
				item.type = RADIO;
				// A missing group leaves the radio item outside any ButtonGroup in createMenu.
				item.group = atts.getValue("group");
			}
	}
	
	private class SeparatorHandler extends XmlTagHandler
	{
		
		public String getTag()
			{
			return("separator");
			}
		
		public void startElement(Attributes atts, XmlContext context)
		throws SAXException
			{
			ArrayList list = (ArrayList)stack.peek();
			// Separators keep the default SEPARATOR type and a null name.
			list.add(item = new ResourceItem());
			}
		
	}
	
	/**
	 * mainMapper holds only the root menu handler, while MenuHandler.getMapper hands back
	 * menuMapper, which holds the handlers for tags inside a menu.
	 */
	XmlTagMapper mainMapper = new XmlTagMapper();
	XmlTagMapper menuMapper = new XmlTagMapper();
	/**
	 * Lists still being filled; the top of the stack is the list that new entries are appended to.
	 */
	Stack	         stack  = new Stack();
	/**
	 * Overwritten each time a menu tag closes, so once the root closes it holds the root list that
	 * read returns.
	 */
	ArrayList        menu   = null;
	ResourceItem     item   = null;
	
	private class MenuHandler extends XmlTagHandler
	{
		
		public String getTag()
			{
			return("menu");
			}
		
		public XmlTagMapper getMapper()
			{
			return(menuMapper);
			}
		
		public void startElement(Attributes atts, XmlContext context)
		throws SAXException
			{
			//
			// Create menu
			//
			if (stack.size() > 0)
				{
					//
					// Add to menu
					//
					ArrayList list = (ArrayList)stack.peek();
					// A nested menu tag becomes a SUBMENU entry in its parent's list, and its own
					// list is pushed so its children are added there.
					list.add(item = new ResourceItem());
					item.type = SUBMENU;
					item.name = atts.getValue("name");
					
					//
					// Sub menu
					//
					stack.push(item.subMenu = new ArrayList());
				}
			else
				{
					// The root menu gets no entry of its own; only its list is pushed.
					stack.push(new ArrayList());
				}
			}
		
		public void endElement(XmlContext context)
		{
			// For nested menus this value is replaced again when the enclosing menu closes.
			menu = (ArrayList)stack.pop();
		}
	}
	

	
	private ArrayList read(java.lang.String id)
	{
		// Dots in id become underscores in the key, so id "a.b" reads RESOURCES.MENUS.a_b. A
		// missing key returns null, and createMenu turns null into an empty JMenu.
		java.lang.String file =
			Env.getInstance().getString("RESOURCES.MENUS." + id.replace('.', '_'));
		
		if (file != null)
			{
			DefaultXmlParser parser = new DefaultXmlParser();
			
			mainMapper.addHandler(new MenuHandler());
			
			menuMapper.addHandler(new MenuHandler());
			menuMapper.addHandler(new ItemHandler());
			menuMapper.addHandler(new ToggleHandler());
			menuMapper.addHandler(new RadioHandler());
			menuMapper.addHandler(new SeparatorHandler());

			parser.pushMapper(mainMapper);
			try
				{
					parser.parseDocument(file);
					// Parse errors are printed, and read then falls through to return null.
					return (menu);
				}
			catch (Exception e)
				{
				e.printStackTrace();
				} // try
			
			} // if
	
		return (null);
	}
		

	/**
	 * IO errors go to the caller, so a failed write makes the save report false.
	 */
	private void write(FileOutputStream fp, int spaces, String text) throws IOException
	{
		for (int i = 0; i < spaces; i++) fp.write(' '); 
		// The bytes match the ISO-8859-1 encoding declared in the XML header; characters outside
		// that set are written as '?'.
		fp.write(text.getBytes("ISO-8859-1"));
	}
	
	/**
	 * Without an Env key the file defaults to configRoot + "menus/" + id + ".xml", keeping the
	 * dots in id. It returns false if file or menu is null, or if the file cannot be opened, written or closed.
	 */
	private boolean write(java.lang.String id, JPopupMenu menu)
	{
		java.lang.String file =
			Env.getInstance().getString("RESOURCES.MENUS." + id.replace('.', '_'), Globals.configRoot + "menus/" + id + ".xml");
		
		if (file != null && menu != null)
			{
			try
				{
				// Passing false overwrites an existing file instead of appending to it.
				FileOutputStream fp = new FileOutputStream(file, false);
				
				write(fp, 0, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n");
				write(fp, 0, "<menu name=\"" + TagDataSerializer.escapeAttribute(menu.getName()) + "\" >\n");
				
				writeItems(fp, PAD, menu);
				
				//
				// Close root
				//
				write(fp, 0, "</menu>");
				fp.close();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				return (false);
				} // try
			
			return (true);
			} // if
		
		return (false);
	}

	/**
	 * Writes one tag per popup component, in order. Because JMenu is also a JMenuItem, it must be
	 * tested before the final else, which writes any remaining component as a plain item.
	 */
	private void writeItems(FileOutputStream fp, int spaces, JPopupMenu menu) throws IOException
	{
		//
		// Tag one item at the time
		//
		Component[] items = menu.getComponents();
		JMenuItem   item  = null;
		for (int i = 0; i < items.length; i++)
		{				
				//
				// Cast and write
				//
				if (items[i] instanceof JMenuItem)
				item = (JMenuItem)items[i];
				if (items[i] instanceof JRadioButtonMenuItem)
				{
					write(fp, spaces, "<radio name=\"" + TagDataSerializer.escapeAttribute(item.getText()) +
								   "\" set=\"" + item.isSelected() + "\"/>\n");				
				}
				else if (items[i] instanceof JCheckBoxMenuItem)
					{
					write(fp, spaces, "<toggle name=\"" + TagDataSerializer.escapeAttribute(item.getText()) +
								   "\" set=\"" + item.isSelected() + "\"/>\n");
					}
				else if (items[i] instanceof JMenu)
					{
					// Submenus recurse through writeSubMenu, which indents their children by a
					// further PAD spaces.
					writeSubMenu(fp, spaces, ((JMenu)items[i]).getPopupMenu());
					}
				else if (items[i] instanceof JSeparator)
				{
					write(fp, spaces, "<separator/>\n");					
				}
				else
				{
					write(fp, spaces, "<item name=\"" + TagDataSerializer.escapeAttribute(item.getText()) + "\"/>\n");					
				}
			} // for 				
	}
	
	private void writeSubMenu(FileOutputStream fp, int spaces, JPopupMenu menu) throws IOException
	{
	
		// The submenu's name comes from the JMenu that owns this popup, which is its invoker.
		write(fp, spaces, "<menu name=\"" + TagDataSerializer.escapeAttribute(((JMenu)menu.getInvoker()).getText()) + "\">\n");
		writeItems(fp, spaces + PAD, menu);
		write(fp, spaces, "</menu>\n");
	}

	/**
	 * Adds a Swing item to menu for each ResourceItem and returns menu; a null list leaves it
	 * unchanged. Radio items with the same group name share one ButtonGroup that is made on first
	 * use. The group map is local to each call, so radios with equal group names in different
	 * submenus end up in separate groups.
	 */
	private JMenu createMenu(JMenu menu, ArrayList items)
	{
		//
		// Cleanup and add to menu
		//
		HashMap groups = null;
		if (items != null)
			{
			int num = items.size();
			for (int i = 0; i < num; i++)
				{
				ResourceItem res = (ResourceItem)items.get(i);
				JMenuItem   item = null;
				if (res.type == NORMAL)
					{
					menu.add(item = new JMenuItem(res.name));
					}
				else if (res.type == TOGGLE)
					{
					menu.add(item = new JCheckBoxMenuItem(res.name, res.checked));
					}
				else if (res.type == RADIO)
					{
					menu.add(item = new JRadioButtonMenuItem(res.name, res.checked));
					
					//
					// Add to group ?
					//
					if (res.group != null)
						{
						ButtonGroup group;
						if (groups == null) groups = new HashMap();
						if ((group = (ButtonGroup)groups.get(res.group)) == null)
							{
							groups.put(res.group, group = new ButtonGroup());
							}
						group.add(item);
						}
					}
				else if (res.type == SUBMENU)
					{
					// Submenus recurse into a new JMenu titled with the entry's name.
					menu.add(createMenu(new JMenu(res.name), res.subMenu));
					}
				else
					{
					menu.addSeparator();
					}
					
				//
				// Set enabled
				//
				if (item != null) item.setEnabled(res.enabled);
				
				} // for
			} // if
		return (menu);
	}
	
	private JMenu createMenu(ArrayList items)
	{
		// The top JMenu has no text, and ResourceService.getPopupMenu uses only its popup menu.
		return (createMenu(new JMenu(), items));
	}
	
	/** Returns the data found with id */
	public Object getResource(Object id, boolean returnDefault)
	{
		// The cache holds parsed item lists rather than Swing menus, so each caller gets new
		// components that can be added to its own parent.
		Object res = resources.get(id);
		
		if (res != null)
			{
				return (createMenu((ArrayList)res));
			}
		
		// The parsed list is cached before the menu is built, so later calls skip the file parse.
		resources.put(id, read((java.lang.String)id));
		return (createMenu((ArrayList)resources.get(id)));
	}

	/** Sets id to resource data */
	public boolean setResource(Object id, Object resource)
	{
		// The cached list is removed before writing, so the next getResource rereads the file even
		// if the write fails.
		resources.remove(id);
		return (write((java.lang.String)id, (JPopupMenu)resource));
	}
	
	/** Returns the id for this plugin */
	public java.lang.String getPluginId()
	{
		return (ID);
	}
	
}
