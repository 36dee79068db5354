package no.dravivio.im.common.wfm.oldimpl;

import no.dravivio.im.common.wfm.Activity;

/**
 * An activity of a workflow engine: id, name and state.
 */
public class GenericActivity implements Activity {

    private static final long serialVersionUID = 1L;

    private final String id;
    private String name;
    private String state;

    /**
     * An enabled activity named as its id.
     */
    public GenericActivity(String id) {
        this(id, id, STATE_ENABLED);
    }

    public GenericActivity(String id, String name, String state) {
        if (id == null) {
            throw new IllegalArgumentException("activity id is null");
        }
        this.id = id;
        this.name = name == null ? id : name;
        this.state = state == null ? STATE_ENABLED : state;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? id : name;
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized void setState(String state) {
        this.state = state == null ? STATE_ENABLED : state;
    }

    public boolean isOk() {
        return STATE_OK.equals(getState());
    }

    public boolean isDisabled() {
        return STATE_DISABLED.equals(getState());
    }

    public boolean equals(Object o) {
        return o instanceof Activity && id.equals(((Activity) o).getId());
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id + "[" + getState() + "]";
    }
}
