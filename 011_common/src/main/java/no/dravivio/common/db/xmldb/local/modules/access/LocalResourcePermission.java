package no.dravivio.common.db.xmldb.local.modules.access;

import java.security.AccessControlException;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Pattern;

import no.dravivio.common.db.xmldb.local.CollectionImpl;
import no.dravivio.common.db.xmldb.local.modules.AccessControlService;

import org.xmldb.api.base.XMLDBException;

/**
 * Permission extension for resources.
 * Overrides BasicPermission to provide a permission system for XmlResources
 */
public class LocalResourcePermission extends BasicPermission {
    private final static long serialVersionUID = 5572220659963993831L;
    
    public static final String OP_READ = "Read";
    public static final String OP_WRITE = "Write";
    public static final String OP_EXECUTE = "Execute";
    
    private String actions;
    private Set   actionSet = new TreeSet();
    
    private transient AccessControlService service;
    
    /**
     * Creates a resource permission.
     * @param resourcePath full resource path
     * @param operation operation
     */
    public LocalResourcePermission(String resourcePath, String operation) {
        super(resourcePath, operation);
        
        // "*" grants all three operations, and actions is then always "Read,Write,Execute".
        if ("*".equals(operation)) {
            this.actions = OP_READ + "," + OP_WRITE + ',' + OP_EXECUTE;
            this.actionSet.add(OP_READ.intern());
            this.actionSet.add(OP_WRITE.intern());
            this.actionSet.add(OP_EXECUTE.intern());
        } else {
            // Slot order fixes the actions order as read, write, execute whatever the input order,
            // and duplicates collapse. For example, "Execute,Read,Read" gives "Read,Execute".
            // Unknown tokens are dropped.
            String[] actionNames = new String[3];
            StringTokenizer st = new StringTokenizer(operation, ",");
            
            while(st.hasMoreTokens()) {
                String tok = st.nextToken();
                
                if (OP_READ.equals(tok)) {
                    actionNames[0] = OP_READ;
                    actionSet.add(OP_READ.intern());
                } else if (OP_WRITE.equals(tok)) {
                    actionNames[1] = OP_WRITE;
                    actionSet.add(OP_WRITE.intern());
                } else if (OP_EXECUTE.equals(tok)) {
                    actionNames[2] = OP_EXECUTE;
                    actionSet.add(OP_EXECUTE.intern());
                }
            }
            
            for (int i = 0; i < actionNames.length; i++) {
                if (null != actionNames[i]) {
                    if (null != actions) {
                        actions += ",";
                    }
                    actions = (null == actions ? "" : actions) + actionNames[i];
                }
            }
            
            // If no known operation was named, actions falls back to "*" while actionSet stays
            // empty, so the name-based branch of implies() grants no action.
            if (null == actions) {
                actions = "*";
            }
        }
    }
    
    /**
     * Creates a resource permission.
     * @param col collection with access to configured services
     * @param full full resource path
     * @param op operation
     * @throws XMLDBException if the access control service lookup fails
     */
    public LocalResourcePermission(CollectionImpl col, String full, String op)
        throws XMLDBException {
        this(full, op);
        
        // A permission built this way carries the collection's access control service. When it is
        // passed to implies(), that service decides instead of name and action matching.
        service =
                (AccessControlService) col.getService("AccessControlService", "1.0");
    }
    
    /**
     * Checks whether the permisison implies the supplied parameter.
     * @param p Permission condition to check
     * @return true if success, false otherwise
     */
    public boolean implies(Permission p) {
        boolean rc = true;
        String pattern = this.getName();
        
        // The argument must be a LocalResourcePermission. Only its service, not this one's,
        // chooses between the two checks below.
        if (((LocalResourcePermission) p).getService() == null) {
        	if (-1 < pattern.indexOf('*')) {
        		pattern = pattern.replaceAll("\\*", ".*");
        	}
        	
            rc = Pattern.matches(pattern, p.getName());
            
            if (rc) {
                // name matches, check action set
                StringTokenizer st = new StringTokenizer(p.getActions(), ",");
                
                while(rc && st.hasMoreTokens()) {
                    String tok = st.nextToken();
                    
                    rc = this.actionSet.contains(tok);
                }
            }
        } else {
            StringTokenizer st = new StringTokenizer(p.getActions(), ",");
            LocalResourcePermission other = (LocalResourcePermission) p;
            
            while(rc && st.hasMoreTokens()) {
                String tok = st.nextToken();
                
                try {
                    // Each action is decided against the checked permission's own name. The loop
                    // stops at the first denial.
                    int decision =
                        other.getService().getDecisionObject().decide(tok, other.getName());
                    
                    switch (decision) {
                        case AccessControlService.DECISION_DENY:
                        rc = false;
                    // Any other decision value leaves rc unchanged, so the action counts as
                    // allowed.
                    default:
                        break;
                    }
                } catch (XMLDBException e) {
                    // A failed decision is raised as AccessControlException, with the original
                    // exception as its cause, instead of returning false.
                    AccessControlException ace =
                        new AccessControlException("Exception occurred during validation", p);
                    
                    ace.initCause(e);
                    throw ace;
                }
            }
        }
        
        return rc;
    }
    
    /**
     * Returns the underlying access control service handling the
     * resource securty
     * @return access control service
     */
    protected AccessControlService getService() {
        return service;
    }
    
    /**
     * @return nice string representation
     */
    public String toString() {
        return super.toString();
    }
    
    /**
     * Returns a string describing the actions allowed by this permission.
     * The modifiers are always returned in the following order: read, write,
     * execute.
     * @return string describing actions
     */
    public String getActions() {
        return actions;
    }
    
    /**
     * Returns null so that permissions of this type are held in a default
     * collection that keeps every entry and checks each one with implies().
     *
     * @return null, so that a default collection is used
     */
    public PermissionCollection newPermissionCollection() {
        return null;
    }
}
