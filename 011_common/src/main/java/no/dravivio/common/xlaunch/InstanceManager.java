package no.dravivio.common.xlaunch;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.rpc.AxxRpcException;
import no.dravivio.common.rpc.AxxRpcHandler;
import no.dravivio.common.rpc.XMLRPCServer;

import org.apache.xmlrpc.XmlRpcClient;

/**
 * The InstanceManager allows several separate application startup requests
 * to bring up the same application, waits the application to be ready
 * and then pass the one task at hand into the running application and discard
 * any future multiple calls to start the said application.
 * This is important to avoid several instances of the same application running at the same
 * time running on the same data.
 */
public class InstanceManager implements AxxRpcHandler, BaseService {
  /** The RPC server used to communicate to the plugin applications. */
  private XMLRPCServer myServer;

  /** The logging object. */
  private Logger log;

  /** The collection of applications that have been started by InstanceManager. */
  private Hashtable map = new Hashtable(10);

  /** Saved startup commands waiting for a response from the server. */
  private Hashtable pending = new Hashtable(10);

  /** The port to open for serving. */
  private int myPort;

  /** The default timeout used with the timeout mechanism. */
  public static final long DEFAULT_TIMEOUT = 5000;

  /** The timeout used with the timeout mechanism. */
  private long myTimeout = DEFAULT_TIMEOUT;

  /** We use only one instance of a plugin for application (as designed for now). */
  private Hashtable pluginProxies = new Hashtable(5);

  /** An instance of a thread that will check continuosly that all objects in the map collection are still running. */
  private Poller pollThread = new Poller(map, "PollThread");

  /** Let'em go... */
  public InstanceManager() {
    pollThread.start();
  }

  /**
   * Configure this instance of InstanceManager.
   * @param properties
   */
  public void init(Properties properties) {
    String s = properties.getProperty("InstanceManager.port");
    if (s != null) {
      myPort = Integer.parseInt(s);
    }
    s = properties.getProperty("InstanceManager.timeout");
    if (s != null) {
      myTimeout = Integer.parseInt(s);
    }
  }

  /**
   * Get the timeout period for a pending operation.
   * @return long The timeout period.
   */
  public final long getTimeout() {
    return myTimeout;
  }

  /**
   * Startup the instance trigger server.
   */
  public void startup() {
    log = Logger.getLogger(getClass());
    log.info("Starting server on port " + myPort);

    if (ApplicationRunner.getCurrentProfile().getName().equals("LCTClient")) return;
    myServer = new XMLRPCServer(myPort, myPort);
    myServer.addHandler("InstanceManager", this);
  }

  /**
   * Shutdown the instance trigger server.
   */
  public void shutdown() {
    pollThread.shutdown();
    if (myServer != null) myServer.shutdown();
  }

  /**
   * Is the instance trigger server ready?
   * @return <code>true</code> if the server is up, <code>false</code> otherwise
   */
  public boolean isReady() {
    return myServer != null && myServer.isRunning();
  }

  /**
   * Call the method.
   *
   * @param method The method to be called.
   * @param params Array of parameters for method.
   */
  public Object call(String method, Vector params) throws AxxRpcException {
    log.debug("Calling method " + method);
    if ("send".equals(method)) return doSend(params);
    else if ("register".equals(method)) return doRegister(params);
    else if ("deregister".equals(method)) return doDeregister(params);
    else if ("release".equals(method)) return doRelease(params);
    else if ("clear".equals(method)) {
      log.info("Clearing state...");
      Enumeration stalled = pending.keys();
      map.clear();
      while (stalled.hasMoreElements()) {
        String key = (String) stalled.nextElement();
        notifyPending(key);
      }
      pending.clear();
      return new Boolean(true);
    }
    else if ("getstate".equals(method)) {
      Hashtable retval = new Hashtable(2);
      if (map.isEmpty() == false) retval.put("map", map);
      if (pending.isEmpty() == false) {
        Vector pnd = new Vector();
        retval.put("pending", pnd);
        Enumeration e = pending.keys();
        while (e.hasMoreElements())
          pnd.addElement(e.nextElement());
      }
      return retval;
    }
    else if ("shutdown".equals(method)) {
      shutdown();
      return new Boolean(true);
    }
    else {
      throw new AxxRpcException(30,
                                "Method " + method + " is unknown to InstanceManager.");
    }
  }

  /**
   * The send method.
   * @param argVector Parameter for method.
   * @return Return a success/failure Hashtable.
   */
  protected Object doSend(Vector argVector) throws AxxRpcException {
    Hashtable retval = new Hashtable();
    try {
      Hashtable args = (Hashtable) argVector.elementAt(0);
      String appName = ArgumentParser.getApplicationName(args);
      XLaunchPluginProxy pluginProxy = (XLaunchPluginProxy) pluginProxies.get(appName);
      if (pluginProxy == null) {
        pluginProxy = XLaunchPluginFactory.getInstance().getProxy(appName);
        if (pluginProxy != null) pluginProxies.put(appName, pluginProxy);
      }
      if (pluginProxy == null) {
        throw new AxxRpcException(20,
                                  "Unknown module \"" + appName + "\"");
      }
      else {
              ArgumentParser argParser = pluginProxy.getArgumentParser();
              String key = argParser.getKey(args);
              String loc = (String) map.get(key);
              log.debug("Found location " + loc + " for key " + key);
              if (loc != null) {
                boolean ok = pluginProxy.execute(args, loc);
                log.debug("Sending arguments to Nordvik application returns " + ok);
                if (ok) {
                  retval.put("result", "sent");
                  retval.remove("parameter");
                } else {
                  retval.put("result", "failed");
                  retval.remove("parameter");
                }
                return retval;
              } else {
                Object o = pending.get(key);
                if (o == null) {
                  // Ask the plugin whether the application should be launched
                  boolean shouldLaunch = argParser.getShouldLaunch(args);
                  if (shouldLaunch) {
                     Thread pd = new Pending(this, argVector, myTimeout);
                                synchronized (pending) {
                                  o = pending.get(key);
                                  if (o == null) pending.put(key, pd);
                                }
                                if (o != null) return doSend(argVector);
                                pd.start();
                     String command = argParser.getCommandLineForLaunch(args);
                                retval.put("result", "launch");
                                retval.put("parameter", command);
                                return retval;
                  }
                  else {
                    retval.put("result", "nolaunch");
                    retval.put("parameter", "From external application");
                    return retval;
                  }
                } else {
                  log.debug("Application with key " + key + " is pending...  waiting....");
                  synchronized (o) {
                    while (!((Pending) o).cancelled) o.wait();
                    log.debug("Application with key " + key + " is no longer pending!");
                    return doSend(argVector);
                  }
                }
              }
      }
    } catch (ClassCastException ex) {
      paramMismatch("send");
    } catch (InterruptedException iex) {
      retval.put("result", "failed");
      retval.remove("parameter");
    }
  return retval;
  }

  /**
   * Add a module to the collection of running modules.
   * @param args Parameters to method
   * @return The success/failure indicator
   */
  protected Object doRegister(Vector args) throws AxxRpcException {
  try {
      String key = (String) args.elementAt(0);
      String location = (String) args.elementAt(1);
      log.info("doRegister: " + key + ", location=" + location);
      if (map.get(key) != null) {
        log.info("Already registered: " + key);
        return new Boolean(false);
      } else {
        map.put(key, location);
        notifyPending(key);
      }
    } catch (ClassCastException ex) {
      paramMismatch("register");
    }
    return new Boolean(true);
  }

  /**
   * Remove module from collection of running modules.
   * @param args Parameters to the method
   * @return The success/failure indicator
   */
  protected Object doDeregister(Vector args) throws AxxRpcException {
    Boolean retval = new Boolean(true);
    try {
      String key = (String) args.elementAt(0);
      log.info("doDeregister: " + key);
      Object removed = map.remove(key);
      if (removed == null) retval = new Boolean(false);
      notifyPending(key);
    }
    catch (ClassCastException ex) {
      paramMismatch("register");
    }
    return retval;
  }

  /**
   * The release method.
   * @param argVector Parameters to the method
   * @return The success/failure indicator
   */
  protected Object doRelease(Vector argVector) throws AxxRpcException {
    try {
      Hashtable args = (Hashtable) argVector.elementAt(0);
      String appName = ArgumentParser.getApplicationName(args);
      XLaunchPluginProxy pluginProxy = (XLaunchPluginProxy) pluginProxies.get(appName);
      if (pluginProxy == null) {
        pluginProxy = XLaunchPluginFactory.getInstance().getProxy(appName);
        if (pluginProxy != null) pluginProxies.put(appName, pluginProxy);
      }
      if (pluginProxy == null) {
        log.info("Nothing to release: " + appName);
        return new Boolean(false);
      } else {
        ArgumentParser argParser = pluginProxy.getArgumentParser();
        String key = argParser.getKey(args);
        log.info("doRelease: " + appName + ", key=" + key);
        synchronized (pending) {
          if (pending.get(key) == null) return new Boolean(false);
          notifyPending(key);
          return new Boolean(true);
        }
      }
    } catch (ClassCastException ex) {
      paramMismatch("release");
    }
    return new Boolean(true);
  }

  /**
   * Notify the pending obejct of the change.
   * @param key The module key
   */
  private void notifyPending(String key) {
    try {
      synchronized (pending) {
        Object o = pending.get(key);
        if (o instanceof Pending) {
          synchronized (o) {
            ((Pending) o).cancel();
            pending.remove(key);
            o.notifyAll();
          }
        }
      }
    }
    catch (Exception ex) {
      log.debug("Exception while notifying pending : " + ex.toString());
    }
  }

  /**
   * An internal exception throwing method.
   * @param method The name of the method parameter mismatch relates to.
   */
  private void paramMismatch(String method) throws AxxRpcException {
    throw new AxxRpcException(100,
                              "Parameter mismatch in \"" + method + "\"");
  }

  /**
   * The Poller class will check the state of a polling mechanism for the InstanceManager.
   */
  class Poller extends Thread {
    private Hashtable map;
    private boolean keepGoing = false;

    /**
     * Create the Poller class.
     * @param m The Hashtable of active resources
     */
    Poller(Hashtable m, String name) {
      super(name);
      map = m;
      keepGoing = true;
    }

    /**
     * Start pollin'.
     */
    public void run() {
      while (keepGoing) {
        try {
          Thread.sleep(1000);
        }
        catch (Exception ex) {
        }
        Enumeration e = map.keys();
        while (e.hasMoreElements()) {
          Object o = e.nextElement();
          String loc = (String) map.get(o);
          if (!pingLocation(loc)) {
            map.remove(o);
          }
        }
      }
    }

    /**
     * Let'em die in peace...
     */
    public void shutdown() {
      keepGoing = false;
    }

    /**
     * Signal to the application in reference-
     * @param loc String The application refererence
     * @return boolean true if it is alive, false otherwise
     */
    private boolean pingLocation(String loc) {
      try {
        XmlRpcClient client = new XmlRpcClient(loc);
        Object o = client.execute("ping", new Vector(1));
        if (!(o instanceof Boolean)) return false;
        return ((Boolean) o).booleanValue();
      }
      catch (Throwable ex) {
      }
      return false;
    }
  }

  /**
   * The Pending class is an internal helper class for InstanceManager
   * to deal with a timed waiting period for asynchronous requests to applications.
   */
  class Pending extends Thread {
    private InstanceManager instanceMgr;
    private long timeout;
    private Vector arguments;
    private volatile boolean cancelled = false;

    /**
     * Create a Pending instance.
     * @param manager
     * @param args
     * @param timeoutValue
     */
    Pending(InstanceManager manager, Vector args, long timeoutValue) {
      super("Pending for " + timeoutValue + " us");
      instanceMgr = manager;
      arguments = args;
      timeout = timeoutValue;
    }

    /**
     * Start the timing and take action when time is passed.
     */
    public void run() {
      long startTime = System.currentTimeMillis();

      while (startTime + timeout > System.currentTimeMillis()) {
        try {
          Thread.sleep(timeout - (startTime - System.currentTimeMillis()));
        }
        catch (Exception ex) {
        }
      }
      if (cancelled) return;

      try {
        instanceMgr.doRelease(arguments);
      } // Swallow
      catch (Throwable ex) {
      }
    }

    /**
     * Cancel the pending.
     */
    public void cancel() {
      cancelled = true;
    }
  }
}
