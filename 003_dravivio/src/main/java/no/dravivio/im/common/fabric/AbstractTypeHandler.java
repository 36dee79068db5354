/*
 * Holds the per-type metadata an object type handler needs: the attribute infos allowed in select
 * and where clauses, a default select list and a closure for filling empty columns, all derivable
 * from an MBean's MBeanInfo found through an MBeanContext. setSelectInfo is the one place that
 * keeps selectInfo, defaultSelect and the fill closure in step, so subclasses should go through it
 * rather than set the pieces separately. supports decides whether an MOID belongs to this handler
 * by searching the registered class names with FindPredicate. The batch operations answer null and
 * the feedback-based delete throws unless a subclass overrides them.
 */
package no.dravivio.im.common.fabric;

import java.util.ArrayList;
import java.util.Collection;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.config.ContId;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

/**
 * Base class for object type handlers. The select and where attribute
 * lists can be read by reflecting into the type's MBean.
 */
public abstract class AbstractTypeHandler implements IObjectTypeHandler {
    /**
     * Prefixes each input with tabCount tab characters; with a count of 2, "Id=5" becomes
     * "\t\tId=5". printQuery applies it line by line to indent attribute-list where clauses.
     */
    protected class PrependTabTransformer implements Transformer {
        String tabs;
        public PrependTabTransformer(int tabCount) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < tabCount; i++) {
                sb.append("\t");
            }
            tabs = sb.toString();
        }
        public Object transform(Object input) {
            return tabs + input;
        }
    }

    private static Logger log = Logger.getLogger();
    private MBeanAttributeInfo[] selectInfo;
    private MBeanAttributeInfo[] whereInfo;
    private String[] defaultSelect;
    private Closure fillEmptyColumns;
    private MBeanInfo selectBeanInfo;
    private MBeanInfo whereBeanInfo;
    private Collection<String> supportedClasses = new ArrayList<String>();

    private AbstractEntityDomainManager fabric;

    /**
     * Builds a readable dump of a query: select {"Name","Id"} gives "SELECT: Name,Id" and a
     * newline, an attribute-list where is printed as columns with each line indented by one tab,
     * and any other IWhere prints its statement.
     */
    protected String printQuery(String[] select, IWhere w) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT: ");
        if (null != select) {
            for (int i = 0; i < select.length; i++) {
                sb.append(select[i]);
                if (i < select.length -1) {
                    sb.append(",");
                }
            }
            sb.append("\n");
        } else {
            sb.append("<null>\n");
        }
        sb.append("WHERE:\n");
        if (w instanceof AttributeList) {
            sb.append(StringUtil.transformByLine(((AttributeList)w).toColumnString(), new PrependTabTransformer(1)));
        } else if (null != w) {
            sb.append("\t"+w.getStatement());
        } else {
            sb.append("\t<null>");
        }
        return sb.toString();
    }

    public synchronized boolean supports(MOID moid) {
        // Runs under this handler's monitor; a match is any registered class name that
        // FindPredicate, built from the moid, accepts.
        FindPredicate find = new FindPredicate(moid);
        return CollectionUtils.find(supportedClasses, find) != null;
    }

    public int getPreferredBatchSize() {
        return getFabric().getPreferredBatchSize();
    }

    
    protected void setSelectInfoFromMBean(String beanClass, MBeanContext context) {
            // The bean info field is overwritten even when the lookup returns null, but the
            // existing select info is then left as it was.
            selectBeanInfo = getBeanInfo(context, beanClass);
            if (selectBeanInfo != null) {
                setSelectInfo(selectBeanInfo.getAttributes());
            }
    }
    protected void setWhereInfoFromMBean(String beanClass, MBeanContext context) {
            whereBeanInfo = getBeanInfo(context, beanClass);
            if (whereBeanInfo != null) {
                setWhereInfo(whereBeanInfo.getAttributes());
            }
    }
    public void setWhereInfo(MBeanAttributeInfo[] whereInfo) {
        this.whereInfo = whereInfo;
    }
    public void setSelectInfo(MBeanAttributeInfo[] selectInfo) {
        this.selectInfo = selectInfo;
        // selectInfo must be non-null; the default select names follow the order of the infos, and
        // the fill closure is built from the infos just stored, so getSelectInfo cannot throw
        // here.
        String[] select = new String[selectInfo.length];
        for (int i = 0; i < selectInfo.length; i++) {
            select[i] = selectInfo[i].getName();
        }
        this.defaultSelect = select;
        this.fillEmptyColumns = new FillEmptyClosure(this.getSelectInfo());
    }
    public String[] getDefaultSelectColumns() {
        return defaultSelect;
    }

    public ContId getContainerId(MBeanContext context) {
        // The container id is taken from the id of the constraint repository of the context's
        // resource.
        return new ContId(context.getResource().getConstraintRepository().getId().getId());
    }

    public Closure getFillEmptyClosure() {
        return fillEmptyColumns;
    }
    public void addSupportedClass(String clname) {
        supportedClasses.add(clname);
    }

    protected void removeSupportedClass(String clname) {
        supportedClasses.remove(clname);
    }
    public MBeanAttributeInfo[] getSelectInfo() {
        // Throws rather than return null, so callers learn that no select info was ever set for
        // this type.
        if (selectInfo == null) {
            throw new UnsupportedOperationException("selectInfo not supported");
        }
        return selectInfo;
    }
    protected MBeanInfo getSelectBeanInfo() {
        return selectBeanInfo;
    }

    public MBeanAttributeInfo[] getWhereInfo() {
        if (whereInfo == null) {
            throw new UnsupportedOperationException("getWhereInfo not supported");
        }
        return whereInfo;
    }
    public void setFabric(AbstractEntityDomainManager fabric) {
        this.fabric = fabric;
    }
    public AbstractEntityDomainManager getFabric() {
        return fabric;
    }

    protected static MBeanAttributeInfo[] getAttInfos(MBeanContext context, String mbeanClassname) {
        MBeanAttributeInfo[] result = null;
        MBeanInfo beanInfo = getBeanInfo(context, mbeanClassname);
        if (beanInfo != null) {
            result = beanInfo.getAttributes();
        }
        return result;
    }
    
    protected static MBeanInfo getBeanInfo(MBeanContext context, String mbeanClassname) {
        MBeanInfo info = null;
        ManagementServer ms = context.getManagementServer();
        RID rid=context.getResource().getRID();
        // The MOID is built from the class name and the RID of the context's resource; any
        // exception from the lookup is logged and becomes a null result, which getAttInfos and the
        // two setters above treat as no info.
        MOID moid = new MOID(mbeanClassname,null, rid);
        try {
            info = ms.getMBeanInfo(moid);
        } catch (Exception e) {
            log.error("Did not find info for mbean "+mbeanClassname, e);
        }
        return info;
    }


    /**
     * These default batch operations return null instead of an iterator; handlers that offer batch
     * work override them.
     */
    public AxxIterator batchCreate(AttributeList[] parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        return null;
    }
    public AxxIterator batchDelete(MOIDList victims, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        return null;
    }

    public AxxIterator batchSet(MoAttributeList[] moAtts, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        return null;
    }

    public AttributeList delete(IMultiStatusFeedback mfb, MOID victim, Boolean cascade) throws MBeanException, IllegalArgumentException {
        // The message names the runtime class, so the log shows which handler lacks this delete.
        throw new UnsupportedOperationException("delete(IMultiStatusFeedback,MOID,Boolean) not implemented by "+getClass());
    }
}
