/*
 * Manages a user object whose name, role and built-in flag are held in fields by the constructors
 * until onCreate writes them into the backing resource. For built-in users, onCreate makes the
 * Role attribute read-only and setRole refuses changes. The allowed role values are found by
 * querying the objects related to the Roles object. Named string resources live as rows of the
 * user's Resources table, and reads fall back to the role's table. The comma-separated Domains
 * value is mirrored as DomainPermission entries in the user's policy container, and setDomains
 * also sends a notification listing the domains and NEs added or removed.
 */
package no.dravivio.coreim.usermgt;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.coreim.domain.DomainMBean;
import no.dravivio.coreim.domain.DomainPermission;
import no.dravivio.coreim.domain.DomainPermissionNotification;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.security.policy.PolicyConfigContainer;

import org.apache.commons.collections.CollectionUtils;

/**
 * User specific methods.
 *
 */
public class User extends DefaultDynamicMBean implements UserMBean {
    /**
     * Class names used to build the MOIDs of the Roles parent and of a single role.
     */
    private final String ROLE_CLASS = Role.class.getName();
    private final String ROLES_CLASS = Roles.class.getName();
    /**
     * Object id of the Roles object whose related objects make up the role choices in getRole.
     */
    private static final String ROLES_OID = "Roles";

    /**
     * The user and the role both keep their resource table under an attribute with this same name,
     * one on each object.
     */
    private static final String ATTR_ROLE_RESOURCES = "Resources";
    private static final String ATTR_USER_RESOURCES = "Resources";
    private static final String ATTR_USER_NAME = "Name";
    private static final String ATTR_ROLE = "Role";
    private static final String ATTR_BUILTIN = "BuiltIn";

    /**
     * Set only by the name/role constructors and written by onCreate when non-null; the MBeanInfo
     * constructor leaves them null, so nothing is written.
     */
    private String localUserName = null;
    private String localRole = null;
    /**
     * Only a null passed to the three-argument constructor makes onCreate read the stored flag
     * instead of writing this one.
     */
    private Boolean builtIn = Boolean.FALSE;

    private static Logger log = Logger.getLogger();

    /**
     * Ordinary users are not built-in, so their role stays writable.
     */
    public User(String name, String role) {
        this(name, role, Boolean.FALSE);
    }

    /**
     * Use this constructor if you wish to override the default RO settings
     * on the role attribute
     *
     * @param name user name
     * @param role initial role
     * @param builtIn override default builtin attribute
     */
    public User(String name, String role, Boolean builtIn) {
        super(null);
        this.localUserName = name;
        this.localRole = role;
        this.builtIn = builtIn;
    }

    public User(MBeanInfo info) {
        super(info);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MOID moid = getId();
        // A non-null flag is stored on the object; null means the stored value is read back into
        // the field.
        if (this.builtIn != null) {
            resource.setAttribute(moid, ATTR_BUILTIN, this.builtIn);
        } else {
            this.builtIn = (Boolean)resource.getAttribute(moid, ATTR_BUILTIN);
        }

        if (builtIn) {
            MBeanInfo info = getMBeanInfo();
            // An immutable info is cloned before it is edited, and the edited copy is installed
            // with setMBeanInfo.
            if (!info.isMutable()) {
                info = (MBeanInfo) info.clone();
            }
            MBeanAttributeInfo attInfo = info.getAttribute(ATTR_ROLE);

            if (attInfo != null) {
                // Example: access 3 has bit 2 set and becomes 1; access 1 has no write bit, so the
                // info is left as it is and not replaced.
                int access = attInfo.getAccess();
                // strip the write access bit so the role of a built-in user is read-only
                if ((access & 2) != 0) {
                    access -= 2;
                    if (!attInfo.isMutable()) {
                        // An immutable attribute info is cloned and added to the info, so the copy
                        // with the reduced access is the one published.
                        attInfo = (MBeanAttributeInfo) attInfo.clone();
                        info.add(attInfo);
                    }
                    attInfo.setAccess(access);
                    // Both infos are frozen again before the edited info is installed.
                    attInfo.makeImmutable();
                    info.makeImmutable();
                    setMBeanInfo(info);
                }
            }
        }

        if (localUserName != null) {
            resource.setAttribute(moid, ATTR_USER_NAME, localUserName);
        }

        if (localRole != null) {
            // The role is stored as an enum with an empty second argument; getRole accepts either
            // a String or an enum as the stored value.
            AxxStringEnum newRole = new AxxStringEnum(localRole, "");
            resource.setAttribute(moid, ATTR_ROLE, newRole);
        }

        // Applies the stored Domains value to the policy container without notifications, because
        // this runs at creation.
        String domains = getDomains();
        updateDomainPermissions(domains, false);
    }

    /**
     * The object-id part of the MOID, used as the policy container name and as the prefix of
     * resource object ids.
     */
    public String getUserId() {
        return getId().getObjectId().getId();
    }

    /**
     * Builds an enum whose allowed values are the ids of the objects related to the Roles object
     * in this resource, then sets its value to the stored role.
     */
    public AxxStringEnum getRole() {
        AxxStringEnum roles = new AxxStringEnum();

        QueryPath query = new QueryPath();
        QueryPathElement[] qpe = new QueryPathElement[1];
        qpe[0] = new QueryPathElement("AXXRelation",
            "parent",
            "*",
            new MOID(ROLES_CLASS, ROLES_OID, resource.getRID()),
            null);
        query.setQueryPathElements(qpe);
        MOIDList list = resource.getMBeanContainer().queryMBeans(query);
        AxxStringEnumConstraint asec = new AxxStringEnumConstraint();
        for (int i = 0; i < list.size(); i++) {
            String roleName = list.getMOID(i).getObjectId().getId();
            // Each role name serves as the value and as both labels of its choice.
            asec.addValue(roleName, roleName, roleName);
        }
        roles.setDynamicConstraint(asec);
        // Set value of roles variable to contain current role
        Object currentRole = resource.getAttribute(moid, ATTR_ROLE);
        // The value is taken from a stored String or from a stored enum's value.
        if (currentRole != null && currentRole instanceof String) {
            roles.setValue((String) currentRole);
        } else if (currentRole instanceof AxxStringEnum) {
            roles.setValue(((AxxStringEnum) currentRole).value());
        }
        return roles;
    }

    public Boolean getBuiltin() {
        return builtIn;
    }

    public void setRole(AxxStringEnum newRole) {
        // Built-in users reject role changes, in line with the read-only Role attribute set up in
        // onCreate.
        if (builtIn) {
            throw new OperationException("Cannot change role for built-in user", getId());
        }
        resource.setAttribute(moid, ATTR_ROLE, newRole);
    }

    /**
     * A null data with a non-null id deletes the named resource; a null id does nothing. Otherwise
     * the row whose Name equals id is updated, or a new resource and row are created.
     */
    public void setResource(String id, String data) {
        if (id == null || data == null) {
            if (id != null) {
                // Delete resource from user and role-table
                TableRef resources = (TableRef) getAttribute(ATTR_USER_RESOURCES);

                try {
                    // Only the user's own Resources table is searched when deleting.
                    MOID[] rows = ((AxxMBTableMBean) MBeanProxy.createInstance(resources.getMoid(), context.getManagementServer())).getRows();
                    MOID found = null;
                    for (int i = 0; i < rows.length; i++) {
                        String name = (String) context.getManagementServer().getAttribute(rows[i], "Name");
                        if (name.equals(id)) {
                            found = rows[i];
                            break;
                        }
                    }

                    if (found != null) {
                        MOID res = ((AttRef) context.getManagementServer().getAttribute(found, "Resource")).getMoid();
                        // The referenced resource object is deleted first, then the table row that
                        // points to it.
                        super.delete(res);
                        ((AxxMBTableMBean) MBeanProxy.createInstance(resources.getMoid(), context.getManagementServer())).deleteRow(found);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Unable to find resource with id : " + id);
                        }
                    }
                } catch (Exception e) {
                    // Delete failures are only logged, whereas failures when saving are rethrown.
                    log.error("Unable to delete resource : " + id, e);
                }
            }
            return;
        }

        TableRef resources = (TableRef) getAttribute(ATTR_USER_RESOURCES);
        String currentUserId = getUserId();

        try {
            MOID[] rows = ((AxxMBTableMBean) MBeanProxy.createInstance(resources.getMoid(), context.getManagementServer())).getRows();
            MOID found = null;
            for (int i = 0; i < rows.length; i++) {
                String name = (String) context.getManagementServer().getAttribute(rows[i], "Name");
                if (name.equals(id)) {
                    found = rows[i];
                    break;
                }
            }

            // An existing row gets a fresh LastModified time, and the new data replaces the Data
            // of the resource it points to.
            if (found != null) {
                // Edit resource
                Attribute att = new Attribute("LastModified", new Date());
                context.getManagementServer().setAttribute(found, att);
                AttRef resource = (AttRef) context.getManagementServer().getAttribute(found, "Resource");
                context.getManagementServer().setAttribute(resource.getMoid(), new Attribute("Data", data));
            } else {
                // Save resource
                MOID res = new MOID("no.dravivio.coreim.usermgt.XMLResource", currentUserId + "_" + id, getId().getResourceId());
                res = context.getManagementServer().create(res, null, null);
                context.getManagementServer().setAttribute(res, new Attribute("Data", data));

                AttributeList list = new AttributeList();
                list.add(new Attribute("Name", id));
                list.add(new Attribute("Resource", res));
                list.add(new Attribute("LastModified", Calendar.getInstance().getTime()));
                // Rows created here are marked writable.
                list.add(new Attribute("Writable", Boolean.TRUE));
                ((AxxMBTableMBean) MBeanProxy.createInstance(resources.getMoid(), context.getManagementServer())).addRow(list);
            }
        } catch (Exception e) {
            log.error("Unable to set resource : " + id, e);
            // Save failures are logged and rethrown as OperationException, so callers see them.
            throw new OperationException("Unable to set resource : " + id, e);
        }
    }

    /**
     * Searches the user's table first and then the current role's table; returns the Data of the
     * first row whose Name equals id, or null when id is null, nothing matches or any exception
     * occurs.
     */
    public String getResource(String id) {
        if (id == null) {
            return null;
        }

        TableRef resources = (TableRef) getAttribute(ATTR_USER_RESOURCES);

        // The role object is looked up by the current role name, because the fallback steps below
        // use it.
        MOID roleMoid = new MOID(ROLE_CLASS, getRole().value(), this.resource.getRID());
        Role role = (Role) this.resource.getContainerDB().getMBean(roleMoid);
        // A user whose Resources reference has no MOID uses the role's table, so both searches
        // then look at the role's rows.
        if (resources.getMoid() == null) {
            resources = (TableRef) role.getAttribute(ATTR_ROLE_RESOURCES);
        }

        try {
            MOID[] rows = ((AxxMBTableMBean) MBeanProxy.createInstance(resources.getMoid(), context.getManagementServer())).getRows();
            MOID found = null;
            for (int i = 0; i < rows.length; i++) {
                String name = (String) context.getManagementServer().getAttribute(rows[i], "Name");
                if (name.equals(id)) {
                    found = rows[i];
                    break;
                }
            }

            if (found != null) {
                MOID res = ((AttRef) context.getManagementServer().getAttribute(found, "Resource")).getMoid();
                return (String) context.getManagementServer().getAttribute(res, "Data");
            } else {
                // Not found for the user, so the same Name search is repeated on the role's table.
                resources = (TableRef) role.getAttribute(ATTR_ROLE_RESOURCES);
                rows = ((AxxMBTableMBean) MBeanProxy.createInstance(resources.getMoid(), context.getManagementServer())).getRows();
                found = null;

                for (int i = 0; i < rows.length; i++) {
                    String name = (String) context.getManagementServer().getAttribute(rows[i], "Name");

                    if (name.equals(id)) {
                        found = rows[i];
                        break;
                    }
                }

                if (found != null) {
                    MOID res = ((AttRef) context.getManagementServer().getAttribute(found, "Resource")).getMoid();
                    String resource = (String) context.getManagementServer().getAttribute(res, "Data");

                    return resource;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Unable to find resource with id : " + id);
            }
            return null;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to get resource : " + id, e);
            }
            // Errors are logged only at debug level and are treated as a missing resource.
            return null;
        }
    }

    /**
     * Returns policy configuration container for this user. If none exists,
     * the container can be created on-demand by specifying createIfNeeded == true.
     *
     * @return The policy config container for this user
     */
    private PolicyConfigContainer getUserPolicies(boolean createIfNeeded) {
        // The user's object id names its container within the "policy" store.
        String name = getId().getObjectId().getId();

        // With createIfNeeded false the container may be null; getPermissions checks for that.
        ConfigManager cm = ConfigManager.Default.lookup();
        PolicyConfigContainer pcc = (PolicyConfigContainer)
            cm.getContainer("policy", name, createIfNeeded);

        return pcc;
    }

    /**
     * Sets the domains attribute, and updates permissions in PCC store
     *
     * @param domains Comma-separated list of domain names
     */
    public void setDomains(final String domains) {
        // The attribute is stored before the permissions are rebuilt, and listeners are notified.
        super.defaultSetObject("Domains", domains);
        updateDomainPermissions(domains, true);
    }

    /**
     * Remove existing domain permissions and update permissions to reflect new settings.
     *
     * @param domains Comma-separated list of domain names
     */
    private void updateDomainPermissions(String domains, boolean sendNotifs) {
        // Created if absent, because permissions are about to be added.
        PolicyConfigContainer pcc = getUserPolicies(true);
        String princClass = UserPrincipal.class.getName();

        // first remove existing domain permissions
        List perms = getPermissions(DomainPermission.class.getName());
        Set oldDomains = new HashSet();
        Set newDomains = new HashSet();
        RID rid = getId().getResourceId();
        for (Iterator iter = perms.iterator(); iter.hasNext();) {
            Permission perm = (Permission)iter.next();
            // get name
            String name = perm.getName();
            oldDomains.add(new MOID(Domain.class.getName(), name, rid));
            // remove perm
            pcc.remove(princClass, perm);
        }

        // now add new permissions
        for (StringTokenizer st = new StringTokenizer(domains, ","); st.hasMoreTokens();) {
            // Tokens are trimmed, so "a, b" gives domains "a" and "b".
            String name = st.nextToken().trim();
            newDomains.add(new MOID(Domain.class.getName(), name, rid));

            // create new domain permission
            DomainPermission newPerm = new DomainPermission(name, "*");
            // add new permission to container
            pcc.add(princClass, newPerm);
        }

        // send notification on changes to NEs in affected domains
        if (sendNotifs) {
            // Set differences by MOID equality: old {A,B} and new {B,C} give removed {A} and added
            // {C}, and B is not reported.
            Collection remDom = CollectionUtils.subtract(oldDomains, newDomains);
            Collection addDom = CollectionUtils.subtract(newDomains, oldDomains);

            Collection addNe = new HashSet();
            Collection remNe = new HashSet();
            try {
                for (Iterator iter = remDom.iterator(); iter.hasNext();) {
                    MOID domMoid = (MOID)iter.next();
                    DomainMBean dom = (DomainMBean)
                        MBeanProxy.createInstance(domMoid, context.getManagementServer());
                    Collection list = dom.listNEs();
                    // The NEs of all removed domains are merged into one set, and the same is done
                    // for the added domains below.
                    remNe.addAll(list);
                }

                for (Iterator iter = addDom.iterator(); iter.hasNext();) {
                    MOID domMoid = (MOID)iter.next();
                    DomainMBean dom = (DomainMBean)
                        MBeanProxy.createInstance(domMoid, context.getManagementServer());
                    Collection list = dom.listNEs();
                    addNe.addAll(list);
                }

                DomainPermissionNotification notif =
                    new DomainPermissionNotification(getId(), addDom, addNe, remDom, remNe);
                // A single notification carries the added and removed domains with their NEs. If a
                // ClassNotFoundException occurs, no notification is sent, but the permissions have
                // already been replaced.
                context.getNotificationHandler().handleNotification(notif, null);
            } catch (ClassNotFoundException cnfe) {
                log.error("Failed listing domains' nes", cnfe);
            }
        }
    }

    public String getDomains() {
        return (String)super.defaultGetObject("Domains");
    }

    /**
     * Returns a List of all permissions the user has.
     *
     * @return List of permissions
     */
    public List getPermissions(String classname) {
        // A null classname returns every permission. Otherwise classes are matched by exact name,
        // so subclasses are excluded. With no container or collection, the list is empty.
        List result = new ArrayList();
        PolicyConfigContainer pcc = getUserPolicies(false);
        if (pcc != null) {
            PermissionCollection pc =
                pcc.getPermissions(UserPrincipal.class.getName());
            if (pc != null) {
                for (Enumeration e = pc.elements(); e.hasMoreElements();) {
                    Permission p = (Permission)e.nextElement();
                    if (classname == null ||
                        p.getClass().getName().equals(classname)) {
                        result.add(p);
                    }
                }
            }
        }
        return result;
    }
}
