package no.dravivio.mgt;

import org.apache.commons.collections.Predicate;

import no.dravivio.common.expr.IWhere;

/**
 * Selects rows of a resource table: by a dotted index filter (the leading index parts the rows
 * must have, e.g. "1.2") and by required attribute values (rows whose attributes have other
 * values are left out).
 */
public class ManagedResourceWhere implements IWhere {

    private static final long serialVersionUID = 1L;

    private String indexFilter;
    private final AttributeList values;

    /**
     * @param indexFilter the index filter, "" for none
     * @param values the attribute values rows must have, or null
     */
    public ManagedResourceWhere(String indexFilter, AttributeList values) {
        this.indexFilter = indexFilter == null ? "" : indexFilter;
        this.values = values == null ? new AttributeList() : values;
    }

    public String getIndexFilter() {
        return indexFilter;
    }

    public void setIndexFilter(String indexFilter) {
        this.indexFilter = indexFilter == null ? "" : indexFilter;
    }

    /**
     * Accepts a row (an AttributeList) that has each required attribute with an equal value.
     */
    public Predicate createAVFLPredicate() {
        final AttributeList required = new AttributeList(values);
        return new Predicate() {
            public boolean evaluate(Object row) {
                if (!(row instanceof AttributeList)) {
                    return required.isEmpty();
                }
                AttributeList list = (AttributeList) row;
                for (Attribute a : required) {
                    Object v = list.getValue(a.getName());
                    if (v == null ? a.getValue() != null : !v.equals(a.getValue())) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public String getStatement() {
        StringBuilder sb = new StringBuilder("INDEX='").append(indexFilter).append('\'');
        for (Attribute a : values) {
            sb.append(" AND ").append(a.getName()).append("='").append(a.getValue()).append('\'');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getStatement();
    }
}
