package no.dravivio.client.util;

import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.common.IContextProvider;
import no.dravivio.mgt.MOID;

/**
 * Context of one managed object for command strings and label templates: "moid", "classname",
 * "oid", "rid", "netype", "label" and "path" (when a path is set) describe the object; any other id
 * is read as an attribute of the object. Unknown ids give null.
 */
public class MOIDContext implements IContextProvider
{
    private MOID moid;
    private MOIDPath path;

    public MOIDContext()
    {
    }

    public MOIDContext(MOID moid)
    {
        this.moid = moid;
    }

    public void setMOID(MOID moid)
    {
        this.moid = moid;
        this.path = null;
    }

    /**
     * Sets the path and takes its last object as the object.
     */
    public void setMOIDPath(MOIDPath path)
    {
        this.path = path;
        this.moid = (path != null && path.getSize() > 0) ? path.getLast() : null;
    }

    public String getContext(String id)
    {
        if (moid == null || id == null)
        {
            return null;
        }
        String lid = id.toLowerCase();
        if (lid.equals("moid"))
        {
            return moid.toString();
        }
        if (lid.equals("classname"))
        {
            return moid.getClassname();
        }
        if (lid.equals("oid"))
        {
            return moid.getObjectId() != null ? moid.getObjectId().getId() : null;
        }
        if (lid.equals("rid"))
        {
            return moid.getResourceId() != null ? moid.getResourceId().getId() : null;
        }
        if (lid.equals("path"))
        {
            return path != null ? path.toString() : null;
        }
        MgtUtil mgt = MgtUtil.getInstance();
        if (mgt == null)
        {
            return null;
        }
        if (lid.equals("netype"))
        {
            return mgt.getNeType(moid);
        }
        if (lid.equals("label"))
        {
            return mgt.getLabel(moid);
        }
        try
        {
            Object value = mgt.getAttribute(moid, id);
            return value != null ? value.toString() : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
