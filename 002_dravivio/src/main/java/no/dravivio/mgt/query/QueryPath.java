package no.dravivio.mgt.query;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * A path through relations: starting at the MBeans of the first element, each step follows the
 * relations its element names to the MBeans matching the next element. The result of a query is
 * the MBeans matching the last element; a path of one element gives the MBeans matching it.
 */
public class QueryPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private QueryPathElement[] elements;

    /**
     * An empty path; see {@link #setQueryPathElements(QueryPathElement[])}.
     */
    public QueryPath() {
        this(new QueryPathElement[0]);
    }

    public QueryPath(QueryPathElement[] elements) {
        this.elements = elements;
    }

    /**
     * From an MBean to its children ("parent" to "child" relations of any type) matching the
     * second MOID, or any child when it is null.
     */
    public QueryPath(MOID from, MOID to) {
        this(new QueryPathElement[]{new QueryPathElement(null, "parent", "child", from, null),
                to == null ? new AnyElement() : new QueryPathElement(null, null, null, to, null)});
    }

    public QueryPathElement[] getQueryPathElements() {
        return elements;
    }

    public void setQueryPathElements(QueryPathElement[] elements) {
        this.elements = elements;
    }

    public int getLength() {
        return elements == null ? 0 : elements.length;
    }

    /**
     * The path as text: "Path[step/step/...]".
     */
    public String toPath() {
        StringBuilder sb = new StringBuilder("Path[");
        for (int i = 0; i < getLength(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(elements[i]);
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return toPath();
    }
}
