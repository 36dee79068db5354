/*
 * Test base that can run each test body as a chosen user and role. setUser builds a Subject and
 * adds a wildcard MBeanPermission to the "TestRole" policy container. It also attaches a
 * DefaultUserContext as a public credential. runTest then runs the test inside
 * Subject.doAsPrivileged with that subject, or runs it normally when no user is set. The getters
 * fetch named services from ServiceLocator on each call.
 */
package no.dravivio.test.mgt;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.common.user.DefaultUserContext;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.security.MBeanPermission;
import no.dravivio.mgt.security.policy.PolicyConfigContainer;

public abstract class MediatorTestCase extends ServiceTestCase {
  protected ManagementServer server = null;
  protected RelationService relationService = null;
  /**
   * When null, runTest takes the plain path with no subject.
   */
  protected Subject sub = null;

  public MediatorTestCase(String name) {
    super(name);
  }

  public void setUser(String rolename, String username) {
    // Both arguments must be non-null; if either is null, any earlier subject is cleared.
    if (rolename != null && username != null) {
      Set princ = new HashSet();
      princ.add(new RolePrincipal(rolename));
      princ.add(new UserPrincipal(username));
      // Created with readOnly set to false, so the user context can still be added to its public
      // credentials below.
      sub = new Subject(false, princ, new HashSet(), new HashSet());
      ConfigManager cm = ConfigManager.Default.lookup();
      ConfigTypeManager ctm = cm.getTypeManager("policy");
      // The permission always goes into the "TestRole" container, whatever rolename was passed,
      // and it is keyed by the RolePrincipal class name.
      PolicyConfigContainer pcc = (PolicyConfigContainer) ctm.getContainer("TestRole", true);
      MBeanPermission per = new MBeanPermission("*", "*");
      pcc.add(RolePrincipal.class.getName(), per);
      sub.getPublicCredentials().add(new DefaultUserContext(username));

    } else {
      sub = null;
    }
  }

  protected void runTest() throws Throwable {
    if (sub == null) {
      super.runTest();
    } else {
      // run may throw only Exception while runTest throws Throwable. Exceptions are rethrown as
      // they are, and Errors and other Throwables are wrapped in RuntimeException.
      PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
        public Object run() throws Exception {
          try {
            // Calls the superclass runTest rather than this override, which avoids endless
            // recursion.
            MediatorTestCase.super.runTest();
          } catch (Throwable e) {
            if (e instanceof Exception) {
              throw (Exception) e; // catch throwable, rethrow exception 
            } else {
              throw new RuntimeException(e);
            }
          }
          return null;
        }

      };
      AccessControlContext context = SubjectUtil.createContext(sub);
      // Checked exceptions from the action come back wrapped in PrivilegedActionException, while
      // unchecked ones propagate directly.
      Subject.doAsPrivileged(sub, action, context);
    }
  }

  /**
   * Looks the service up on each call and does not store it in the server field.
   */
  public ManagementServer getManagementServer() {
    ServiceLocator locator = ServiceLocator.getInstance();
    return (ManagementServer) locator.lookup(
              "ManagementServer", true);
  }

  public RelationService getRelationService() {
    ServiceLocator locator = ServiceLocator.getInstance();
    return (RelationService) locator.lookup(
              "RelationService", true);
  }

  public ManagementServer getBSManagementServer() {
    ServiceLocator locator = ServiceLocator.getInstance();
    return (ManagementServer) locator.lookup("BSManagementServer", true);
  }

}
