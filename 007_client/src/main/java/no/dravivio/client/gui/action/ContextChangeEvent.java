package no.dravivio.client.gui.action;

/**
 * A change of an object in an application context. The type is 1 for an update, 2 for an added
 * object, 8 for an activation and 16 for a deactivation. The object is named either by its store
 * id or by its class; the other one is null.
 */
public class ContextChangeEvent
{
    private final int type;
    private final String id;
    private final Class objectClass;
    private final Object object;

    public ContextChangeEvent(int type, String id, Object object)
    {
        this.type = type;
        this.id = id;
        this.objectClass = null;
        this.object = object;
    }

    public ContextChangeEvent(int type, Class objectClass, Object object)
    {
        this.type = type;
        this.id = null;
        this.objectClass = objectClass;
        this.object = object;
    }

    public int getType()
    {
        return type;
    }

    public String getId()
    {
        return id;
    }

    public Class getObjectClass()
    {
        return objectClass;
    }

    public Object getObject()
    {
        return object;
    }
}
