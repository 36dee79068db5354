package no.dravivio.im.common.wfm.oldimpl;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

/**
 * A model attribute bound to an attribute of an MO of the NE (the information model): the MO is
 * found from a root MO along a dotted path (e.g. root device, path "Time.SystemTime.Time": the
 * device's "Time" refers to an MO whose "SystemTime" refers to the MO holding "Time").
 * <p>
 * Until set in the workflow the value is the one read from the NE (read once, until clear); once
 * set it is the value set, which {@link #commit} writes to the NE.
 */
public class IMAttribute extends Committable {

    private final MOID root;
    private final String imAttPath;
    private final IMPath path;
    private MOID moid;
    private Object neValue;
    private boolean neRead;

    /**
     * An attribute of no activity.
     */
    public IMAttribute(String name, MOID root, String imAttPath) {
        this(name, null, null, root, imAttPath);
    }

    /**
     * @param name the attribute id in the model
     * @param group the activity that edits it
     * @param root the MO the path starts from
     * @param imAttPath the dotted path to the NE attribute
     */
    public IMAttribute(String name, String group, MOID root, String imAttPath) {
        this(name, null, group, root, imAttPath);
    }

    /**
     * An attribute of a context (e.g. one per slot: the root is that slot).
     */
    public IMAttribute(String name, Object context, String group, MOID root, String imAttPath) {
        super(name, context, group, null);
        this.root = root;
        this.imAttPath = imAttPath;
        this.path = new IMPath(imAttPath);
    }

    /**
     * @return the MO the path starts from
     */
    public MOID getRoot() {
        return root;
    }

    /**
     * @return the dotted path to the NE attribute
     */
    public String getIMAttributePath() {
        return imAttPath;
    }

    /**
     * @return the name of the NE attribute (the last part of the path)
     */
    public String getIMAttributeName() {
        return path.getAttribute();
    }

    /**
     * @return the resource (NE) of the root
     */
    public RID getRID() {
        return root == null ? null : root.getResourceId();
    }

    /**
     * @return the MO holding the NE attribute (the path followed from the root; found once)
     */
    public synchronized MOID getMOID() {
        if (moid == null) {
            moid = path.resolve(getManagementServer(), root);
        }
        return moid;
    }

    /**
     * @return the label of the NE attribute
     */
    public String getLabel() {
        return path.getAttribute();
    }

    /**
     * @return the value set in the workflow if dirty, else the one read from the NE
     */
    public Object getValue() {
        if (isDirty()) {
            return applyTransformer(getModifiedValue());
        }
        return applyTransformer(getNEValue());
    }

    /**
     * @return the value of the NE attribute (read once, until clear)
     */
    protected synchronized Object getNEValue() {
        if (!neRead) {
            neValue = IMPath.get(getManagementServer(), getMOID(), path.getAttribute());
            neRead = true;
        }
        return neValue;
    }

    /**
     * Writes the value set in the workflow to the NE attribute (through the MO's setAttributes, as
     * IMTable and IMTableRow do).
     */
    public boolean commit(IStatusFeedback fb) {
        Object value = peekValue(); // the value set (getModifiedValue may be a text for the summary)
        try {
            if (fb != null) {
                fb.setStatusText("Setting attribute " + getLabel() + " to " + prettyPrint(value));
            }
            ManagementServer ms = getManagementServer();
            AttributeList list = new AttributeList();
            list.add(new Attribute(path.getAttribute(), value));
            ms.setAttributes(getMOID(), list);
            synchronized (this) {
                neValue = value;
                neRead = true;
            }
            setDirty(false);
            return true;
        } catch (Exception e) {
            log.error("Could not set attribute " + getLabel() + " of " + root, e);
            if (fb != null) {
                fb.setStatusText("Could not set attribute " + getLabel() + ". Please see log for more details. "
                        + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Drops the value set in the workflow and the one read from the NE.
     */
    public void clear() {
        super.clear();
        synchronized (this) {
            neValue = null;
            neRead = false;
        }
    }
}
