package no.dravivio.client.appl.nl;

/**
 * Listens for changes in combobox tree model.
 * 
 */
public interface DomainNeModelListener {
    /**
     * pos is the position within the tree model only, without the combo's extra items.
     */
    public void modelAdd(int pos, Object object);

    /**
     * prevParent is used in place of the object's current parent when checking reselection.
     */
    public void modelRemove(int pos, Object object, Object prevParent);
}
