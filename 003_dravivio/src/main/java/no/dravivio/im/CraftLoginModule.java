/*
 * JAAS login module for the craft client that connects to one piece of equipment through the
 * AXXCraft root bean. login takes the ip, user and password from the command line or, if any is
 * missing, from a callback dialog filled with stored preferences. The protected login then
 * connects under a system subject and accepts a failed connect only for the "disconnected"
 * address. It fills the caller's subject with a local session, user properties, and user and role
 * principals. initEnvParameters publishes the root MOID, equipment MOID, address, type and label
 * in Env. The eqMoid field carries the connected equipment from login to logout, and logout
 * removes that equipment again.
 */
package no.dravivio.im;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.Session;
import no.dravivio.common.as.SessionId;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.as.UserProperties;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.lm.LicenseHandle;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.common.user.DefaultUserContext;
import no.dravivio.common.user.UserContext;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.LaunchUtil;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.security.AbstractLoginModule;
import no.dravivio.mgt.security.AxxLoginException;
import no.dravivio.mgt.security.NameChoiceCallback;
import no.dravivio.mgt.security.ObjectCallback;
import no.dravivio.mgt.security.PreLoginCheck;
import no.dravivio.mgt.security.RequiredPasswordCallback;
import no.dravivio.mgt.security.TMNLoginModule;

/**
 * Simple JAAS login module that connects the craft client to an equipment.
 */
public class CraftLoginModule extends AbstractLoginModule {

    /**
     * Set to true only once the connection step has finished without throwing. commit and abort
     * both just return this value.
     */
    protected boolean succeeded = false;
    protected static Logger log = Logger.getLogger();
    /**
     * Equipment MOID returned by connect. It is written inside the privileged action, read while
     * filling Env, and cleared by logout after a successful removal.
     */
    private MOID eqMoid;
    /**
     * Static map shared by all instances. It turns the numeric Role attribute of the equipment
     * into a role principal name.
     */
    private static Map<Integer, String> roleMap = new HashMap<>();


    private static final String SERVICE_LICENSEMANAGER = "LicenseManager";
    private static final String SERVICE_MANAGEMENTSERVER = "ManagementServer";
    private static final String CRAFT_CLASS = "no.dravivio.im.AXXCraft";

    //Properties for a "default" login in Axxcess C-Craft 
    private static final String SERVICE_PROPERTY_DEFAULT_USER = "Login.Default.User";
    private static final String SERVICE_PROPERTY_DEFAULT_ADDR = "Login.Default.Address";

    /**
     * Each construction puts the same four role entries again, which only overwrites them. It also
     * binds a disabled license service under the license manager name in the service locator.
     */
    public CraftLoginModule() {
        roleMap.put(new Integer(1), "SystemAdministrator");
        roleMap.put(new Integer(2), "NetworkAdministrator");
        roleMap.put(new Integer(3), "Operator");
        roleMap.put(new Integer(4), "Guest");
        ServiceLocator sl = ServiceLocator.getInstance();
        sl.bind(SERVICE_LICENSEMANAGER, new TMNLoginModule.DisabledLicenseService());
    }

    /**
     * Builds a mutable subject whose user and role principals are both named "system". The current
     * user context is added as a public credential when one exists. The equipment connection in
     * login runs as this subject.
     */
    private static Subject getSystemSubject() {
        UserContext ctx = DefaultUserContext.getUserContext();
        Subject systemSubject = new Subject(false, new HashSet(), new HashSet(), new HashSet());
        Set<Principal> princ = systemSubject.getPrincipals();
        princ.add(new UserPrincipal("system"));
        princ.add(new RolePrincipal("system"));
        if (ctx != null) {
            systemSubject.getPublicCredentials().add(ctx);
        }
        return systemSubject;
    }

    /**
     * Returns false without throwing when the dialog reports "Login canceled". Other I/O or
     * callback failures become an AxxLoginException that records whether the login was quiet.
     */
    public boolean login() throws LoginException {
        ObjectCallback logging = new ObjectCallback(CallbackObject.class);
        Properties cl = ApplicationRunner.getCommandLineProperties();

        boolean quietLogin = false;
        String ip = cl.getProperty("ip");
        String user = cl.getProperty("user");
        String password = cl.getProperty("community");

        // The "community" property is used first; "password" is read only when "community" is
        // missing.
        if (password == null) {
            password = cl.getProperty("password");
        }

        Collection<Callback> callbacks = new ArrayList<>();
        try {
            CallbackHandler callbackHandler = getCallbackHandler();
            // This first callback round only fetches the CallbackObject. That object is wrapped in
            // a "preLogin" user context before any check runs.
            callbackHandler.handle(new Callback[]{logging});
            CallbackObject cb = (CallbackObject) logging.getObject();
            new DefaultUserContext("preLogin", cb);

            performPreLoginChecks(callbacks);

            // Quiet login: when all three values come from the command line no dialog is shown,
            // and any callbacks added by the pre-login checks are not handled.
            if (ip != null && password != null && user != null) {
                quietLogin = true;
            } else {
                String defIP = getDefaultValue("CRAFT.IP");

                // An ip given on the command line overrides the stored default and also becomes
                // the value preselected in the dialog.
                if (ip == null) {
                    ip = defIP;
                } else {
                    defIP = ip;
                }

                NameChoiceCallback ip_cb;
                ip_cb = (defIP == null) ? new NameChoiceCallback("ip") : new NameChoiceCallback("$IP", defIP);
                Collection<String> choices = getPrefsList("CRAFT.IP");
                // With no stored addresses, the profile's "Login.Default.Address" becomes the only
                // choice, if it is set.
                if (choices.isEmpty()) {
                    //We try to get a default IP from Application profile
                    String defAddr = ApplicationRunner.getCurrentProfile().getProperty(SERVICE_PROPERTY_DEFAULT_ADDR, null);
                    if (defAddr != null) {
                        choices.add(defAddr);
                    }
                }
                // The stored choices are reversed for display. Addresses appended last, including
                // any newly typed address added below, are therefore offered first.
                List<String> reverseOrder = new ArrayList<>(choices);
                Collections.reverse(reverseOrder);

                ip_cb.addChoices(reverseOrder);
                callbacks.add(ip_cb);

                String defUser = getDefaultValue("CRAFT.USER");

                // Example: with no stored user and no command-line user, the user becomes " ".
                // That value then pulls "Login.Default.User" from the profile. If the profile has
                // no such entry, the empty result is turned back into " ".
                if (defUser == null) {
                    defUser = " ";
                }
                if (user == null) {
                    user = defUser;
                }
                // Try to take "Login.Default.User" from the Application Profile if the previous lines don't succeed and an appProp exists
                if ("".equals(user) || " ".equals(user)) {
                    user = ApplicationRunner.getCurrentProfile().getProperty(SERVICE_PROPERTY_DEFAULT_USER, "");
                }
                // Last try - on a blank String we put a one-space-String
                if ("".equals(user)) {
                    user = " ";
                }
                NameCallback user_cb = new NameCallback(TranslationManager.getInstance().getString("$LogonDialog.USER"), user);
                callbacks.add(user_cb);
                PasswordCallback password_cb = new RequiredPasswordCallback(TranslationManager.getInstance().getString("$LogonDialog.PASSWORD"), false);
                callbacks.add(password_cb);
                // One dialog round handles the callbacks from the pre-login checks together with
                // the ip, user and password callbacks.
                callbackHandler.handle(callbacks.toArray(new Callback[callbacks.size()]));
                ip = ip_cb.getName();

                // A newly typed address is appended to the stored list and saved along with it, so
                // the next dialog offers it.
                if (!choices.contains(ip)) {
                    choices.add(ip);
                }
                setPrefsList("CRAFT.IP", choices, ip);

                user = user_cb.getName();
                if (user == null) {
                    user = " ";
                }
                setPrefsList("CRAFT.USER", new ArrayList<String>(), user);

                // take copies of the entered values
                user = new String(user);
                password = new String(password_cb.getPassword());
            }
            // Both the quiet path and the dialog path end here. The protected login either sets
            // succeeded or throws.
            login(ip, user, password);
        } catch (IOException ioe) {
            if ("Login canceled".equals(ioe.getMessage())) {
                succeeded = false;
            } else {
                throw new AxxLoginException(quietLogin, ioe.getMessage(), 0);
            }
        } catch (UnsupportedCallbackException e) {
            AxxLoginException le = new AxxLoginException(quietLogin, e.getMessage(), 0);
            le.initCause(e);
            throw le;
        }
        log.info("Login: ip=" + ip + " " + (succeeded ? "success" : "failed"));
        return succeeded;
    }


    protected void login(String ip, String user, String password) throws LoginException {

        // The password is passed to the equipment as the community string.
        final String community = password;
        MOID rootMoid = null;
        MOID craftMoid = null;
        final String cip = ip;
        ServiceLocator sl = ServiceLocator.getInstance();
        final ManagementServer ms = (ManagementServer) sl.lookup(SERVICE_MANAGEMENTSERVER, true);


        MOID moid = new MOID(CRAFT_CLASS, null, null);

        final AXXCraftMBean rootBean = (AXXCraftMBean) MBeanProxy.findInstance(moid, ms);
        craftMoid = rootBean.getId();
        // Runs as the system subject. It connects to the equipment, calls LaunchUtil.executeCode
        // with 1 and the equipment MOID, resynchronizes the equipment's alarms, and returns the
        // craft root id as the tree root.
        PrivilegedExceptionAction<MOID> action = new PrivilegedExceptionAction<MOID>() {
            public MOID run() throws Exception {
                eqMoid = rootBean.connect(user, community, cip);
                LaunchUtil.executeCode(1, eqMoid);
                rootBean.resynchAlarms(eqMoid);
                return rootBean.getId();
            }
        };

        try {
            Subject subject = getSystemSubject();
            AccessControlContext ctx = SubjectUtil.createContext(subject);
            rootMoid = (MOID) SubjectUtil.doActionAs(action, subject, ctx);
        } catch (LoginException le) {
            // A LoginException passes through unchanged. Anything else is wrapped with its cause
            // attached, and its message is appended to the user-facing text.
            throw le;
        } catch (Throwable ex) {

            String msg = (ex.getMessage() != null) ? ex.getMessage() : "";
            LoginException le = new LoginException("Unable to connect to equipment\n" + msg);
            le.initCause(ex);
            throw le;
        }
        // Only the literal address "disconnected" accepts a failed connect. In that case the craft
        // root MOID is used as both the tree root and the equipment.
        if (eqMoid == null) {
            String err = "Unable to connect to equipment!";
            if (!ip.equals("disconnected")) {
                throw new LoginException(err);
            }
            eqMoid = craftMoid;
            rootMoid = eqMoid;
        }
        succeeded = true;
        Subject sub = getSubject();

        // The session id is built from the ip, not from the user name.
        sub.getPublicCredentials().add(new LocalSession(ip));

        // Get the default user properties object. Create one if it does not exists
        Set<UserProperties> ups = sub.getPublicCredentials(UserProperties.class);
        UserProperties up = null;
        // An existing UserProperties credential is reused so that its earlier entries stay. When
        // there are several, only the first one returned is updated.
        if (ups == null || ups.isEmpty()) {
            up = new UserProperties();
            sub.getPublicCredentials().add(up);
        } else {
            up = ups.iterator().next();
        }
        up.put("user.localconfig", "true");

        if (user != null) {
            try {
                // Example: a Role value of 3 maps to "Operator". A value outside 1 to 4 falls back
                // to the name stored for 1.
                AxxEnum roleEnum = (AxxEnum) ms.getAttribute(eqMoid, "Role");
                Integer key = (Integer) roleEnum.getValue();
                String roleName = roleMap.get(key);
                if (roleName == null) {
                    roleName = roleMap.get(new Integer(1));
                }
                sub.getPrincipals().add(new UserPrincipal(user));
                RolePrincipal role = new RolePrincipal(roleName);
                sub.getPrincipals().add(role);
                SubjectUtil.setGlobalSubject(sub);
            } catch (AttributeNotFoundException e) {
                log.debug("could not associate user with role", e);
            } catch (Exception e) {
                log.error("could not associate user with role", e);
            }
        }
        // Env is filled after the subject, using the root and equipment as finally chosen,
        // including the "disconnected" case.
        initEnvParameters(ms, rootMoid, eqMoid, ip);
    }

    /**
     * Init the Env parameters describing the tree root and the connected equipment.
     * 
     * @param ms
     * @param rootMoid
     * @param eqMoid
     * @param ip
     */
    public static void initEnvParameters(ManagementServer ms, MOID rootMoid, MOID eqMoid, String ip) {
        // The same root is stored under TREE.ROOT, under TREE plus the root's simple class name,
        // and under TREE plus SYSTEM.NAME. A lookup by any of these keys finds it.
        Env.getInstance().set("TREE.ROOT", rootMoid);
        String cName = rootMoid.getClassname();
        int p = cName.lastIndexOf('.');
        // e.g. "no.dravivio.im.AXXCraft" gives the key "TREE.AXXCraft".
        cName = cName.substring(p + 1);
        Env.getInstance().set("TREE." + cName, rootMoid);
        String systemName = Env.getInstance().getString("SYSTEM.NAME");
        Env.getInstance().set("TREE." + systemName, rootMoid);
        // The equipment MOID and address are stored under both upper-case and lower-case keys.
        Env.getInstance().set("EQUIPMENT.MOID", eqMoid);
        Env.getInstance().set("EQUIPMENT.IP", ip);
        Env.getInstance().set("equipment.moid", eqMoid);
        Env.getInstance().set("equipment.ip", ip);
        Env.getInstance().set("TREE.EQUIPMENT", eqMoid);
        Env.getInstance().set("clients.preventNESelection", new Boolean(true));
        // The equipment type is looked up only when an equipment MOID is present.
        if (eqMoid != null) {
            String eqType = ms.getEquipmentType(eqMoid.getResourceId());
            Env.getInstance().set("EQUIPMENT.TYPE", eqType);
        }

        //Get equipment label if exists
        String label = IMUtil.getInstance().getLabel(eqMoid);
        // With no label, the equipment's simple class name becomes the id; for example,
        // "a.b.Shelf" gives "Shelf".
        if (label == null || label.length() == 0) {
            label = eqMoid.getClassname();
            label = label.substring(label.lastIndexOf('.') + 1);
        }
        Env.getInstance().set("EQUIPMENT.ID", label);

    }

    /**
     * commit does no further work; login has already filled the subject.
     */
    public boolean commit() throws LoginException {
        return succeeded;
    }

    /**
     * abort undoes nothing and reports the same flag as commit.
     */
    public boolean abort() throws LoginException {
        return succeeded;
    }

    /**
     * Disconnects by asking the craft root to remove the equipment's resource. Failures are logged
     * and logout still returns true. eqMoid is cleared only when the removal did not throw.
     */
    public boolean logout() throws LoginException {
        if (eqMoid != null) {
            try {
                final ServiceLocator sl = ServiceLocator.getInstance();
                ManagementServer ms = (ManagementServer) sl.lookup(SERVICE_MANAGEMENTSERVER, true);
                MOID rootMoid = new MOID(CRAFT_CLASS, null, null);
                AXXCraftMBean rootBean = (AXXCraftMBean) MBeanProxy.findInstance(rootMoid, ms);
                if (rootBean != null) {
                    rootBean.removeEquipment(eqMoid.getResourceId());
                }
                eqMoid = null;
            } catch (Exception ex) {

                log.error("Exception when removing equipment", ex);
            }
        }
        return true;
    }

    /**
     * Performes any pre login checks.
     * 
     * @param callbacks the callbacks the checks may add to.
     */
    private void performPreLoginChecks(Collection<Callback> callbacks) {
        // Do any pre login checks.
        String[] checks = new String[]{
                  "no.dravivio.il.snmp.TrapReceiverPreLoginCheck"
        };
        // Each check class is loaded by name and created through its no-argument constructor. A
        // check may add callbacks that login later shows in its dialog. A class that cannot be
        // found or created is logged and skipped, so login continues.
        for (int i = 0; i < checks.length; i++) {
            try {

                Class<PreLoginCheck> c = (Class<PreLoginCheck>) Class.forName(checks[i]);
                c.newInstance().performPreLoginCheck(callbacks);
            } catch (ClassNotFoundException cnfe) {
                log.warn("The class '" + checks[i] + "' was not found", cnfe);
            } catch (InstantiationException ie) {
                log.warn("Not able to instantiate '" + checks[i] + "'.", ie);
            } catch (IllegalAccessException iae) {
                log.warn("Illeagal access to class '" + checks[i] + "'.", iae);
            }
        }
    }

    /**
     * Session for a local craft login, tied to the outer module's subject. It reports zero
     * notification queue entries and zero subscriptions, and its client name is "local".
     */
    class LocalSession implements Session {
        private SessionId id;
        private Date created = new Date();
        private Map<String, LicenseHandle> licenses = new HashMap<>();

        public LocalSession(String user) {
            id = new SessionId(user);
        }

        public SessionId getId() {
            return id;
        }

        public Subject getSubject() {
            return CraftLoginModule.this.getSubject();
        }

        /**
         * Releases each handle held in licenses. acquireLicense returns true without adding
         * anything to that map.
         */
        public void cleanup() {
            Iterator<LicenseHandle> iter = licenses.values().iterator();
            while (iter.hasNext()) {
                LicenseHandle handle = iter.next();

                handle.release();
            }
        }

        public int getNotifQueue() {
            return 0;
        }

        public int getNotifSubscriptions() {
            return 0;
        }

        public Date getLoginTime() {
            return created;
        }

        public String getClientName() {
            return "local";
        }

        public String getLicenses() {
            return null;
        }

        public void endSession() throws Exception {
            cleanup();
        }

        public void endSession(boolean informClient, String logMessage) {
            cleanup();
        }

        public boolean acquireLicense(String feature) throws Exception {
            return true;
        }

        public void releaseLicense(String feature) throws Exception {
        }
    }

}
