package no.dravivio.common.resource;

import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

import no.dravivio.common.Env;
import no.dravivio.common.GUIUtil;

public class ImageResource extends Resource
{
	public static ImageIcon NONE = null;
	
	public static java.lang.String ID = "Image";
	private java.lang.String path = null;
	
	public ImageResource()
	{
		flush();
	}
	
	/** Returns the data found with id */
	public Object getResource(Object id, boolean returnDefault)
	{
		ImageIcon image = (ImageIcon)resources.get(id);
		if (image != null) return (image);

		// A miss is cached as NONE and not searched again until flush. A null result is searched
		// again on every call.
		resources.put(id, image = read((String)id));
		return (image);
	}
	
	/** Flush and reread */
	public void flush()
	{
		// path is set before NONE is loaded because read uses it. While ImageNotFound.gif is read,
		// NONE still holds its old value, which is null on the first flush.
		super.flush();
		
		//
		// Get and set env
		//
		path = Env.getInstance().getString("resources.images");
		
		//
		// Set NONE image
		//
		NONE = (ImageIcon) getResource("ImageNotFound.gif", false);
	}
	
	/** Returns the id for this plugin */
	public java.lang.String getPluginId()
	{
		return (ID);
	}
		
	/**
	 * Loads the image from the class path or the file system,
	 * falling back to NONE when it is not found
	 */
	private ImageIcon read(java.lang.String name)
	{
		ImageIcon image = NONE;
		java.lang.String filename = "icons/" + name;
		
		// Drops the first three characters of the configured path, so "../img" becomes "img". A
		// shorter path throws.
		java.lang.String classPathFileName = this.path.substring(3);
		// Search order is class path name, class path icons/name, then the file name as given,
		// path/name and path/icons/name.
		URL url = this.getClass().getClassLoader().getResource(classPathFileName + "/" + name);
		if(url == null)
		url = this.getClass().getClassLoader().getResource(classPathFileName + "/icons/" + name);
		
		if(url != null)
		{
		 image = new ImageIcon(url);
		}
		else	
		{
		 //
		 // Try file as path
		 //		
		File file = new File(name);
		if (file.exists())
			{
				//
				// New filename and create image
				//
				filename = name;
				image = new ImageIcon(name);
			}
		else
			{
				//
				// Try setup path
				//
				filename = path + "/" + name;
				file = new File(filename);
				if (file.exists())
				{
					image = new ImageIcon(filename);
				} else {
					filename = path + "/icons/" + name;
					file = new File(filename);
					if (file.exists())
					{
						image = new ImageIcon(filename);
					}
				}
			}
		}
		
		return (image);
	}
	
	public ImageIcon getGrayImage(Object id)
	{
		String newId = id + "_gray";
		ImageIcon image = (ImageIcon)resources.get(newId);
		if (image == null)
			{
				// read bypasses the cache, so the colour image is loaded afresh.
				if ((image = read((String)id)) != null)
				{
				resources.put(newId, image = GUIUtil.getGrayImage(image));
				}
			}
		return(image);
	}
	
}
