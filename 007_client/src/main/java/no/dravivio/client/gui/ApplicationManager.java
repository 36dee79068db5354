/*
 * Keeps one shared registry of running desktop application windows and of the application contexts
 * behind them. create() makes the single instance and loads the context plugins on the global
 * thread pool, and getInstance() blocks until that load has handed over its container.
 * runApplication and runDesktopApplication resolve a base context, create a fresh context of the
 * same class, draw a unique window id from appIds, build the window and register it with
 * addApplication. removeApplication reverses that registration, releases any license and frees the
 * id for reuse. The apps, appContexts and appIds maps are plain HashMaps, and none of their
 * accesses is synchronized.
 */
package no.dravivio.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.action.Run;
import no.dravivio.common.ContextStore;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;
import no.dravivio.common.PluginContainer;
import no.dravivio.common.PluginManager;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.lm.LicenseUtil;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;

public class ApplicationManager implements ICleanUp, IContextProvider
{
    private static final String LOGVIEWER="LogViewer";
    public static Logger log = Logger.getLogger(ApplicationManager.class);
    /**
     * Set by the first create() and cleared by cleanUp(); getInstance() returns null until
     * create() has run.
     */
    private static ApplicationManager instance = null;

    /**
     * Cache of initialized base contexts, filled by getApplicationContext and keyed by each
     * context's own name.
     */
    private HashMap appContexts = new HashMap(); //Map<applicationName,applicationcontext>
    private PluginContainer contextContainer;
    /**
     * Registered windows keyed by their unique id, as set by addApplication.
     */
    private HashMap apps = new HashMap(); //Map<applicationName,desktopwindow>
    /**
     * Keyed by the base instance id, each entry lists the unique ids currently handed out for that
     * base; getFirstAvailableUniqueId adds to it and removeApplication takes ids out.
     */
    private HashMap appIds = new HashMap(); //Map<applicationName,list<applicationid>>
    private ContextStore context = new ContextStore();
    /**
     * Guards the handoff of contextContainer from the background load to threads waiting in
     * getInstance().
     */
    private Object initializerMonitor = new Object();

    private ApplicationManager()
    {
    }

    /**
     * Only the first call has any effect. The instance is published before its contextContainer
     * exists, so getInstance() callers wait until initTask has run.
     */
    public static void create()
    {
        if(instance == null)
        {
            instance = new ApplicationManager();

            // Load the application contexts in the background; getInstance() waits for this
            AxxThreadPool globalThreadPool = AxxThreadPoolFactory.get("GlobalThreadPool");
            Runnable initTask = new Runnable(){
                public void run(){
                    // The container is built from the plugins matching the class name pattern, on
                    // a pool thread rather than the caller's.
                    PluginContainer contextContainer =
                        PluginManager.getInstance().getPluginContainer("applications",
                                                                       ApplicationContext.class.getName(),
                                                                       ApplicationManager.class.getName(),
                                                                       "no.dravivio.client.appl.*ApplicationContext"); // restrict search to the application package
                    // The assignment and notifyAll happen under the same monitor getInstance()
                    // waits on, so a thread that saw a null container is woken only after the
                    // value is set.
                    synchronized(instance.initializerMonitor)
                    {
                        instance.contextContainer = contextContainer;
                        instance.initializerMonitor.notifyAll();
                    }
                }
            };

            globalThreadPool.invokeLater(initTask);
        }
    }

    /**
     * Returns the base id itself while it is free, otherwise the base with the lowest free numeric
     * suffix. With "Editor" still registered, the next call returns "Editor1" and the one after
     * returns "Editor2". If "Editor" is later removed while "Editor1" stays, the next call returns
     * "Editor" again.
     */
    public String getFirstAvailableUniqueId(String instanceId)
    {
        String unique = null;
        Object found = appIds.get(instanceId);
        if(found == null)
        {
            ArrayList ids = new ArrayList();
            ids.add(instanceId);
            appIds.put(instanceId,ids);
            return instanceId;
        }
        else
        {
            ArrayList existing = (ArrayList)found;
            if(existing.contains(instanceId))
            {
                // Suffixes start at 1 and count up until one is not in the list.
                int count = 1;
                while(true)
                {
                    unique = instanceId + count;
                    if(existing.contains(unique))
                    {
                        count++;
                        continue;
                    }
                    break;
                }
                existing.add(unique);
                return unique;
            }
            else
            {
                existing.add(instanceId);
                return instanceId;
            }
        }
    }

    /**
     * Makes a new instance of the base context's class through its no-argument constructor, so no
     * state is carried over from the base. On failure it logs the error and returns null.
     */
    private ApplicationContext getClone(ApplicationContext base)
    {
        ApplicationContext ac = null;
            try
            {
                ac = (ApplicationContext)base.getClass().newInstance();
            }
            catch (Exception e)
            {
                log.error("Could not create new instance of application context",e);
                return null;
            }
        return ac;
    }

    /**
     * Variant that always docks the frame, under the given parent or under the desktop if none is
     * given. Title, titled and visible flags come from desktopSettings. Unlike runApplication, it
     * neither checks a license nor reuses a single-view window.
     */
    public DesktopWindow runDesktopApplication(DesktopWindow parent, String applicationId,
                                               String instanceId, Env params, Env desktopSettings)
    {
        DesktopWindow dw = null;
        ApplicationContext baseContext = getApplicationContext(applicationId);
        if (baseContext == null)
        {
            log.error("Application does not exist: " + applicationId);
            return null;
        }
        ApplicationContext ac = getClone(baseContext);
        // An empty or missing instance id falls back to the application id, so the unique-id
        // allocation always has a base.
        if ((instanceId == null) || (instanceId.length() == 0))
        {
            instanceId = applicationId;
        }
        String uniqueId;
        uniqueId = getFirstAvailableUniqueId(instanceId);
        ac.setName(uniqueId);

        if(ApplicationManager.log.isDebugEnabled())
            ApplicationManager.log.debug("Running :" + applicationId + " as " + uniqueId);

        // The context is initialized and registered with CommandManager before its window is
        // created.
        ac.initialize();
        CommandManager.getInstance().add(ac);
        if (ac != null)
            try
            {
                // If the context reports its application as already created, its existing window
                // is reused instead of building a new one.
                if (!ac.isApplicationCreated())
                {
                    dw = ac.instantiateApplication();
                    dw.setBaseAppId(instanceId);
                    dw.setTitled(desktopSettings.getBoolean("titled"));
                    dw.setFrameType("docked");
                    dw.setId(uniqueId);
                    // Registration keys on getId(), so setId must come before addApplication.
                    addApplication(dw);

                    dw.setDesktopParent(parent!=null?parent:Desktop.getInstance());
                    dw.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
                    dw.initUI();

                    // Any failure while renaming the toolbar is ignored, so a window without a
                    // "Standard Buttons" toolbar still starts.
                    try {
                        // name the standard toolbar after the window title
                        Toolbar tb = dw.getToolbarContainer().getToolbar("Standard Buttons");
                        if(tb != null)
                            tb.setName(dw.getTitle());
                    } catch(Throwable t){}

                    if(dw instanceof IEnvParam)
                    {
                        // Windows that take parameters always receive a non-null Env.
                        if(params==null)
                            params = new Env();
                        ((IEnvParam)dw).setParams(params);
                    }
                }
                else
                {
                    dw = ac.getDesktopWindow();
                }
                String title = desktopSettings.getString("title");
                if(title!=null)
                    dw.setTitle(title);
                // The window is shown unless desktopSettings sets "visible" to false.
                dw.setVisible(desktopSettings.getBoolean("visible",true));
            }
            catch (Throwable t)
            {
                // The window is unregistered if it was already created, which also returns its
                // unique id to appIds.
                String msg = getErrorMsg(applicationId, t);
                ApplicationManager.log.error(msg, t);
                Desktop.getInstance().showErrorDialog(msg);
                if(dw != null)
                    removeApplication(dw);
            }
        else
        {
            ApplicationManager.log.error("No application context named " + applicationId);
        }
        return dw;
    }

    private String getErrorMsg(String id, Throwable t)
    {
        return "Unable to start application " + id +":";
    }

    /**
     * Acquires the license first. When params.views is 1, it reuses a running window with the same
     * single id and application class. Otherwise it creates a new context instance and window, as
     * in runDesktopApplication. Null params are replaced with defaults.
     */
    public DesktopWindow runApplication(String applicationId, String instanceId, Run.RunParam params)
    {
        if(params==null)
            params = new Run.RunParam();

        DesktopWindow dw = null;
        ApplicationContext ac = null;
        ApplicationContext baseContext = getApplicationContext(applicationId);
        if (baseContext == null)
        {
            ApplicationManager.log.error("Application does not exist: " + applicationId);
            return null;
        }
        
        // Only contexts with a license key are checked. If the license cannot be acquired, an
        // error dialog is shown and null is returned before anything is created.
        String licenseKey = baseContext.getLicenseKey();
		if(licenseKey!=null && !LicenseUtil.acquireLicense(licenseKey, SubjectUtil.getSubject()))
		{
			String msg = "Unable to get license for " + applicationId +
					"\nPlease close one of the other instances of "+applicationId;
			JOptionPane.showMessageDialog(null, msg, applicationId +" error", JOptionPane.ERROR_MESSAGE);
			return null;
		}

        if ((instanceId == null) || (instanceId.length() == 0))
        {
            instanceId = applicationId;
        }
        
        // The single id defaults to the instance id and is written back into params, so
        // initApplication stores the same value on the window.
        String singleId = params.singleId.value();
        if(singleId==null)
		{
            singleId = instanceId;
            params.singleId.setValue(singleId);
        }
        if (params.views.value()== 1)
		{
            dw = getSingleApplication(singleId,baseContext.getApplicationClass());
        }
        if (dw == null)
		{
            ac = getClone(baseContext);
            String uniqueId = getFirstAvailableUniqueId(instanceId);
            if(ApplicationManager.log.isDebugEnabled())
                ApplicationManager.log.debug("Running :" + applicationId + " as " + uniqueId);
            ac.setName(uniqueId);
            ac.initialize();

            CommandManager.getInstance().add(ac);
            if (ac != null)
                try
                {
                    if (!ac.isApplicationCreated())
                    {
							dw = ac.instantiateApplication();
                            dw.setBaseAppId(instanceId);
                            // Mode 0 means docked under the desktop. Other modes leave the window
                            // unparented, use the mode label as frame type and load their
                            // configuration after initUI.
                            boolean isDocked = params.mode.value()==0;
                            dw.setTitled(params.titled.value()==1);
                            String mode = params.mode.getLabel();
                            dw.setFrameType(mode);
                            dw.setId(uniqueId);

                            addApplication(dw);

                            if(isDocked)
                                dw.setDesktopParent(Desktop.getInstance());

                            dw.initUI(); // initialize frame
                            // Dialogs of the context are parented to the window's content pane.
                            ac.setDialogParent(dw.getContentPane());

                            // If the window was closed while initUI ran, null is returned and the
                            // window is never made visible.
                            if(dw.windowClosingCalled) // Application has already been closed
                                return null;

                            if(!isDocked)
                                dw.initConfig();

                            initApplication(dw,params);
                    }
                    else
                    {
                        dw = ac.getDesktopWindow();
                    }
                    dw.setVisible(true);
                    return dw;
                }
                catch (Throwable t)
                {
					String msg = getErrorMsg(applicationId, t);
                    ApplicationManager.log.error(msg, t);
                    Desktop.getInstance().showExceptionDialog(msg, t);
                    if(dw != null)
                        removeApplication(dw);
                }
            else
            {
                ApplicationManager.log.error("No application context named " + applicationId);
            }
        }
        else // Application already running
        {
            initApplication(dw,params);
            dw.requestFocus(null);
            dw.setVisible(true);
        }

        return dw;
    }

	/**
	 * Does nothing for null params. An onClose value of 0 disposes on close, 1 hides on close, and
	 * any other value leaves the close operation unchanged.
	 */
	private void initApplication(DesktopWindow dw, Run.RunParam params)
	{
		if(params != null)
		{
			String title = params.title.value();
			if(title!=null)
				dw.setTitle(title);

			// The single id is stored only for single-view runs, and that stored value is what
			// getSingleApplication matches on.
			if(params.views.value()== 1)
				dw.setSingleId(params.singleId.value());

			if(dw instanceof IEnvParam)
				((IEnvParam)dw).setParams(params.getEnv());

			switch(params.onClose.value())
			{
				case 0:
					dw.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
					break;
				case 1:
					dw.setDefaultCloseOperation(DesktopWindow.HIDE_ON_CLOSE);
					break;
			}
		}
	}

    /**
     * Scans apps linearly and returns the first window, in map order, whose class is the requested
     * class or a superclass of it and whose single id equals singleId. singleId must not be null,
     * because equals is called on it. A class that is not a DesktopWindow is logged and yields
     * null.
     */
    public DesktopWindow getSingleApplication(String singleId, Class desktopWindowClass)
    {
        if(DesktopWindow.class.isAssignableFrom(desktopWindowClass))
        {
            Iterator i = apps.values().iterator();
            while (i.hasNext())
            {
                DesktopWindow dw = (DesktopWindow)i.next();
                if(dw.getClass().isAssignableFrom(desktopWindowClass))
                {
                    if(singleId.equals(dw.getSingleId()))
						return dw;
                }
            }
        }
        else
        {
            ApplicationManager.log.error("Parameter class is not a subclass of DesktopWindow!");
        }
        return null;
    }

    /**
     * Returns null without waiting if create() was never called. Otherwise it blocks until the
     * background load has set contextContainer. An interrupt is swallowed and ends the wait.
     */
    public static ApplicationManager getInstance()
    {
        if(instance!=null)
        {
            synchronized(instance.initializerMonitor)
            {
                if(instance.contextContainer==null)
                {
                    try
					{
                        instance.initializerMonitor.wait();
                    }
					catch (InterruptedException e){}
                }
            }
        }
        return instance;
    }

    /**
     * Drops the singleton, so a later create() builds a new instance and reloads the contexts.
     */
    public void cleanUp()
    {
        instance = null;
    }

    /**
     * Lookup order is: a running window registered under applicationId, then the cache, then the
     * plugin container. A context from the container is initialized and then cached even if
     * initialization throws. It is cached under ac.getName(), so later cache hits depend on that
     * name matching applicationId.
     */
    public ApplicationContext getApplicationContext(String applicationId)
    {
        ApplicationContext ac = null;

        // check if application is already running, get application context from there.
        DesktopWindow dw = (DesktopWindow)apps.get(applicationId);
        if(dw!=null)
            return dw.getApplicationContext();

        Object cached = appContexts.get(applicationId);
        if(cached==null)
		{
            // contextContainer is only set once the background load has finished, which is why
            // callers go through getInstance().
            cached = contextContainer.getPlugin(applicationId);
            if(cached!=null)
            {
                ac = (ApplicationContext)cached;

                try
                {
                    ac.initialize();
                }
                catch(Exception e)
                {
                    ApplicationManager.log.error("ApplicationContext initialization failed!",e);
                }
                appContexts.put(ac.getName(), ac);
            }
        }
        else
        {
            ac = (ApplicationContext)cached;
        }
        return ac;
    }

    /**
     * Returns the live map rather than a copy, so callers see later changes and can alter the
     * registry.
     */
    public Map getApplications()
    {
        return apps;
    }

    public DesktopWindow getApplication(String id)
    {
        DesktopWindow dw = null;
        dw = (DesktopWindow)apps.get(id);
        return dw;
    }

    /**
     * Returns the first registered window, in map order, whose class is the given class or a
     * superclass of it.
     */
    public DesktopWindow getApplication(Class desktopWindowClass)
    {
        if(DesktopWindow.class.isAssignableFrom(desktopWindowClass))
        {
            Iterator i = apps.values().iterator();
            while (i.hasNext())
            {
                DesktopWindow dw = (DesktopWindow)i.next();
                if(dw.getClass().isAssignableFrom(desktopWindowClass))
                    return dw;
            }
        }
        else
        {
            ApplicationManager.log.error("Parameter class is not a subclass of DesktopWindow!");
        }
        return null;
    }

    /**
     * The window's id must already be set. A second window with the same id replaces the first in
     * both apps and the context store.
     */
    public void addApplication(DesktopWindow dw)
    {
        apps.put(dw.getId(), dw);
        context.addContext(dw.getId(), dw);
    }

    /**
     * Reverses addApplication and the setup done in runApplication. It releases the context's
     * license, removes the context from the cache and from CommandManager, and removes the window
     * id from its base id's list so getFirstAvailableUniqueId can hand it out again.
     */
    public void removeApplication(DesktopWindow dw)
	{
        apps.remove(dw.getId());
        context.removeContext(dw.getId());
        ApplicationContext ac = dw.getApplicationContext();

		if(ac!=null)
		{
			String licenseKey = ac.getLicenseKey();
			if(licenseKey!=null)
				LicenseUtil.releaseLicense(licenseKey, SubjectUtil.getSubject());
		}

        if(ac!=null)
        {
            // A running context is named with its unique id, so this removes the cache entry under
            // that id.
            appContexts.remove(ac.getName());
            CommandManager.getInstance().remove(ac);
        }
        String baseId = dw.getBaseAppId();
       	Object baseIds = appIds.get(baseId);
        if(baseIds != null)
        {
        	ArrayList uniqueIds = (ArrayList)baseIds;
            uniqueIds.remove(dw.getId());
        }
    }

    public ContextStore getContext()
    {
        return context;
    }

    public void addContext(String id,IContextProvider provider)
    {
        context.addContext(id, provider);
    }

    public String getContext(String id)
    {
        return context.getContext(id);
    }

    /**
     * Disposes all running applications.
     */
    public void disposeAll()
    {
        // Iterates over a copy, so changes made to apps while windows are disposed do not disturb
        // the loop.
        ArrayList appList = new ArrayList(apps.values());
        Iterator i = appList.iterator();
        while (i.hasNext())
        {
            DesktopWindow dw = (DesktopWindow)i.next();
            String id = dw.getId();
            dw.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
            // Each dispose runs in its own try, so one failing window does not stop the rest.
            try
            {
                dw.dispose();
            }
            catch(Throwable ex)
            {
                ApplicationManager.log.error("Disposing failed for application: "+id,ex);
            }
        }
    }

    /**
     * Calls windowClosing on every running application not already closing.
     */
    public void windowClosingOnAll()
    {
    	// Copy to a new list to avoid concurrent modification exception
        ArrayList appList = new ArrayList(apps.values());
        Iterator i = appList.iterator();
        while (i.hasNext())
        {
            DesktopWindow dw = (DesktopWindow)i.next();
            String id = dw.getId();
            try
            {
                // The flag is set before windowClosing() runs, so a window is closed only once.
                // runApplication checks the same flag after initUI.
                if (!dw.windowClosingCalled)
                {
                    dw.windowClosingCalled = true;
                    dw.windowClosing();
                }
            }
            catch(Throwable ex)
            {
                ApplicationManager.log.error("Window closing failed for application: "+id,ex);
            }
        }
    }
}
