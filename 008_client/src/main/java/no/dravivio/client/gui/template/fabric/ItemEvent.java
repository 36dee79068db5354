package no.dravivio.client.gui.template.fabric;

/**
 * Tells a fabric window that an item of its free list changed use: type 1 an item became free
 * again (a link using it was deleted), type 2 an item was taken (a link using it was created).
 * The element names the attribute of the user data holding the item (e.g. "APort"); the user
 * data carries that attribute and whatever else the window needs.
 */
public class ItemEvent {
    private final int type;
    private final String element;
    private final Object userData;

    /**
     * @param type 1: the item became free, 2: it was taken
     * @param element name of the attribute holding the item
     * @param userData the attributes of the change
     */
    public ItemEvent(int type, String element, Object userData) {
        this.type = type;
        this.element = element;
        this.userData = userData;
    }

    public int getType() {
        return type;
    }

    public String getElement() {
        return element;
    }

    public Object getUserData() {
        return userData;
    }
}
