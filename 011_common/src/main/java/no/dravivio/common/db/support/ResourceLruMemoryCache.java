/*
 * Puts XML:DB Resource objects in the LRU memory cache it inherits, keyed by each resource's getId
 * value. Lookups, updates, removals and closings are logged at debug level, with the cache's name
 * pushed as log4j NDC context around the messages.
 */
package no.dravivio.common.db.support;

import no.dravivio.common.Logger;

import org.apache.log4j.NDC;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/** Concrete implementation of a memory cache for Resource instances.
 */
public class ResourceLruMemoryCache
    extends AbstractLruMemoryCache
    implements ResourceCache {
    
    private Logger cat=null;
    
    public ResourceLruMemoryCache(String name) {
        super(name);
        cat=Logger.getLogger("common.db.cache.Resource");
    }
    
    /**
     * Only logs the resource id and does not touch the resource; the NDC pop sits in finally so
     * the context stays balanced even when getId throws.
     */
    @Override
    protected void closeObject(Object o) {
        Resource res=(Resource)o;
        NDC.push(getName());
        boolean dbg=cat.isDebugEnabled();
        try {
            if(dbg) {
                cat.debug("Closing resource: "+res.getId());
            }
        }
        catch(XMLDBException e) {
            cat.error("Exception occurred", e);
        }
        finally {
            NDC.pop();
        }
    }

    public Resource getResource(String name) {
        Resource rc=null;
        boolean dbg=cat.isDebugEnabled();
        
        NDC.push(getName());
        if(dbg) {
            cat.debug("Request for resource: "+name);
        }
        // get returns an Object, and null means no entry, so a miss is returned to the caller as
        // null.
        Object tmp=get(name);
        if(null!=tmp) {
            rc=(Resource)tmp;
        }
        
        if(dbg && null==rc) {
            cat.debug("No hit for resource: "+name);
        }
        else if(dbg && null!=rc) {
            cat.debug("Hit for resource: "+name);
        }
        NDC.pop();        
        
        return rc;
    }

    /**
     * A null resource is ignored, and if getId fails the error is logged and nothing is stored.
     */
    public void putResource(Resource res) {
        if(null != res) {
            try {
                NDC.push(getName());
                String name = res.getId();
                boolean dbg = cat.isDebugEnabled();
                if(dbg) {
                    cat.debug("Update (put) of resource: " + name );
                }
                put(name, res);
            }
            catch(XMLDBException e) {
                cat.error("Couldn't add resource to "+
                        "Resource.", e);
            }
            finally {
                NDC.pop();
            }
        }
    }

    /**
     * The NDC context is pushed only around the debug message, because the removal itself logs
     * nothing here.
     */
    public void removeResource(String name) {
        boolean dbg=cat.isDebugEnabled();
        
        if(dbg) {
            NDC.push(getName());
            cat.debug("Update (remove) of resource: "+name);
            NDC.pop();
        }
        
        remove(name);
    }
}
