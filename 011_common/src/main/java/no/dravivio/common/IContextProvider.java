package no.dravivio.common;

/**
 * Resolves context ids, such as the "ID" of "%ID%" in a command or label, to text.
 */
public interface IContextProvider {

    /**
     * @param id context id
     * @return its value, or null when unknown
     */
    public String getContext(String id);
}
