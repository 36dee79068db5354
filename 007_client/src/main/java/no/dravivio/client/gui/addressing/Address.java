package no.dravivio.client.gui.addressing;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;

import no.dravivio.common.IContextProvider;
import no.dravivio.mgt.MOID;

/**
 * A location opened by the viewers, written as
 * <code>protocol://path?name=value,name='quoted, value'#anchor</code>.
 * Examples: <code>object://MOID[a.b.Ne,1,R]</code>,
 * <code>form://../res/forms/Folder.form?moid='MOID[a.b.Ne,1,R]',title=Folder</code>.
 * A text without a leading <code>word://</code> has no protocol (it is a command string).
 * Query values may be put in single quotes so they can hold commas; <code>\'</code> stands for a
 * quote inside a quoted value.
 * <p>
 * As a context (for "%address.x%" in command strings) it gives "protocol", "path", "query",
 * "anchor", "moid", "label" and the address itself as "address"; any other id is read as a query
 * parameter.
 */
public class Address implements IContextProvider {

    private static final String SEP = "://";

    private String address;
    private String protocol;
    private String path;
    private String query;
    private String anchor;
    private Map<String, String> params = new LinkedHashMap<String, String>();
    private MOIDPath moidPath;
    private Address resolvedFromAddress;
    private INavigational source;
    private String label;
    private Icon icon;

    public Address(String address) {
        setAddress(address);
    }

    /**
     * Builds the address from its parts; query and anchor may be null.
     */
    public Address(String protocol, String path, String query, String anchor) {
        StringBuffer buf = new StringBuffer();
        if (protocol != null) {
            buf.append(protocol).append(SEP);
        }
        buf.append(path != null ? path : "");
        if (query != null && query.length() > 0) {
            buf.append('?').append(query);
        }
        if (anchor != null && anchor.length() > 0) {
            buf.append('#').append(anchor);
        }
        setAddress(buf.toString());
    }

    /**
     * Parses the given text again; the MOID path set earlier is dropped.
     */
    public void setAddress(String text) {
        address = text != null ? text : "";
        protocol = null;
        query = null;
        anchor = null;
        moidPath = null;
        params.clear();
        String rest = address;
        int sep = rest.indexOf(SEP);
        if (sep > 0 && isProtocolName(rest.substring(0, sep))) {
            protocol = rest.substring(0, sep);
            rest = rest.substring(sep + SEP.length());
        }
        int q = indexOutsideQuotes(rest, '?', 0);
        int a = indexOutsideQuotes(rest, '#', q < 0 ? 0 : q);
        if (a >= 0) {
            anchor = rest.substring(a + 1);
            rest = rest.substring(0, a);
        }
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
            parseQuery(query);
        }
        path = rest;
    }

    private static boolean isProtocolName(String s) {
        if (s.length() == 0 || !Character.isLetter(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.' && c != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Index of c at or after from that is not inside a single-quoted value, or -1.
     */
    private static int indexOutsideQuotes(String s, char c, int from) {
        boolean quoted = false;
        for (int i = from; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                i++;
            } else if (ch == '\'') {
                quoted = !quoted;
            } else if (ch == c && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private void parseQuery(String q) {
        int start = 0;
        while (start <= q.length()) {
            int end = indexOutsideQuotes(q, ',', start);
            if (end < 0) {
                end = q.length();
            }
            String pair = q.substring(start, end).trim();
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq).trim();
                String value = eq < 0 ? "" : unquote(pair.substring(eq + 1).trim());
                params.put(name, value);
            }
            start = end + 1;
        }
    }

    private static String unquote(String v) {
        if (v.length() >= 2 && v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'') {
            v = v.substring(1, v.length() - 1);
        }
        return v.replace("\\'", "'");
    }

    private static String quote(String v) {
        if (v.indexOf(',') >= 0 || v.indexOf('\'') >= 0 || v.indexOf('#') >= 0 || v.indexOf('?') >= 0) {
            return "'" + v.replace("'", "\\'") + "'";
        }
        return v;
    }

    /**
     * Writes the parameters back into the query and the address text.
     */
    private void rebuild() {
        StringBuffer q = new StringBuffer();
        Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> e = i.next();
            if (q.length() > 0) {
                q.append(',');
            }
            q.append(e.getKey()).append('=').append(quote(e.getValue()));
        }
        query = q.length() > 0 ? q.toString() : null;
        StringBuffer buf = new StringBuffer();
        if (protocol != null) {
            buf.append(protocol).append(SEP);
        }
        buf.append(path);
        if (query != null) {
            buf.append('?').append(query);
        }
        if (anchor != null) {
            buf.append('#').append(anchor);
        }
        address = buf.toString();
    }

    /**
     * The protocol, or null when the text has none.
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * The part between the protocol and the query.
     */
    public String getPath() {
        return path;
    }

    /**
     * The address without query and anchor: <code>protocol://path</code>, or null for an address
     * without protocol.
     */
    public String getAbsolutePath() {
        return protocol == null ? null : protocol + SEP + path;
    }

    public String getQuery() {
        return query;
    }

    public String getAnchor() {
        return anchor;
    }

    /**
     * The query parameters by name, unquoted. The live map is returned.
     */
    public Map<String, String> getParameters() {
        return params;
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public void setParam(String name, String value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
        rebuild();
    }

    /**
     * The MOID path set on this address, else the one the path holds as text, else null.
     */
    public MOIDPath getMOIDPath() {
        if (moidPath == null && MOIDPath.isMOIDPath(path)) {
            moidPath = new MOIDPath(path);
        }
        return moidPath;
    }

    public void setMOIDPath(MOIDPath moidPath) {
        this.moidPath = moidPath;
    }

    /**
     * The object addressed: the last element of the MOID path, else the path read as a MOID, else
     * the "moid" parameter (as in <code>form://...?moid='MOID[...]'</code>), else null.
     */
    public MOID getMOID() {
        MOIDPath mp = getMOIDPath();
        if (mp != null && mp.getSize() > 0) {
            return mp.getLast();
        }
        if (path != null && MOID.isMOID(path)) {
            return MOID.createMOID(path);
        }
        String param = getParam("moid");
        if (param != null && MOID.isMOID(param)) {
            return MOID.createMOID(param);
        }
        return null;
    }

    public String getContext(String id) {
        if (id.equals("protocol")) {
            return protocol;
        } else if (id.equals("path")) {
            return path;
        } else if (id.equals("query")) {
            return query;
        } else if (id.equals("anchor")) {
            return anchor;
        } else if (id.equals("moid")) {
            MOID moid = getMOID();
            return moid != null ? moid.toString() : null;
        } else if (id.equals("label")) {
            return label;
        } else if (id.equals("address")) {
            return toString();
        }
        return getParam(id);
    }

    public Address getResolvedFromAddress() {
        return resolvedFromAddress;
    }

    public void setResolvedFromAddress(Address resolvedFromAddress) {
        this.resolvedFromAddress = resolvedFromAddress;
    }

    public INavigational getSource() {
        return source;
    }

    public void setSource(INavigational source) {
        this.source = source;
    }

    /**
     * The label shown for this address; the address text itself unless a label was set.
     */
    public String getLabel() {
        return label != null ? label : address;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean equals(Object o) {
        return o instanceof Address && address.equals(((Address) o).address);
    }

    public int hashCode() {
        return address.hashCode();
    }

    public String toString() {
        return address;
    }
}
