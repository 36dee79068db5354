package no.dravivio.client.gui.table;

/**
 * Holds several values in one table cell; the cell shows them separated by " / ".
 */
public class CellWrapper {

    private Object[] data;

    public CellWrapper(Object[] data) {
        this.data = data;
    }

    public Object[] getData() {
        return data;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                buf.append(" / ");
            }
            buf.append(data[i] != null ? data[i].toString() : "");
        }
        return buf.toString();
    }
}
