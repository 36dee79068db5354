package no.dravivio.mgt.security;

import javax.security.auth.callback.Callback;

/**
 * Callback through which a login module asks the application for an object of a given type, e.g.
 * the client's callback object.
 */
public class ObjectCallback implements Callback {
    private final Class type;
    private Object object;

    /**
     * @param type the type of object asked for
     */
    public ObjectCallback(Class type) {
        this.type = type;
    }

    public Class getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }

    /**
     * @throws IllegalArgumentException if the object is not of the type asked for
     */
    public void setObject(Object object) {
        if (object != null && !type.isInstance(object)) {
            throw new IllegalArgumentException(object.getClass().getName() + " is not a " + type.getName());
        }
        this.object = object;
    }
}
