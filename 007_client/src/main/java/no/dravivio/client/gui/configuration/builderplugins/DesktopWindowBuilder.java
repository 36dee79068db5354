package no.dravivio.client.gui.configuration.builderplugins;

import java.awt.Component;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.AxxMenu;
import no.dravivio.client.gui.AxxMenuBar;
import no.dravivio.client.gui.AxxMenuItem;
import no.dravivio.client.gui.AxxSeparator;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.Statusbar;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.client.gui.toolbar.ToggleToolbarButton;
import no.dravivio.client.gui.toolbar.ToolbarButton;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceBuilder;
import no.dravivio.common.resource.TagData;

/**
 * Reads a desktop file (&lt;desktopId&gt;.desktop.xml) into the TemplateResource:
 * <pre>
 * &lt;desktop id="AXXTMN" title="$Desktop.TITLE" focused="ManagementTree"&gt;
 *   &lt;menubar id="standardmenubar" name="Menu"&gt;
 *     &lt;menu name="File"&gt;
 *       &lt;item name="$Desktop.EXIT" action="System.Exit()" icon="..." accelerator="ctrl Q"/&gt;
 *       &lt;separator/&gt;
 *       &lt;merge/&gt;  (where the menus of applications go in; merge app="x" for one application)
 *     &lt;/menu&gt;
 *     &lt;menu name="Help" text="$Desktop.HELP"&gt;...&lt;/menu&gt;
 *   &lt;/menubar&gt;
 *   &lt;toolbar id="standardtoolbar" name="Standard"&gt; &lt;item .../&gt; &lt;toggle .../&gt; &lt;separator/&gt; &lt;/toolbar&gt;
 *   &lt;statusbar id="standardstatusbar" progress="true"/&gt;
 *   &lt;split id="verticalsplit" orientation="vertical" divider="400" resizeweight="0.7"&gt;
 *     &lt;split orientation="horizontal" divider="250"&gt;
 *       &lt;application name="ManagementTree" titled="true" title="$..." visible="true"/&gt;
 *       &lt;application name="MapViewer"/&gt;
 *     &lt;/split&gt;
 *     &lt;application name="NotificationList" instance="NL"&gt; &lt;param name="x" value="y"/&gt; &lt;/application&gt;
 *   &lt;/split&gt;
 * &lt;/desktop&gt;
 * </pre>
 * The desktop element itself gives its attributes (title, focused); the others give a menu bar,
 * toolbar, status bar or split pane. The applications of a split are run docked in the desktop
 * as the file is read. Items of menus and toolbars are {@link CommandAction}s running their
 * "action" command string; they may have a "condition", "enablecondition" and "featureid".
 */
public class DesktopWindowBuilder extends ResourceBuilder
{
    private static Logger log = Logger.getLogger(DesktopWindowBuilder.class);

    /** What the nested elements were made into, so the enclosing element takes them. */
    private final Map made = new IdentityHashMap();

    public DesktopWindowBuilder()
    {
        super("desktop");
        getMapper().addHandler(new MenuBarBuilder());
        getMapper().addHandler(new ToolbarBuilder());
        getMapper().addHandler(new StatusbarBuilder());
        getMapper().addHandler(new SplitBuilder());
    }

    // ------------------------------------------------------------------ menus

    /**
     * Reads a menu: the menu and its items are made anew for each request of it, since a menu
     * can be shown in one place only and its users add to it.
     */
    public static class MenuBuilder extends ResourceBuilder
    {
        public MenuBuilder()
        {
            super("menu");
            addItemHandlers(this);
            getMapper().addHandler(this);
        }

        public Object build(TagData data)
        {
            return buildMenu(data);
        }

        /**
         * Whether the resource made may be handed out more than once; a menu is not.
         */
        public boolean isShared()
        {
            return false;
        }
    }

    /**
     * Adds the handlers of the elements of a menu or toolbar: item, toggle, separator, merge.
     */
    static void addItemHandlers(ResourceBuilder builder)
    {
        builder.getMapper().addHandler(new ResourceBuilder("item"));
        builder.getMapper().addHandler(new ResourceBuilder("toggle"));
        builder.getMapper().addHandler(new ResourceBuilder("separator"));
        builder.getMapper().addHandler(new ResourceBuilder("merge"));
    }

    /**
     * Makes a menu of a "menu" element: "name" is the name the menu is found by (e.g. "Help"),
     * "text" its text (a "$" key is translated; the name when not given).
     */
    public static AxxMenu buildMenu(TagData data)
    {
        Env atts = attributes(data);
        String name = atts.getString("name", "");
        AxxMenu menu = new AxxMenu(atts.getString("text", name));
        menu.setName(name);
        menu.setCondition(atts.getString("condition", null));
        String mnemonic = atts.getString("mnemonic", null);
        if (mnemonic != null && mnemonic.length() > 0)
        {
            menu.setMnemonic(AxxAction.getMnemonic(TranslationManager.getInstance().getString(mnemonic)));
        }
        if (data.getChildren() == null)
        {
            return menu;
        }
        for (Iterator i = data.getChildren().iterator(); i.hasNext();)
        {
            TagData child = (TagData) i.next();
            String tag = child.getTag();
            if ("item".equals(tag))
            {
                menu.add(new AxxMenuItem(createAction(child)));
            }
            else if ("toggle".equals(tag))
            {
                CommandAction action = createAction(child);
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
                item.setSelected(attributes(child).getBoolean("selected", false));
                menu.add(item);
            }
            else if ("separator".equals(tag))
            {
                JSeparator sep = new JPopupSeparator();
                sep.setName(attributes(child).getString("name", null));
                menu.getPopupMenu().add(sep);
            }
            else if ("merge".equals(tag))
            {
                JSeparator sep = new JPopupSeparator();
                String app = attributes(child).getString("app", null);
                sep.setName(app != null ? "merge." + app : "merge");
                sep.setVisible(false);
                menu.getPopupMenu().add(sep);
            }
            else if ("menu".equals(tag))
            {
                menu.add(buildMenu(child));
            }
        }
        return menu;
    }

    /** A separator of a popup menu. */
    private static class JPopupSeparator extends javax.swing.JPopupMenu.Separator
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The action of an "item" (or "toggle", "formapp") element: name, icon, action (the command
     * string), description, accelerator, mnemonic, condition, enablecondition, featureid.
     */
    public static CommandAction createAction(TagData data)
    {
        Env atts = attributes(data);
        String name = atts.getString("name", "");
        String icon = atts.getString("icon", null);
        if (icon != null && icon.length() == 0)
        {
            icon = null;
        }
        CommandAction action = new CommandAction(name, icon, atts.getString("action", ""));
        String id = atts.getString("id", null);
        if (id != null)
        {
            action.setId(id);
        }
        String description = atts.getString("description", null);
        if (description != null)
        {
            String text = TranslationManager.getInstance().getString(description);
            action.putValue(AxxAction.SHORT_DESCRIPTION, text);
            action.putValue(AxxAction.LONG_DESCRIPTION, text);
        }
        String accelerator = atts.getString("accelerator", null);
        if (accelerator != null && accelerator.length() > 0)
        {
            KeyStroke ks = KeyStroke.getKeyStroke(accelerator);
            if (ks == null)
            {
                log.warn("Bad accelerator \"" + accelerator + "\" of " + name);
            }
            action.putValue(AxxAction.ACCELERATOR_KEY, ks);
        }
        String mnemonic = atts.getString("mnemonic", null);
        if (mnemonic != null && mnemonic.length() > 0)
        {
            action.setMnemonic(mnemonic);
        }
        action.setCondition(atts.getString("condition", null));
        action.setEnableCondition(atts.getString("enablecondition", null));
        String feature = atts.getString("featureid", null);
        if (feature != null)
        {
            action.setFeatureDependency(feature);
        }
        if (!atts.getBoolean("enabled", true))
        {
            action.setEnabled(false);
        }
        return action;
    }

    static Env attributes(TagData data)
    {
        return data.getAttributes() != null ? data.getAttributes() : new Env();
    }

    // ------------------------------------------------------------------ menu bar

    /**
     * "menubar": an {@link AxxMenuBar} (name "Menu" by default) of "menu" elements.
     */
    class MenuBarBuilder extends ResourceBuilder
    {
        MenuBarBuilder()
        {
            super("menubar");
            getMapper().addHandler(new MenuBuilder());
        }

        public Object build(TagData data)
        {
            Env atts = attributes(data);
            String name = atts.getString("name", "Menu");
            AxxMenuBar bar = new AxxMenuBar(atts.getString("id", name), name);
            if (data.getChildren() != null)
            {
                for (Iterator i = data.getChildren().iterator(); i.hasNext();)
                {
                    TagData child = (TagData) i.next();
                    if ("menu".equals(child.getTag()))
                    {
                        bar.add(buildMenu(child));
                    }
                }
            }
            return bar;
        }
    }

    // ------------------------------------------------------------------ toolbar

    /**
     * "toolbar": a {@link Toolbar} of buttons ("item"), toggle buttons ("toggle") and separators.
     */
    class ToolbarBuilder extends ResourceBuilder
    {
        ToolbarBuilder()
        {
            super("toolbar");
            addItemHandlers(this);
        }

        public Object build(TagData data)
        {
            Env atts = attributes(data);
            String name = atts.getString("name", "Standard");
            Toolbar toolbar = new Toolbar(atts.getString("id", name), name);
            if (data.getChildren() != null)
            {
                for (Iterator i = data.getChildren().iterator(); i.hasNext();)
                {
                    TagData child = (TagData) i.next();
                    String tag = child.getTag();
                    if ("item".equals(tag))
                    {
                        CommandAction action = createAction(child);
                        ToolbarButton button = new ToolbarButton(action);
                        button.setCommandAction(action);
                        toolbar.add(button);
                    }
                    else if ("toggle".equals(tag))
                    {
                        CommandAction action = createAction(child);
                        ToggleToolbarButton button = new ToggleToolbarButton(action);
                        button.setCommandAction(action);
                        toolbar.add(button);
                    }
                    else if ("separator".equals(tag))
                    {
                        toolbar.add(new AxxSeparator());
                    }
                }
            }
            return toolbar;
        }
    }

    // ------------------------------------------------------------------ status bar

    /**
     * "statusbar": a {@link Statusbar}; progress="true" gives it a progress bar.
     */
    class StatusbarBuilder extends ResourceBuilder
    {
        StatusbarBuilder()
        {
            super("statusbar");
        }

        public Object build(TagData data)
        {
            Env atts = attributes(data);
            Statusbar sb = new Statusbar(atts.getString("name", "Status"));
            if (atts.getBoolean("progress", true))
            {
                sb.addProgressBar();
            }
            return sb;
        }
    }

    // ------------------------------------------------------------------ split panes

    /**
     * "split": a {@link SplitPane} of two "split" or "application" elements, the first left (or
     * top when orientation="vertical").
     */
    class SplitBuilder extends ResourceBuilder
    {
        SplitBuilder()
        {
            super("split");
            getMapper().addHandler(this);
            getMapper().addHandler(new ApplicationBuilder());
        }

        public Object build(TagData data)
        {
            Env atts = attributes(data);
            int orientation = "vertical".equalsIgnoreCase(atts.getString("orientation", "horizontal"))
                    ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT;
            SplitPane split = new SplitPane(orientation);
            String name = atts.getString("id", atts.getString("name", null));
            split.setName(name);
            int n = 0;
            if (data.getChildren() != null)
            {
                for (Iterator i = data.getChildren().iterator(); i.hasNext();)
                {
                    Object part = made.remove(i.next());
                    Component c = null;
                    if (part instanceof DesktopWindow)
                    {
                        c = ((DesktopWindow) part).getUI();
                    }
                    else if (part instanceof Component)
                    {
                        c = (Component) part;
                    }
                    if (c == null)
                    {
                        continue;
                    }
                    if (n == 0)
                    {
                        split.setLeftComponent(c);
                    }
                    else if (n == 1)
                    {
                        split.setRightComponent(c);
                    }
                    else
                    {
                        log.warn("Split " + name + " takes two parts; ignored: " + c.getName());
                    }
                    n++;
                }
            }
            if (atts.getObject("resizeweight") != null)
            {
                split.setResizeWeight(Double.parseDouble(atts.getString("resizeweight")));
            }
            if (atts.getObject("divider") != null)
            {
                split.setDividerLocation(atts.getInt("divider"));
            }
            made.put(data, split);
            return split;
        }
    }

    /**
     * "application": runs an application docked in the desktop (name = application id, instance,
     * titled, title, visible; "param" elements give its parameters).
     */
    class ApplicationBuilder extends ResourceBuilder
    {
        ApplicationBuilder()
        {
            super("application");
            getMapper().addHandler(new ResourceBuilder("param"));
        }

        public Object build(TagData data)
        {
            Env atts = attributes(data);
            String appId = atts.getString("name", null);
            if (appId == null)
            {
                log.error("An application of the desktop has no name: " + data);
                return null;
            }
            Env params = null;
            if (data.getChildren() != null)
            {
                params = new Env();
                for (Iterator i = data.getChildren().iterator(); i.hasNext();)
                {
                    Env p = attributes((TagData) i.next());
                    if (p.getString("name", null) != null)
                    {
                        params.set(p.getString("name"), p.getObject("value"));
                    }
                }
            }
            if (ApplicationManager.getInstance() == null)
            {
                log.error("No application manager to run " + appId + " in the desktop");
                return null;
            }
            DesktopWindow dw = ApplicationManager.getInstance().runDesktopApplication(null, appId,
                    atts.getString("instance", null), params, atts);
            if (dw != null)
            {
                made.put(data, dw);
            }
            return null;
        }
    }

    /**
     * The desktop's attributes (title, focused, ...) by its id.
     */
    public Object build(TagData data)
    {
        made.clear();
        return super.build(data);
    }
}
