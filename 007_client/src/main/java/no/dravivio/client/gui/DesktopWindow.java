package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.IAddressable;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;

/**
 * An application window of the client. Its contents live in a {@link ContainerPanel} (content,
 * toolbars and status bar), shown with a title bar of its own ({@link ClosePane}) when titled.
 * The window is shown in an {@link IFrame} chosen by its frame type: a frame of its own
 * ("frame", {@link JFrameWrapper}), a dialog ("dialog", {@link JDialogWrapper}) or a place in
 * another window such as the desktop ("docked", {@link DockedWrapper}).
 * <p>
 * An application runs as follows: the window is created by its application context, given an
 * id and a frame type, {@link #initUI()} builds it, {@link #initConfig()} applies its stored
 * settings (for windows of their own) and {@link #setVisible(boolean)} shows it. Disposing it
 * runs its clean-ups, stores its settings and removes it from the application manager.
 */
public class DesktopWindow implements IStatus, IStatusFeedback, ICleanUp, IContextProvider, IAddressable
{
    public static final int DO_NOTHING_ON_CLOSE = WindowConstants.DO_NOTHING_ON_CLOSE;
    public static final int HIDE_ON_CLOSE = WindowConstants.HIDE_ON_CLOSE;
    public static final int DISPOSE_ON_CLOSE = WindowConstants.DISPOSE_ON_CLOSE;
    public static final int EXIT_ON_CLOSE = WindowConstants.EXIT_ON_CLOSE;

    private static final String CONFIG_EXT = ".xml";

    public static Logger log = Logger.getLogger(DesktopWindow.class);

    protected ApplicationContext appContext;
    /**
     * Set once closing of the window has begun; errors after that are not shown.
     */
    public boolean windowClosingCalled = false;
    /**
     * Whether the location bar is hidden, as stored in the desktop settings.
     */
    protected boolean hideLocationBar = false;
    protected Address address;

    private ContainerPanel panel = new ContainerPanel();
    /** The window's contents, in the center of the panel. */
    private Container contents = new JPanel(new BorderLayout());
    private ClosePane closePane;
    private IFrame frame;
    private Class frameClass = JFrameWrapper.class;

    private String id;
    private String baseAppId;
    private String singleId;
    private String title;
    private boolean titled = false;
    private ImageIcon captionIcon;
    protected DesktopWindow parent;
    private int closeOperation = HIDE_ON_CLOSE;
    private boolean recallBounds = true;
    private boolean ignoreSizeConfig = false;
    private boolean resizable = true;
    private Dimension size;
    private Point location;
    private JButton defaultButton;
    private JMenu helpMenu;
    private Component mainFocus;
    private IAddressable addressable;
    private ArrayList cleanUps = new ArrayList();
    private boolean shown = false;
    private boolean disposed = false;

    public DesktopWindow()
    {
        panel.putClientProperty(DesktopWindow.class, this);
        // The panel holds the toolbars (north), the status bar (south) and, in the center, the
        // window's contents, which setLayout, add and setContentPane work on.
        panel.setLayout(new BorderLayout());
        panel.add(contents, BorderLayout.CENTER);
    }

    //------------------------------------------------------------------ statics

    /**
     * The font windows use for their texts.
     */
    public static Font getFont()
    {
        Font f = UIManager.getFont("Label.font");
        return f != null ? f : new Font("Dialog", Font.PLAIN, 11);
    }

    /**
     * The window a component is shown in, found by walking up its parents (and from popups to
     * their invokers); null when it is in no window.
     */
    public static DesktopWindow getDesktopWindow(Component comp)
    {
        Component c = comp;
        while (c != null)
        {
            if (c instanceof JComponent)
            {
                Object dw = ((JComponent) c).getClientProperty(DesktopWindow.class);
                if (dw instanceof DesktopWindow)
                {
                    return (DesktopWindow) dw;
                }
            }
            if (c instanceof IFrame && ((IFrame) c).getDesktopWindow() != null)
            {
                return ((IFrame) c).getDesktopWindow();
            }
            c = (c instanceof JPopupMenu) ? ((JPopupMenu) c).getInvoker() : c.getParent();
        }
        return null;
    }

    /**
     * The top-level window holding a component, or null.
     */
    public static Window getRootWindow(Component comp)
    {
        if (comp instanceof Window)
        {
            return (Window) comp;
        }
        return comp != null ? SwingUtilities.getWindowAncestor(comp) : null;
    }

    //------------------------------------------------------------------ life cycle

    /**
     * Builds the window contents. Subclasses build their user interface here.
     */
    public void initUI()
    {
    }

    /**
     * Applies the settings stored for this window: the user's "&lt;id&gt;.xml", else the default
     * file of the desktop ("&lt;configRoot&gt;&lt;desktop&gt;/&lt;id&gt;.xml"). The entry named by
     * the id is handed to {@link #setConfig(Env)}.
     */
    public void initConfig()
    {
        Env stored = new Env();
        if (id != null)
        {
            if (UserMgtUtil.getInstance() != null)
            {
                UserMgtUtil.getInstance().getUserConfig(id + CONFIG_EXT, stored);
            }
            if (stored.size() == 0)
            {
                String desktopId = Env.getInstance().getString("SYSTEM.NAME");
                stored.loadLocalOrDefault(ClientUtil.configRoot + desktopId + "/" + id + CONFIG_EXT);
            }
        }
        Env config = id != null ? stored.getEnv(id) : null;
        try
        {
            setConfig(config != null ? config : new Env());
        }
        catch (Exception e)
        {
            log.error("Setting config for '" + id + "' failed", e);
        }
    }

    /**
     * The settings to store for this window: the bounds and state of a window with a frame of its
     * own; null when there is nothing to store.
     */
    public Env getConfig()
    {
        if (frame == null || frame instanceof DockedWrapper || ignoreSizeConfig || !recallBounds)
        {
            return null;
        }
        Env config = new Env();
        config.setRectangle("bounds", frame.getNormalBounds());
        config.set("state", String.valueOf(frame.getExtendedState()));
        return config;
    }

    /**
     * Applies stored settings (see {@link #getConfig()}).
     */
    public void setConfig(Env config)
    {
        if (config == null || ignoreSizeConfig || !recallBounds)
        {
            return;
        }
        Rectangle bounds = config.getRectangle("bounds", null);
        if (bounds != null)
        {
            size = bounds.getSize();
            location = bounds.getLocation();
            if (frame != null && !(frame instanceof DockedWrapper))
            {
                frame.setBounds(bounds);
            }
        }
        int state = config.getInt("state", 0);
        if (state != 0 && frame != null)
        {
            frame.setExtendedState(state);
        }
    }

    /**
     * Called when the window is about to close, before it is hidden or disposed.
     */
    public void windowClosing()
    {
    }

    /**
     * Closes the window as its default close operation says. The frames call this when the user
     * closes them.
     */
    public void closeWindow()
    {
        if (closeOperation == DO_NOTHING_ON_CLOSE)
        {
            return;
        }
        if (closeOperation == HIDE_ON_CLOSE)
        {
            windowClosing();
            setVisible(false);
            return;
        }
        if (!windowClosingCalled)
        {
            windowClosingCalled = true;
            windowClosing();
        }
        dispose();
        if (closeOperation == EXIT_ON_CLOSE)
        {
            ClientUtil.exit();
        }
    }

    /**
     * Runs the clean-ups of the window: the registered ones and those of its toolbars.
     */
    public void cleanUp()
    {
        ArrayList list = new ArrayList(cleanUps);
        cleanUps.clear();
        for (Iterator i = list.iterator(); i.hasNext();)
        {
            ICleanUp c = (ICleanUp) i.next();
            try
            {
                c.cleanUp();
            }
            catch (Throwable t)
            {
                log.error("Clean-up failed in window " + id, t);
            }
        }
        ToolbarContainer tc = getToolbarContainer();
        if (tc != null)
        {
            Component[] comps = tc.getComponents();
            for (int i = 0; i < comps.length; i++)
            {
                if (comps[i] instanceof Toolbar)
                {
                    ((Toolbar) comps[i]).cleanUp();
                }
            }
        }
    }

    public void addCleanUp(ICleanUp cleanUp)
    {
        if (cleanUp != null && !cleanUps.contains(cleanUp))
        {
            cleanUps.add(cleanUp);
        }
    }

    /**
     * Disposes the window once: stores its settings, runs its clean-ups, removes it from the
     * application manager and the desktop and closes its frame.
     */
    public void dispose()
    {
        if (disposed)
        {
            return;
        }
        disposed = true;
        windowClosingCalled = true;
        storeConfig();
        cleanUp();
        ApplicationManager am = ApplicationManager.getInstance();
        if (am != null && id != null && am.getApplication(id) == this)
        {
            am.removeApplication(this);
        }
        if (parent instanceof Desktop)
        {
            ((Desktop) parent).getAppOrder().remove(this);
        }
        if (frame != null)
        {
            frame.dispose();
        }
    }

    /**
     * Stores the window's settings as the user's; not those of a docked window (e.g. the
     * Management Tree in the desktop), whose settings are its host's.
     */
    private void storeConfig()
    {
        if (id == null || UserMgtUtil.getInstance() == null || isDocked())
        {
            return;
        }
        try
        {
            Env config = getConfig();
            if (config != null)
            {
                Env stored = new Env();
                stored.set(id, config);
                UserMgtUtil.getInstance().setUserConfig(id + CONFIG_EXT, stored);
            }
        }
        catch (Exception e)
        {
            log.warn("Storing config for '" + id + "' failed", e);
        }
    }

    //------------------------------------------------------------------ frame

    /**
     * Selects the frame by name: "docked", "dialog" or "frame" (any other name).
     */
    public void setFrameType(String type)
    {
        if ("docked".equals(type))
        {
            setFrameType(DockedWrapper.class);
        }
        else if ("dialog".equals(type))
        {
            setFrameType(JDialogWrapper.class);
        }
        else
        {
            setFrameType(JFrameWrapper.class);
        }
    }

    /**
     * Selects the class of the frame (an {@link IFrame} with a no-argument constructor) and
     * creates the frame.
     */
    public void setFrameType(Class frameClass)
    {
        if (frame != null && frame.getClass() != frameClass)
        {
            frame.dispose();
            frame = null;
        }
        this.frameClass = frameClass;
        getFrame();
    }

    /**
     * The frame of the window, created on first use.
     */
    public IFrame getFrame()
    {
        if (frame == null)
        {
            try
            {
                frame = (IFrame) frameClass.newInstance();
            }
            catch (Exception e)
            {
                log.error("Unable to create frame " + frameClass.getName(), e);
                frame = new JFrameWrapper();
            }
            frame.setDesktopWindow(this);
            frame.setContentPane(getUI());
            if (title != null)
            {
                frame.setTitle(title);
            }
            if (captionIcon != null)
            {
                frame.setIcon(captionIcon);
            }
            frame.setResizable(resizable);
            if (defaultButton != null)
            {
                frame.setDefaultButton(defaultButton);
            }
        }
        return frame;
    }

    private boolean isDocked()
    {
        return frame instanceof DockedWrapper || (frame == null && frameClass == DockedWrapper.class);
    }

    /**
     * The component showing the window: its panel, or the title pane around it when titled.
     */
    public Container getUI()
    {
        if (titled)
        {
            if (closePane == null)
            {
                closePane = new ClosePane(title != null ? title : "", panel, new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        setVisible(false);
                    }
                }, this);
                closePane.putClientProperty(DesktopWindow.class, this);
            }
            return closePane;
        }
        return panel;
    }

    public boolean isTitled()
    {
        return titled;
    }

    /**
     * Whether the window shows a title bar of its own inside its frame.
     */
    public void setTitled(boolean titled)
    {
        if (this.titled != titled)
        {
            this.titled = titled;
            if (frame != null)
            {
                frame.setContentPane(getUI());
            }
        }
    }

    public void setVisible(boolean visible)
    {
        IFrame f = getFrame();
        if (f instanceof DockedWrapper)
        {
            getUI().setVisible(visible);
            return;
        }
        if (visible && !shown)
        {
            shown = true;
            Dimension d = size;
            if (d == null)
            {
                d = getUI().getPreferredSize();
                Insets in = getInsets();
                d = new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
            }
            f.setSize(d.width, d.height);
            if (location != null)
            {
                f.setLocation(location.x, location.y);
            }
            else
            {
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                f.setLocation(Math.max(0, (screen.width - d.width) / 2), Math.max(0, (screen.height - d.height) / 2));
            }
        }
        f.setVisible(visible);
    }

    public boolean isVisible()
    {
        if (frame == null)
        {
            return false;
        }
        return (frame instanceof DockedWrapper) ? getUI().isVisible() : frame.isVisible();
    }

    public void toFront()
    {
        if (frame != null)
        {
            frame.toFront();
        }
    }

    public void setTitle(String title)
    {
        TranslationManager tm = TranslationManager.getInstance();
        this.title = (title != null && tm != null) ? tm.getString(title) : title;
        if (closePane != null)
        {
            closePane.setText(this.title != null ? this.title : "");
        }
        if (frame != null)
        {
            frame.setTitle(this.title);
        }
    }

    public String getTitle()
    {
        return title;
    }

    public void setCaptionIcon(ImageIcon icon)
    {
        captionIcon = icon;
        if (frame != null)
        {
            frame.setIcon(icon);
        }
    }

    public ImageIcon getCaptionIcon()
    {
        return captionIcon;
    }

    public void setSize(int width, int height)
    {
        setSize(new Dimension(width, height));
    }

    public void setSize(Dimension d)
    {
        size = new Dimension(d);
        if (frame != null && !isDocked())
        {
            frame.setSize(d.width, d.height);
        }
    }

    public void setLocation(int x, int y)
    {
        location = new Point(x, y);
        if (frame != null && !isDocked())
        {
            frame.setLocation(x, y);
        }
    }

    public Point getLocation()
    {
        if (frame != null && !isDocked())
        {
            return frame.getLocation();
        }
        return location != null ? location : new Point(0, 0);
    }

    /**
     * The insets of the frame (its decorations); none for a docked window.
     */
    public Insets getInsets()
    {
        IFrame f = getFrame();
        if (f instanceof Window && !((Window) f).isDisplayable())
        {
            ((Window) f).addNotify();
        }
        return f.getInsets();
    }

    public void setResizable(boolean resizable)
    {
        this.resizable = resizable;
        if (frame != null)
        {
            frame.setResizable(resizable);
        }
    }

    public void setDefaultButton(JButton button)
    {
        defaultButton = button;
        if (frame != null)
        {
            frame.setDefaultButton(button);
        }
    }

    /**
     * Whether the window stores and restores its bounds.
     */
    public void setRecallBounds(boolean recall)
    {
        recallBounds = recall;
    }

    /**
     * Whether stored bounds are ignored, so the window keeps the size it sets itself.
     */
    public void setIgnoreSizeConfig(boolean ignore)
    {
        ignoreSizeConfig = ignore;
    }

    public void setDefaultCloseOperation(int operation)
    {
        closeOperation = operation;
    }

    public int getDefaultCloseOperation()
    {
        return closeOperation;
    }

    public void setCursor(int type)
    {
        setCursor(Cursor.getPredefinedCursor(type));
    }

    public void setCursor(Cursor cursor)
    {
        getUI().setCursor(cursor);
        if (frame != null && !isDocked())
        {
            frame.setCursor(cursor);
        }
    }

    //------------------------------------------------------------------ contents

    /**
     * The window's contents: beside its toolbars and status bar, a border layout by default.
     */
    public Container getContentPane()
    {
        return contents;
    }

    /**
     * Makes the container the window's contents, in place of the present ones; the toolbars and
     * the status bar stay.
     */
    public void setContentPane(Container content)
    {
        panel.getContentPane().remove(contents);
        contents = content;
        panel.add(contents, BorderLayout.CENTER);
        panel.revalidate();
    }

    public void setLayout(LayoutManager layout)
    {
        contents.setLayout(layout);
    }

    public Component add(Component comp)
    {
        return contents.add(comp);
    }

    public void add(Component comp, Object constraints)
    {
        contents.add(comp, constraints);
    }

    public void add(Component comp, Object constraints, int index)
    {
        contents.add(comp, constraints, index);
    }

    public void remove(Component comp)
    {
        contents.remove(comp);
    }

    public void addToolbar(Toolbar toolbar)
    {
        addToolbar(toolbar, (ToolbarConstraints) null);
    }

    public void addToolbar(Toolbar toolbar, int row)
    {
        addToolbar(toolbar, new ToolbarConstraints(row, 0));
    }

    /**
     * Adds a toolbar to the window; without constraints it goes in a row of its own below the
     * others.
     */
    public void addToolbar(Toolbar toolbar, ToolbarConstraints constraints)
    {
        panel.addToolbar(toolbar, constraints != null ? constraints.row : -1);
        if (constraints != null)
        {
            getToolbarContainer().setToolbarConstraints(toolbar, constraints);
        }
    }

    public void removeToolbar(Toolbar toolbar)
    {
        ToolbarContainer tc = getToolbarContainer();
        if (tc != null)
        {
            tc.remove(toolbar);
            tc.revalidate();
        }
    }

    /**
     * The container of the toolbars; null until a toolbar is added.
     */
    public ToolbarContainer getToolbarContainer()
    {
        return panel.getToolbarContainer();
    }

    public void addStatusbar(Statusbar statusbar)
    {
        panel.addStatusbar(statusbar);
    }

    public Statusbar getStatusbar()
    {
        return panel.getStatusbar();
    }

    /**
     * Adds to the menu one visibility item per toolbar and one for the status bar, and returns
     * the menu.
     */
    public AxxMenu getViewMenu(AxxMenu menu)
    {
        ToolbarContainer tc = getToolbarContainer();
        JMenu toolbars = tc != null ? tc.getToolbarMenu() : null;
        if (toolbars != null && toolbars.getItemCount() > 0)
        {
            menu.add(toolbars);
        }
        Statusbar sb = getStatusbar();
        if (sb != null)
        {
            JMenuItem item = new JCheckBoxMenuItem(TranslationManager.getInstance().getString("$Desktop.STATUSBAR"), sb.isVisible());
            item.setModel(new VisibilityButtonModel(sb));
            menu.add(item);
        }
        return menu;
    }

    /**
     * The window's Help menu. A window without one of its own gets a menu of its own with the
     * items of the desktop's Help menu (a menu is shown in one menu bar only; the desktop shows
     * the Help menu of the window that has the focus).
     */
    public JMenu getHelpMenu()
    {
        if (helpMenu == null && this != Desktop.getInstance() && Desktop.getInstance() != null)
        {
            JMenu main = Desktop.getInstance().getHelpMenu();
            if (main != null)
            {
                helpMenu = new AxxMenu(main.getText());
                helpMenu.setName(main.getName());
                helpMenu.setMnemonic(main.getMnemonic());
                for (int i = 0; i < main.getItemCount(); i++)
                {
                    JMenuItem item = main.getItem(i);
                    if (item == null)
                    {
                        helpMenu.addSeparator();
                    }
                    else if (item.getAction() != null)
                    {
                        helpMenu.add(new AxxMenuItem(item.getAction()));
                    }
                }
            }
        }
        return helpMenu;
    }

    public void setHelpMenu(JMenu menu)
    {
        helpMenu = menu;
    }

    //------------------------------------------------------------------ identity

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * The id the unique id of the window was made from.
     */
    public String getBaseAppId()
    {
        return baseAppId;
    }

    public void setBaseAppId(String baseAppId)
    {
        this.baseAppId = baseAppId;
    }

    /**
     * The id under which one window is shared by "single" runs.
     */
    public String getSingleId()
    {
        return singleId;
    }

    public void setSingleId(String singleId)
    {
        this.singleId = singleId;
    }

    public ApplicationContext getApplicationContext()
    {
        return appContext;
    }

    public void setApplicationContext(ApplicationContext appContext)
    {
        this.appContext = appContext;
    }

    /**
     * The window this one is shown in, such as the desktop.
     */
    public DesktopWindow getDesktopParent()
    {
        return parent;
    }

    public void setDesktopParent(DesktopWindow parent)
    {
        this.parent = parent;
        if (parent instanceof Desktop && parent != this)
        {
            ArrayList order = ((Desktop) parent).getAppOrder();
            if (!order.contains(this))
            {
                order.add(this);
            }
        }
    }

    /**
     * "id" and "title" of the window.
     */
    public String getContext(String contextId)
    {
        if ("id".equals(contextId))
        {
            return getId();
        }
        if ("title".equals(contextId))
        {
            return getTitle();
        }
        return null;
    }

    //------------------------------------------------------------------ focus

    /** The focused one of the windows docked in this one, when this one hosts others. */
    private DesktopWindow focusedChild;

    /**
     * Asks the window this one is docked in (the desktop, or another window hosting it) to make
     * this the focused application; a window on its own takes the focus itself.
     */
    public void postAppFocus()
    {
        if (parent != null && parent != this)
        {
            parent.setAppFocus(this);
        }
        else
        {
            requestFocus(null);
        }
    }

    /**
     * Makes a window docked in this one the focused application: the window this one is docked
     * in is told (up to the desktop); a window on its own keeps it and gives it the focus.
     */
    public void setAppFocus(DesktopWindow dw)
    {
        if (parent != null && parent != this)
        {
            parent.setAppFocus(dw);
            return;
        }
        focusedChild = dw;
        if (dw != null && dw != this)
        {
            dw.requestFocus(null);
        }
    }

    /**
     * The focused application of the window this one is docked in; outside another window, the
     * focused window docked in this one, or this one.
     */
    public DesktopWindow getAppFocus()
    {
        if (parent != null && parent != this)
        {
            return parent.getAppFocus();
        }
        return focusedChild != null ? focusedChild : this;
    }

    /**
     * Runs this window as an application opened from another one (e.g. a popup of a browser):
     * it gets an application context of the same kind as the parent's (unless it has one), takes
     * its place among the applications, is built and shown in a frame of its own.
     */
    public void run(DesktopWindow parentWindow)
    {
        ApplicationManager am = ApplicationManager.getInstance();
        if (appContext == null && parentWindow != null && parentWindow.getApplicationContext() != null)
        {
            try
            {
                ApplicationContext ac = (ApplicationContext) parentWindow.getApplicationContext().getClass()
                        .getDeclaredConstructor().newInstance();
                String base = parentWindow.getBaseAppId() != null ? parentWindow.getBaseAppId() : ac.getName();
                String uniqueId = am != null ? am.getFirstAvailableUniqueId(base) : base;
                ac.setName(uniqueId);
                ac.initialize();
                no.dravivio.client.gui.action.CommandManager.getInstance().add(ac);
                ac.setApplication(this);
                setId(uniqueId);
                setBaseAppId(base);
            }
            catch (Exception e)
            {
                log.error("Unable to make an application context for " + getClass().getName(), e);
            }
        }
        if (frame == null && frameClass == DockedWrapper.class)
        {
            setFrameType("frame");
        }
        if (am != null)
        {
            am.addApplication(this);
        }
        initUI();
        if (!isDocked())
        {
            initConfig();
        }
        setVisible(true);
    }

    /**
     * Hides the window.
     */
    public void hide()
    {
        setVisible(false);
    }

    public void requestFocus()
    {
        requestFocus(null);
    }

    /**
     * Brings the window to front and gives the keyboard focus to the component, or to the main
     * focus component when none is given.
     */
    public void requestFocus(Component comp)
    {
        if (frame != null && !isDocked())
        {
            frame.toFront();
        }
        Component target = comp != null ? comp : mainFocus;
        if (target != null)
        {
            target.requestFocusInWindow();
        }
    }

    /**
     * Makes a press on the component (and its children when recursive) or its gaining the focus
     * focus this application.
     */
    public void addAppFocus(Component comp, boolean recursive)
    {
        comp.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (getAppFocus() != DesktopWindow.this)
                {
                    postAppFocus();
                }
            }
        });
        comp.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                if (getAppFocus() != DesktopWindow.this)
                {
                    postAppFocus();
                }
            }
        });
        if (recursive && comp instanceof Container)
        {
            Component[] children = ((Container) comp).getComponents();
            for (int i = 0; i < children.length; i++)
            {
                addAppFocus(children[i], true);
            }
        }
    }

    /**
     * The component that gets the keyboard focus when the window is focused.
     */
    public void setMainFocus(Component comp)
    {
        mainFocus = comp;
        addAppFocus(comp, false);
    }

    //------------------------------------------------------------------ status

    private IStatus statusTarget;

    /**
     * Shows the status of this window in another one (e.g. the window that opened it); null
     * shows it in the window's own status bar again.
     */
    public void setStatus(IStatus status)
    {
        statusTarget = status == this ? null : status;
    }

    public void setStatus(Object statusId, Object value)
    {
        if (statusTarget != null)
        {
            statusTarget.setStatus(statusId, value);
        }
        else
        {
            panel.setStatus(statusId, value);
        }
    }

    public void setStatusProgress(int value)
    {
        if (statusTarget != null)
        {
            statusTarget.setStatusProgress(value);
        }
        else
        {
            panel.setStatusProgress(value);
        }
    }

    public void setStatusText(String text)
    {
        if (statusTarget != null)
        {
            statusTarget.setStatusText(text);
        }
        else
        {
            panel.setStatusText(text);
        }
    }

    public void setStatusText(String text, int mode)
    {
        if (statusTarget != null)
        {
            statusTarget.setStatusText(text, mode);
        }
        else
        {
            panel.setStatusText(text, mode);
        }
    }

    //------------------------------------------------------------------ dialogs

    private Component getDialogParent()
    {
        return frame instanceof Component && !isDocked() ? (Component) frame : getUI();
    }

    private String translate(String msg)
    {
        TranslationManager tm = TranslationManager.getInstance();
        return (msg != null && tm != null) ? tm.getString(msg) : msg;
    }

    public void showErrorDialog(String msg)
    {
        if (appContext != null)
        {
            appContext.showErrorDialog(msg);
        }
        else
        {
            JOptionPane.showMessageDialog(getDialogParent(), translate(msg), title != null ? title : "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void showMessageDialog(String msg)
    {
        if (appContext != null)
        {
            appContext.showMessageDialog(msg);
        }
        else
        {
            JOptionPane.showMessageDialog(getDialogParent(), translate(msg), title != null ? title : "Message", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Asks a question with the given JOptionPane option type and returns the chosen option.
     */
    /**
     * Shows a warning with an OK button.
     */
    public void showWarningDialog(String msg)
    {
        JOptionPane.showMessageDialog(getDialogParent(), translate(msg), title != null ? title : "Warning", JOptionPane.WARNING_MESSAGE);
    }

    public int showWarningDialog(String msg, int optionType)
    {
        if (appContext != null)
        {
            return appContext.showWarningDialog(msg, optionType);
        }
        return JOptionPane.showConfirmDialog(getDialogParent(), translate(msg), title != null ? title : "Warning", optionType, JOptionPane.WARNING_MESSAGE);
    }

    public void showExceptionDialog(String msg, Throwable t)
    {
        if (appContext != null)
        {
            appContext.showExceptionDialog(msg, t);
        }
        else
        {
            ExceptionDialog.showDialog(getUI(), title != null ? title : "Error", translate(msg), t);
        }
    }

    //------------------------------------------------------------------ addressing

    public Address getAddress()
    {
        return address;
    }

    /**
     * Goes to the address: the window shows it (handleAddress).
     */
    public void setAddress(Address address)
    {
        handleAddress(address);
    }

    /**
     * Shows the address; this window only takes it as its address.
     */
    public Address handleAddress(Address address)
    {
        this.address = address;
        return address;
    }

    /**
     * Where addresses opened from this window go: the addressable set, else the window itself.
     */
    public IAddressable getAddressable()
    {
        return addressable != null ? addressable : this;
    }

    public void setAddressable(IAddressable addressable)
    {
        this.addressable = addressable;
    }
}
