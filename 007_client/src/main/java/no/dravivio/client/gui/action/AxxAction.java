/*
 * Base Swing action for client commands: it fills the standard Action property map with translated
 * texts and runs the subclass's work when triggered. The map holds the name, icon, accelerator,
 * mnemonic and description, plus an id and an icon file name. A trigger goes through
 * actionPerformed, which builds parameters from a public nested AxxParam class. It then either
 * calls execute directly, turning exceptions into a logged error and a dialog, or hands
 * threadExecute to an OpThread queue found in an application context. The static threadedExecution
 * flag picks the path for every action at once, and appContext must be set before errors can be
 * reported through it.
 */
package no.dravivio.client.gui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.common.IPlugin;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

public abstract class AxxAction extends AbstractAction implements ICommand, IPlugin {

    /**
     * Shared by all subclasses: when true, every actionPerformed goes through executeInThread and
     * threadExecute instead of execute.
     */
    public static boolean threadedExecution = false;

    public static final String ACTION_ID = "ID";
    public static final String SMALL_ICON_FILE = "SmallIconFile";
    protected ApplicationContext appContext;

    private String featureDependency = null;

    /**
     * Derives the id from the simple class name, e.g. no.dravivio.client.gui.action.Open gives
     * "Open". The superclass gets no name and _init does not read its name argument, so NAME stays
     * unset.
     */
    public AxxAction() {
        String id = this.getClass().getName();
        int idx = id.lastIndexOf('.');
        id = id.substring(idx + 1);
        _init(id, id, null, null, null, (char) 0);
    }

    public AxxAction(String id, String name, String iconFileName, String description, String accelerator, char mnemonic) {
        // Names starting with "$" are translation keys; any other name is used as written. The
        // icon is loaded once here through ResourceService.
        super(
                name != null && name.startsWith("$") ? TranslationManager.getInstance().getString(name) : name,
                iconFileName == null ? null : ResourceService.getInstance()
                .getImage(iconFileName));
        _init(id, name, iconFileName, description, accelerator, mnemonic);
    }

    public AxxAction(String id, String name, String iconFileName, String description, String accelerator, String mnemonic) {
        this(id, name, iconFileName, description, accelerator, getMnemonic(mnemonic));
    }

    public AxxAction(String id, String name, String description, String accelerator, char mnemonic) {
        this(id, name, null, description, accelerator, mnemonic);
    }

    public AxxAction(String id, String name, String description) {
        this(id, name, null, description, null, (char) 0);
    }

    public AxxAction(String id, String name, String description, char mnemonic) {
        this(id, name, null, description, null, mnemonic);
    }

    /**
     * A zero mnemonic means none. The accelerator is translated first and then parsed by
     * KeyStroke.getKeyStroke, so the translated text must use Swing's keystroke syntax (such as
     * "control O"); otherwise the stored accelerator is null.
     */
    private void _init(String id, String name, String iconFileName, String description, String accelerator, char mnemonic) {
        if (accelerator != null && accelerator.length() > 0) {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(TranslationManager.getInstance().getString(accelerator)));
        }
        if (mnemonic > 0) {
            setMnemonic(mnemonic);
        }
        if (id != null) {
            setId(id);
        }
        if (iconFileName != null) {
            putValue(SMALL_ICON_FILE, iconFileName);
        }
        if (description != null) {
            TranslationManager trsmgr = TranslationManager.getInstance();
            putValue(LONG_DESCRIPTION, trsmgr != null ?
                    TranslationManager.getInstance().getString(description) : description);
        }
    }

    /**
     * Copies these eight keys one by one, nulls included, so a key unset here becomes null on the
     * target; the enabled state is not copied.
     */
    public void copyTo(AxxAction target) {
        target.putValue(ACTION_ID, this.getValue(ACTION_ID));
        target.putValue(NAME, this.getValue(NAME));
        target.putValue(SMALL_ICON, this.getValue(SMALL_ICON));
        target.putValue(LONG_DESCRIPTION, this.getValue(LONG_DESCRIPTION));
        target.putValue(ACCELERATOR_KEY, this.getValue(ACCELERATOR_KEY));
        target.putValue(SHORT_DESCRIPTION, this.getValue(SHORT_DESCRIPTION));
        target.putValue(MNEMONIC_KEY, this.getValue(MNEMONIC_KEY));
        target.putValue(SMALL_ICON_FILE, this.getValue(SMALL_ICON_FILE));
    }

    /**
     * Returns the first character of the translation, e.g. a translation "File" gives 'F'. An
     * empty translation gives a space, and longer texts are reported on standard output but still
     * accepted.
     */
    public static char getMnemonic(String mnemonic) {
        mnemonic = TranslationManager.getInstance().getString(mnemonic);
        if (mnemonic.length() > 1) {
            System.out.println("Mnemonic length > 1 (SetMnemonic() in AxxAction): " + mnemonic);
        }
        if (mnemonic != null && mnemonic.length() > 0) {
            return mnemonic.charAt(0);
        }
        return ' ';
    }

    public void setMnemonic(char mnemonic) {
        putValue(MNEMONIC_KEY, new Integer(mnemonic));
    }

    public void setMnemonic(String mnemonic) {
        mnemonic = TranslationManager.getInstance().getString(mnemonic);
        setMnemonic(mnemonic.charAt(0));
    }

    public void init(JMenuItem item) {
        item.setAccelerator((KeyStroke) getValue(ACCELERATOR_KEY));
    }

    public void setId(String id) {
        putValue(ACTION_ID, id);
    }

    public String getId() {
        return (String) getValue(ACTION_ID);
    }

    public void setName(String name) {
        putValue(NAME, TranslationManager.getInstance().getString(name));
    }

    public String getName() {
        return (String) getValue(NAME);
    }

    public void setIcon(Icon icon) {
        putValue(SMALL_ICON, icon);
    }

    public void setDescription(String description) {
        TranslationManager trsmgr = TranslationManager.getInstance();
        putValue(LONG_DESCRIPTION, trsmgr != null ? trsmgr.getString(description) : description);
    }

    public String getDescription() {
        return (String) getValue(LONG_DESCRIPTION);
    }

    public void setIconFileName(String iconFileName) {
        putValue(SMALL_ICON_FILE, iconFileName);
        Icon icon = ResourceService.getInstance().getImage(iconFileName);
        putValue(SMALL_ICON, icon);
    }

    public String getIconFileName() {
        return (String) getValue(SMALL_ICON_FILE);
    }

    /**
     * Looks for a public member class (getClasses also returns inherited ones) that is an AxxParam
     * and returns a new instance made with its no-argument constructor. If creation fails, the
     * error goes to appContext and the search moves on. Null means no parameter class was found.
     */
    public AxxParam getParamData() {
        Class[] inner = this.getClass().getClasses();
        if (inner != null) {
            for (int i = 0; i < inner.length; i++) {
                if (AxxParam.class.isAssignableFrom(inner[i])) {
                    try {
                        return (AxxParam) inner[i].newInstance();
                    } catch (Exception ex) {
                        appContext.error("Unable to create parameter instance (must be static inner class) !", ex);
                    }
                }
            }
        }
        return null;
    }


    /**
     * The event is not read, each call builds fresh parameters, and the result of either path is
     * dropped.
     */
    public void actionPerformed(ActionEvent e) {
        if (threadedExecution) {
            executeInThread(getParamData());
        } else {
            defaultExecute(getParamData(), appContext);
        }
    }

    /**
     * Turns any exception from execute into ERROR after logging it and showing a dialog on the
     * context's window, or on the desktop when there is no window. Without a context, the error
     * only goes to standard error. While the desktop is closing, nothing is reported and OK is
     * returned.
     */
    private AxxResult defaultExecute(AxxParam param, ApplicationContext appContext) {
        try {
            return execute(param);
        } catch (Exception ex) {
            if (Desktop.getInstance() == null || !Desktop.getInstance().windowClosingCalled) {
                String error = this.getId() + " action failed!";
                if (appContext != null) {
                    appContext.error(error, ex);

                    DesktopWindow dw = appContext.getDesktopWindow();
                    if (dw != null) {
                        dw.showErrorDialog(error);
                    } else if (Desktop.getInstance() != null) {
                        Desktop.getInstance().showErrorDialog(error);
                    }
                } else {
                    System.err.println(error);
                    ex.printStackTrace();
                }
                return ERROR;
            }
            return OK;
        }
    }

    /**
     * Work for threaded mode; subclasses override it, and this default only reports ERROR.
     */
    protected AxxResult threadExecute(AxxParam param, ApplicationContext appContext) {
        return ERROR;
    }

    public ApplicationContext getApplicationContext() {
        return appContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.appContext = applicationContext;
    }

    public String getPluginId() {
        return getId();
    }


    public Class[] getPluginBindings() {
        return null;
    }

    public String getPluginVersion() {
        return "1.0";
    }

    public void initPlugin() {
    }

    /**
     * Inner class so that, on the operation thread, it can read the enclosing action's description
     * and id and call its threadExecute.
     */
    public class ExecuteOperation extends Operation {

        private AxxParam param;

        private ApplicationContext context;

        ExecuteOperation(AxxParam param, ApplicationContext context) {
            this.param = param;
            this.context = context;

        }

        /**
         * Progress -2 is set before the work and 100 after it, and the status text is cleared at
         * the end. The text shown is the description or, without one, "Executing: " plus the id.
         * If threadExecute throws, the later status calls do not run.
         */
        public Object execute() {
            context.setStatusProgress(-2);
            String text = AxxAction.this.getDescription();
            if (text == null) {
                text = "Executing: " + AxxAction.this.getId();
            }
            context.setStatusText(text);
            AxxResult res = AxxAction.this.threadExecute(param, context);
            context.setStatusProgress(100);
            context.setStatusText(null);
            return res;
        }
    }

    public boolean isAuthorized(AxxParam param) {
        return true;
    }

    public String getFeatureDependency() {
        return featureDependency;
    }

    public void setFeatureDependency(String featureDependency) {
        this.featureDependency = featureDependency;
    }

    /**
     * On an OpThread the work runs at once instead of being queued. Otherwise the thread is looked
     * up first in this action's context and then in the desktop's, and the operation is queued
     * with whichever context supplied it. If no thread is found, threadExecute runs synchronously
     * on the caller's thread.
     */
    public void executeInThread(AxxParam param) {
        if (!(Thread.currentThread() instanceof OpThread)) {
            OpThread thread = null;
            ApplicationContext threadAppContext = appContext;
            if (threadAppContext != null) {
                thread = (OpThread) threadAppContext.get(OpThread.class);
            }
            if (thread == null && Desktop.getInstance() != null) {
                threadAppContext = Desktop.getInstance().getApplicationContext();
                thread = (OpThread) threadAppContext.get(OpThread.class);
            }
            if (thread != null) {
                System.out.println("Queuing action");
                thread.addOp(new ExecuteOperation(param, threadAppContext));
                return;
            }
        }
        threadExecute(param, appContext);
    }
}
