package no.dravivio.im.common.wfm.oldimpl;

import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;

/**
 * A dotted path from an MO to an attribute, e.g. "Time.SystemTime.Time": every part but the last is
 * an attribute referring to the next MO (an AttRef, TableRef or MOID), the last is the attribute.
 */
final class IMPath {

    private final String[] hops;
    private final String attribute;

    IMPath(String path) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("empty attribute path");
        }
        String[] parts = path.split("\\.");
        hops = new String[parts.length - 1];
        System.arraycopy(parts, 0, hops, 0, hops.length);
        attribute = parts[parts.length - 1];
    }

    /**
     * @return the last part: the attribute
     */
    String getAttribute() {
        return attribute;
    }

    /**
     * @return the MO holding the attribute: root followed along the references
     */
    MOID resolve(ManagementServer ms, MOID root) {
        MOID cur = root;
        for (int i = 0; i < hops.length; i++) {
            cur = toMoid(get(ms, cur, hops[i]), cur, hops[i]);
        }
        return cur;
    }

    /**
     * @return the MO the attribute refers to (for a table: the table MO)
     */
    MOID resolveReference(ManagementServer ms, MOID root) {
        MOID holder = resolve(ms, root);
        return toMoid(get(ms, holder, attribute), holder, attribute);
    }

    static Object get(ManagementServer ms, MOID moid, String att) {
        if (ms == null) {
            throw new OperationException("No management server to read " + att + " of " + moid);
        }
        if (moid == null) {
            throw new OperationException("No MO to read " + att + " of");
        }
        try {
            return ms.getAttribute(moid, att);
        } catch (MBeanException e) {
            throw new OperationException("Could not read " + att + " of " + moid, e);
        }
    }

    static MOID toMoid(Object ref, MOID from, String att) {
        if (ref instanceof AttRef) {
            return ((AttRef) ref).getMoid();
        }
        if (ref instanceof TableRef) {
            return ((TableRef) ref).getMoid();
        }
        if (ref instanceof MOID) {
            return (MOID) ref;
        }
        throw new OperationException("Attribute " + att + " of " + from + " refers to no MO: " + ref);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hops.length; i++) {
            sb.append(hops[i]).append('.');
        }
        return sb.append(attribute).toString();
    }
}
