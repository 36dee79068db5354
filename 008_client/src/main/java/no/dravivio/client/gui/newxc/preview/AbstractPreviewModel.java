/*
 * Base for connection preview models: each subclass maps the chosen configuration to an index and
 * serves an icon, a title and an array of labeled positions (TP) from parallel static tables.
 * Subclass setters store field text in cbklmMap, keyed by the TP names, then call fireModelChange
 * so registered callbacks can redraw. Icons are loaded once per subclass in a static block through
 * loadImages, into one static map shared by every subclass and keyed by file name.
 */
package no.dravivio.client.gui.newxc.preview;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;

import no.dravivio.common.ICallback;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;

public abstract class AbstractPreviewModel {
    private String layerRate;
    private ArrayList listeners = new ArrayList();
    protected HashMap cbklmMap = new HashMap();
    private static Logger log;
    /**
     * Fetches the logger only on the first call; later calls keep the same instance.
     */
    static void ensureLoggerInit()
    {
        if( log == null )
        {
            log = Logger.getLogger();
        }
    }

    /** TPs and positions for the cbklm-fields */
    public abstract TP[] getCbklmTPs();

    /** Image of the preview */
    public abstract ImageIcon getImage();

    /** Title of preview */
    public abstract String getTitle();

    /**
     * Shared by all subclasses, so a file name listed twice, or by two subclasses, ends up as one
     * entry, the last one loaded.
     */
    protected static HashMap images = new HashMap();

    protected static void loadImages( String imageFiles[] )
    {
        for( int i = 0; i < imageFiles.length; i++ ) {
            // Null and empty names are skipped, so tables can hold "" in slots that have no
            // picture.
            if( imageFiles[ i ] != null && imageFiles[ i ].length() > 0 )
            {
                ImageIcon image = null;
                try
                {
                    File f = new File("../res/images/icons/xc/"+imageFiles[i]);
                    // Prefers the repository URL; if the file is not there, or the lookup throws,
                    // the icon is built straight from the relative path.
                    if( ResourceRepository.getInstance().exists(f) )
                    {
                        image = new ImageIcon(ResourceRepository.getInstance().getURL(f));
                    }
                    else
                    {
                        log.warn("Image ../res/images/icons/xc/"+imageFiles[i]+" does not exist");
                        image = new ImageIcon("../res/images/icons/xc/"+imageFiles[i]);
                    }
                }
                catch ( Exception e )
                {
                    log.warn("Image ../res/images/icons/xc/"+imageFiles[i]+" does not exist", e);
                    image = new ImageIcon("../res/images/icons/xc/"+imageFiles[i]);
                }
                if( null != image ) images.put(imageFiles[i], image);
            }
        }
    }

    /**
     * @param layerRate The layerRate to set.
     */
    public void setLayerRate( String layerRate )
    {
        this.layerRate = layerRate;
    }

    /**
     * @return Returns the layerRate.
     */
    public String getLayerRate()
    {
        return layerRate;
    }

    public HashMap getCbklmMap()
    {
        // Returns the live map, so changes made through it do not call fireModelChange.
        return cbklmMap;
    }
    
    public synchronized void addModelChangeListener( ICallback cb )
    {
        listeners.add(cb);
    }

    public synchronized void removeModelChangeListener( ICallback cb )
    {
        listeners.remove(cb);
    }

    protected synchronized void fireModelChange()
    {
        // Runs while holding this model's lock; each callback gets this model as its argument, in
        // registration order.
        for( Iterator i = listeners.iterator(); i.hasNext(); )
        {
            ICallback cb = (ICallback) i.next();
            cb.call(this);
        }        
    }
}
