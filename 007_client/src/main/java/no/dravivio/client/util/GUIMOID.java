package no.dravivio.client.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import no.dravivio.client.gui.AxxOverlayIcon;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.common.Env;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

/**
 * A MOID as the client shows it: with the label and icon of its class (from the "RepositoryObject"
 * resources of the *.moc.xml files) and a state set by the {@link StateListenerManager}. One
 * instance is kept per MOID (see {@link #getInstance(MOID)}); the label and icon are read on first
 * use.
 */
public class GUIMOID extends MOID implements IContextProvider
{
    private static final long serialVersionUID = 1L;

    private transient String label;
    private transient String sortLabel;
    private transient ImageIcon baseIcon;
    private transient boolean iconRead = false;
    private String state;
    private String userData;

    GUIMOID(MOID moid)
    {
        super(moid.getClassname(), moid.getObjectId() != null ? moid.getObjectId().getId() : null, moid.getResourceId());
    }

    /**
     * The shared GUIMOID of a MOID; null for null.
     */
    public static GUIMOID getInstance(MOID moid)
    {
        if (moid == null || moid instanceof GUIMOID)
        {
            return (GUIMOID) moid;
        }
        return GUIMOIDContainer.getInstance().get(moid);
    }

    private Env getRepositoryEntry()
    {
        try
        {
            String neType = MgtUtil.getInstance() != null ? MgtUtil.getInstance().getNeType(this) : null;
            return (Env) ResourceService.getInstance().getResource("RepositoryObject", getClassname(), neType);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The label of the object, as the class's label template gives it.
     */
    public String getBaseLabel()
    {
        if (label == null)
        {
            label = MgtUtil.getInstance() != null ? MgtUtil.getInstance().getLabel(this) : null;
            if (label == null)
            {
                label = getObjectId() != null ? getObjectId().getId() : toString();
            }
        }
        return label;
    }

    /**
     * The label shown for the object: its label, with its state when it has one.
     */
    public String getLabel()
    {
        return getBaseLabel();
    }

    /**
     * The text objects are sorted by: the class's "sortlabel" template, else the label.
     */
    public String getSortLabel()
    {
        if (sortLabel == null)
        {
            Env e = getRepositoryEntry();
            String template = e != null ? e.getString("sortlabel") : null;
            if (template != null)
            {
                sortLabel = CommandManager.resolveContext(template, new MOIDContext(this), false);
                sortLabel = CommandManager.resolveContext(sortLabel, ApplicationManager.getInstance());
            }
            else
            {
                sortLabel = getLabel();
            }
        }
        return sortLabel;
    }

    public String getToolTip()
    {
        return state != null ? getLabel() + " (" + state + ")" : getLabel();
    }

    /**
     * The icon of the object's class (or the default icon).
     */
    public ImageIcon getBaseIcon()
    {
        if (!iconRead)
        {
            iconRead = true;
            Env e = getRepositoryEntry();
            String name = e != null ? e.getString("icon") : null;
            if (name == null)
            {
                Env def = (Env) ResourceService.getInstance().getResource("RepositoryObject", "default", null);
                name = def != null ? def.getString("icon") : null;
            }
            baseIcon = name != null ? ResourceService.getInstance().getImage(name) : null;
        }
        return baseIcon;
    }

    /**
     * The icon shown for the object: the class icon with the overlay of its state
     * ("overlay/&lt;state&gt;.gif") when it has one.
     */
    public Icon getIcon()
    {
        ImageIcon base = getBaseIcon();
        if (state == null || base == null)
        {
            return base;
        }
        ImageIcon overlay = ResourceService.getInstance().getImage("overlay/" + state + ".gif");
        return new AxxOverlayIcon(base.getImage(), overlay != null ? overlay.getImage() : null, 3);
    }

    /**
     * The state of the object, as the StateListenerManager read it; null when unknown.
     */
    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    /**
     * False while the object is in the state "Disabled".
     */
    public boolean isEnabled()
    {
        return !"Disabled".equalsIgnoreCase(state);
    }

    /**
     * Text the user of the object attaches to it.
     */
    public void setUserData(String userData)
    {
        this.userData = userData;
    }

    public String getUserData()
    {
        return userData;
    }

    /**
     * "label" gives the label; other ids are answered as for a {@link MOIDContext} of the object.
     */
    public String getContext(String id)
    {
        if ("label".equalsIgnoreCase(id))
        {
            return getLabel();
        }
        return new MOIDContext(this).getContext(id);
    }
}
