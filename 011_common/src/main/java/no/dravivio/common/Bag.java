/*
 * Package-private view of a file or directory resource, giving its URL, name, path, parent, type
 * checks, modification time and input stream.
 */
package no.dravivio.common;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

interface Bag
{

	public URL getURL();
	public String getName();
	public String getPath();
	public String getParent();
	public boolean isDirectory();
	public boolean isFile();
	public boolean exsists();
	public long lastModified();
	public File getFile();	
	
	public InputStream getInputStream();
	
}
