/*
 * Domain manager for cross-connects that sends typed queries to object-type handlers registered
 * under integer codes in onCreate, then post-processes the results. Query output is narrowed to
 * the selected columns. When any link-related column is requested, the rows also pass through a
 * link-expansion closure that is built on first need and then reused. Select meta-data comes from
 * the handler for the requested type, and the fabric also acts as the MBeanContextProvider handed
 * to that closure.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.fabric.AbstractEntityDomainManager;
import no.dravivio.im.common.fabric.IObjectTypeHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanContextProvider;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.util.ColumnNameFilter;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

/**
 * A XC fabric implementation
 * 
 */
public class NewXCFabric extends AbstractEntityDomainManager implements NewXCFabricMBean, XcConstants, MBeanContextProvider {

    protected static final Logger logger = Logger.getLogger();
    protected AttTypes attTypes = new AttTypes();
    protected AttTypes wanAttTypes = new AttTypes();
    
    /**
     * Column names whose presence in a select list triggers link expansion in query.
     */
    private Set<String> linkRelatedAtts = new HashSet<String>();
    /**
     * Created lazily by query and then kept for the life of this object, so the NE MOID it holds
     * is looked up only once.
     */
    private Closure appendLink;

    public NewXCFabric(MBeanInfo info) {
        super(info, true);
        
        linkRelatedAtts.add("ANE");
        linkRelatedAtts.add("ANE");
        linkRelatedAtts.add("BNE");
        linkRelatedAtts.add("PNE");
        
        appendLink = null;
    }

    public void onCreate() {
        super.onCreate();
        MBeanContext ctx = getMBeanContext();
        // Handlers are keyed by type code, and one handler class may serve several codes, e.g.
        // PpPortHandler for 101 and 108, each with its own instance.
        registerHandler(100, new WanPortHandler(ctx));
        registerHandler(0, new WanXcHandler(ctx));
        registerHandler(1, new PpXcHandler(ctx));
        registerHandler(5, new DadXcHandler(ctx));
        registerHandler(3, new DcXcHandler(ctx));
        registerHandler(12, new BcXcHandler(ctx));
        registerHandler(8, new UnidirDcXcHandler(ctx));
        registerHandler(10000, new TpHandler(ctx));
        registerHandler(101, new PpPortHandler(ctx));
        registerHandler(105, new DadPortHandler(ctx));
        registerHandler(103, new DcPortHandler(ctx));
        registerHandler(108, new PpPortHandler(ctx));
        registerHandler(112, new BcPortHandler(ctx));
        registerHandler(30000, new TpPortHandler(ctx));
        registerHandler(60000, new TpPortHandler(ctx));
        registerHandler(20000, new MetaDataHandler(ctx));
        registerHandler(10, new AllXcHandler(ctx));
        registerHandler(10001, new TpStatusHandler(ctx));
        registerHandler(6, new SncInfoHandler(ctx));
        registerHandler(11, new WanChHandler(ctx));
    }

    public AxxIterator query(int type, String[] select, IWhere where) {
        AxxIterator result = super.query(type, select, where);
        // Column filtering applies only to a non-empty select; a null or empty select leaves the
        // handler's rows unfiltered.
        if (select != null && select.length > 0) {
            result = new AxxIteratorWrapper(result, new ColumnNameFilter(select));
        }
        
        // An empty set stands in for a null select, so the containsAny check below finds no match.
        Collection<String> selectCol = new HashSet<String>();
        if (select != null) {
            selectCol = Arrays.asList(select);
        }
        // E.g. select {"Name", "BNE"} matches, so each row also passes through the link closure
        // after column filtering.
        if (CollectionUtils.containsAny(linkRelatedAtts, selectCol)) {
            if (appendLink == null) {
                MOID neMoid = IMLookup.getNeMoid(getId());
                appendLink = new LinkExpansionClosure(this, neMoid);
            }
            result = new AxxIteratorWrapper(result, appendLink);
        }
        return result;
    }

    /**
     * Find a registered domain handler
     */
    public IObjectTypeHandler findHandler(int type) {
        return super.findHandler(type);
    }

    /* (non-Javadoc)
     * @see no.dravivio.im.common.xc.XCFabricMBean#getWhereInfo(int)
     */
    public MBeanAttributeInfo[] getWhereInfo(int xcType) {
        // No where-attributes are advertised for any type; callers always get an empty array.
        return new MBeanAttributeInfo[0];
    }

    /* (non-Javadoc)
     * @see no.dravivio.im.common.xc.XCFabricMBean#getSelectInfo(int)
     */
    public MBeanAttributeInfo[] getSelectInfo(int type) {
        MBeanAttributeInfo[] result = null;
        IObjectTypeHandler handler = findHandler(type);
        // Leaves result null when no handler is registered for the type.
        if (handler != null)
            result = handler.getSelectInfo();
        return result;
    }

    public MBeanContext getMBeanContext() {
        return context;
    }

    /**
     * Not supported; use the typed query method instead.
     * @deprecated
     */
    public AxxIterator query(String[] select, AttributeList where) {
        throw new UnsupportedOperationException("Use the new query method");
    }
}
