package no.dravivio.common.db.support;

import org.xmldb.api.base.XMLDBException;

/**
 *
 * Interface for XML:DB resources that store image data
 * and have thumbnail capabilities.
 */
public interface ImageBinaryResource {
	/**
	 * Interface fields are implicitly public static final, so these constants are shared by every
	 * implementation.
	 */
	final String RESOURCE_TYPE = "ImageResource";
	final int ERROR_NO_FORMAT = 60012; 
    
	/**
	 * This method can be used to set the thumbnails picture
	 */
	void setThumbnail(byte[] image) throws XMLDBException;
	
	/**
	 * This method can be used to fetch the thumbnails picture
	 */
	byte[] getThumbnail() throws XMLDBException;
	
	/**
	 * This method set what format are used on the provided thumbnail
	 */
	void setThumbnailFormat(String format) throws XMLDBException;
	
	/**
	 * This method returns what format is used on the provided thumbnail
	 */
	String getThumbnailFormat(); 
}
