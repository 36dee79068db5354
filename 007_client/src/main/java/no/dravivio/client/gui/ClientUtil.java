/*
 * Static helpers that start, shut down and steer the client desktop. preInit loads the startup
 * Env, applies look and feel and fonts, creates the singletons (MessageService, CommandManager,
 * ResourceService, PluginManager, ApplicationManager, TableManager), parses the .moc.xml
 * configuration and registers the named context providers. The navigation helpers further down
 * reach those singletons through getInstance, so they depend on preInit having run first. exit
 * runs clientCleanups, then stops services on a separate thread and either calls the registered
 * shutdown hook or ends the process after a delay. Shared static state is the resource and config
 * roots, startupId, the cached arguments, the shutdown hook and the LCT cleanup.
 */
package no.dravivio.client.gui;

import java.awt.Font;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.configuration.builderplugins.MocBuilder;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.util.MOIDContext;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.SysMgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.PluginContainer;
import no.dravivio.common.PluginManager;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.build.BuildIdWrapper;
import no.dravivio.common.build.Release;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.resource.TemplateResource;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.IContextAndViewPlugin;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;

public class ClientUtil {
    /**
     * Look-and-feel precedence in preInit is this system property first, then the current
     * profile's property of the same name, then the platform look and feel.
     */
    private static final String PROP_LNF = "exa.gui.look_and_feel";

    /**
     * Both roots are relative to the working directory. configRoot is computed once at class
     * initialisation from resRoot's initial value, so assigning resRoot later does not move
     * configRoot.
     */
    public static String resRoot = "../res/";
    public static String configRoot = resRoot + "config/";
    /**
     * Id of the desktop being started; preInit loads the Env of this id.
     */
    public static String startupId;
    /**
     * Filled lazily by getArguments and stays null until its first call.
     */
    private static Env arguments;

    /**
     * Set through setLCTCleanUp; exit's delayed thread calls it instead of System.exit when it is
     * not null.
     */
    private static ICleanUp lctCleanUp = null;

    /**
     * Every Font-valued entry in the UIManager defaults is replaced and other entries are left
     * untouched. It must run after setLookAndFeel, because installing a look and feel brings in
     * its own defaults.
     */
    public static void setDefaultFont(Font ft) {
        UIDefaults uid = UIManager.getDefaults();
        FontUIResource fuir = new FontUIResource(ft);
        Enumeration e = uid.keys();
        while (e.hasMoreElements()) {
            // Each key is looked up and written back as it is, whatever its type.
            Object strKey = e.nextElement();
            Object obj = uid.get(strKey);

            // FontUIResource is a subclass of Font, so it has to be tested first. Those entries
            // keep a UIResource wrapper, while plain Font entries get ft itself.
            if (obj instanceof FontUIResource) {
                uid.put(strKey, fuir);
            } else if (obj instanceof Font) {
                uid.put(strKey, ft);
            }
        }
    }

    public static void preInit() {
        // check that resource-dir exist
        File f = new File(resRoot);
        // A missing resource directory only prints a warning; startup continues.
        if (!ResourceRepository.getInstance().exists(f)) {
            System.err.println("Warning! Resource directory not found. Possible running path error!");
        }

        Env env = Env.getInstance();

        // With a null startupId no desktop-specific Env is loaded, so the env defaults below
        // apply.
        if (ClientUtil.startupId != null) {
            env.loadAll(configRoot + ClientUtil.startupId);
        }

        String laf = System.getProperty(PROP_LNF);
        if (null == laf) {
            laf = ApplicationRunner.getCurrentProfile().getProperty(PROP_LNF, UIManager.getSystemLookAndFeelClassName());
        }

        // The value "inherit" skips both the look and feel and the font change, keeping whatever
        // is already installed.
        if (!laf.equals("inherit")) {
            try {
                UIManager.setLookAndFeel(laf);
            } catch (Exception e) {
                System.err.println("Unable to set LnF:'" + laf + "'");
            }

            // The font comes from gui.font.name and gui.font.size, defaulting to plain Arial 10.
            // It is read after env.loadAll, so the startup configuration can override it.
            setDefaultFont(new Font(env.getString("gui.font.name", "Arial"),
                    Font.PLAIN, env.getInt("gui.font.size", 10)));
        }

        // set some default environment variables
        Locale locale = TranslationManager.getInstance().getLocale();
        // A locale with an empty language falls back to English, so locale_name is never set
        // empty.
        if (locale.getLanguage().equals("")) {
            locale = Locale.ENGLISH;
        }
        env.set("locale_name", locale.getLanguage());
        env.set("locale", locale);


        // create singleton's
        MessageService.create();
        CommandManager.create();
        ResourceService.create();

        // add resource context's for loading images and templates
        ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
        ResourceService.getInstance().addResource("RepositoryObject", new TemplateResource());

        PluginManager.create();

        ConfigurationReader cfgReader = new ConfigurationReader(new MocBuilder());
        cfgReader.parseAll(configRoot, ".moc.xml", true);

        MessageService.getInstance().addListener(new MgtCallback());

        ApplicationManager.create();
        TableManager.create();

        // add some special contexts exposed by Client
        ApplicationManager am = ApplicationManager.getInstance();
        // Each context answers getContext(id) under its registered name. The three inner providers
        // return an empty string for ids they do not know.
        am.addContext("build", new BuildContext());
        am.addContext("release", new ReleaseContext());
        am.addContext("system", new SystemContext());
        am.addContext("property", new PropertiesContext());
        am.addContext("env", Env.getInstance());

        // create a server context
        if (!MgtUtil.isCraft()) {
            // The server context is added only when not running as craft; it wraps a fixed
            // system-management MOID.
            MOID sysMgt = MOID.createMOID("MOID[no.dravivio.coreim.sysmgt.TMNSystem,SystemManagement,DBResource]");
            am.addContext("server", new MOIDContext(sysMgt));
        }

        // create a settings context, if any settings exist

        Env settings = new Env(configRoot + "Settings.xml", false);
        // The settings context is registered only when the file yields a settings Env; a null
        // result simply leaves it out.
        settings = settings.getEnv("settings");

        if (settings != null) {
            am.addContext("settings", settings);
        }

        // set some context variables
        env.set("user.home", System.getProperty("user.home").replace('\\', '/'));
        // Backslashes become forward slashes so paths look the same on every platform, e.g.
        // working directory C:\client\bin gives "C:/client/bin/." because of the trailing ".".
        env.set("root", new File(".").getAbsolutePath().replace('\\', '/'));
        env.set("resroot", resRoot);
        env.set("configroot", configRoot);
    }

    /**
     * Each singleton is checked for null, so cleanup works even when preInit did not create all of
     * them. ResourceService is flushed rather than cleaned up.
     */
    public static ICleanUp clientCleanups = new ICleanUp() {
        public void cleanUp() {
            if (MessageService.getInstance() != null) {
                MessageService.getInstance().cleanUp();
            }
            if (ApplicationManager.getInstance() != null) {
                ApplicationManager.getInstance().cleanUp();
            }
            if (TableManager.getInstance() != null) {
                TableManager.getInstance().cleanUp();
            }
            if (PluginManager.getInstance() != null) {
                PluginManager.getInstance().cleanUp();
            }
            if (ResourceService.getInstance() != null) {
                ResourceService.getInstance().flush();
            }
            if (SysMgtUtil.getInstance() != null) {
                SysMgtUtil.getInstance().cleanUp();
            }
        }
    };

    /**
     * The hook is invoked with run() on the ServicesStopper thread, not started. When set, the
     * delayed exit and lctCleanUp are both skipped.
     */
    private static Thread shutdownHook = null;
    public static void addShutdownHook(Thread shook) {  // when set, exit() runs this instead of terminating the process
        shutdownHook = shook;
    }

    /**
     * Only consulted by exit when no shutdown hook is registered.
     */
    public static void setLCTCleanUp(ICleanUp clean) {
        lctCleanUp = clean;
    }


    /**
     * Answers release, ics and productname from Release.
     */
    static class ReleaseContext implements IContextProvider {
        public String getContext(String id) {
            if ("release".equals(id)) {
                return Release.getRelease();
            } else if ("ics".equals(id)) {
                return Release.getIcs();
            } else if ("productname".equals(id)) {
                return Release.getProductName();
            } else {
                return "";
            }
        }
    }

    /**
     * Answers id, date, description, serial and versionlabel from BuildIdWrapper.
     */
    static class BuildContext implements IContextProvider {
        public String getContext(String id) {
            if ("id".equals(id)) {
                return BuildIdWrapper.getBuildId();
            } else if ("date".equals(id)) {
                return BuildIdWrapper.getBuildDate();
            } else if ("description".equals(id)) {
                return BuildIdWrapper.getBuildDesc();
            } else if ("serial".equals(id)) {
                return BuildIdWrapper.getSerialNo();
            } else if ("versionlabel".equals(id)) {
                return BuildIdWrapper.getVersionLabel();
            } else {
                return "";
            }
        }
    }


    /**
     * Plain ids give byte counts from the current Runtime. The "mb" ids give megabytes truncated
     * to one decimal; memused is total minus free.
     */
    static class SystemContext implements IContextProvider {
        public String getContext(String id) {
            if ("memory".equals(id)) {
                return "" + Runtime.getRuntime().totalMemory();
            } else if ("memorymb".equals(id)) {
                // Dividing by 104857.6 gives tenths of a MB, and the int cast truncates. E.g.
                // 150000000 bytes gives 1430.51, then 1430, then "143.0".
                return "" + Math.abs((int) ((double) Runtime.getRuntime().totalMemory() / (1024 * 1024 / 10.0))) / 10.0;
            } else if ("free".equals(id)) {
                return "" + Runtime.getRuntime().freeMemory();
            } else if ("freemb".equals(id)) {
                return "" + Math.abs((int) ((double) Runtime.getRuntime().freeMemory() / (1024 * 1024 / 10.0))) / 10.0;
            } else if ("memused".equals(id)) {
                return "" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            } else if ("memusedmb".equals(id)) {
                return "" + Math.abs((int) ((double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024 / 10.0))) / 10.0;
            } else if ("max".equals(id)) {
                return "" + Runtime.getRuntime().maxMemory();
            } else if ("maxmb".equals(id)) {
                return "" + Math.abs((int) ((double) Runtime.getRuntime().maxMemory() / (1024 * 1024 / 10.0))) / 10.0;
            } else {
                return "";
            }
        }
    }

    /**
     * Any system property can be read by name; a missing property yields an empty string.
     */
    static class PropertiesContext implements IContextProvider {
        public String getContext(String id) {
            String p = System.getProperty(id);
            if (p != null) {
                return p;
            } else {
                return "";
            }

        }
    }


    /**
     * A null id means "splash". The image is resRoot/images/<id>.jpg, and when the file does not
     * exist nothing is shown.
     */
    public static void showSplash(String splashId) {
        if (splashId == null) {
            splashId = "splash";
        }

        String splash = ClientUtil.resRoot + "images/" + splashId + ".jpg";
        File f = new File(splash);
        if (ResourceRepository.getInstance().exists(f)) {
            URL url = ResourceRepository.getInstance().getURL(f);
            new SplashScreen(new ImageIcon(url), null, 10);
        }
    }

    /**
     * Runs one application window on its own, outside a desktop: the window class is created
     * through its no-argument constructor, given the parameters when it takes them, and shown
     * in a frame of its own.
     */
    public static DesktopWindow runApplication(Class windowClass, Env params) {
        // Any failure is printed and null returned. This includes a class without an accessible
        // no-argument constructor or one that is not a DesktopWindow.
        try {
            DesktopWindow dw = (DesktopWindow) windowClass.newInstance();
            // The frame type and EXIT_ON_CLOSE are set before initUI, so closing this standalone
            // window ends the application. Parameters are applied after initUI and before the
            // window becomes visible; null params become an empty Env.
            dw.setFrameType(JFrameWrapper.class);
            dw.setDefaultCloseOperation(DesktopWindow.EXIT_ON_CLOSE);
            dw.initUI();
            if (dw instanceof IEnvParam) {
                ((IEnvParam) dw).setParams(params != null ? params : new Env());
            }
            dw.setVisible(true);
            return dw;
        } catch (Exception e) {
            System.err.println("Unable to run application " + windowClass.getName());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Command-line properties are copied into an Env once. Later calls return that same Env.
     */
    public static Env getArguments() {
        // the client's command-line arguments (-name value), taken when first asked
        if (arguments == null) {
            Env args = new Env();
            java.util.Properties cl = ApplicationRunner.getCommandLineProperties();
            for (String name : cl.stringPropertyNames()) {
                args.set(name, cl.getProperty(name));
            }
            arguments = args;
        }
        return arguments;
    }

    /**
     * The cleanups run synchronously on the caller's thread. Stopping services and terminating
     * happen on the ServicesStopper thread, so exit returns immediately.
     */
    public static void exit() {

        clientCleanups.cleanUp();

        Thread shutdownWait = new Thread("ServicesStopper") {
            public void run() {

                ServiceLocator sl = ServiceLocator.getInstance();
                // The ServiceStarter is shut down only when the locator returns one.
                ServiceStarter starter = (ServiceStarter) sl.lookup("ServiceStarter", false);
                if (starter != null) {
                    starter.shutdown();
                }

                if (shutdownHook != null) {
                    shutdownHook.run();
                } else {
                    // The thread waits eight seconds before ending the process. An interrupted
                    // sleep is ignored and just ends the wait early.
                    Thread exitThread = new Thread(new Runnable() {
                        public void run() {

                            try {
                                Thread.sleep(8000);
                            } catch (Exception e) {
                                ;
                            }
                            if (null != lctCleanUp) {
                                lctCleanUp.cleanUp();
                            } else {
                                System.exit(0);
                            }
                        }
                    });

                    // As a daemon it does not keep the JVM alive; if all other threads finish
                    // first, the JVM ends without reaching System.exit or lctCleanUp.
                    exitThread.setDaemon(true);
                    exitThread.start();
                }
            }
        };

        shutdownWait.start();
    }

    /**
     * Nothing happens for an invalid IP or one with no matching MOID. Otherwise the
     * NotificationList is scoped to that element and its filter cleared. With a non-empty alarmId
     * the NotificationList is also focused and the alarm selected, e.g.
     * "NotificationList.SelectAlarm(id:42)", with the id inserted unquoted.
     */
    public static void setScopeAndAlarm(String ip, String alarmId) {
        if (IPAddress.validate(ip)) {

            // Attempt to translate to a MOID
            MgtUtil mgt = MgtUtil.getInstance();
            MOID moid = mgt.getMOIDWithIP(ip);
            if (moid != null) {
                CommandManager cmd = CommandManager.getInstance();
                cmd.execute("NotificationList.NeScope(ne:'" + moid + "')", null);
                cmd.execute("NotificationList.ClearFilter()", null);
                if (alarmId != null && alarmId.length() > 0) {
                    Desktop.getInstance().setAppFocus(ApplicationManager.getInstance().getApplication("NotificationList"));
                    cmd.execute("NotificationList.SelectAlarm(id:" + alarmId + ")", null);
                }
            }
        }
    }


    /**
     * Sets the desired context and View for the primary Equipement
     *
     * @param context the name of the desired context
     * @param view    the name of the desired view
     */
    public static boolean setContextAndView(String context, String view) {

        // All equipment roots are queried, but only the resource id of the first one in the
        // returned order is used.
        MOIDList ne_list = MgtUtil.getInstance().getMgtService().queryMBeans(new MOID(null, "eqroot", null));

        //select first Equipment in the list
        ArrayList list = new ArrayList();
        Iterator iter = ne_list.iterator();
        while (iter.hasNext()) {
            MOID next_ne = (MOID) iter.next();
            list.add(next_ne.getResourceId());
        }
        if (!list.isEmpty()) {
            RID rid = (RID) list.get(0);
            String eqtype = MgtUtil.getInstance().getMgtService().getEquipmentType(rid);
            // The plugin is chosen by the equipment type of that first element; an unknown type
            // gives no plugin and the method returns false.
            PluginContainer ctr = PluginManager.getInstance().getPluginContainer("CommandLinePlugins", IContextAndViewPlugin.class.getName(), null, "*.startup.plugins");
            IContextAndViewPlugin plugin = (IContextAndViewPlugin) ctr.getPlugin(eqtype);

            if (plugin != null) {
                String moid = null, adr = null;
                Object[] obj = plugin.getAddress(context, view, rid);
                // The plugin's answer is an array whose first entry is the address and whose
                // optional second entry is a MOID. A null answer or null address yields false.
                if (obj != null) {
                    adr = (String) obj[0];
                    if (obj.length > 1) {
                        moid = (String) obj[1];
                    }
                }
                //check if answer from plugin
                if (adr != null) {
                    selectTarget(adr, moid);
                    return true;
                }
            }
        }

        return false;
    }

    public static void selectDefaultRoot() {
        CommandManager cmd = CommandManager.getInstance();
        cmd.execute("ManagementTree.SelectDefault()", null);
    }

    /**
     * When a MOID is given, it is first selected in the ManagementTree with trigger:false. That
     * selection happens even if the target below then turns out to be an unknown IP.
     */
    public static void selectTarget(String target, String moid) {

        if (moid != null) {
            CommandManager cmd = CommandManager.getInstance();
            cmd.execute("ManagementTree.Select(moid:'" + moid + "',trigger:false)", null);
        }

        MgtUtil mgt = MgtUtil.getInstance();
        CommandManager cmd = CommandManager.getInstance();
        if (IPAddress.validate(target)) {
            MOID ipMoid = mgt.getMOIDWithIP(target);
            if (ipMoid == null) {
                return;
            }
            target = "object://" + ipMoid;
        }
        // Single quotes are backslash-escaped so they survive inside the quoted Viewer.Open
        // argument, e.g. a'b becomes a\'b.
        Address adr = new Address(target.replaceAll("'", "\\\\\'"));

        // A target with a protocol is opened in the Viewer, its MOID first replaced by the
        // element's path under the same protocol. A target without a protocol is executed as a
        // command string exactly as given, unescaped.
        if (adr.getProtocol() != null) {
            if (adr.getMOID() != null) {
                MOIDPath path = MgtUtil.getInstance().getPathV2(adr.getMOID());
                String protocol = adr.getProtocol();
                adr.setAddress(protocol + "://" + path);
            }
            cmd.execute("Viewer.Open(address:'" + adr + "')", null);

        } else {
            cmd.execute(target, null);
        }
    }
}
