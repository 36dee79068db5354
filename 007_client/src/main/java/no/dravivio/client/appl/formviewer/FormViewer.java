/*
 * Shows a generic form, read from an Address, in a scrollable window and keeps its values in step
 * with attribute-value-change notifications for the managed objects it displays. handleAddress is
 * the central path. After offering to save edits, it queues one background AppOperation that
 * clears the old form, builds an AxxFormModel for the address, and runs optional onLoad and
 * postFetch macros around component creation and the data fetch. It then registers one
 * notification listener per distinct MOID of the form's attribute nodes, and those listeners call
 * refreshData to re-fetch single nodes. Swing work is handed to the event thread with
 * invokeAndWait or invokeLater, while the inProgress, isSaving and isChanging flags coordinate
 * loading, saving and address changes. initUI must run before anything else, because it creates
 * the container, scroll pane and progress panel that the other methods use.
 */
package no.dravivio.client.appl.formviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.PanelUI;

import no.dravivio.client.appl.viewer.Viewer;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AxxProgressBar;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ICustomUI;
import no.dravivio.client.gui.IOpenLinks;
import no.dravivio.client.gui.MouseGestureListener;
import no.dravivio.client.gui.action.CommandID;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.forms.AxxFormContainer;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormModelAdapter;
import no.dravivio.client.gui.forms.AxxFormModelListener;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.forms.elements.Label;
import no.dravivio.client.gui.forms.elements.Table;
import no.dravivio.client.gui.plaf.basic.BasicFormUI;
import no.dravivio.client.gui.plaf.form.AxxFormUI;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.INavigationOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.client.gui.wfwizard.VerticalViewport;
import no.dravivio.client.macro.AxxMacro;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.filter.AVCFilter;

/** Window containing the viewer for generic forms. */
public class FormViewer extends CommonWindow implements IRefreshOperations, IFileOperations,
        ICustomUI, FormViewerConstants, IOpenLinks {
    /**
     * The one container reused for every address; loading swaps its model and form component
     * rather than replacing the container.
     */
    private AxxFormContainer form;
    /**
     * Holds the loading label and progress bar, and replaces the form in the viewport while a
     * model fetches its data.
     */
    private JPanel progressPanel;
    private AxxProgressBar progressBar;
    private JScrollPane scrollPane;
    /**
     * True from the moment a load is queued until it ends; a later handleAddress call cancels the
     * current operation when it finds this set, and showErrorMessage and the save paths also clear
     * it.
     */
    private boolean inProgress = false;
    /**
     * Keyed by MOID, so each MOID has one listener; created on the first addAVCListeners call and
     * read by removeAVCListeners to unregister.
     */
    private Map<MOID, AVCListener> avcListeners;
    /**
     * Set only while saveInCurrentThread runs, so askSaveChanges called meanwhile proceeds without
     * a second modal save prompt.
     */
    private boolean isSaving = false;
    /**
     * Set during each load to whether the root onSave property equals "refresh" ignoring case, so
     * "Refresh" also sets it.
     */
    private boolean refreshOnChange = false;
    /**
     * True while a load for a differently labelled address is under way; refreshData drops
     * notifications and a successful save skips its onSave refresh while it is set.
     */
    private boolean isChanging = false;
    /**
     * The last address handed to handleAddress, compared by label with the next one to decide
     * isChanging.
     */
    private Address oldAddress = null;
    private boolean isRefreshing = false;
    /**
     * Watches the current model's attribute nodes for value changes; called at the end of each
     * load operation, after the new model and its nodes are in place.
     */
    private void addAVCListeners() {
        AxxFormModel model = form.getModel();
        // Used as a set so a MOID shared by several attribute nodes gets one listener; for example
        // three attribute nodes on two MOIDs register two listeners.
        Map<MOID, MOID> moids = new HashMap<MOID, MOID>();
        if (avcListeners == null) {
            avcListeners = new HashMap<MOID, AVCListener>();
        } else {
            // The previous form's listeners are unregistered first so its MOIDs stop triggering
            // refreshData.
            removeAVCListeners();
        }
        AxxFormNode[] nodes = model.getAllNodes();
        for (int i = 0; i < nodes.length; i++) {
            // Only nodes tagged "attribute", in any letter case, contribute a MOID.
            if (nodes[i].getTag().equalsIgnoreCase("attribute")) {
                moids.put(nodes[i].getMOID(), nodes[i].getMOID());
            }
        }
        Iterator<MOID> iter = moids.keySet().iterator();
        while (iter.hasNext()) {
            MOID moid = iter.next();
            // The filter limits delivery to notifications for this one MOID; the handback passed
            // is null.
            AVCFilter filter = new AVCFilter(moid);
            AVCListener listener = new AVCListener();
            avcListeners.put(moid, listener);
            MgtUtil.getInstance().getNotificationHandler().addNotificationListener(listener, filter, null);
        }
    }
    /**
     * Does nothing before the first addAVCListeners call, while the map is still null.
     */
    private void removeAVCListeners() {
        if (avcListeners != null) {
            Iterator<MOID> iter = avcListeners.keySet().iterator();
            while (iter.hasNext()) {
                MOID moid = iter.next();
                MgtUtil.getInstance().getNotificationHandler()
                        .removeNotificationListener(avcListeners.get(moid));
            }
        }
    }
    @Override
    public void initUI() {
        // Installs the form viewer's actions through the common window before any component is
        // built, since later steps enable and disable them.
        initUI(FormViewerApplicationContext.ACTIONS);
        setTitle("$FormViewer.TITLE");
        setLocation(100, 100);
        setSize(400, 500);
        form = new AxxFormContainer();
        setMainFocus(form);
        setLayout(new BorderLayout());
        // On a repeated initUI the old scroll pane is removed before a new one is made, so it is
        // not left beside the new one.
        if (getContentPane().getComponentCount() > 0) {
            remove(scrollPane);
        }
        scrollPane = new JScrollPane();
        VerticalViewport view = new VerticalViewport();
        // The custom viewport is installed before the view is set so the form ends up inside it.
        scrollPane.setViewport(view);
        scrollPane.setViewportView(form);
        // Sets a unit increment of 4 on each scroll bar found among the scroll pane's children, so
        // arrow clicks and wheel steps move in small amounts.
        Component[] c = scrollPane.getComponents();
        for (int i = 0; i < c.length; i++) {
            if (c[i] instanceof JScrollBar) {
                ((JScrollBar) c[i]).setUnitIncrement(4);
            }
        }
        // Drops the first toolbar item that the common window created.
        toolbar.remove(0);
        add(scrollPane, BorderLayout.CENTER);
        form.setUI(new AxxFormUI());
        // Back and forward gestures on the container itself; components built for each form get
        // them later in handleAddress.
        MouseGestureListener.installMouseGesturesRecursively(form, gestureListener);
        getViewMenu(viewMenu);
        // Stop and Save start disabled; loading enables Stop, and model edits enable Save through
        // modelListener.
        appContext.setActionEnabled(new Class[] { StopAction.class, SaveAction.class },
                false);
        // Registers a "filename" context entry with the placeholder "nofile" before any form is
        // loaded.
        appContext.add("filename", "nofile");
        // Makes this container the active AxxFormContainer in the application context so actions
        // and the form can reach it.
        appContext.setActive(AxxFormContainer.class, form);
        form.setApplicationContext(appContext);
        progressPanel = new JPanel();
        progressPanel.setLayout(new GridBagLayout());
        // The trailing spaces give a gap between the loading text and the progress bar in the grid
        // bag row.
        progressPanel.add(new JLabel(TranslationManager.getInstance().getString("$FormViewer.LOADING_FORM") + "     "),
                new GridBagConstraints());
        progressBar = new AxxProgressBar(0, 100);
        progressPanel.add(progressBar, new GridBagConstraints());
        progressPanel.setBackground(Color.WHITE);
    }
    /**
     * Attached to every model that handleAddress loads, so Save follows that model's edited state.
     */
    private AxxFormModelListener modelListener = new AxxFormModelAdapter() {
        @Override
        public void nodePropertyChanged(PropertyChangeEvent e) {
            // Only "value" and "edited" changes touch the Save action; the action is enabled
            // exactly when the whole model reports edits.
            if (e.getPropertyName().equals("value") || e.getPropertyName().equals("edited"))
                appContext.setActionEnabled(SaveAction.class, form.getModel().isEdited());
        }

        @Override
        public void notificationReceived(String name) {
            // A "refresh" notification from the model reloads the whole current address through
            // refresh.
            if (name.equals("refresh"))
                refresh();
        }
    };
    @Override
    public Address handleAddress(Address addr) {
        // Returns addr in every case; loading, when it happens, runs later on the application
        // thread, not before this method returns.
        super.handleAddress(addr); // Handle common work
        // A label equal to the previous one, ignoring case, counts as staying on the same form, as
        // refresh does, so isChanging is false; a new label, or the first call, sets it true.
        if (oldAddress != null && oldAddress.getLabel().equalsIgnoreCase(addr.getLabel()))
            isChanging = false;
        else
            isChanging = true;
        oldAddress = addr;
        // Returns false when the user chose to keep the current form or the save failed. Then the
        // current form is kept and nothing new is loaded.
        if (askSaveChanges()) {
            // Cancels the running load so two loads never fill the same container at once.
            if (inProgress)
                appContext.getAppThread().getCurrentOperation().cancel();
            inProgress = true;
            appContext.setActionEnabled(SaveAction.class, false);
            addRecent(addr.toString());
            // The wait cursor is reset by the final invokeLater of the operation, by the cancel
            // branch, or in the outer catch when queueing fails.
            setCursor(Cursor.WAIT_CURSOR);
            try {
                appContext.addOp(new AppOperation() {
                    @Override
                    public Object execute() {
                        try {
                            // Clearing runs on the event thread and must finish before the new
                            // model is set, since clearForm installs an empty model of its own.
                            if (!isCancelled())
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        clearForm();
                                    }
                                });
                            // Building the model for the address can throw; any Throwable jumps to
                            // the catch below and shows the Error form unless the load was
                            // cancelled.
                            AxxFormModel model = new AxxFormModel(addr);
                            appContext.setActive(AxxFormModel.class, model);
                            model.addModelListener(modelListener);
                            form.setModel(model, false);
                            String help = (String) model.getRoot().getProperty("help");
                            // The help command returned here is handed to the form UI once the
                            // components are in place.
                            String helpCmd = appContext.setContextSensitiveHelp(addr, help, model.getRoot().getMOID());
                            String onSave = (String) model.getRoot().getProperty("onSave");
                            // For example an onSave of "Refresh" sets refreshOnChange to true, and
                            // a missing onSave sets it false.
                            refreshOnChange = onSave != null && onSave.equalsIgnoreCase("refresh");
                            String onLoad = (String) model.getRoot().getProperty("onLoad");
                            // onLoad runs before the components are created, using the model's
                            // script when it has one and a fresh AxxMacro otherwise; a non-null
                            // result is shown as an error dialog, but loading continues.
                            if (onLoad != null) {
                                AxxMacro macro = getModel().getScript();
                                if (macro == null) {
                                    macro = new AxxMacro();
                                }
                                macro.setApplicationContext(appContext);
                                Object result = macro.call(onLoad);
                                if (result != null) {
                                    appContext.showErrorDialog(result.toString());
                                }
                            }
                            // Components are built on the application thread and are placed into
                            // the container later, on the event thread.
                            JComponent center = form.createForm();
                            if (!isCancelled())
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    // The progress panel takes the form's place in the viewport
                                    // until the fetch below finishes.
                                    public void run() {
                                        progressBar.setValue(0);
                                        progressBar.setValue(-2);
                                        scrollPane.setViewportView(progressPanel);
                                    }
                                });
                            appContext.setActionEnabled(StopAction.class, true);
                            // A form with no visible components is replaced by the Folder form for
                            // the current object.
                            if (form.anyVisibleComponents()) {
                                MouseGestureListener.installMouseGesturesRecursively(center, gestureListener);
                                addAppFocus(center, true);
                                if (!isCancelled())
                                    SwingUtilities.invokeAndWait(new Runnable() {
                                        public void run() {
                                            scrollPane.setBackground(form.getBackground());
                                            // The form stays disabled until the postFetch macro
                                            // has run and the final step enables it.
                                            form.setEnabled(false);
                                            form.setFormComponent(center);
                                            PanelUI ui = form.getUI();
                                            if (ui instanceof BasicFormUI) {
                                                ((AxxFormUI) ui).setHelp(helpCmd);
                                            }
                                        }
                                    });
                                // The data fetch runs off the event thread, which keeps the
                                // progress panel painted during it.
                                if (!isCancelled())
                                    model.fetch(appContext);

                                if (!isCancelled())
                                    SwingUtilities.invokeAndWait(new Runnable() {
                                        public void run() {
                                            scrollPane.setViewportView(form);
                                            progressBar.setValue(0);
                                        }
                                    });
                                // postFetch runs after the data is fetched and the form is back in
                                // the viewport; a non-null result is shown as an error, like
                                // onLoad.
                                String postFetch = (String) model.getRoot().getProperty("postFetch");
                                if (postFetch != null) {
                                    AxxMacro macro = getModel().getScript();
                                    if (macro == null) {
                                        macro = new AxxMacro();
                                    }
                                    macro.setApplicationContext(appContext);
                                    Object result = macro.call(postFetch);
                                    if (result != null) {
                                        appContext.showErrorDialog(result.toString());
                                    }
                                }
                                if (!isCancelled())
                                    SwingUtilities.invokeAndWait(new Runnable() {
                                        public void run() {
                                            form.setEnabled(true);
                                        }
                                    });
                            } else if (!isCancelled())
                                showFolderForm();
                        }
                        catch (Throwable t)
                        {
                            // Errors from a cancelled load are dropped; otherwise the Error form
                            // takes this form's place.
                            if (!isCancelled()) {
                                showErrorMessage(t);
                            }
                        }
                        // The title comes from the root "title" property, resolved against the
                        // model as context, and is shown in the form UI and used as the window's
                        // file name.
                        if (!isCancelled())
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    appContext.setStatusText("$READY", 2);
                                    setCursor(null);
                                    AxxFormModel model = form.getModel();
                                    String title = CommandManager.resolveContext((String) model.getRoot().getProperty("title"), model);
                                    ((BasicFormUI)form.getUI()).setTitle(title);
                                    setFileName(title);
                                }
                            });
                        // These action states are reset whether the load finished, failed or was
                        // cancelled.
                        appContext.setActionEnabled(StopAction.class, false);
                        appContext.setActionEnabled(RefreshAction.class, true);
                        appContext.setActionEnabled(SaveAction.class, false);
                        inProgress = false;
                        // A cancelled load skipped the invokeLater above, so the status text and
                        // cursor are reset here instead.
                        if (isCancelled())
                        {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    appContext.setStatusText("$READY", 2);
                                    setCursor(null);
                                }
                            });
                        }
                        // Listeners are registered even after an error or cancel, against
                        // whichever model the container holds at this point.
                        addAVCListeners();
                        // Only from here on does refreshData act on notifications again.
                        isChanging = false;
                        return null;
                    }
                });
            } catch (Throwable t) {
                // Reached only when queueing the operation throws; failures inside the operation
                // are handled in its execute method.
                appContext.setStatusText("$READY", 2);
                appContext.setActionEnabled(StopAction.class, false);
                setCursor(null);
                showErrorMessage(t);
            }
        }
        return addr;
    }
    /**
     * Returns true when navigation may go ahead, and false when the user cancels or a save leaves
     * edits behind.
     */
    private boolean askSaveChanges() {
        // If currently saving changes we do not want to issue a new modal question about the same thing!
        if (isSaving)
            return true;
        AxxFormModel model = form.getModel();
        // Any table cell still being edited is stopped first so its value is in the model before
        // isEdited is checked.
        Collection<JComponent> comps = form.getFormComponents();
        Iterator<JComponent> iter = comps.iterator();
        while (iter.hasNext()) {
            Object comp = iter.next();
            if (comp instanceof Table) {
                Table tab = (Table) comp;
                if  (tab.getTable().isEditing()) {
                    tab.getTable().editingStopped(null);
                }

            }
        }
        if (model != null && model.isEdited()) {
            int result = appContext.showWarningDialog("$DO_YOU_WANT_TO_SAVE_CHANGES",
                    JOptionPane.YES_NO_OPTION);
            // Dialog result 0 saves on this thread and navigates on only if no edits remain, and 2
            // aborts navigation. Any other result discards the changes and proceeds.
            if (result == JOptionPane.YES_OPTION) {
                saveInCurrentThread();
                return !model.isEdited();
            } else if (result == JOptionPane.CANCEL_OPTION)
                return false;
        }
        return true;
    }
    private void showFolderForm() {
        // Keeps the requested address so it can be put back after the Folder form load replaces
        // it.
        Address oldAddr = address;
        MOID oldMoid = this.address.getMOID();
        if (oldMoid == null) {
            // A form without a MOID is shown as a folder for MOID.NULL.
            oldMoid = MOID.NULL;
        }
        // The Folder form's title is the requested address's "title" parameter, or "No MOID" when
        // the address has no MOID.
        String title = this.address.getMOID() != null ? oldAddr.getParam("title") : "No MOID";
        handleAddress(new Address("form://../res/forms/Folder.form?moid='" + oldMoid.toString() + "',title=" + title));
        // Restoring the field keeps the originally requested address current for refresh and later
        // error messages.
        this.address = oldAddr;
    }

    private void showErrorMessage(final Throwable t) {
        Address oldAddr = address;
        String tmp = this.address.toString();
        int pos = tmp.indexOf('?');
        // Cleared before the nested handleAddress below, which would otherwise cancel the current
        // operation, the one that called this method.
        inProgress = false;
        if (pos != -1) {
            tmp = tmp.substring(0, pos);
        }
        final String file = tmp;

        // The Error form is loaded like any other address. Its "Error" label is filled in a
        // separate operation queued after that load, and any failure while filling it is logged.
        handleAddress(new Address("form://../res/forms/Error.form"));
        // Queued after the Error form's load, so when it runs the container holds the Error form's
        // model and its "Error" node.
        appContext.addOp(new AppOperation() {
            @Override
            public Object execute() {
                try {
                    AxxFormModel model = getModel();
                    final Label label = (Label) form.getElement(model.getNode("Error"));
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // File-not-found errors get the translated message with the current
                            // address, Axx runtime and remote errors give their own message, and
                            // any other error shows its toString.
                            String msg = t.toString();
                            if (t instanceof FileNotFoundException) {
                                msg = TranslationManager.getInstance().getFormattedString("$FILE_NOT_FOUND",
                                        new Object[] { address.toString() });
                            } else if (t instanceof AxxRuntimeException) {
                                msg = ((AxxRuntimeException) t).getMessage();
                            } else if (t instanceof RemoteException) {
                                msg = ((RemoteException) t).getMessage();
                            }
                            
                            Logger.getLogger().error(TranslationManager.getInstance().getString("$THE_PAGE_CANNOT_BE_DISPLAYED") + ": " + file, t);
                            label.setText(msg);
                            label.setVisible(true);
                        }
                    });
                } catch (Throwable error) {
                    // Both the original error and the one raised while filling the label are
                    // logged under the same file name.
                    Logger.getLogger().error(TranslationManager.getInstance().getString("$THE_PAGE_CANNOT_BE_DISPLAYED") + ": " + file, t);
                    Logger.getLogger().error(TranslationManager.getInstance().getString("$THE_PAGE_CANNOT_BE_DISPLAYED") + ": " + file, error);
                }
                return null;
            }
        });
        // Puts the requested address back after the Error form load.
        address = oldAddr;
    }

    public void refresh() {
        Address tmp = address;
        DesktopWindow parentWindow = getDesktopParent();
        // When the parent is a Viewer, focus moves to its container before reloading.
        if (parentWindow instanceof Viewer) {
            Viewer viewer = ((Viewer) parentWindow);
            viewer.setFocusToContainer();
        }
        // The address is reloaded through handleAddress; its label matches oldAddress, so
        // isChanging stays false for the reload.
        address = null;
        handleAddress(tmp);
    }

    @Override
    public void stop() {
        super.stop();
        // Besides the common stop, the current operation on the application thread is cancelled;
        // the true argument is passed on to cancelCurrent as given.
        appContext.getAppThread().cancelCurrent(true);
    }
    /////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// ICustomUI Implementation //////////////////////
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public Env getConfig() {
        if (getRecentMenu() != null) {
            // The recent-address menu is written before the configuration is returned so it is
            // part of it.
            getRecentMenu().saveMenu();
        }
        return super.getConfig();
    }
    @Override
    public void setConfig(Env env) {
        super.setConfig(env);
        if (getRecentMenu() != null) {
            // The recent menu is loaded only after the environment has been applied by the common
            // window.
            getRecentMenu().loadMenu();
        }
    }
    public void open(String location) {
        // A location string takes the same path as any address the viewer handles.
        handleAddress(new Address(location));
    }

    /**
     * Called from notification handling; returns without action when the form has no node for this
     * MOID and attribute name, or while an address change is in progress.
     */
    public void refreshData(final MOID attMoid, final Attribute toUpdate) {
        if (form.getModel().getNodes(attMoid, toUpdate.getName()).length == 0 || isChanging) {
            return;
        }
        // When several nodes match, only the first one is re-fetched.
        final AxxFormNode node = form.getModel().getNodes(attMoid, toUpdate.getName())[0];
        appContext.addOp(new AppOperation() {
            @Override
            public Object execute() {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            form.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            appContext.setStatusText("$FormViewer.LOADING_FORM", 1);
                            // The form stays disabled on the event thread until the single-node
                            // fetch below is done.
                            form.setEnabled(false); // Disables all actions while loading
                        }
                    });
                    if (!isCancelled()) {
                        // Fetches values for this node only, not for the whole model.
                        form.getModel().fetchValues(appContext, node); // Fetch the required data
                    }
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            setCursor(null); // Reset cursor
                            appContext.setStatusText("$READY", 2);
                            form.setEnabled(true); // Enable the entire form
                            form.setCursor(null);
                            AxxFormModel model = form.getModel();
                            String title = CommandManager.resolveContext((String) model.getRoot().getProperty("title"), model);
                            ((AxxFormUI)form.getUI()).setTitle(title);
                            setFileName(title);
                        }
                    });
                } catch (Exception t) {
                    // On failure the Error form is shown, and the container is re-enabled with its
                    // cursor reset either way.
                    showErrorMessage(t);
                    form.setEnabled(true);
                    form.setCursor(null);
                }
                return null;
            }
        });
    }
    /**
     * Save changes in current thread
     */
    public void saveInCurrentThread() {
        // Holds the commit result and stays false when commit throws.
        final boolean[] saved = new boolean[] { false };
        isSaving = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                form.setEnabled(false); // Disables all actions while saving
                form.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                appContext.setActionEnabled(StopAction.class, true);
                appContext.setStatusProgress(-2);
            }
        });
        try {
            saved[0] = form.getModel().commit(appContext); // commit changes
            // Save remains enabled when the commit leaves edits in the model.
            appContext.setActionEnabled(SaveAction.class, form.getModel()
                    .isEdited());
        } catch (Throwable t) {
            Logger.getLogger().error(TranslationManager.getInstance().getString("$UNABLE_TO_SAVE_CHANGES"), t);
            appContext.showExceptionDialog(null, t);

        }
        // Cleared even when the commit failed, so a later navigation asks again.
        isSaving = false;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                form.setEnabled(true);
                form.setCursor(null);
            }
        });
        appContext.setActionEnabled(StopAction.class, false);
        boolean wasSaved = saved[0];
        // After a successful commit, onSave equal to "refresh" re-fetches the whole model unless
        // an address change is under way, and an onSave containing "(" is run as a macro whose
        // result is ignored; any other value does nothing.
        if (wasSaved) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    appContext.setStatusProgress(100);
                    appContext.setStatusText("$READY");
                    AxxFormNode root = form.getModel().getRoot();
                    String onSave = (String) root.getProperty("onSave");
                    if (onSave != null && onSave.equals("refresh") && !isChanging) {
                        appContext.addOp(new AppOperation() {
                            @Override
                            public Object execute() {
                                try {
                                    SwingUtilities.invokeAndWait(new Runnable() {
                                        public void run() {
                                            // inProgress is set during the re-fetch so a new
                                            // address cancels it like a normal load.
                                            inProgress = true;
                                            form.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                            appContext.setStatusText("$FormViewer.LOADING_FORM", 1);
                                            form.setEnabled(false); // Disables all actions while loading
                                        }
                                    });
                                    if (!isCancelled())
                                        form.getModel().fetch(appContext); // Fetch the required data
                                    SwingUtilities.invokeAndWait(new Runnable() {
                                        public void run() {
                                            setCursor(null); // Reset cursor
                                            appContext.setStatusProgress(100);
                                            appContext.setStatusText("$READY", 2);
                                            inProgress = false;
                                            form.setEnabled(true); // Enable the entire form
                                            form.setCursor(null);
                                            AxxFormModel model = form.getModel();
                                            String title = CommandManager.resolveContext((String) model.getRoot().getProperty("title"), model);
                                            ((BasicFormUI)form.getUI()).setTitle(title);
                                            setFileName(title);
                                        }
                                    });
                                } catch (Exception t) {
                                    // A failed re-fetch shows the Error form and still re-enables
                                    // the container.
                                    showErrorMessage(t);
                                    form.setEnabled(true);
                                    form.setCursor(null);
                                }
                                return null;
                            }
                        });
                    } else if (onSave != null && onSave.indexOf('(') > -1) {
                        AxxMacro macro = getModel().getScript();
                        if (macro == null) {
                            macro = new AxxMacro();
                        }
                        macro.setApplicationContext(appContext);
                        macro.call(onSave);
                    }
                }
            });

        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    appContext.setStatusProgress(100);
                    appContext.setStatusText("$READY", 2);
                }
            });
            // With nothing saved, no re-fetch follows, so the load flag is cleared at once.
            inProgress = false;
        }
    }
    /** Save file changes */
    public void save(String location) {
        // The location is not used; the commit is queued on the application thread so it runs
        // after any pending operations.
        appContext.addOp(new AppOperation() {
            @Override
            public Object execute() {
                saveInCurrentThread();
                return null;
            }
        });
    }
    ////////////////////////////////////////////////////////////////////////
    ///////////////////// IContextProvider Implementation //////////////////
    ////////////////////////////////////////////////////////////////////////
    @Override
    public String getContext(String id) {
        String res = null;
        // An id "form.X" names node X; the split keeps everything after the first dot, so
        // "form.name.value" looks up node "name.value".
        if (id.startsWith("form.")) {
            try {
                String[] items = id.split("\\.", 2);
                AxxFormNode node = form.getModel().getNode(items[1]);
                IFormElement element = form.getElement(node);
                if (element instanceof IContextProvider) {
                    res = CommandManager.resolveContext(id, (IContextProvider) element);
                }
            } catch (Throwable t) {
            }
        }
        if (res == null) {
            res = form.getModel().getContext(id);
        }
        if (res != null) {
            return res;
        } else {
            return super.getContext(id);
        }
    }

    public void pageWillBecomeInvisible()
    {
        // The answer to the save prompt is not used; the form is cleared whatever the user
        // chooses.
        askSaveChanges();
        clearForm();
    }

    private void clearForm()
    {
        removeAVCListeners();
        ((BasicFormUI) form.getUI()).setTitle("");
        form.removeForm();
        AxxFormModel m = form.getModel();
        if (m != null)
        {
            m.cleanUp();
        }
        form.setModel(new AxxFormModel(), false);
    }

    public AxxFormModel getModel() {
        return form.getModel();
    }

    public AxxFormContainer getFormContainer() {
        return form;
    }

    @Override
    public void cleanUp() {
        // Listeners go first so no notification reaches a model that is being cleaned up.
        removeAVCListeners();
        form.getModel().cleanUp();
        super.cleanUp();
    }

    /**
     * Turns each attribute-value-change notification into a refreshData call for its MOID.
     */
    private class AVCListener implements NotificationListener {
        public void handleNotification(Notification notification, java.lang.Object handback) {
            // Only notifications whose attribute list is a MoAttributeList are handled, and only
            // its first attribute is used; a list of three attributes refreshes just the first
            // one's node.
            if (((AVCNotification) notification).getAttributeList() instanceof MoAttributeList) {
                refreshData(((MoAttributeList) ((AVCNotification) notification).getAttributeList()).getMOID(),
                        ((AVCNotification) notification).getAttributeList().get(0));
            }
        }
        public void handleNotifications(List<Notification> notifications,
                                        java.lang.Object handback) {
            // A batch is handled one notification at a time, in list order.
            for (int i = 0; i < notifications.size(); i++) {
                handleNotification(notifications.get(i), handback);
            }
        }
    }

    /**
     * Mouse gestures step back and forward through the navigation operations registered in the
     * application context.
     */
    private MouseGestureListener gestureListener = new MouseGestureListener() {
        @Override
        public void back() {
            ((INavigationOperations) appContext.get(INavigationOperations.class)).back();
        }
        @Override
        public void forward() {
            ((INavigationOperations) appContext.get(INavigationOperations.class)).forward();
        }
    };

    @Override
    public void windowClosing()
    {
        // The form components are removed before the common window closes.
        form.removeForm();
        super.windowClosing();
    }

    /**
     * Requests that the path specified in the link be opened in this viewer.
     *
     * @param address an address to open.
     */
    public void openLink(Address address) {
        // A parent that opens links handles the address itself; otherwise the address loads in
        // this viewer.
        DesktopWindow dw = getDesktopParent();
        if (dw != null && dw instanceof IOpenLinks) {
            ((IOpenLinks) dw).openLink(address);
        } else {
            handleAddress(address);
        }
    }

    /**
     * Requests that a new browser window be opened at the specified address
     *
     * @param address an address to open.
     */
    public void openLinkInNewWindow(Address address) {
        // we need to check if we have a parent that handles this
        DesktopWindow dw = getDesktopParent();
        // Without a parent that opens links, the address is passed to the "Browser.Run" command,
        // and any failure is shown in an exception dialog.
        if (dw != null && dw instanceof IOpenLinks) {
            ((IOpenLinks) dw).openLinkInNewWindow(address);
        } else {
            try {
                // The address goes to the browser as it is, as its one parameter.
                Map<String, String> params = new HashMap<String, String>();
                params.put("address", address.toString());
                CommandManager.getInstance().execute(new CommandID("Browser.Run"), params);
            } catch (Exception e) {
                appContext.showExceptionDialog("Unable to launch a new window for the link", e);
            }
        }
    }
}
