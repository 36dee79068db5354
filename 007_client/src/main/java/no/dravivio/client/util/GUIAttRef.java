package no.dravivio.client.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.rule.inf.IBusinessRule;

/**
 * A reference to another object (an {@link AttRef}) whose attributes a form shows and edits as
 * if they were fields of the referring row, e.g. "Peer.Port". The attributes wanted are added by
 * name; their constraints are read by {@link #resolveContext()}, their values by
 * {@link #fetch(ApplicationContext)}, and edited values are written by
 * {@link #commit(ApplicationContext)}.
 */
public class GUIAttRef extends AttRef implements Comparable
{
    private static final long serialVersionUID = 1L;

    private final ArrayList names = new ArrayList();
    private final Map values = new HashMap();
    private final Map edited = new LinkedHashMap();
    private Map constraints = new HashMap();
    private boolean fetched = false;

    public GUIAttRef(AttRef ref)
    {
        super(ref.getMoid());
    }

    /**
     * Adds an attribute of the referenced object to those shown.
     */
    public void add(String name)
    {
        if (!names.contains(name))
        {
            names.add(name);
            fetched = false;
        }
    }

    /**
     * The object holding the attribute: the referenced one.
     */
    public MOID getMOID(String name)
    {
        return getMoid();
    }

    /**
     * Reads the constraints of the referenced object's attributes.
     */
    public void resolveContext() throws Exception
    {
        if (getMoid() != null)
        {
            constraints = MgtUtil.getInstance().getConstraints(getMoid());
        }
    }

    public PropertyConstraint getPropertyConstraint(String name)
    {
        return (PropertyConstraint) constraints.get(name);
    }

    /**
     * Reads the values of the attributes shown.
     */
    public void fetch(ApplicationContext context) throws Exception
    {
        if (getMoid() != null)
        {
            Filter filter = new Filter(Filter.INCLUDE, names.toArray());
            values.putAll(MgtUtil.getInstance().getAttributes(getMoid(), filter));
        }
        fetched = true;
    }

    public boolean isFetched()
    {
        return fetched;
    }

    /**
     * The value of the attribute: the edited one, else the one read.
     */
    public Object get(String name)
    {
        return edited.containsKey(name) ? edited.get(name) : values.get(name);
    }

    public void set(String name, Object value)
    {
        edited.put(name, value);
    }

    public boolean isEdited(String name)
    {
        return edited.containsKey(name);
    }

    /**
     * The business rules of the referenced object, by its MOID.
     */
    public Map getBusinessRules() throws Exception
    {
        Map rules = new HashMap();
        if (getMoid() != null)
        {
            IBusinessRule rule = MgtUtil.getInstance().getBusinessRule(getMoid());
            if (rule != null)
            {
                rules.put(getMoid(), rule);
            }
        }
        return rules;
    }

    /**
     * Writes the edited values to the referenced object; a failure is shown in the application.
     */
    public void commit(ApplicationContext context)
    {
        if (edited.isEmpty() || getMoid() == null)
        {
            return;
        }
        try
        {
            MgtUtil.getInstance().setAttributes(getMoid(), new HashMap(edited));
            values.putAll(edited);
            edited.clear();
        }
        catch (Exception e)
        {
            if (context != null)
            {
                context.showExceptionDialog("Unable to save " + getMoid(), e);
            }
        }
    }

    public int compareTo(Object o)
    {
        MOID a = getMoid();
        MOID b = ((AttRef) o).getMoid();
        if (a == null || b == null)
        {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }
}
