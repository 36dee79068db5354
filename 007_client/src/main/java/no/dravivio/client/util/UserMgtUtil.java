package no.dravivio.client.util;

import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

import no.dravivio.common.Env;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;

/**
 * The logged-on user of the client: who it is, and the settings it keeps (window bounds, table
 * columns, recent files...). Settings are Env files in a folder of the user in the local user
 * data folder.
 */
public class UserMgtUtil
{
    private static final String USER_CLASS = "no.dravivio.coreim.usermgt.User";
    private static final String NO_USER = "local";

    private static UserMgtUtil instance = new UserMgtUtil();

    public static UserMgtUtil getInstance()
    {
        return instance;
    }

    /**
     * The user logged on in this client, as the login subject tells; null before logon.
     */
    public static class ActiveUser
    {
        private final String userId;
        private final String role;

        ActiveUser(String userId, String role)
        {
            this.userId = userId;
            this.role = role;
        }

        public String getUserId()
        {
            return userId;
        }

        public String getRole()
        {
            return role;
        }

        /**
         * Whether the user has an administrator role ("admin..." or "system").
         */
        public boolean isAdmin()
        {
            return role != null && (role.toLowerCase().startsWith("admin") || role.equalsIgnoreCase("system"));
        }

        /**
         * Whether the user may use the feature of the current equipment; a null feature needs no
         * authorization.
         */
        public boolean isAuthorized(String featureId)
        {
            if (featureId == null)
            {
                return true;
            }
            MgtUtil mgt = MgtUtil.getInstance();
            if (mgt == null)
            {
                return false;
            }
            try
            {
                MOID eq = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
                Feature f = mgt.getMgtService().getFeature(eq, featureId);
                return f != null && f.isAuthorized();
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    public ActiveUser getActiveUser()
    {
        Subject subject = SubjectUtil.getSubject();
        if (subject == null)
        {
            return null;
        }
        String user = null;
        String role = null;
        for (Iterator i = subject.getPrincipals().iterator(); i.hasNext();)
        {
            Principal p = (Principal) i.next();
            if (p instanceof UserPrincipal && user == null)
            {
                user = p.getName();
            }
            else if (p instanceof RolePrincipal && role == null)
            {
                role = p.getName();
            }
        }
        return user != null ? new ActiveUser(user, role) : null;
    }

    /**
     * The users known to the management server.
     */
    public MOIDList getUsers()
    {
        return MgtUtil.getInstance().getMgtService().queryMBeans(new MOID(USER_CLASS, null, (RID) null));
    }

    private String userFile(String file)
    {
        ActiveUser user = getActiveUser();
        return (user != null ? user.getUserId() : NO_USER) + "/" + file;
    }

    /**
     * Reads a settings file of the user into the Env (a new one when null) and returns it; with
     * no Env given, null is returned when the user has no such file.
     */
    public Env getUserConfig(String file, Env env)
    {
        Env target = env != null ? env : new Env();
        int result = target.loadLocal(userFile(file));
        if (result != Env.OK && env == null)
        {
            return null;
        }
        return target;
    }

    public void setUserConfig(String file, Env env)
    {
        env.saveLocal(userFile(file));
    }
}
