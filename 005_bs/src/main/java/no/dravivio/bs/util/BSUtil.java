/*
 * Gives callers one shared access point to the management server and relation service, found
 * through the service locator, plus helpers that read and write managed-object attributes, walk
 * parent-child links, and build labels and address lists. getInstance builds the single object
 * once. Its constructor connects and, if the resource service does not yet exist, creates it and
 * loads the object templates from the configuration files. Most methods reconnect lazily when the
 * server reference is null, then query by MOID. Dotted attribute names are resolved by following
 * attribute references through getMOID before the last segment is read or written. Table-class
 * objects list their rows directly, while other objects are reached through parent and child
 * relations.
 */
package no.dravivio.bs.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.bs.BSLookup;
import no.dravivio.common.ContextManager;
import no.dravivio.common.Env;
import no.dravivio.common.IncExFilter;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.resource.TemplateResource;
import no.dravivio.im.util.IMUtil;
import no.dravivio.im.util.builders.ConfigurationReader;
import no.dravivio.im.util.builders.MocBuilder;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.rule.BusinessRuleDefinition;
import no.dravivio.mgt.rule.DefaultCompositeRule;
import no.dravivio.mgt.rule.inf.IBusinessRule;

public class BSUtil {

    /**
     * Set inside the constructor and read under the class lock by getInstance; it is null until
     * the first call.
     */
    private static BSUtil instance = null;

    private final static Logger log = Logger.getLogger(BSUtil.class);

    private final static String ID = "Id";

    private final static String DELIMITER = ".";

    /**
     * Default child filter for getChildrenAttributes: a single key "*" under type 0, which that
     * method passes on as the relation name.
     */
    private final static IncExFilter allChildren = new IncExFilter(0, new String[] { "*" });

    /**
     * Public and mutable; configRoot is computed from resRoot once when the class loads, so later
     * changes to resRoot do not move it.
     */
    public static String resRoot = "../res/";

    public static String configRoot = resRoot + "config/";

    /**
     * Filled by connect; the getters return null until a connection has been made.
     */
    private ManagementServer mgtService = null;

    private RelationService relService = null;

    private ServiceLocator sLocator = null;

    private BSUtil() {
        super();
        // Assigned before connecting and loading resources, so a call to getInstance made by this
        // thread while this constructor is still running returns this object instead of building
        // another; other threads wait in getInstance until it has finished.
        instance = this;
        connect();
        // The template resource and the .moc.xml configurations are loaded only when this
        // constructor creates the resource service; if another component created it first, nothing
        // here registers the templates.
        if (!ResourceService.isCreated()) {
            ResourceService.create();
            ResourceService.getInstance().addResource("RepositoryObject", new TemplateResource());
            new ConfigurationReader(new MocBuilder()).parseAll(IMUtil.configRoot, ".moc.xml", true);
        }
    }

    /**
     * Synchronized so that concurrent first calls create one object; the constructor stores itself
     * in instance, which is why the result of the new expression is not assigned here.
     */
    public static synchronized BSUtil getInstance() {
        if (instance == null) {
            new BSUtil();
        }
        return instance;
    }

    /**
     * Does nothing once mgtService is set. Service names come from the resources.ManagementServer
     * and resources.RelationService settings, which default to those same names.
     */
    private void connect() {
        if (mgtService == null) {
            String mgt = Env.getInstance().getString("resources.ManagementServer", "ManagementServer");
            String rel = Env.getInstance().getString("resources.RelationService", "RelationService");
            sLocator = ServiceLocator.getInstance();
            mgtService = (ManagementServer) sLocator.lookup(mgt, true);
            relService = (RelationService) sLocator.lookup(rel, true);
        }
    }

    /**
     * Method getMgtService.
     *
     * @return - the ManagementServer service.
     */
    public ManagementServer getMgtService() {
        return mgtService;
    }

    /**
     * Method getServiceLocator.
     *
     * @return - the <code>ServiceLocator</code>.
     */
    public ServiceLocator getServiceLocator() {
        return sLocator;
    }

    /**
     * Method getRelationService.
     *
     * @return - the <code>RelationService</code> use to resolve 
     * relations between managed objects.
     */
    public RelationService getRelationService() {
        return relService;
    }

    /**
     * Returns the id of the first instance the server reports for the class and throws
     * ClassNotFoundException when there is none.
     */
    public MOID getMOID(String className) throws ClassNotFoundException {
        return getMBeanProxy(className).getId();
    }

    /**
     * Queries with a MOID that holds only the class name and wraps the first match in a proxy; a
     * null or empty result raises ClassNotFoundException rather than returning null.
     */
    public Mo getMBeanProxy(String className) throws ClassNotFoundException {
        if (mgtService == null) {
            connect();
        }

        MOID moid = new MOID(className, null, (RID) null);
        MOIDList list = mgtService.queryMBeans(moid);
        if (list != null && list.size() > 0) {
            return MBeanProxy.createInstance(list.getMOID(0), mgtService);
        } else {
            throw new ClassNotFoundException("No instance found!");
        }
    }

    /**
     * A MOID missing any of class name, object id or resource id is treated as a pattern, and only
     * the first match is used. Unlike the class-name variant, this returns null when nothing
     * matches instead of throwing.
     */
    public Mo getMBeanProxy(MOID moid) throws ClassNotFoundException {
        if (mgtService == null) {
            connect();
        }

        if (moid.getClassname() == null || moid.getObjectId() == null || moid.getResourceId() == null) {
            // Incomplete MOID: use the first match of a query
            MOIDList list = mgtService.queryMBeans(moid);
            moid = (list != null && list.size() > 0) ? list.getMOID(0) : null;
        }
        if (moid != null) {
            return MBeanProxy.createInstance(moid, mgtService);
        }
        return null;
    }

    /**
     * Same as the class-name lookup but matches on object id alone, so when several resources hold
     * that id, the first match is returned.
     */
    public Mo getMBeanProxyOID(String oid) throws ClassNotFoundException {
        if (mgtService == null) {
            connect();
        }

        MOID moid = new MOID(null, oid, (RID) null);
        MOIDList list = mgtService.queryMBeans(moid);
        if (list == null || list.size() == 0) {
            throw new ClassNotFoundException("No instance found!");
        }
        return MBeanProxy.createInstance(list.getMOID(0), mgtService);
    }

    /**
     * Follows the attribute references of a dotted attribute path.
     */
    public MOID getMOID(MOID moid, String name) throws Exception {
        // Each segment is read as an attribute of the current MOID. An AttRef value moves the walk
        // to the object it points at, while any other non-null value leaves the MOID unchanged.
        // For "Card.Port" with Card an AttRef to X, Port is then read on X: the result is Port's
        // target if Port is an AttRef, otherwise X. A null value at any segment ends the walk with
        // null.
        StringTokenizer st = new StringTokenizer(name, DELIMITER);
        Object o;
        while (st.hasMoreTokens()) {
            name = st.nextToken();
            o = mgtService.getAttribute(moid, name);
            if (o == null) {
                return null;
            }
            if (o instanceof AttRef) {
                moid = ((AttRef) o).getMoid();
            }
        }
        return moid;
    }

    /**
     * Table objects list their rows through a table proxy. Other objects are matched through the
     * relation service with this MOID in the parent role and children filtered by type ("*" for
     * any). Null is returned when neither path yields a result.
     */
    public MOID[] getChildren(MOID moid, String type) throws Exception {
        if (isTable(moid)) {
            AxxMBTableMBean tableBean = (AxxMBTableMBean) MBeanProxy.createInstance(moid, mgtService);
            if (tableBean != null) {
                return tableBean.getRows();
            }
        } else {
            RelationResult[] res = relService.getReferencedMBeans("*", "parent", moid, "child", type);
            if (res != null) {
                MOID[] rows = new MOID[res.length];
                for (int i = 0; i < res.length; i++) {
                    rows[i] = res[i].getMOID();
                }
                return rows;
            }
        }
        return null;
    }

    public MOID[] getChildren(MOID moid) throws Exception {
        return getChildren(moid, "*");
    }

    /**
     * Builds an ordered map whose keys are each child's attribute map and whose values are the
     * child MOIDs. For tables every row is included and the child filter is ignored. Otherwise
     * each key of the child filter is passed as the relation name, and the child type is always
     * "*". Returns null instead of an empty map.
     */
    public Map getChildrenAttributes(MOID parent, IncExFilter childBSFilter, IncExFilter attribBSFilter) throws Exception {
        OrderedMap map = new OrderedMap();
        if (childBSFilter == null) {
            childBSFilter = allChildren;
        }

        if (isTable(parent)) {
            AxxMBTableMBean tableBean = (AxxMBTableMBean) MBeanProxy.createInstance(parent, mgtService);
            MOID[] rows = tableBean.getRows();
            if (rows != null) {
                for (int i = 0; i < rows.length; i++) {
                    map.put(getAttributes(rows[i], attribBSFilter, false), rows[i]);
                }
            }
        } else {
            Iterator iter = childBSFilter.keySet().iterator();
            while (iter.hasNext()) {
                RelationResult[] res = relService.getReferencedMBeans((String) iter.next(), "parent", parent, "child", "*");
                for (int i = 0; res != null && i < res.length; i++) {
                    MOID moid = res[i].getMOID();
                    map.put(getAttributes(moid, attribBSFilter, false), moid);
                }
            }
        }
        return map.size() == 0 ? null : map;
    }

    public Map getChildrenAttributes(MOID parent) throws Exception {
        return getChildrenAttributes(parent, null, null);
    }

    /**
     * A dotted name is split at its last dot: "A.B.C" resolves "A.B" through getMOID and then
     * reads "C" on the result. A null result from that walk gives null without a further server
     * call.
     */
    public Object getAttribute(MOID moid, String name) throws Exception {
        if (name.indexOf(DELIMITER) != -1) {
            moid = getMOID(moid, name.substring(0, name.lastIndexOf(DELIMITER)));
            name = name.substring(name.lastIndexOf(DELIMITER) + 1);
        }
        if (moid != null) {
            return mgtService.getAttribute(moid, name);
        }
        return null;
    }

    /**
     * Reads either all attributes named by the MBean info or a filtered subset, in one bulk call.
     * Returns null when the server has no info for the MOID. A failure during the bulk read is
     * logged and leaves the map partly filled or empty.
     */
    public Map getAttributes(MOID moid, IncExFilter filter, boolean sorted) throws Exception {
        if (mgtService == null) {
            connect();
        }

        OrderedMap map = null;
        MBeanInfo info = mgtService.getMBeanInfo(moid);
        if (info != null) {
            map = new OrderedMap();

            MBeanAttributeInfo[] attr = info.getAttributes();
            boolean valid = true;

            if (attr != null) {

                String[] names = null;
                // Any filter type other than -1 and 1 keeps only the names listed in the filter.
                if (filter != null && filter.getType() != -1) {
                    ArrayList tmp = new ArrayList();
                    int type = filter.getType();
                    for (int i = 0; i < attr.length; i++) {
                        String name = attr[i].getName();
                        valid = filter.containsKey(name);
                        // type 1 excludes the listed attributes
                        if (type == 1) {
                            valid = !valid;
                        }
                        if (valid) {
                            tmp.add(name);
                        }
                    }
                    names = new String[tmp.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = (String) tmp.get(i);
                    }
                } else {
                    names = new String[attr.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = attr[i].getName();
                    }
                }

                try {
                    AttributeList list = mgtService.getAttributes(moid, names);
                    Attribute a;

                    for (int i = 0; i < list.size(); i++) {
                        a = list.getAttribute(i);
                        map.put(a.getName(), a.getValue());
                    }
                    Object value;
                    // Moves Id to the front while keeping the server's order for the rest, e.g.
                    // {Name, Id, Speed} becomes {Id, Name, Speed}.
                    if ((value = map.remove(ID)) != null) {
                        OrderedMap tmp = new OrderedMap();
                        tmp.put(ID, value);
                        tmp.putAll(map);
                        map = tmp;
                    }
                } catch (Exception e) {
                    log.error("Unable to get attributes for MOID " + moid, e);
                }
            }
        }
        // Sorted output orders keys in natural String order but still places Id first: {Speed, Id,
        // Admin} becomes {Id, Admin, Speed}.
        if (sorted && map != null) {
            ArrayList list = new ArrayList(map.keySet());
            Collections.sort(list);
            if (list.remove(ID)) {
                list.add(0, ID);
            }
            OrderedMap newMap = new OrderedMap();
            Iterator i = list.iterator();
            String id;
            while (i.hasNext()) {
                id = (String) i.next();
                newMap.put(id, map.get(id));
            }
            map = newMap;
        }
        return map;
    }

    public Map getAttributes(MOID moid, IncExFilter filter) throws Exception {
        return getAttributes(moid, filter, false);
    }

    public Map getAttributes(MOID moid) throws Exception {
        return getAttributes(moid, null, false);
    }

    /**
     * Wraps one rule per definition in a composite, in array order, passing each rule its
     * parameters through the hook before adding it. Any Throwable, including one from a null
     * array, is logged and yields null.
     */
    public static IBusinessRule getBusinessRule(BusinessRuleDefinition[] brds) {
        try {
            DefaultCompositeRule compRule = new DefaultCompositeRule();
            IBusinessRule rule;
            for (int i = 0; i < brds.length; i++) {
                rule = brds[i].createBusinessRule();
                if (brds[i].getRuleParams() != null) {
                    rule.handleAttributesHook(brds[i].getRuleParams());
                }
                compRule.addSimpleRule(rule);
            }
            return compRule;
        } catch (Throwable t) {
            String msg = "Unable to create business rule";
            log.error(msg, new EnvironmentException(msg, t));
        }
        return null;
    }

    /**
     * Loads the MOID's class name with Class.forName and checks whether that class is
     * AxxMBTableMBean or a subtype of it. A null MOID, or a class that cannot be loaded, counts as
     * not a table.
     */
    public boolean isTable(MOID moid) {
        if (moid != null) {
            try {
                Class clazz = Class.forName(moid.getClassname());
                if (!AxxMBTableMBean.class.isAssignableFrom(clazz)) {
                    return false;
                } else {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Parses the string form through MOID.createMOID before the class check.
     */
    public boolean isTable(String moid) {
        return isTable(MOID.createMOID(moid));
    }

    public void setAttributes(MOID moid, Map attributes) throws Exception {
        AttributeList list = mapToAttributeList(attributes);
        mgtService.setAttributes(moid, list);
    }

    /**
     * Keys must be Strings or the cast fails. Attribute order follows the map's iteration order,
     * so an ordered map keeps its sequence.
     */
    public AttributeList mapToAttributeList(Map map) {
        AttributeList list = new AttributeList();
        Iterator i = map.keySet().iterator();
        String key;
        Object value;
        while (i.hasNext()) {
            key = (String) i.next();
            value = map.get(key);
            list.add(new Attribute(key, value));
        }
        return list;
    }

    /**
     * Uses the same last-dot split as getAttribute: the prefix is followed through attribute
     * references, and the final segment is written on the object reached.
     */
    public void setAttribute(MOID moid, String name, Object value) throws Exception {
        if (name.indexOf(DELIMITER) != -1) {
            moid = getMOID(moid, name.substring(0, name.lastIndexOf(DELIMITER)));
            name = name.substring(name.lastIndexOf(DELIMITER) + 1);
        }
        mgtService.setAttribute(moid, new Attribute(name, value));
    }

    /**
     * Objects of the one class named here report their resource id as the only address. For any
     * other class, the IpInterface table of the element's IP object (object id "ip", same resource
     * id) is read, and each row's InterfaceIpAddress is taken.
     */
    public String[] getIPAdresses(MOID neMoid) {
        String[] ips = null;

        if ("no.dravivio.im.AXX155_R2.AXX155_R2".equals(neMoid.getClassname())) {
            ips = new String[] { neMoid.getResourceId().toString() };
        } else {

            try {
                MOID ipMoid = new MOID("no.dravivio.im.AXXEDGE.ip.IP", "ip", neMoid.getResourceId());
                TableRef ipTable = null;

                try {
                    // If the IP object does not exist, the resource id becomes the sole address
                    // and the table step is skipped.
                    ipTable = (TableRef) getAttribute(ipMoid, "IpInterface");
                } catch (InstanceNotFoundException infe) {
                    ips = new String[] { neMoid.getResourceId().toString() };
                }
                if (ipTable != null) {
                    AxxMBTableMBean table = (AxxMBTableMBean) getMBeanProxy(ipTable.getMoid());
                    MOID[] rows = table.getRows();
                    if (rows != null) {
                        // Array slots stay null for rows without an address; getIPAdressesString
                        // skips those slots.
                        ips = new String[rows.length];
                        Object o;
                        for (int i = 0; i < rows.length; i++) {
                            o = getAttribute(rows[i], "InterfaceIpAddress");
                            if (o != null) {
                                ips[i] = o.toString();
                            }
                        }
                    }
                }
            } catch (OperationException e) {
                // Errors are logged, and whatever ips held at that point is returned, whether null
                // or partly filled.
                log.error("Unable to locate IP Adresses!", e);
            } catch (MBeanException e) {
                log.error("Unable to locate IP Adresses!", e);
            } catch (ClassNotFoundException e) {
                log.error("Unable to locate IP Adresses!", e);
            } catch (Exception e) {
                log.error("Unable to locate IP Adresses!", e);
            }
        }
        return ips;
    }

    /**
     * Joins non-null entries with commas, e.g. {"a", null, "b"} gives "a,b". Returns null only
     * when no array was produced, and an empty string when every entry is null.
     */
    public String getIPAdressesString(MOID neMoid) {
        String res = null;
        String[] a = getIPAdresses(neMoid);
        if (a != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < a.length; i++) {
                if (a[i] != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(a[i]);
                }
            }
            res = sb.toString();
        }
        return res;
    }

    public boolean isFeatureEnabled(MOID eq, String id) {
        return mgtService.isEnabled(eq, id);
    }

    /**
     * Asks the server for the equipment type of the MOID's resource id, so all objects on one
     * resource report the same type.
     */
    public String getNeType(MOID moid) {
        return mgtService.getEquipmentType(moid.getResourceId());
    }

    /**
     * Scans the network element roots for the first one whose resource id compares equal to this
     * MOID's. Returns null when there is no root list or no match.
     */
    public MOID getNe(MOID moid) {
        MOIDList list = BSLookup.getNeRoots();
        if (list != null) {
            RID rid = moid.getResourceId();
            int num = list.size();
            MOID item;
            RID irid;
            for (int i = 0; i < num; i++) {
                item = list.getMOID(i);
                irid = item.getResourceId();
                if (irid != null && irid.compareTo(rid) == 0) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Label templates come from the RepositoryObject resource entry for the class, falling back to
     * the "default" entry's label, and are resolved against a MOIDContext for this object. If the
     * result contains "[?]", the class's fblabel template is tried, or the plain object id is used
     * when there is none. A MOID with no class name, or with no resolved label, also gets its
     * object id; a null MOID gives null.
     */
    public String getLabel(MOID moid) {
        String label = null;
        if (moid != null) {
            String className = moid.getClassname();
            Env defaults = (Env)ResourceService.getInstance().getResource("RepositoryObject", "default");
            if (className != null) {
                Env e = (Env) ResourceService.getInstance().getResource("RepositoryObject", className);
                String labelCode = e.getString("label");
                if (labelCode == null) {
                    labelCode = defaults.getString("label");
                }
                if(labelCode != null) {
                    MOIDContext context = new MOIDContext(moid);
                    label = ContextManager.resolveContext(labelCode, context, false);
                }
                if (label != null && label.indexOf("[?]") > -1) {
                    labelCode = e.getString("fblabel");
                    if (labelCode == null) {
                        label = moid.getObjectId().toString();
                    } else {
                        MOIDContext context = new MOIDContext(moid);
                        label = ContextManager.resolveContext(labelCode, context, false);
                    }
                }
            }
            if(label == null) {
                label = moid.getObjectId().toString();
            } 
        }
        return label;
    }
}
