package no.dravivio.client.gui.forms;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AppThread;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DefaultContextStore;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.macro.AxxMacro;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MOIDContext;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ContextStore;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.Expression;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.rule.BusinessRuleDefinition;
import no.dravivio.mgt.rule.DefaultCompositeRule;
import no.dravivio.mgt.rule.event.AttributeValueChangeEvent;
import no.dravivio.mgt.rule.inf.IBusinessRule;
import no.dravivio.mgt.rule.inf.IContextProvider;
import no.dravivio.mgt.ui.UIAttributeInfoSet;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the data model for a form GUI.
 * It maintains a tree consisting of the input selected by
 * the user in the views. The tree consists TreeNode objects.
 * Interaction with this tree is performed by using the utility
 * methods in FormUtil.
 *
 * This object keeps a list of listeners, which are updated as the
 * tree changes.
 *
 * The tree is populated by the AxxFormParser class.
 *
 * @see no.dravivio.client.gui.forms.AxxFormNode
 * @see no.dravivio.client.gui.forms.FormUtil
 * @see no.dravivio.client.gui.forms.AxxFormParser
 */
public class AxxFormModel implements IContextProvider, ICleanUp,
                                     no.dravivio.common.IContextProvider {

    /**
     * The root of the model
     */
    private AxxFormNode root;

    /**
     * List holding the model listeners.
     */
    protected EventListenerList listenerList;

    /**
     * Map holding the constraints for each MOID.
     */
    private Map<MOID, Map<String, PropertyConstraint>> constraints;

    /**
     * The business rules for each moid.
     */
    private Map<MOID, IBusinessRule> rules;

    /**
     * The global rules
     */
    private Map<String, IBusinessRule> globRules;

    /**
     * Valiadation callback
     */
    private ExpressionValidationCallback exprValidation;

    /**
     * Business rule definitions. The mapping is from MBean class name to business rule definition.
     */
    private MultiMap ruleDefs;

    /**
     * Map holding filter objects for each moid.
     */
    private Map<MOID, Filter> moids;

    /**
     * List holding the business rule listenrs.
     */
    private List<PropertyChangeListener> changeListeners;

    /**
     * The associated MOID
     */
    private MOID moid;

    /**
     * The associated address
     */
    private Address address;

    /**
     * Boolean flag indicating whether or not the form source
     * has been clean up.
     */
    private boolean cleanedUp;

    /**
     * The context used when resolving attributes from business rules.
     */
    protected ContextStore contextStore;

    /**
     * The MOIDContext
     */
    protected MOIDContext moidContext;

    /**
     * The context associated with form data.
     */
    protected AxxFormModelContext formContext;

    /**
     * Optional script associated with the form.
     */
    private AxxMacro script;

    /**
     * This private listener is attached to all business rules,
     * and when an AttributeValueChangeEvent occurs, the corresponding node
     * with the new value.
     */
    private PropertyChangeListener ruleListener = new PropertyChangeListener() {
                                   public void propertyChange(PropertyChangeEvent e) {
                                       // The source is either a String, used as an ancestor id, or
                                       // a MOID. Any other type fails the cast.
                                       if (e instanceof AttributeValueChangeEvent) {
                                           String name = e.getPropertyName();
                                           Object value = e.getNewValue();
                                           Object context = e.getSource();
                                           AxxFormNode[] nodes = null;
                                           if (context instanceof String) {
                                               nodes = getNodes((String)context, name);
                                           } else {
                                               nodes = getNodes((MOID)context, name);
                                           }
                                           if (nodes != null) {
                                               int num = nodes.length;
                                               for (int i = 0; i < num; i++) {
                                                   AxxFormNode node = nodes[i];
                                                   if (name.equals(node.getProperty("id"))) {
                                                       node.setValue(value);
                                                   }
                                               }
                                           }
                                       }
                                   }
    };

    /**
     * This private listener is included in this model as a listener for
     * all nodes in its traversed tree. When their properties change, this method
     * notifies any registered listeners registered with this model.
     */
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        // Reference comparison: equal but distinct objects still notify, and the
                        // same object never does.
                        if (e.getOldValue() != e.getNewValue()) {
                            EventListener[] listeners = listenerList.getListeners(AxxFormModelListener.class);
                            for (int i = 0; i < listeners.length; i++) {
                                    ((AxxFormModelListener)listeners[i]).nodePropertyChanged(e);
                            }
                        }
                    }
    };

    /**
     * Cache for all nodes
     */
    private AxxFormNode[] allNodes;

    /**
     * Constructs a new model object.
     */
    public AxxFormModel() {
        listenerList = new EventListenerList();
        constraints = new HashMap<MOID, Map<String, PropertyConstraint>> ();
        rules = new Hashtable<MOID, IBusinessRule> ();
        globRules = new HashMap<String, IBusinessRule> ();
        exprValidation = new ExpressionValidationCallback();
        ruleDefs = new MultiHashMap();
        moids = new HashMap<MOID, Filter> ();
        changeListeners = new ArrayList<PropertyChangeListener> ();
        createRoot();
        contextStore = new DefaultContextStore();
        moidContext = new MOIDContext();
        formContext = new AxxFormModelContext(this);
        // Node "moid" properties are resolved through CommandManager against these context names.
        contextStore.addContext("selected", moidContext);
        contextStore.addContext("form", formContext);
    }

    /**
     * Constructs a new tree model object, populated from the
     * source denoted by the <code>Address</code> object.
     *
     * @param address   Address to associate with this model object.
     */
    public AxxFormModel(Address address) throws Exception {
        this();
        this.address = address;
        load(address);
    }

    /**
     * Retrieves the root of the model
     *
     * @return AcssFormNode representing the root of the model.
     */
    public AxxFormNode getRoot() {
        return root;
    }

    /**
     * Creates the root of this form model.
     */
    private void createRoot() {
        // Only the old root is detached here; removeAll detaches the other nodes beforehand.
        if (root!=null) {
            root.removePropertyChangeListener(propertyChangeListener);
        }
        root = new AxxFormNode("form", null);
        root.addPropertyChangeListener(propertyChangeListener);
        allNodes = null;
    }

    /**
     * Adds the specified node to the tree with the specified parent.
     * This TreeModel listeners are notified.
     *
     * @param parent    New parent for the node to be added.
     * @param node      Node to add to the model.
     */
    public void add(AxxFormNode parent, AxxFormNode node) {
        parent.add(node);
        node.addPropertyChangeListener(propertyChangeListener);
        allNodes = null;
        // Fire event
        fireNodeAdded(node);
    }

    /**
     * Removes the specified node from the tree.
     * The non-vetoable listeners are notified.
     *
     * @param node      The node to be removed from the form model
     */
    public void remove(AxxFormNode node) {
        AxxFormNode parent = node.getParent();
        // A node without a parent is taken to be the root, so the whole tree is replaced by an
        // empty root.
        if (parent != null) {
            parent.remove(node);
        } else {
           createRoot();
        }
        node.removePropertyChangeListener(propertyChangeListener);
        allNodes = null;
        // Fire event
        fireNodeDeleted(node);
    }

    /**
     * Remove all nodes from the model.
     */
    public void removeAll() {
        // Detaching every node stops old nodes from firing nodePropertyChanged. Rule definitions
        // and global rules are left in place.
        AxxFormNode[] tmp = getAllNodes();
        for (int i = 0; i < tmp.length; i++) {
            tmp[i].removePropertyChangeListener(propertyChangeListener);
        }
        constraints.clear();
        moids.clear();
        rules.clear();
        createRoot();
        fireModelChanged();
    }

    /**
     * Returns whether or not this model is edited.
     */
    public boolean isEdited() {
        return getEditedNodes().length > 0;
    }

    /**
     * Retrieves the MOID currently used by this model.
     */
    public MOID getMOID() {
        return moid;
    }

    /**
     * Sets the MOID for this model.
     * This will trigger a reload of the constraints.
     */
    public void setMOID(MOID moid) {
        // The MOID stays set even if resolution fails; any failure is rethrown as
        // ApplicationException.
        this.moid = moid;
        try {
            moidContext.setMOID(moid);
            resolveContext(moid, getRoot());
        } catch (Throwable t) {
            throw new ApplicationException("Unable to get constraints for MOID " + moid, t);
        }
    }

    /**
     * Sets the MOID for the supplied node.
     * This will trigger a reload of the constraints.
     */
    public void setMOID(AxxFormNode node, MOID moid) {
        try {
            // Only the subtree of node is resolved; the model MOID and moidContext are unchanged.
            resolveContext(moid, node);
        } catch (Throwable t) {
            throw new ApplicationException("Unable to get constraints for MOID " + moid, t);
        }
    }

    /**
     * Resolve the context for all nodes in this tree.
     */
    public void resolveContext() throws Exception {
        // Starts from the root's own MOID, which may be null.
        resolveContext(root.getMOID(), root);
    }

    /**
     * Traverses the form tree, and resolves and sets the correct context for each node.
     *
     * @param ctxMoid The current MOID context
     * @param node The current node
     */
    private void resolveContext(MOID ctxMoid, AxxFormNode node) throws Exception {
        // A "moid" property takes precedence over a dotted id. It is first expanded against
        // contextStore, where "selected" and "form" are registered.
        String tmp = (String)node.getProperty("moid");
        String id = (String)node.getProperty("id");
        tmp = CommandManager.resolveContext(tmp, contextStore);
        if (id != null || tmp != null) {
            int dot = id != null ? id.lastIndexOf('.') : -1;
            if (tmp != null) {
                ctxMoid = MOID.createMOID(tmp);
                // An incomplete MOID is completed by a lookup query.
                if (!ctxMoid.isComplete()) {
                    ctxMoid = BSLookup.queryOne(ctxMoid);
                }
            } else if (id != null && dot != -1) {
                // For a dotted id, MgtUtil derives the MOID from the inherited context and the id.
                // On failure the inherited context is kept.
                try {
                    // Find the real moid
                    ctxMoid = MgtUtil.getInstance().getMOID(ctxMoid, id);
                } catch (Throwable t) {
                    // Ignore
                }
            }
            if (ctxMoid != null) {
                // Constraints are cached per MOID until removeAll clears them.
                Map<String, PropertyConstraint> c = constraints.get(ctxMoid);
                if (c == null) {
                    constraints.put(ctxMoid, c = MgtUtil.getInstance().getConstraints(ctxMoid));
                }
                // Example: id "a.b" becomes "b", and "a.b" is kept in "original_id". Because the
                // id is rewritten, a later pass over this node sees no dot and no longer derives
                // the MOID from it.
                if (dot != -1) {
                    node.setProperty("original_id", id);
                    // Resolve the id
                    id = id != null ? id.substring(dot + 1) : id;
                    node.setProperty("id", id);
                }
                // When the address points at a table MO equal to the current context, the context
                // moves to the parent in the address path.
                if (address!=null) {
                   MOID testVal = address.getMOID();
                   if (MgtUtil.getInstance().isTable(testVal) && testVal.equals(ctxMoid)) {
                       ctxMoid = address.getMOIDPath().getParent();
                   }
                }

                // The constraint is looked up by the short id in the cache of the MOID resolved
                // above. If it is missing there, the parent in the address path is tried, and on a
                // hit that parent becomes the context.
                PropertyConstraint pc = c.get(id);
                // If this is a MO context, query the pc's from the parent
                if (pc == null && address != null && address.getMOIDPath() != null && address.getMOIDPath().getParent() != null) {
                    Map<String, PropertyConstraint> constr = MgtUtil.getInstance().getConstraints(address.getMOIDPath().getParent());
                    if (constr != null) {
                        pc = constr.get(id);
                        if (pc != null) {
                            ctxMoid = address.getMOIDPath().getParent();
                        }
                    }
                }
                node.setPropertyConstraint(pc);
            }
        }


        // Every node gets ctxMoid, even null. Children inherit it unless they carry their own
        // "moid" property or a dotted id.
        node.setMOID(ctxMoid);
        int num = node.getChildrenCount();
        for (int i = 0; i < num; i++) {
            resolveContext(node.getMOID(), node.getChild(i));
        }
    }

    /**
     * Loads the form, using the parameters denoted by the
     * specified address object. Any existing nodes are removed from the tree.
     *
     * @param addr  Address denoting the source address and parameters
     * for this form tree.
     */
    public void load(Address addr) throws Exception {
        String file = addr.getPath();
        AxxFormParser parser = new AxxFormParser();
        Map<String, String>   params = addr.getParameters();
        // Clears the tree and the constraint cache so that the parser fills a fresh root.
        removeAll();
        // Lets cleanUp run again for the newly parsed nodes.
        cleanedUp = false;
        parser.parseDocument(file, this);


        String paramMOID = params.get("moid");
        String rootMOID = (String)getRoot().getProperty("moid");

        MOIDPath mp = addr.getMOIDPath();
        if (mp == null) {
            String mpStr = params.get("moidpath");
            if (mpStr!=null && mpStr.length() > 0) {
                mp = new MOIDPath(mpStr);
            }
        }
        // Set before setMOID so that "moid" properties resolved through the "selected" context see
        // the path.
        moidContext.setMOIDPath(mp);
        // The root's "moid" property overrides the "moid" parameter. With neither set, no context
        // is resolved during load.
        if (rootMOID != null) {
            setMOID(MOID.createMOID(rootMOID));
        } else if (paramMOID != null) {
            setMOID(MOID.createMOID(paramMOID));
        }
    }

    /**
     * Commits the changes done to the node specified by the identifier.
     *
     * @param appContext    The application context.
     * @param id            Identifier for the node that is to be committed to the management system.
     * @return A boolean indicating whether or not the commit was successful.
     */
    public boolean commit(ApplicationContext appContext, String id) {
        try {
            // An unedited node returns false and nothing is written. Errors are shown to the user
            // and never thrown from here.
            AxxFormNode node = getNode(id);
            if (!node.isEdited()) {
                return false;
            } else {
                return commit(appContext, new AxxFormNode[]{node});
            }
        } catch (SystemException t) {
            String msg = t.getLocalizedMessage();
            Logger.getLogger().error(msg, t);
            appContext.showErrorDialog(msg);
            return false;
        } catch (Throwable t) {
            String msg = TranslationManager.getInstance().getString("$FormViewer.UNABLE_TO_SET_ATTRIBUTE") + " " + id;
            Logger.getLogger().error(msg, t);
            appContext.showErrorDialog(msg);
            return false;
        }
    }

    /**
     * Commits the changes done in this model to the managed elements.
     * Nodes not marked as edited are ignored.
     *
     * @param appContext    The application context.
     *
     * @return A boolean indicating whether or not the commit was successful.
     */
    public boolean commit(ApplicationContext appContext) throws Exception {
        return commit(appContext, getEditedNodes());
    }

    /**
     * Commits the supplied nodes to the management system.
     *
     * @param appContext    The application context.
     * @param nodes         The nodes that are to be committed to the management system.
     * @return A boolean indicating whether or not the commit was successful.
     */
    public boolean commit(ApplicationContext appContext, AxxFormNode[] nodes) throws Exception {
        // LinkedHashMap keeps MOIDs in first-seen order, so setAttributes calls and the callback's
        // lists follow node order.
        Map<MOID, MoAttributeList> save_moid_map = new LinkedHashMap<MOID, MoAttributeList>();

        for (int i = 0; i < nodes.length; i++) {
            String id = (String) nodes[i].getProperty("id");
            if (id != null) {
                MOID next_moid = nodes[i].getMOID();
                Object value = nodes[i].getValue();

                MoAttributeList list = save_moid_map.get(next_moid);
                if (list == null) {
                    save_moid_map.put(next_moid, list = new MoAttributeList(next_moid));
                }

                Attribute attribute = new Attribute(id, value);
                list.add(attribute);
             }
        }

        IFormCallback cb = null;
        MoAttributeList[] moList = null;
        boolean doit = true;

        String tmp = (String)getRoot().getProperty("callback");
        // Validation expressions take precedence; a class named by the root's "callback" property
        // is then ignored with a warning. Otherwise the class is loaded by name and needs a public
        // no-argument constructor; if that fails, the commit proceeds without a callback.
        if (!exprValidation.isEmpty()) {
            // Add the validation expressions to the IFormCallback
            cb = exprValidation;
            if (tmp != null) {
                Logger.getLogger().warn("Expression validation elements specified, but IFormCallback class present in form");
            }
        } else if (tmp != null) {
            // Create the IFormCallback interface
            try {
               cb = (IFormCallback) Class.forName(tmp).newInstance();
            } catch (Exception e) {
               Logger.getLogger().error("Unable to instantiate IFormCallback interface", e);
            }
        }
        if (cb != null) {
            doit = false;
            try {
                // If validate or preSave throws, the error is only logged and doit keeps its
                // current value. An exception from validate therefore leaves doit false and
                // nothing is committed.
                doit = cb.validate(appContext, getAttributes());
                if (doit) {
                    moList = new MoAttributeList[save_moid_map.size()];
                    int i = 0;
                    Iterator<MOID> iter = save_moid_map.keySet().iterator();
                    while (iter.hasNext()) {
                        moList[i++] = save_moid_map.get(iter.next());
                    }
                    cb.preSave(appContext, moList);
                }
            } catch (Throwable t) {
                Logger.getLogger().error("Unable to run IFormCallback interface", t);
            }
        }
        if (doit) {
            try {
                for (int i = 0; i < nodes.length; i++) {
                    // A node whose own commit returns true drops its attribute from the batch, and
                    // a MOID whose list becomes empty gets no setAttributes call. moList holds the
                    // same list objects, so postSave sees them after these removals, including
                    // lists already dropped from the map.
                    boolean committed = nodes[i].commit(this);
                    if (committed) {
                        MOID next_moid = nodes[i].getMOID();
                        MoAttributeList list = save_moid_map.get(next_moid);
                        String id = (String) nodes[i].getProperty("id");
                        if (list != null) {
                            list.removeAttribute(id);
                            if (list.size() == 0) {
                                save_moid_map.remove(next_moid);
                            }
                        }
                    }
                }

                 Iterator<MOID> iter = save_moid_map.keySet().iterator();
                 while (iter.hasNext()) {
                     MOID next_moid = iter.next();
                     AttributeList list = save_moid_map.get(next_moid);
                     MgtUtil.getInstance().setAttributes(next_moid, list);
                 }

                 if (cb != null) {
                     // Called on success and on failure.
                     cb.postSave(appContext, moList);
                 }
            } catch (Exception t) {
                 if (cb != null) {
                     cb.postSave(appContext, moList);
                 }
                 throw t;
            }

            // Edited flags are cleared only after every write succeeded. If an exception escapes,
            // all nodes stay edited and the commit can be repeated.
            for (int i = 0; i < nodes.length; i++) {
                nodes[i].setEdited(false);
            }

            fireModelChanged();
        }
        return doit;
    }

    /**
     * Fetches all values in the model tree, starting from the specified node.
     * The management system is queried for the value that sets the value property
     * of each node.
     *
     * @param node  The starting point for the value fetch.
     */
    public void fetchValues(ApplicationContext appContext, AxxFormNode node) {
        try {
            boolean skipIMCheck = "true".equals(root.getProperty("skipAttriubteCheck"));
            Thread th = Thread.currentThread();
            AppOperation op = null;
            boolean error = false;
            // Cancellation is seen only on an AppThread. It is checked before each MOID, each
            // attribute and before rule evaluation; values already set remain.
            if (th instanceof AppThread) {
                op = ((AppThread)th).getCurrentOperation();
            }
            Map<MOID, Filter> tmp = new HashMap<MOID, Filter> ();

            // Build the mapping between MOID -> Filter. Each filer contains
            // mappings between MO attribute name -> Node
            fetchItemValue(tmp, node);

            Iterator<MOID> iter = tmp.keySet().iterator();

            // Build the rule list, and fetch the values at the same time

            while (iter.hasNext() && (op == null || !op.isCancelled())) {
                // One getAttributes call per MOID. The result maps each attribute id to its value
                // or to the Exception raised for it.
                MOID m = iter.next();
                Filter attrs = tmp.get(m);
                // Fetch attributes

                // ---------------------------------------------------------------
                //      FETCH MO VALUES
                // ---------------------------------------------------------------

                Map<String, Object> data = MgtUtil.getInstance().getAttributes(m, attrs);

                // Get the default ruless for this MOID
                IBusinessRule rule = MgtUtil.getInstance().getBusinessRule(m);
                if (rule != null) {
                    addBusinessrule(m, rule);
                }
                addFormRules(m);

                // Iterate through the filter to connect atributes and their gui representation
                Iterator<String> aIter = attrs.keySet().iterator();
                while (aIter.hasNext() && (op == null || !op.isCancelled())) {
                    String id = aIter.next();
                    ArrayList<AxxFormNode> nodes = (ArrayList<AxxFormNode> ) attrs.get(id);
                    Object value = data.get(id);
                    int num = nodes.size();

                    for (int i = 0; i < num; i++) {
                        node = nodes.get(i);

                        // Exceptions are never stored as values. InstanceNotFoundException only
                        // marks the node "N/A"; any other exception marks the fetch as failed, but
                        // the remaining attributes are still processed and the error is thrown
                        // afterwards.
                        if (!(value instanceof Exception)) {
                            node.setValue(value);
                            // Reset only when the property is already present, so nodes never
                            // marked keep no "N/A" property.
                            if (node.getProperty("N/A") != null ) {
                                // Remove the N/A property if we were able to resolve the attribute
                                node.setProperty("N/A", Boolean.FALSE);
                            }
                            // A null value on an "attribute" node is checked against the UI
                            // attribute info to tell an unset value from an unknown name. This
                            // only logs, and is turned off by the root property
                            // "skipAttriubteCheck" set to "true".
                            if (value==null && "attribute".equals(node.getTag()) && !skipIMCheck) {
                                boolean realAtt = false;
                                UIAttributeInfoSet uiinfo = MgtUtil.getInstance().getUIAttInfo(node.getMOID(), false);
                                if (uiinfo != null) {
                                    realAtt = uiinfo.containsKey(id);
                                }
                                if (!realAtt) {
                                    String moidString = node.getMOID()!=null ? node.getMOID().toString() : "Unknown";
                                    Logger.getLogger().error("Attribute not found : '" + node.getProperty("id") + " for class " + moidString);
                                }
                            }
                        } else {
                            if (value instanceof InstanceNotFoundException) {
                                node.setProperty("N/A", Boolean.TRUE);
                            } else {
                                error = true;
                                Logger.getLogger().error("Unable to get attribute " + node.getProperty("id"), (Exception)value);
                            }
                        }
                    }
                }
            }

            Iterator<MOID> iter1 = tmp.keySet().iterator();
            while (iter1.hasNext() && (op == null || !op.isCancelled())) {
                MOID m = iter1.next();
                // The first filter recorded for a MOID is kept; later fetches of a subtree do not
                // replace it. evaluateRule builds its attribute lists from these filters.
                Filter org = moids.get(m);
                if (org == null) {
                    moids.put(m, tmp.get(m));
                }
            }

            // Global rules are recreated on every fetch, replacing earlier instances with the same
            // destination attribute.
            initGlobalRules();

            // Thrown inside the try block, so it is caught below and wrapped a second time.
            if (error) {
                throw new ApplicationException(TranslationManager.getInstance().getString("$FormViewer.LOAD_ERROR"));
            }

            // Rule evaluation is deferred to the Swing event thread, and rule results reach the
            // nodes through ruleListener, so those value changes happen on that thread. Nothing is
            // scheduled after a cancel.
            if (op == null || !op.isCancelled()) {
                SwingUtilities.invokeLater(new Runnable() {
                                               public void run() {
                                                   evaluateRules();
                                               }
                });
            }

        } catch (Throwable t) {
            throw new ApplicationException(TranslationManager.getInstance().getString("$FormViewer.LOAD_ERROR"), t);
        }
    }

    /**
     * This method adds all business rules found in the form, to this form model.
     *
     * @param ruleMoid The moid
     */
    private void addFormRules(MOID ruleMoid) {
        String beanClass = ruleMoid.getClassname();

        // rules holds one entry per MOID, and each addBusinessrule call replaces the previous
        // entry for ruleMoid.
        Collection<BusinessRuleDefinition> classrules = (Collection<BusinessRuleDefinition>)ruleDefs.get(beanClass);
        if (classrules != null && !rules.containsKey(ruleMoid)) {
            // addBusinessrule adds one rule for every definition of the class to the composite.
            addBusinessrule(ruleMoid, new DefaultCompositeRule());
        }
    }

    /**
     * Initializes and evaluates all rules associated with the global context.
     */
    private void initGlobalRules() {
        // Definitions registered with a null MBean name are global.
        Collection<BusinessRuleDefinition> myGlobRules = (Collection<BusinessRuleDefinition>)ruleDefs.get(null);
        if (myGlobRules!=null) {
            for (BusinessRuleDefinition globDef : myGlobRules) {
                IBusinessRule globRule = globDef.createBusinessRule();
                // Keyed by destination attribute, so a later definition for the same attribute
                // replaces an earlier one.
                this.globRules.put(globRule.getDestinationAttributeName(), globRule);
                // Only listeners registered at this point are attached; later ones are not added
                // to these rules.
                int num = changeListeners.size();
                for (int i = 0; i < num; i++) {
                    globRule.addPropertyChangeListener(changeListeners.get(i));
                }
                globRule.addPropertyChangeListener(ruleListener);
            }
        }
    }

   /**
    * Fetches all values in the model tree. The management system is
    * queried for the value that sets the value property
    * of each node.
    */
    public void fetch(ApplicationContext appContext) throws Exception {
        try {
            // Fresh maps drop the filters and per-MOID rules of an earlier fetch. A map obtained
            // from getBusinessRules before this call no longer reflects the model.
            this.moids = new HashMap<MOID, Filter> ();
            this.rules = new HashMap<MOID, IBusinessRule> ();
            fetchValues(appContext, getRoot());
        } catch (Throwable t) {
            throw new ApplicationException(TranslationManager.getInstance().getString("$FormViewer.LOAD_ERROR"), t);
        }
    }

    /**
     * Method that fills a hashmap with attributes for each mo,
     * instructing the MO to fetch their values.
     */
    private void fetchItemValue(Map<MOID, Filter> batch, AxxFormNode node) throws Exception {

        boolean doit = true;
        Thread thread = Thread.currentThread();
        if (thread instanceof AppThread) {
            // On an AppThread a current operation must be present here. A cancelled operation
            // skips this node and its whole subtree.
            if (((AppThread)thread).getCurrentOperation().isCancelled()) {
                doit = false;
            }
        }
        // Check if feature is enabled
        String featureid = (String)node.getProperty("featureid");
        // A disabled feature skips the node and its subtree. The feature is checked against the NE
        // of the node's MOID.
        if (doit && featureid!=null) {
           doit = MgtUtil.getInstance().isFeatureEnabled(MgtUtil.getInstance().getNe(node.getMOID()), featureid);
        }
        // Check lazy
        String lazy = (String)node.getProperty("lazy");
        // A lazy node, as read by FormUtil.getBoolean, is skipped together with its subtree.
        if (doit && lazy!=null) {
           doit = !FormUtil.getBoolean(lazy);
        }
        if (doit) {
            MOID nodeMoid = node.getMOID();
            String id = (String) node.getProperty("id");
            Filter attrs = batch.get(nodeMoid);
            // True means the node obtained its value itself and is not batched; its children are
            // still visited.
            boolean fetched = node.fetch(this);
            if (!fetched) {
                // Only nodes with both an id and a MOID are batched. Nodes sharing an id and a
                // MOID share one list entry.
                if (id != null && nodeMoid != null) {
                    if (attrs == null) {
                        attrs = new Filter(0);
                        batch.put(nodeMoid, attrs);
                    }
                    ArrayList<AxxFormNode> nodes = (ArrayList<AxxFormNode>)attrs.get(id);
                    if (nodes == null) {
                        nodes = new ArrayList<AxxFormNode>();
                    }
                    nodes.add(node);
                    attrs.put(id, nodes);
                }
            }

            int num = node.getChildrenCount();
            for (int i = 0; i < num; i++) {
                fetchItemValue(batch, node.getChild(i));
           }
        }
    }


    /**
     * Returns the form address associated with this model object.
     *
     * @return  The AcssAddress representing the address denoting the form source.
     */
    public Address getAddress() {
        return address;
    }

    /**
     * Returns the nodes of this model that are marked as edited.
     *
     * @return An array of AcssItem objects.
     */
    public AxxFormNode[] getEditedNodes() {
        Vector<AxxFormNode> edited = new Vector<AxxFormNode>();
        getEditedNodes(getRoot(), edited);
        AxxFormNode[] editedArray = new AxxFormNode[edited.size()];
        for (int i = 0; i < editedArray.length; i++) {
            editedArray[i] = edited.get(i);
        }
        return editedArray;
    }

    /**
     * Finds all edited nodes in the model.
     *
     * @param parent    Parent node to iterate through.
     * @param edited    Vector containing edited nodes
     */
    private void getEditedNodes(AxxFormNode parent, Vector<AxxFormNode> edited) {
        if (parent.isEdited()) {
            edited.add(parent);
        }
        int num = parent.getChildrenCount();
        for (int i = 0; i < num; i++) {
            getEditedNodes(parent.getChild(i), edited);
        }
    }

    /**
     * Returns the nodes of this model.
     *
     * @return An array of AcssFormNode objects.
     */
    public AxxFormNode[] getAllNodes() {
        Vector<AxxFormNode> nodes = new Vector<AxxFormNode>();
        getAllNodes(getRoot(), nodes);
        return nodes.toArray(new AxxFormNode[0]);
    }

    /**
     * Returns all nodes of this tree.
     *
     * @param parent The node to start from.
     * @param nodes  The vector to hold nodes.
     */
    private void getAllNodes(AxxFormNode parent, Vector<AxxFormNode> nodes) {
        nodes.add(parent);
        int num = parent.getChildrenCount();
        for (int i = 0; i < num; i++) {
            getAllNodes(parent.getChild(i), nodes);
        }
    }


    /**
     * Adds the specified listener to the list of registered
     * listeners.
     */
    public void addModelListener(AxxFormModelListener l) {
        listenerList.add(AxxFormModelListener.class, l);
    }

    /**
     * Removes the specified listener from the list of
     * registered listeners.
     */
    public void removeModelListener(AxxFormModelListener l) {
        listenerList.remove(AxxFormModelListener.class, l);
    }

    /**
     * Fires an event to all registered listeners.
     */
    protected void fireModelChanged() {
        EventListener[] listeners = listenerList.getListeners(AxxFormModelListener.class);
        AxxFormModelEvent e = new AxxFormModelEvent(this);
        for (int i = 0; i < listeners.length; i++) {
                ((AxxFormModelListener)listeners[i]).modelChanged(e);
        }
    }

    /**
     * Fires an event to all registered listeners
     * that a node has been deleted.
     *
     * @param node  Node that was deleted
     */
    protected void fireNodeDeleted(AxxFormNode node) {
        EventListener[] listeners = listenerList.getListeners(AxxFormModelListener.class);
        AxxFormModelEvent e = new AxxFormModelEvent(this, node);
        for (int i = 0; i < listeners.length; i++) {
                ((AxxFormModelListener)listeners[i]).nodeDeleted(e);
        }
    }

    /**
     * Fires an event to all registered listeners
     * that a node has been added.
     *
     * @param node  Node that was added
     */
    protected void fireNodeAdded(AxxFormNode node) {
        EventListener[] listeners = listenerList.getListeners(AxxFormModelListener.class);
        AxxFormModelEvent e = new AxxFormModelEvent(this, node);
        for (int i = 0; i < listeners.length; i++) {
                ((AxxFormModelListener)listeners[i]).nodeAdded(e);
        }
    }

    /**
     * Fires a notification to all registered listeners.
     *
     * @param name  The name of the notification to fire.
     */
    public void fireNotification(String name) {
        EventListener[] listeners = listenerList.getListeners(AxxFormModelListener.class);
        for (int i = 0; i < listeners.length; i++) {
           ((AxxFormModelListener)listeners[i]).notificationReceived(name);
        }
    }

    /**
     * Creates a DOM document for the supplied document.
     *
     * @param document  The document owning the elements in this form
     */
    public Element getDOM(Document document) {
        Element domRoot = null;
        try {
            domRoot = createElements(document, null, getRoot());
        } catch (Throwable t) {
            Logger.getLogger().error("Unable to create DOM model for form model", t);
        }
        return domRoot;
    }

    /**
     * Method to recursively generate the DOM document for this document.
     */
    private Element createElements(Document document, Element element, AxxFormNode node) {
        Element e = document.createElement(node.getTag());
        int num = node.getChildrenCount();
        Iterator<String> iter = node.getProperties().keySet().iterator();

        while (iter.hasNext()) {
            String name = iter.next();
            Object value = node.getProperty(name);

            if (value != null) {
                if (!(value instanceof String) || !"".equals(value)) {
                    e.setAttribute(name, value.toString());
                }
            }
        }

        if (element != null) {
            element.appendChild(e);
        }
        for (int i = 0; i < num; i++) {
           createElements(document, e, node.getChild(i));
        }
        return e;
    }

    /////////////////////////////////////////////////////////////////////
    //
    // IContextProvider
    //
    /////////////////////////////////////////////////////////////////////


    /**
     * Implementation of the IContextProvider intf method. This method returns
     * an array consisting of MOIDs used for attribute identification.
     *
     * @return An array of MOID objects. Null values should be replaced by the instance
     *         values.
     */
    public Object[] getContexts() {
        // Built on first use, and rebuilt after the tree is replaced or nodes are added or removed.
        // The field is read once, as add and remove may clear it meanwhile.
        AxxFormNode[] allNodes = this.allNodes;
        if (allNodes == null) {
            this.allNodes = allNodes = getAllNodes();
        }

        // The map collapses duplicate MOIDs, in no fixed order. The null MOID of nodes without
        // context is removed.
        Map<MOID, Object> map = new HashMap<MOID, Object> ();
        List<MOID> ctxMoids = new ArrayList<MOID> ();

        for (int i = 0; i < allNodes.length; i++) {
            map.put(allNodes[i].getMOID(), null);
        }
        Iterator<MOID> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            ctxMoids.add(iter.next());
        }
        ctxMoids.remove(null);
        return ctxMoids.toArray();
    }

    /**
     * Implementation of the IContextProvider intf method. This method returns the value
     * of the specified property of the specified context object.
     *
     * @param srcMoid   The source MOID
     * @param id        The id of the attribute to use
     * @return The value of the attribute.
     */
    public Object getValue(Object srcMoid, String id) {
        AxxFormNode[] allNodes = this.allNodes;
        if (allNodes == null) {
            this.allNodes = allNodes = getAllNodes();
        }
        for (int i = 0; i < allNodes.length; i++) {
            // Returns the first match in pre-order, or null when there is none.
            if (id.equals(allNodes[i].getProperty("id")) && allNodes[i].getMOID() != null && allNodes[i].getMOID().equals(srcMoid)) {
                 return allNodes[i].getValue();
            }
        }
        return null;
    }

   /**
    * Implementation of the IContextProvider intf method. This method is responsible
    * for converting the supplied name object into a MOID.
    *
    * @param moidObj    MO name object.
    * @return The MOID.
    */
    public MOID getMOID(Object moidObj) {
        // Only a cast; an argument that is not a MOID throws ClassCastException.
        return (MOID)moidObj;
    }

   /**
    * Adds the supplied property change listener to the form model.
    * This listener will be added to all IBusinessRule instances that the model has any reference to.
    *
    * @param l    The listener.
    */
    public void addBusinessRuleListener(PropertyChangeListener l) {
        // Attached only to rules created after this call.
        changeListeners.add(l);
    }

   /**
    * Removes the supplied property change listener from the form model.
    *
    * @param l    The listener.
    */
    public void removeBusinessRuleListener(PropertyChangeListener l) {
        // Not removed from rules that already carry it.
        changeListeners.remove(l);
    }

    public boolean hasParentId(AxxFormNode node, String id) {
        // Checks ancestors only, never the node itself.
        AxxFormNode parent = node.getParent();
        while (parent!=null) {
           if (id.equals(parent.getProperty("id"))) {
              return true;
           }
           parent = parent.getParent();
        }
        return false;
    }

    public AxxFormNode[] getNodes(String parentId, String id) {
         List<AxxFormNode> list = new ArrayList<AxxFormNode> ();
         AxxFormNode[] nodes = getAllNodes();
         for (int i = 0; i < nodes.length; i++) {
             // A null parentId matches any position. The whole tree is walked on each call.
             if (id.equals(nodes[i].getProperty("id")) && (parentId==null || hasParentId(nodes[i], parentId))) {
                  list.add(nodes[i]);
             }
         }
         return list.toArray(new AxxFormNode[list.size()]);
    }

    public AxxFormNode[] getNodes(String id) {
        return getNodes((String)null, id);
    }

    public AxxFormNode getNode(String id) {
        AxxFormNode[] nodes = getNodes(id);
        if (nodes!=null && nodes.length > 0) {
            // The first match in pre-order; null when none.
            return nodes[0];
        } else {
            return null;
        }
    }

    public AxxFormNode[] getNodes(MOID nodeMoid, String id) {
         List<AxxFormNode> list = new ArrayList<AxxFormNode> ();
         AxxFormNode[] nodes = getAllNodes();
         for (int i = 0; i < nodes.length; i++) {
             // nodeMoid must not be null.
             if (id.equals(nodes[i].getProperty("id")) && nodeMoid.equals(nodes[i].getMOID())) {
                  list.add(nodes[i]);
             }
         }
         return list.toArray(new AxxFormNode[list.size()]);
    }


    public void evaluateRules() {
        try {
            // Per-MOID rules run first, then global rules with MOID.NULL. Failures are swallowed;
            // evaluateRule logs its own.
            Iterator<MOID> iter = rules.keySet().iterator();
            while (iter.hasNext()) {
                MOID nextMoid = iter.next();
                evaluateRule(nextMoid, rules.get(nextMoid));
            }
            for (IBusinessRule rule : globRules.values()) {
                evaluateRule(MOID.NULL, rule);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Retrieves the nodes associated with the supplied moid.
     *
     * @param nodeMoid MOID used when filtering.
     */
    public AxxFormNode[] getAllNodes(MOID nodeMoid) {
       AxxFormNode[] nodes = getAllNodes();
       List<AxxFormNode> list = new ArrayList<AxxFormNode> ();

       for (int i = 0; i < nodes.length; i++) {
           // A null MOID selects every node.
           if (nodeMoid == null || nodeMoid.equals(nodes[i].getMOID())) {
              list.add(nodes[i]);
           }
       }
       return list.toArray(new AxxFormNode[list.size()]);
   }

    private void evaluateRule(MOID srcmoid, IBusinessRule rule) {
        try {
            // MOID.NULL marks a global rule.
            boolean global = srcmoid.isNull();
            String destAtt = rule.getDestinationAttributeName();
            Filter attrs = moids.get(srcmoid);
            AttributeList list = new AttributeList();

            // With no filter recorded for this MOID (the case for MOID.NULL unless one was
            // stored), the list is built from the nodes directly: for a global rule from every
            // node. The context then switches to the MOID of a node whose id equals the
            // destination attribute; with several such nodes, the last in pre-order wins.
            if (attrs == null) {
               attrs = new Filter(0);
               AxxFormNode[] nodes = getAllNodes(global ? null : srcmoid);
               for (int i = 0; i < nodes.length; i++) {
                   String id = (String)nodes[i].getProperty("id");
                   if (id != null) {
                       list.set(id, nodes[i].getValue());
                       if (global && id.equals(destAtt)) {
                          MOID switchTo = nodes[i].getMOID();
                          if (switchTo != null) {
                              srcmoid = switchTo;
                          }
                       }
                   }
               }
            } else {
                // One attribute is added per node, so an id shared by several nodes appears once
                // per node.
                Iterator iter = attrs.keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    ArrayList<AxxFormNode> nodes = (ArrayList<AxxFormNode> ) attrs.get(key);
                    for (int i = 0; i < nodes.size(); i++) {
                        AxxFormNode node = nodes.get(i);
                        Attribute attribute = new Attribute((String)key, node.getValue());
                        list.add(attribute);
                    }
                }
            }

            // A rule lacking mandatory attributes is skipped and logged at debug level.
            if (rule.isMandatoryAttributesAvailable(list)) {
                rule.evaluate(srcmoid, list, this, null);
            } else {
                Logger.getLogger().debug("Mandatory attributes not available for rule " + rule.getDestinationAttributeName());
            }
        } catch (Throwable t) {
            Logger.getLogger().error("Unable to evaluate business rule", t);
        }
    }

    /**
     * Overriden finalize method. Cleans up allocated resources.
     */
    @Override
    protected void finalize() throws Throwable {
        cleanUp();
        super.finalize();
    }

    /**
     * Cleans up this form
     */
    public void cleanUp() {
        // The flag makes cleanup run once per load; finalize calls this too.
        if (!cleanedUp) {
            cleanedUp = true;
            AxxFormNode[] nodes = getAllNodes();
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof ICleanUp) {
                   ((ICleanUp)nodes[i]).cleanUp();
                }
            }
        }
    }


    /**
     * Implementation of the ContextStore intf method.
     *
     * @param id    The identifier of the context object.
     */
    public String getContext(String id) {
        return contextStore.getContext(id);
    }

    /**
     * Retrieve n array of attributes beloning to this form model.
     *
     * @return The attribute lists, or null if there are none
     */
    protected MoAttributeList[] getAttributes() {
        AxxFormNode[] nodes = getAllNodes();
        Map<MOID, MoAttributeList> resultMap = new HashMap<MOID, MoAttributeList> ();
        MoAttributeList[] array  = null;

        for (int i = 0; i < nodes.length; i++) {
            String id = (String) nodes[i].getProperty("id");

            if (id != null) {
                MOID nextMoid = nodes[i].getMOID();
                Object value = nodes[i].getValue();

                MoAttributeList list = resultMap.get(nextMoid);
                if (list == null) {
                    resultMap.put(nextMoid, list = new MoAttributeList(nextMoid));
                }
                Attribute attribute = new Attribute(id, value);
                list.add(attribute);
            }
        }

        // Null when no node has an id. Unlike commit, the order of lists is not fixed.
        if (resultMap.size() > 0) {
            int i = 0; array = new MoAttributeList[resultMap.size()];
            Iterator<MoAttributeList> iter = resultMap.values().iterator();
            while (iter.hasNext()) {
                array[i++] = iter.next();
            }
        }
        return array;
    }

    /**
     * Retrieves the script associated with this form.
     *
     * @return The script, or null if no script is associated with this form.
     */
    public AxxMacro getScript() {
        return script;
    }

    /**
     * Sets the script associated with this form.
     *
     * @param script The script
     */
    public void setScript(AxxMacro script) {
        this.script = script;
    }

   /**
    * Adds the supplied list of business rules to this form model.
    * The key of the business rules is the MOID denoting the context.
    * The values of the Map should be business rules of type IBusinessRule.
    *
    * @param list  The list of business rules.
    */
    public void addBusinessRules(Map<MOID, IBusinessRule> list) {
        if (list != null && list.size() > 0) {
            Iterator<MOID> iter = list.keySet().iterator();
            while (iter.hasNext()) {
                MOID nextMoid = iter.next();
                addBusinessrule(nextMoid, list.get(nextMoid));
            }
        }
    }

   /**
    * Adds the supplied business rule definition to this form model.
    *
    * @param brDef  The business rule definitions
    */
   public void addBusinessRuleDefinition(BusinessRuleDefinition brDef) {
      // Keyed by MBean name; a null name makes the definition global.
      ruleDefs.put(brDef.getMBean(), brDef);
   }

   public Collection<BusinessRuleDefinition> getBusinessRuleDefinition(String beanClass) {
      return (Collection<BusinessRuleDefinition>)ruleDefs.get(beanClass);
  }

    /**
    * Removes the supplied list of business rules from this form model.
    *
    * @param list  The list of business rules to remove.
    */
   public void removeBusinessRules(Map<MOID, IBusinessRule> list) {
       if (list != null && list.size() > 0) {
           Iterator<MOID> iter = list.keySet().iterator();
           while (iter.hasNext()) {
              // Only map entries are removed; listeners stay on the rule objects.
              rules.remove(iter.next());
           }
       }
   }

   /**
    * Retrives the business rules currently used by this tree model.
    *
    * @return  Map containing the business rules. Key is the MOID, and value is the business rule.
    */
   public Map<MOID, IBusinessRule> getBusinessRules() {
       // The live map, which fetch replaces.
       return rules;
   }

   /**
    * Adds the supplied business rule to the correct entry in
    * this model.
    *
    * @param nodeMoid  The MOID context to add the rule in.
    * @param rule      The rule to add.
    */
   private void addBusinessrule(MOID nodeMoid, IBusinessRule rule) {
       Object ruleObj = rule;
       // A null rule is ignored.
       if (ruleObj != null) {
          String beanClassname = nodeMoid.getClassname();
          Collection<BusinessRuleDefinition> defList = (Collection<BusinessRuleDefinition>)ruleDefs.get(beanClassname);
          // When the MOID's class has definitions, the rule is wrapped in a DefaultCompositeRule
          // (an existing composite is extended in place) and a new rule is added for every
          // definition.
          if (defList != null) {
                DefaultCompositeRule compRule;
                if (!(ruleObj instanceof DefaultCompositeRule)){
                    compRule = new DefaultCompositeRule();
                    compRule.addSimpleRule((IBusinessRule)ruleObj);
                } else {
                    compRule = (DefaultCompositeRule)ruleObj;
                }
                Iterator<BusinessRuleDefinition> iter = defList.iterator();
                while (iter.hasNext()) {
                    BusinessRuleDefinition ruleDef = iter.next();
                    IBusinessRule ruleToAdd = ruleDef.createBusinessRule();
                    compRule.addSimpleRule(ruleToAdd, true);
                }
                ruleObj = compRule;
          }

          // Replaces any earlier rule for this MOID; ruleListener and the current change listeners
          // are attached.
          rules.put(nodeMoid, (IBusinessRule)ruleObj);
          ((IBusinessRule)ruleObj).addPropertyChangeListener(ruleListener);
          int num = changeListeners.size();
          for (int i = 0; i < num; i++) {
             ((IBusinessRule)ruleObj).addPropertyChangeListener(changeListeners.get(i));
          }

       }
   }

   public void addValidationExpression(Expression when, Expression criteria, String warnMsg, String infoMsg, String errorMsg) {
      // Once any expression is added, commit uses exprValidation instead of a callback class.
      exprValidation.addValidationCriteria(when, criteria, warnMsg, infoMsg, errorMsg);
   }

}
