package no.dravivio.im.common.wfm.oldimpl;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * A model attribute whose value the model commits (WFModel.commit runs {@link #commit} of every
 * dirty committable attribute). Here the commit only marks the value as committed; subclasses
 * write it somewhere (IMAttribute to an NE attribute, IMTable to an NE table).
 */
public class Committable extends ModelAttribute {

    public Committable(String name) {
        super(name);
    }

    public Committable(String name, Object defData) {
        super(name, defData);
    }

    public Committable(String name, boolean isWorkflowAttribute) {
        super(name, isWorkflowAttribute);
    }

    public Committable(String name, String actGroup, Object defData) {
        super(name, actGroup, defData);
    }

    public Committable(String name, String actGroup, Object defData, boolean isWorkflowAttribute) {
        super(name, actGroup, defData, isWorkflowAttribute);
    }

    public Committable(String name, Object context, String actGroup, Object defData) {
        super(name, context, actGroup, defData);
    }

    public Committable(String name, Object context, String actGroup, Object defData, boolean isWorkflowAttribute) {
        super(name, context, actGroup, defData, isWorkflowAttribute);
    }

    public boolean isCommittable() {
        return true;
    }

    /**
     * Commits the value; here it is only marked as committed (not dirty).
     *
     * @param fb where to report progress
     * @return true on success
     */
    public boolean commit(IStatusFeedback fb) {
        setDirty(false);
        return true;
    }

    /**
     * A value as text for status messages and summaries: the label of an enum, the label of an MO,
     * "name=value" pairs of an attribute list, the elements of a list or array, a date as
     * "yyyy-MM-dd HH:mm:ss"; "(none)" for null.
     */
    public static String prettyPrint(Object value) {
        if (value == null) {
            return "(none)";
        }
        if (value instanceof AxxEnum) {
            AxxEnum e = (AxxEnum) value;
            String label = null;
            try {
                label = e.getLabel();
            } catch (RuntimeException ex) {
                // no constraint to look the label up in
            }
            return label != null ? label : String.valueOf(e.value());
        }
        if (value instanceof MOID) {
            return moidLabel((MOID) value);
        }
        if (value instanceof Attribute) {
            Attribute a = (Attribute) value;
            return a.getName() + "=" + prettyPrint(a.getValue());
        }
        if (value instanceof AttributeList) {
            AttributeList l = (AttributeList) value;
            StringBuffer sb = new StringBuffer("{");
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(prettyPrint(l.get(i)));
            }
            return sb.append('}').toString();
        }
        if (value instanceof Map) {
            StringBuffer sb = new StringBuffer("{");
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                sb.append(prettyPrint(e.getKey())).append('=').append(prettyPrint(e.getValue()));
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            return sb.append('}').toString();
        }
        if (value instanceof Collection) {
            StringBuffer sb = new StringBuffer("[");
            for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
                sb.append(prettyPrint(it.next()));
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            return sb.append(']').toString();
        }
        if (value.getClass().isArray()) {
            StringBuffer sb = new StringBuffer("[");
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(prettyPrint(Array.get(value, i)));
            }
            return sb.append(']').toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    private static String moidLabel(MOID moid) {
        try {
            // IMUtil waits for the management server; ask it only when one is running
            if (ServiceLocator.getInstance().lookup("ManagementServer", false) != null) {
                String label = IMUtil.getInstance().getLabel(moid);
                if (label != null) {
                    return label;
                }
            }
        } catch (Throwable t) {
            // no server to ask: fall back to the MOID itself
        }
        return moid.toString();
    }
}
