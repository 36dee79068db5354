/*
 * Shared base for client startups. startup must run first, since it stores the configuration and
 * the desktop id that later steps build keys and file names from. A subclass then calls the
 * helpers in order: initServices starts the service layer, initSystemRoot finds the root managed
 * object and publishes it in Env, and startDesktop opens the desktop, which also stops the logon
 * dialog from exiting the program on close. It also offers RMI binding of a Focus object with a
 * matching unbind at desktop cleanup, a reversible password scramble and a dotted IP format check.
 */
package no.dravivio.client.startup;

import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.IStartup;
import no.dravivio.client.gui.InfoDialog;
import no.dravivio.client.gui.LogonDialog;
import no.dravivio.client.gui.SplashScreen;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.msg.AxxException;
import no.dravivio.craftfe.Focus;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

/**
 * Base Startup to initiate and start an application.
 */
public abstract class BaseStartup implements IStartup
{
  Category      log;
  LogonDialog   logonDialog;
  Env           config;
  MOID          rootMoid;
  String        desktopId;

  public BaseStartup()
  {
    // The log category is the simple class name, so AXXTMN logs under "AXXTMN".
    String cn = getClass().getName();
    cn = cn.substring(cn.lastIndexOf('.') + 1);
    log = Category.getInstance(cn);
  }

  /**
   * Static, so all instances share one exposed object, and each registerRMI call replaces it.
   */
  private static Focus exposed = null; // TODO: move up if to be shared among all users

  /**
   * Starts up the System
   */
  public void startup(Env config)
  {
    this.desktopId = config.getString("ID");
    this.config = config;
  }

  protected void startDesktop(final String desktopId)
  {
    // Start main application
    Desktop desktop = (Desktop) ApplicationManager.getInstance().runApplication("Desktop", "Desktop", null);
    desktop.setDefaultCloseOperation(DesktopWindow.EXIT_ON_CLOSE);
    SplashScreen.setComponent(desktop);

    // Set parent component for system dialogs
    ApplicationContext sysAC = ApplicationManager.getInstance().getApplicationContext("System");
    sysAC.setDialogParent(desktop.getContentPane());

    // Let the logon dialog be disposed on close
    if (logonDialog!=null)
    {
      // AXXTMN sets the logon dialog to exit on close. Once the desktop is up, closing the dialog
      // only disposes it.
      logonDialog.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
    }

    // Display README
    InfoDialog.show("Readme", ClientUtil.startupId + "_README.TXT", true, desktop);
  }

  /**
   * Register an instance of the "exposed" focus implementation
   * as a RMI server object so that it can be contacted remotely.
   * @param provider The RMI server location used as prefix of the name.
   * @param ip The IP address of the remote system.
   * @return The RMI name the object was bound to: provider + "craft:" + ip.
   */
  protected String registerRMI(String provider, String ip)
  {
    String name = provider + "craft:" + ip;
    try
    {
      exposed = new FocusImpl();
      try
      {
        // If the name is already taken, rebind replaces the old binding. A malformed name is only
        // logged, and the name is returned whether or not binding worked.
        Naming.bind(name, exposed);
      } catch (AlreadyBoundException e)
      {
        try
        {
          Naming.rebind(name, exposed);
        } catch (MalformedURLException murle)
        {
          log.warn("malformed URL in registerRMI");
        }
      } catch (MalformedURLException e)
      {
        log.warn("malformed URL in registerRMI");
      }
      if (log.isDebugEnabled())
      {
        log.debug("success: bound " + name);
      }
    }
    catch(RemoteException re)
    {
      log.error("registerRMI: remote exception", re);
    }
    return name;
  }

  /**
   * Registers a clean-up on the desktop that unbinds the RMI server
   * {@code name} with Naming.unbind.
   * @param rminame The RMI name to unbind. Has to be the same as that
   * returned by registerRMI.
   */
  protected void cleanupRMI(String rminame)
  {
    // Copied to a final local so the anonymous cleaner can capture it.
    final String name = rminame;

    // Make this instance anonymous ICleanUp and add it
    ICleanUp cleaner = new ICleanUp()
    {
      public void cleanUp()
      {
        try
        {
          Naming.unbind(name);
          if (log.isDebugEnabled())
          {
            log.debug("success: unbound: " + name);
          }
        }
        catch (java.rmi.RemoteException e)
        {
          log.warn("registerRMI: unable to unbind: " + name, e);
        }
        catch (java.net.MalformedURLException e)
        {
          log.warn("malformed URL in registerRMI: " + name);
        }
        catch (java.rmi.NotBoundException e)
        {
          log.warn("registerRMI: not bound: " + name, e);
        }
      }
    };
    // The unbind runs with the desktop's other clean-ups, and every failure there is only logged.
    Desktop.getInstance().addCleanUp(cleaner);
  }

  protected void initSystemName(String name, String version)
  {
    Env.getInstance().set("SYSTEM.NAME", name);
    Env.getInstance().set(desktopId + ".NAME", name);
    Env.getInstance().set(desktopId + ".VERSION", version);
  }

  public void shutdown()
  {
    // The dialog is disposed only if it is still showing; the process exits in either case.
    if (logonDialog != null && logonDialog.isVisible())
    {
      logonDialog.dispose();
    }
    System.exit(0);
  }


  public String transmute(String string, boolean from)
  {
    // Decoding drops the "!#" prefix, reverses the rest and lowers each char by its position
    // counted from the end, the last char being 1. Strings without the prefix, and null, come back
    // unchanged.
    if (from)
    {
      if ((string != null) && (string.startsWith("!#")))
      {
        string = string.substring(2);
        StringBuffer dec = new StringBuffer();
        int len = string.length();
        for (int i = len - 1; i >= 0; i--) dec.append((char) (string.charAt(i) - (len - i)));
        string = dec.toString();
      }
    }
    else
    {
      // Encoding writes the chars in reverse order after a "!#" prefix, each raised by its
      // original position plus one; string must not be null. For example, "ab" gives "!#db", and
      // decoding "!#db" gives "ab" again.
      StringBuffer enc = new StringBuffer("!#");
      for (int i = string.length() - 1; i >= 0; i--) enc.append((char) (string.charAt(i) + i + 1));
      string = enc.toString();
    }

    return string;
  }


  protected void initServices(String user, String password) throws Exception
  {
    try
    {
      ServiceStarter serviceStarter = ServiceStarter.getInstance();
      serviceStarter.init(null);
      serviceStarter.startup();
      serviceStarter.waitUntilReady();
    }
    catch (Exception ex)
    {
      log.error("Unable to create session", ex);
      // Logged and rethrown, so the caller's logon fails with the original exception.
      throw ex;
    }
  }

  public void initSystemRoot(String rootClass) throws Exception
  {
    // A MOID with only the class name acts as a query template. The first match becomes the root;
    // no match throws AxxException and leaves rootMoid null.
    rootMoid = new MOID(rootClass, null, (RID) null);
    // Needs the management utility created first, as AXXTMN does by calling MgtUtil.create before
    // this method.
    MOIDList list = MgtUtil.getInstance().getMgtService().queryMBeans(rootMoid);
    if (list != null && list.size() > 0)
    {
      rootMoid = (MOID) list.get(0);
    }
    else
    {
      rootMoid = null;
      throw new AxxException("Unable to find system root: " + rootClass);
    }

    if (log.isDebugEnabled())
    {
      log.debug("Using root object: " + rootMoid);
    }

    Env.getInstance().set("TREE.ROOT", rootMoid);
    if (log.isDebugEnabled())
    {
      log.debug(desktopId + " will use root: " + rootMoid);
    }

    // The root is also stored under TREE. plus its simple class name and under TREE. plus the
    // system name. For a root of class no.dravivio.im.AXXTMN with SYSTEM.NAME AXXTMN, both keys
    // are TREE.AXXTMN.
    String cName = rootMoid.getClassname();
    int p = cName.lastIndexOf('.');
    cName = cName.substring(p + 1);
    Env.getInstance().set("TREE." + cName, rootMoid);

    String systemName = Env.getInstance().getString("SYSTEM.NAME");
    Env.getInstance().set("TREE." + systemName, rootMoid);
  }

  public static boolean isValidIP(String ip)
  {
    if (ip != null)
    {
      // Leading, trailing or doubled dots fail here, because StringTokenizer would silently skip
      // the empty parts.
      if (ip.startsWith(".") || ip.endsWith(".") || ip.indexOf("..") >= 0) return false;
      StringTokenizer st = new StringTokenizer(ip, ".");
      int cnt = 0;
      while (st.hasMoreTokens())
      {
        String s = st.nextToken();
        if (s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++)
        {
          if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
        }
        cnt++;
      }

      // Valid only with exactly four all-digit parts; the size of each number is not checked.
      if (cnt == 4) return true;
    }

    return false;
  }
}
