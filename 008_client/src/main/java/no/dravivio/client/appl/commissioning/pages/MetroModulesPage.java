/*
 * Builds a wizard page with one tab per slot id taken from the workflow value SLOTS; each tab
 * holds a form for the slot's expected mode, states, alarm reporting, description, hardware,
 * software and equipment protection. pageWillBecomeVisible creates the Tab objects and a
 * slot-id-to-MOID map, and a TabRunnable adds the tabs to the tabbed pane on the Swing event
 * thread. A tab's form is built only when the tab is first selected, and is rebuilt when its
 * hasChanges reports that protection state has moved. Each build loads its data on a short-lived
 * OpThread of its own. Tabs listen on mgr and push incoming values into their expected-mode and
 * alarm-reporting controls; setCached(false) and cleanUp unregister them.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.dravivio.client.gui.AxxCheckBox;
import no.dravivio.client.gui.AxxEnumComboBoxModel;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxMultilineLabel2;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.forms.TabbedPaneUI;
import no.dravivio.client.gui.wfwizard.ActivityPage;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowComboBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowLabel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.rule.inf.IContextProvider;

/**
 * Protected factory hooks near the end (initExpectedModeComboBox, initAlarmReportingCheckBox and
 * the like) and hideExpectedModeDescriptionLabel let a subclass swap controls or shift the layout
 * without touching the tab-building code.
 */
public class MetroModulesPage extends WorkflowPage implements ICleanUp, TabType {
    
    /**
     * Ten-pixel padding on all sides, applied to every Tab in its constructor.
     */
    private static final Border BORDER = new EmptyBorder(10, 10, 10, 10);
    
    protected JTabbedPane pane;
    /**
     * Maps each Tab to null until its form is built, then to the Tab itself; the pane's change
     * listener uses a null value to tell a first visit from a revisit.
     */
    private HashMap       panels = new HashMap();

    /**
     * Page-wide worker shared by expected-mode combo boxes built with the default constructor;
     * created and started when the page component is first built and ended in cleanUp.
     */
    protected OpThread    opThread;
    
    /**
     * Id of the most recently selected tab, set by the pane's change listener before that tab is
     * asked for changes or built; Tab.hasChanges reads SlotProtection through it.
     */
    protected String      context = null;
    
    /**
     * Desktop window fetched on each uncached show; tabs use it to switch the wait cursor on and
     * off while their data loads.
     */
    protected DesktopWindow app;

    /**
     * Holds the ordered slot ids and their tabs; its run adds them to the pane, and getTab and
     * cleanUp rely on its lists.
     */
    protected TabRunnable tabRunnable = new TabRunnable();
    
    /**
     * Slot ids read from the workflow value SLOTS; each one titles a tab and is the context for
     * that tab's attribute reads and writes.
     */
    protected String[] ids;
        
    /**
     * When true, hasChanges reports nothing, the protection controls are hidden and no tab is
     * treated as a protector; every tab build calls disableEquipmentProtectionComponents(false)
     * before reading it.
     */
    protected boolean disableEqpComponents = false;
    /**
     * Slot id to MOID, filled by getMOIDs; values may be null, which ContextProvider.getContexts
     * filters out.
     */
    protected HashMap moids;

    
    /**
    * @return An identifier for the page.
    */
    public String getId() {
        return "SERVICE_MODULE_SETUP";
    }    
    
    /**
    * Return a large icon associated with this page.
    * @return An icon representing the page as a wizard page.
    */
    public Icon getIcon() {
        return ResourceService.getInstance().getImage("64x64/EDGE.gif");
    }
    
    /**
    * @return A small icon representing the page.
    */
    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/EDGE.gif");
    }
    
    /**
    * Return a short name that identifies the page.
    * @return The page's short and proper name.
    */
    public String getName() {
        return "Expected Service Modes";
    }

    /**
    * Return a description of the page which aids in the identification of the pages purpose.
    * @return The page's description.
    */
    public String getDescription() {
        return "This step allows you to set up the slots of the selected network element to accept their designated plug-in modules. Setting expected mode is a pre-requisite for setting synchronization sources.";
    }
    
    /**
    * Returns a reference to the workflow page's visual component.
    * @return The Java Swing component that represents the page.
    */
    public Component getComponent() {
        // Builds the page content once, guarded by the inherited panel field, and returns that
        // same panel on later calls.
        if(panel == null) {
            super.getComponent();

            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);
            
            AxxMultilineLabel2 info = new AxxMultilineLabel2(
                    ResourceService.getInstance().getImage("32x32/Information.gif"), 
                    "Setting the expected mode is only allowed when the following criteria are fulfilled: the slot is unstructured, no DCCs are in use, all synchronization sources are deleted and no MSP or cross connects exist for the slot.");

            // Tabs are added later on the event thread by tabRunnable, not here.
            pane = new JTabbedPane();
            pane.setBackground(ActivityPage.BACKGROUND);
            pane.setUI(new TabbedPaneUI(AxxFormBorder.BORDER_COLOR, ActivityPage.BACKGROUND));
            pane.setOpaque(false);

            center.add(info, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            center.add(pane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(25, 0, 0, 0), 0, 0));

            addCenter(center);
            
            // The page worker must exist before any tab is built, since ExpectedModuleComboBox's
            // default constructor hands it to the combo box.
            opThread = new OpThread(this.getClass().getName(), 4);
            opThread.start();
            // Builds a tab's form lazily: on its first selection, or when hasChanges says the
            // protection state no longer matches what was drawn.
            pane.addChangeListener(new ChangeListener() {
               
                private TabComponent lastTab = null;
                
                public void stateChanged(ChangeEvent e) {
                    
                    TabComponent tab = (TabComponent)pane.getSelectedComponent();        
                    if(tab != null) {
                        Object panel =  panels.get(tab);
                        // The page context must be updated before hasChanges runs, because
                        // hasChanges looks up SlotProtection through it.
                        context = tab.getId();
                        if(lastTab != null) {
                            // Moves keyboard focus up out of the previously selected tab's focus
                            // cycle before the new tab takes over.
                            FocusManager.getCurrentKeyboardFocusManager().upFocusCycle(lastTab.getNextFocusableComponent());
                        }
                        boolean changed = false;
                        // Short-circuit: hasChanges is only asked on a revisit, so a tab's first
                        // build never runs it. Example: the first click on a tab finds null in
                        // panels and builds; a later click with hasChanges true clears and
                        // rebuilds.
                        if(panel == null || (changed = tab.hasChanges())) {
                            // clearTab unregisters the tab from mgr and drops its form, so the
                            // listener is registered again here before the rebuild.
                            if(changed) {
                                tab.clearTab();
                                tab.removeAll();
                                mgr.addPropertyChangeListener((PropertyChangeListener)tab);
                            }
                            // With center cleared or never set, this builds a fresh form;
                            // otherwise it returns the existing one.
                            Component comp = tab.getComponent(context);
                            // Marks the tab as built so the next selection goes through the
                            // hasChanges check.
                            panels.put(tab, tab);
                            tab.add(comp, BorderLayout.CENTER);
                            tab.revalidate();                            
                        }
                    }
                    lastTab = tab;
                }
            });
        }
        return panel;
    }
    
    /**
    * This method is called to signal the page that it is about to be shown from the wizard window.
    */
    public void pageWillBecomeVisible() {
        
        // Runs only when the page is not cached; setCached(false) wipes the pane so the next show
        // rebuilds all tabs from the current SLOTS value.
        if(!isCached()) {
                      
           app = getApplicationContext().getDesktopWindow();
           // The wait cursor is cleared by a tab's fetch operation once its data has loaded.
           app.setCursor(Cursor.WAIT_CURSOR);

           // Expects a non-null String array under SLOTS; its length sets the number of tabs.
           ids = (String[])get("SLOTS");
            
           Tab[] tabs = new Tab[ids.length];           
           for(int i = 0; i < tabs.length; i++) {
              tabs[i] = new Tab(ids[i]);
              tabs[i].setOpaque(false);
              // A null entry marks the tab as not yet built.
              panels.put(tabs[i], null);
           }
           tabRunnable.setIDs(ids);
           tabRunnable.setTabs(tabs);
           // Reads each slot's MOID now so the tabs and their property listeners can map between
           // slot ids and MOIDs.
           moids = getMOIDs();
              
           SwingUtilities.invokeLater(tabRunnable);
           setCached(true);
        }
    }

    public void setCached(boolean cached) {
        // Uncaching tears down all tabs: each is unregistered from mgr, removed from the pane and
        // forgotten in panels, so the next pageWillBecomeVisible starts from scratch.
        super.setCached(cached);
        // pane is null until getComponent has run, in which case there is nothing to tear down.
        if(!cached && pane != null) {
            // getAllTabs returns tabRunnable's own list, which still holds the old tabs until
            // setTabs replaces them.
            LinkedList tabs = tabRunnable.getAllTabs();
            for(int i = 0; i < tabs.size(); i++) {
                if(tabs.get(i) instanceof TabComponent) {
                    ((TabComponent)tabs.get(i)).clearTab();
                }
            }
            pane.removeAll();
            panels.clear();
        }
    }
    
    public void cleanUp() {

        // Unregisters every tab from mgr and stops the page worker; each tab worker ends itself
        // after its one fetch operation.
        LinkedList tabs = tabRunnable.getAllTabs();
        for(int i = 0; i < tabs.size(); i++) {
           if(tabs.get(i) instanceof TabComponent) {
            ((TabComponent)tabs.get(i)).clearTab();            
           }
        }
        
        if(opThread != null) {
            opThread.endThread();
        }        
    }
    
    /**
     * Uses the tab's position in tabRunnable's id list as the pane index, relying on the pane
     * holding tabs in the same order, as run adds them.
     */
    protected Tab getTab(Object tabID) {
        return (Tab)pane.getComponent(tabRunnable.getTabIndex(tabID));
    }
    
    /**
     * Keeps ids and tabs as two parallel lists: position i of ids is the title and key of the tab
     * at position i of tabs. addTab changes both together; setIDs and setTabs must be called as a
     * pair with arrays of equal length, as pageWillBecomeVisible does.
     */
    protected class TabRunnable implements Runnable {
        
        LinkedList ids = new LinkedList(); 
        LinkedList tabs = new LinkedList();
        
        public TabRunnable() {

        }

        /**
         * Copies into LinkedLists because Arrays.asList gives a fixed-size list that could not
         * take addTab's addFirst or addLast.
         */
        public TabRunnable(String[] ids, Tab[] tabs) {
            this.ids = new LinkedList(Arrays.asList(ids));
            this.tabs = new LinkedList(Arrays.asList(tabs));
        }
        
        /**
         * Linear search by equals on the id strings; returns -1 for an unknown id. Example: ids
         * [Slot 1, Slot 2] and tabID Slot 2 give 1.
         */
        public int getTabIndex(Object tabID) {
            for(int i = 0; i < ids.size(); i++) {
                if(((String)ids.get(i)).equals(tabID)) {
                    return i;
                }
            }
            return -1;
        }
        
        /**
         * Adds every tab to the pane in list order with its id as title; scheduled on the event
         * thread through invokeLater.
         */
        public void run() {
            for(int i = 0; i < tabs.size(); i++) {
                pane.addTab(ids.get(i).toString(), (Component)tabs.get(i));
            }       
        }

        /**
         * addFirst puts the tab ahead of all others, so it becomes index 0 in both lists and, once
         * run, in the pane.
         */
        public void addTab(String id, Component tab, boolean addFirst) {
            if(addFirst) {
                ids.addFirst(id);
                tabs.addFirst(tab);
            } else {
                ids.addLast(id);
                tabs.addLast(tab);
            }
        }
        
        /**
         * Returns the internal list itself, not a copy, so callers see later changes.
         */
        public LinkedList getAllTabs() {
            return tabs != null ? tabs : new LinkedList();
        }

        /**
         * Replaces the contents in place; the list object stays the same, so lists already handed
         * out by getAllTabs see the new contents.
         */
        public void setIDs(String[] ids) {
            this.ids.clear();
            for(int i = 0; i < ids.length; i++) {
            this.ids.add(ids[i]);
            }
        }
        
        public void setTabs(Tab[] tabs) {
            this.tabs.clear();
            for(int i = 0; i < tabs.length; i++) {
                this.tabs.add(tabs[i]);
            }
        }
    }

    /**
     * One slot's tab. It registers with mgr when created, builds its form on demand in
     * getComponent(String), and routes incoming property changes to the matching control in
     * componentList.
     */
    protected class Tab extends JPanel implements TabComponent, PropertyChangeListener {

        /**
         * Tab kinds returned by getTabType; they decide which controls are hidden and which extra
         * values are fetched.
         */
        protected static final String TRIBUTARY = "Tributary";
        protected static final String AGGREGATE = "Aggregate";
        protected static final String MISCELLANEOUS = "Miscellaneous";
        protected static final String FAN = "Fan";

        /**
         * The built form, or null when the tab needs building; clearTab sets it back to null to
         * force a rebuild.
         */
        protected JPanel center;
        
        private JPanel top;
        private JPanel bottom;
        
        private String id;

        private WorkflowLabel state;
        private WorkflowLabel svcState;

        private AxxStringEnum eqpEnum;
        
        /**
         * True when the last build found this tributary slot acting as protector for the selected
         * slot; hasChanges compares it with the current state.
         */
        private boolean isProtector = false;
        
        /**
         * Enabled state of the protection check box at the last build; hasChanges rebuilds when
         * the current SlotProtection stops agreeing with it.
         */
        private boolean isEqpEnabled = false;
        
        /**
         * Worker for this tab's single fetch operation; replaced on every build and ended once the
         * fetch finishes.
         */
        private OpThread tabThread;
                
        private ExpectedModuleComboBox expected;
        
        /**
         * Built through an overridable hook while the Tab itself is being constructed, and reused
         * across rebuilds.
         */
        final JLabel alarmLabel = initAlarmReportingLabel();

        /**
         * Controls searched by getComponent(Object, String); this class puts only the
         * expected-mode combo box and the alarm-reporting check box in it, clearing it on each
         * build.
         */
        protected final ArrayList componentList = new ArrayList();
                
        /**
         * Exposes this tab's slot MOIDs and control values to rule code through IContextProvider.
         */
        protected final ContextProvider cp;

        /**
         * Listener on the expected-mode combo box, kept so the next build can detach it from the
         * old combo box.
         */
        private ActionListener expectedListener;
        
        public Tab(String id) {
            super(new BorderLayout());
            this.id = id;
            setOpaque(false);
            setBorder(BORDER);
            cp = new ContextProvider();
            // Registered here and again on every rebuild; clearTab is the matching removal.
            mgr.addPropertyChangeListener(this);
        }
  
        /**
         * Returns the current value of the control bound to attributeName in that context, or null
         * when componentList holds no such control.
         */
        public Object getValue(Object contextID, String attributeName) {
            Component comp = getComponent(contextID, attributeName);
            if(comp instanceof IBusinessRuleComponent) {
                return ((IBusinessRuleComponent)comp).getComponentValue();
            }
            return null;
        }
        
        /**
         * Reverse lookup from MOID to slot id, walking values() and keySet() side by side and
         * pairing the n-th value with the n-th key. With no match it returns the last key visited,
         * or null for an empty map.
         */
        public Object getContextFromMoid(Object moid) {
            Object context = null;
            Collection col = moids.values();
            Collection contexts = moids.keySet();
            Iterator contextIter = contexts.iterator();
            for(Iterator iter = col.iterator(); iter.hasNext();) {
                Object m = iter.next();
                context = contextIter.next();
                if(m != null && m.equals(moid)) {
                    return context;
                }
            }
            return context;
        }
               
        /**
         * A MOID context is first mapped back to its slot id through moids; any other context is
         * used as given. The first control whose attribute id text and context both match is
         * returned, else null.
         */
        public Component getComponent(Object contextID, String attributeName) {
           Object context = null; 
           if(contextID instanceof MOID) {
               Set contexts = moids.keySet();
               for(Iterator iter = contexts.iterator(); iter.hasNext();) {
                   Object c = iter.next();
                   if(contextID.equals(moids.get(c))) {
                       context = c;
                       break;
                   }
               }
           } else {
               context = contextID;
           }
           IBusinessRuleComponent bComp = null;
           for(int i = 0, num = componentList.size(); i < num; i++) {
                Object o = componentList.get(i);
                if(o instanceof IBusinessRuleComponent) {
                    bComp = (IBusinessRuleComponent)o;
                    if( attributeName.equals(bComp.getAttributeID().toString()) &&
                           context.equals(bComp.getAttributeContext()) ) {
                        return (Component)bComp;
                    }
                }
            }            
            return null;
        }
        
        /**
         * Answers rule queries for this tab from the page's moids map and the tab's own controls.
         */
        private class ContextProvider implements IContextProvider {
            public Object[] getContexts() {
                ArrayList allMoids = new ArrayList();
                for(Iterator iter = moids.values().iterator(); iter.hasNext();) {
                   allMoids.add(iter.next());
                }
                while(allMoids.remove(null)); //remove null MOIDs from list
                return allMoids.toArray();
            }
            
            public Object getValue(Object contextID, String attributeName) {
                return Tab.this.getValue(contextID, attributeName);
            }
            
            /**
             * Maps a slot id to its MOID; a null context or an unknown id gives null.
             */
            public MOID getMOID(Object context) {
               MOID moid = null;
               if(context != null) {
                   moid = (MOID)moids.get(context);
               }
               return moid;
            }
        }

        
        public String getId() {
            return id;
        }
        
        /**
         * Detaches the tab from mgr and drops its form, so the next getComponent(String) call
         * builds a new one; a caller that rebuilds must register the listener again.
         */
        public void clearTab() {
            mgr.removePropertyChangeListener(this);
            center = null;
        }
        
        /**
         * Reports whether the drawn form is out of date. Only a built tab with protection not
         * disabled can say true: first if its protector role differs from what isProtecting says
         * now for the selected pane index, then if SlotProtection has moved between N/A and any
         * other label relative to the check box's enabled state at build time.
         */
        public boolean hasChanges() {
            if(center != null && !disableEqpComponents) {
                if(isProtector) {
                    // Example: selected index 3 checks the context Slot 3; if that slot's
                    // SlotProtection reads Working, a tab built as non-protector reports a change.
                    if(!isProtecting(pane.getSelectedIndex())) {
                        return true;
                    }
                } else if(!isProtector && isProtecting(pane.getSelectedIndex())) {
                     return true;
                }
                // Also refreshes eqpEnum, which the rebuild that follows reads when setting up the
                // protection check box.
                eqpEnum = (AxxStringEnum)get(context, "SlotProtection");
                if(eqpEnum != null) {
                    boolean e = true;
                    String enumValue = eqpEnum.getLabel();
                    if(enumValue.equals("N/A")) {
                        e = false;
                    }                    
                    if(isEqpEnabled != e) {
                        return true;
                    }            
                }
            }
            return false;
        }

        /**
         * Builds the form the first time after creation or clearTab and returns the cached form
         * otherwise. The context parameter is this tab's slot id and hides the page field of the
         * same name.
         */
        public Component getComponent(String context) {
            
            if(center == null) {

               // The old combo box is about to be replaced, so its deferred listener is detached
               // first.
               if(expected != null) {
                  expected.removeActionListener(expectedListener); 
               }

               // A worker left from an earlier build is stopped before a new one is started.
               if(tabThread != null) {
                    tabThread.endThread();
                               }
               
               tabThread = new OpThread("ExpectedModule " + context, 1);
               tabThread.start();

               center = new JPanel(new GridBagLayout());
               top = new JPanel(new GridBagLayout());
               bottom = new JPanel(new GridBagLayout());
               
               center.setOpaque(false);
               top.setOpaque(false);
               bottom.setOpaque(false);
               
               // First grid row of the left-hand state rows; it drops to 3 when the legend row
               // under the expected mode is hidden.
               int yIndex = 4;
               
               
               String tabType = getTabType(context);

               //Module State components

               AxxGroupLabel stateLabel = new AxxGroupLabel("Module State");
               JLabel instLabel = new JLabel("Installed Module");
               JLabel expLabel = initExpectedModeLabel();
               JLabel legalLabel = new JLabel("* = Modes supported by installed module");               
               // Resets the page-wide protection-disable flag before it is read further down.
               disableEquipmentProtectionComponents(false);               
               if(hideExpectedModeDescriptionLabel()) {
                   legalLabel.setVisible(false);
                   yIndex = 3;
               }

               legalLabel.setFont(new Font(legalLabel.getFont().getFontName(), Font.PLAIN, 9));
               JLabel inst2Label = new JLabel("Install State");
               JLabel svcLabel = new JLabel("Service State");
               JLabel descLabel = new JLabel("Description");

               WorkflowLabel installed = new WorkflowLabel(mgr, "INSTALLED_MODULE");
               // Cleared before refilling so property changes only reach controls of the current
               // build.
               componentList.clear();
               expected = initExpectedModeComboBox(context);
               componentList.add(expected);
               WorkflowLabel expFanLabel = new WorkflowLabel(mgr, "ExpectedMode");
			   JLabel sysModeLabel = new JLabel("System Mode");
			   WorkflowLabel sysMode = new WorkflowLabel(mgr, "SYSTEM_OPER_MODE");
			   JLabel aggStateLabel = new JLabel("Slot State");
			   WorkflowLabel aggState = new WorkflowLabel(mgr, "AGG_STATE");
			   JLabel dcLabel = new JLabel("DC Voltage Threshold");
			   // Shows N/A instead of an empty value after each fetch.
			   WorkflowLabel dcThreshold = new WorkflowLabel(mgr, "POWER_DCVOLTAGE") {
			       public void fetch() {
			           super.fetch();
			           if("".equals(getText())) {
			               setText("N/A");
			           }
			       }
			   };
                            
               state = new WorkflowLabel(mgr, "INSTALLED_STATE");
               svcState = new WorkflowLabel(mgr, "SERVICE_STATE");
               WorkflowCheckBox reporting = initAlarmReportingCheckBox();
               componentList.add(reporting);
               WorkflowTextfield description = new WorkflowTextfield(mgr, String.class, "SLOT_DESCRIPTION");
 
               // These two get their context here because the fetch operation below only fetches
               // them without setting it.
               reporting.setContext(context);
               description.setContext(context);

               //Hardware components

               AxxGroupLabel hwLabel = new AxxGroupLabel("Module Hardware");
               JLabel typeLabel = new JLabel("Type");        
               JLabel nameLabel = new JLabel("Name");
               JLabel prodLabel = new JLabel("Product Number");
               JLabel icsLabel = new JLabel("ICS Number");
               JLabel serialLabel = new JLabel("Serial Number");
        
               WorkflowLabel type = new WorkflowLabel(mgr, "SLOTHWMOD");
               WorkflowLabel name = new WorkflowLabel(mgr, "SLOTHWNAME");
               WorkflowLabel prod = new WorkflowLabel(mgr, "SLOTHWPRODNUM"); 
               WorkflowLabel ics = new WorkflowLabel(mgr, "SLOTHWICS");
               WorkflowLabel serial = new WorkflowLabel(mgr, "SLOTHWSERIALNUM");
               
               //equipment protection components

               AxxGroupLabel eqpLabel = new AxxGroupLabel("Tributary Equipment Protection");        
               AxxCheckBox enableEqp = initEquipmentProtectionComponents(context);
               JLabel enableEqpLabel = new JLabel("Enable");

               // eqpEnum holds the SlotProtection value read by the last hasChanges or
               // expected-mode listener. On a tab's first build neither has run, so it is null and
               // the protection controls are hidden. N/A shows them disabled; Working shows the
               // box checked.
               if(eqpEnum != null && !disableEqpComponents) {
                   String enumValue = eqpEnum.getLabel();
                   if(enumValue.equals("N/A")) {
                       enableEqp.setEnabled(false);
                       enableEqpLabel.setEnabled(false);
                       eqpLabel.setEnabled(false);
                   } else if(enumValue.equals("Working")) {
                       enableEqp.setSelected(true);
                   }
               } else {
                   enableEqp.setVisible(false);
                   enableEqp.setEnabled(false);
                   enableEqpLabel.setVisible(false);
                   eqpLabel.setVisible(false);
               }
               
               // Snapshot for hasChanges: false when hidden or N/A, true otherwise.
               isEqpEnabled = enableEqp.isEnabled();
               // Checking writes Working and unchecking writes Available under SlotProtection for
               // this slot through mgr.set; a failure is only logged.
               enableEqp.addActionListener(new ActionListener() {
                   
                   public void actionPerformed(ActionEvent e) {
                       AxxCheckBox checkBox = (AxxCheckBox)e.getSource();                       
                       if(checkBox.isSelected()) {
                           eqpEnum.setValue("Working");
                       } else {
                           eqpEnum.setValue("Available");
                       }
                       try {                   
                            mgr.set(context, "SlotProtection", eqpEnum);
                        } catch (Throwable t) {
                            Logger.getLogger().warn("Could not set slot protection value", t);
                        }
                   }
               });
               
               //Software components

               AxxGroupLabel swLabel = new AxxGroupLabel("Module Software");
               JLabel swNameLabel = new JLabel("Name");
               JLabel swProdLabel = new JLabel("Product Number");
               JLabel swIcsLabel = new JLabel("ICS Number");
        
               WorkflowLabel swName = new WorkflowLabel(mgr, "MODULESW_NAME");
               WorkflowLabel swProd = new WorkflowLabel(mgr, "MODULESW_PRODNUM");
               WorkflowLabel swIcs = new WorkflowLabel(mgr, "MODULESW_ICS");

               //protector message
               
               AxxMultilineLabel2 isProt = new AxxMultilineLabel2(ResourceService.getInstance().getImage("wizard/mcn/information32.gif"), null);
               isProt.setVisible(false);

               Insets insets0 = new Insets(0, 0, 0, 0);
               Insets insets1 = new Insets(5, 0, 0, 5);
               Insets insets2 = new Insets(5, 0, 0, 0);

               // The label and value counters walk down from yIndex in step, so each label sits on
               // the row of its value. With yIndex 4: Install State 4, Service State 5, Alarm
               // Reporting 6, Description 7, System Mode 8, Slot State 9, DC Voltage Threshold 10.
               int firstColumnIndex = yIndex;
               int secondColumnIndex = yIndex;
               center.add(stateLabel, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets0, 0, 0));
               center.add(instLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(expLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(inst2Label, new GridBagConstraints(0, firstColumnIndex++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(svcLabel, new GridBagConstraints(0, firstColumnIndex++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(alarmLabel, new GridBagConstraints(0, firstColumnIndex++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(descLabel, new GridBagConstraints(0, firstColumnIndex++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
			   center.add(sysModeLabel, new GridBagConstraints(0, firstColumnIndex++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
			   center.add(aggStateLabel, new GridBagConstraints(0, firstColumnIndex++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
                center.add(dcLabel, new GridBagConstraints(0, firstColumnIndex, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               
               center.add(installed, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(expected, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               // Shares the combo box's cell; only the Fan tab hides the combo box, leaving this
               // label's fetched text visible there.
               center.add(expFanLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               if(!hideExpectedModeDescriptionLabel()) {                   
                   center.add(legalLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               }
               center.add(state, new GridBagConstraints(1, secondColumnIndex++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(svcState, new GridBagConstraints(1, secondColumnIndex++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(reporting, new GridBagConstraints(1, secondColumnIndex++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(description, new GridBagConstraints(1, secondColumnIndex++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
			   center.add(sysMode, new GridBagConstraints(1, secondColumnIndex++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
			   center.add(aggState, new GridBagConstraints(1, secondColumnIndex++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
                center.add(dcThreshold, new GridBagConstraints(1, secondColumnIndex, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
                
               insets0 = new Insets(25, 0, 0, 0);
               // With yIndex 4, rows 9 and 10 of the left columns also hold the slot-state and DC
               // voltage rows; each tab type hides one of the two sets, so they never show
               // together.
               center.add(eqpLabel, new GridBagConstraints(0, 9, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets0, 0, 0));
               center.add(enableEqpLabel, new GridBagConstraints(0, 10, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(enableEqp, new GridBagConstraints(1, 10, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               
               //fill up extra space with transparent text
               center.add(new JLabel(""), new GridBagConstraints(0, 20, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
               
               insets1 = new Insets(5, 25, 0, 5);
               insets0 = new Insets(0, 25, 0, 0);
               // Hardware and software groups use columns 2 and 3 with a 25-pixel left inset
               // separating them from the state columns.
               center.add(hwLabel, new GridBagConstraints(2, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets0, 0, 0));
               center.add(typeLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(nameLabel, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(prodLabel, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(icsLabel, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(serialLabel, new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));

               center.add(type, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(name, new GridBagConstraints(3, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(prod, new GridBagConstraints(3, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(ics, new GridBagConstraints(3, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(serial, new GridBagConstraints(3, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));

               insets0 = new Insets(5, 25, 0, 0);
               center.add(swLabel, new GridBagConstraints(2, 7, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets0, 0, 0));
               center.add(swNameLabel, new GridBagConstraints(2, 8, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(swProdLabel, new GridBagConstraints(2, 9, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
               center.add(swIcsLabel, new GridBagConstraints(2, 10, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));

               center.add(swName, new GridBagConstraints(3, 8, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(swProd, new GridBagConstraints(3, 9, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               center.add(swIcs, new GridBagConstraints(3, 10, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
               
               insets0 = new Insets(25, 25, 0, 25);
               // The protector notice spans all four columns below both groups and stays hidden
               // unless this slot turns out to be a protector.
               center.add(isProt, new GridBagConstraints(0, 13, 4, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets0, 0, 0));
               
               // An empty label in row 20 with vertical weight 1 soaks up spare height, keeping
               // the right-hand groups at the top.
               center.add(new JLabel(""), new GridBagConstraints(2, 20, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

               
               JComponent[] comps = null;
               
               // Each tab type hides what does not apply: Tributary hides software, system mode,
               // slot state and DC voltage; Aggregate hides protection and DC voltage and locks
               // the expected mode; Miscellaneous hides software, protection, system mode and slot
               // state; Fan hides all of those and shows the expected mode as plain text.
               if(tabType.equals(TRIBUTARY)) {
                   comps = new JComponent[] {swLabel, swNameLabel, swProdLabel, swIcsLabel, swName, swProd, swIcs, sysMode, sysModeLabel, aggState, aggStateLabel, dcLabel, dcThreshold};
               } else if(tabType.equals(AGGREGATE)) {
                   comps = new JComponent[] {eqpLabel, enableEqp, enableEqpLabel, dcLabel, dcThreshold};
                   expected.setEnabled(false);                  
               } else if(tabType.equals(MISCELLANEOUS)) {
                   comps = new JComponent[] {swLabel, swNameLabel, swProdLabel, swIcsLabel, swName, swProd, swIcs, eqpLabel, enableEqp, enableEqpLabel, sysMode, sysModeLabel, aggState, aggStateLabel};                   
               } else if(tabType.equals(FAN)) {
                   comps = new JComponent[] {swLabel, swNameLabel, swProdLabel, swIcsLabel, swName, swProd, swIcs, eqpLabel, enableEqp, enableEqpLabel, sysMode, sysModeLabel, aggState, aggStateLabel, dcLabel, dcThreshold};                   
                   expected.setVisible(false);
                   legalLabel.setVisible(false);
                   expFanLabel.setVisible(true);
                   expLabel.setEnabled(true);                   
               }    

               if(comps != null) {                   
                   for(int i = 0; i < comps.length; i++) {
                       comps[i].setVisible(false);  
                   }
               }
               
               // The wait cursor is cleared on the event thread when the fetch operation ends,
               // whether or not it failed.
               app.setCursor(Cursor.WAIT_CURSOR);
               
               // All data loading runs on the tab worker rather than the event thread; each
               // control gets its context before it fetches.
               tabThread.addOp(new Operation() {
                   
                   public Object execute() {
                       try {                       
                           expected.fetch();
                           installed.setContext(context);
                           svcState.setContext(context);
                           state.setContext(context);
                           installed.fetch();
                           state.fetch();
                           svcState.fetch();
                           reporting.fetch();
                           description.fetch();
                           type.setContext(context);
                           name.setContext(context);
                           prod.setContext(context);
                           ics.setContext(context);
                           serial.setContext(context);
                           type.fetch();
                           name.fetch();
                           prod.fetch();
                           ics.fetch();
                           serial.fetch();
                           swName.setContext(context);
                           swProd.setContext(context);
                           swIcs.setContext(context);
                           swName.fetch();
                           swProd.fetch();
                           swIcs.fetch();

                           // Extra values are fetched only for the tab type that shows them: DC
                           // voltage for Miscellaneous, system mode and slot state for Aggregate,
                           // the fixed expected mode for Fan.
                           if(tabType.equals(MISCELLANEOUS)) {
                              dcThreshold.setContext(context);
						      dcThreshold.fetch();
                           }
                          
                           if(tabType.equals(AGGREGATE)) {
                              sysMode.setContext(context);
						      aggState.setContext(context);                               
                              sysMode.fetch();
						      aggState.fetch();
                           }
                           
                           if(tabType.equals(FAN)) {
                               expFanLabel.setContext(context);
                               expFanLabel.fetch();
                               String s = expFanLabel.getText();
                               // Cuts the text one character before the first asterisk, dropping
                               // the marker and the character ahead of it. Example: "Fan A *" has
                               // the asterisk at 6, so "Fan A" is kept; text with no asterisk is
                               // kept whole.
                               int i = s.indexOf((int)'*');
                               int index = i != -1 ? (i - 1) : s.length();
                               expFanLabel.setText(s.substring(0, index));
                          }                           
                           
                           AxxEnum en = ((AxxEnumComboBoxModel)expected.getModel()).getEnum(); 
                           
                           // Enum values 1 and 999 disable the alarm-reporting label and check
                           // box; any other value leaves them as they are here.
                           if(en != null) {
                               int val = en.value();
                               boolean enabled = !(val == 1 || val == 999);       
                               
                               if(!enabled) {
                                   alarmLabel.setEnabled(enabled);
                                   reporting.setEnabled(enabled);
                               }
                           }
                           // Runs once the expected mode settles: applies the same 1/999 rule,
                           // preselects alarm reporting when any entry past index 0 is chosen and
                           // pushes it through handleAction, then syncs the protection controls
                           // with the slot's current SlotProtection.
                           expectedListener = new ActionListener() {
                               public void actionPerformed(ActionEvent e) {
                                   AxxEnum en = ((AxxEnumComboBoxModel)expected.getModel()).getEnum(); 
                                   int val = en.value();
                                   boolean enabled = !(val == 1 || val == 999);                            
                                   alarmLabel.setEnabled(enabled);
                                   reporting.setEnabled(enabled);
                                   if(enabled) {
                                       reporting.setSelected(expected.getSelectedIndex() > 0);
                                       reporting.handleAction();
                                   }

                                   eqpEnum = (AxxStringEnum)get(context, "SlotProtection");
                                   if(eqpEnum != null) {
                                       String enumValue = eqpEnum.getLabel();
                                       if(enumValue.equals("N/A") || !enabled) {
                                           if(enableEqp.isSelected()) {
                                                // doClick goes through the check box's own listener,
                                                // so Available is written back before the control is
                                                // disabled.
                                                enableEqp.doClick();
                                           }
                                           enableEqp.setEnabled(false);
                                           enableEqpLabel.setEnabled(false);
                                           eqpLabel.setEnabled(false);
                                       } else if(enumValue.equals("Available")) {
                                           enableEqp.setEnabled(true);
                                           enableEqpLabel.setEnabled(true);
                                           eqpLabel.setEnabled(true);
                                       }
                                   }                             

                                   // Miscellaneous is the only type that shows DC voltage, so only
                                   // it re-fetches it after a mode change.
                                   if(tabType.equals(MISCELLANEOUS)) {
                                       dcThreshold.fetch();
                                   }                                       
                               }
                           };

                           // Debounce: each combo box action restarts this 300 ms one-shot timer,
                           // so a burst of changes calls expectedListener once, 300 ms after the
                           // last. timer2 only attaches the listener at 350 ms, so the firing from
                           // this first start does nothing. Example: actions 100 and 250 ms after
                           // the build give one call near 550 ms.
                           final Timer timer = new Timer(300, null);
                           timer.setRepeats(false);
                           timer.start();

                           ActionListener setListener = new ActionListener() {
                              public void actionPerformed(ActionEvent e) {
                                  timer.addActionListener(expectedListener);
                              }
                           };
    
                           Timer timer2 = new Timer(350, setListener);
                           timer2.setRepeats(false);
                           timer2.start();

                           expected.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                   timer.restart();
                               }
                           });

                       } catch (Throwable t) {
                           Logger.getLogger().warn("Could not fetch all data for tab " + context, t);
                       } finally {
                           // Clears the cursor and ends this tab's worker on the event thread once
                           // its single operation is done.
                           SwingUtilities.invokeLater(new Runnable() {
                               public void run() {
                                   app.setCursor(null);
                                   tabThread.endThread();
                               }
                           });
                       }
                       return null;
                   }
               });

               // Protection is judged for the slot whose number equals the selected pane index,
               // the same way hasChanges checks it.
               int selectedIndex = pane.getSelectedIndex();
              
               // A tributary with no SlotProtection value of its own, while "Slot" plus the
               // selected index reads Working, is treated as the protector: its controls are
               // disabled and the notice shown, and isProtector records this for hasChanges.
               if(tabType.equals(TRIBUTARY) && eqpEnum == null && isProtecting(selectedIndex) && !disableEqpComponents) {
                   comps = new JComponent[] {eqpLabel, enableEqp, enableEqpLabel, hwLabel, typeLabel, nameLabel, prodLabel, icsLabel, serialLabel, type, name, prod, ics, serial, stateLabel, instLabel, expLabel, inst2Label, svcLabel, alarmLabel, descLabel, installed, expected, legalLabel, state, svcState, reporting, description};                   
                   for(int i = 0; i < comps.length; i++) {
                       comps[i].setEnabled(false);  
                   }
                   isProt.setText("This slot is protecting slot " + selectedIndex + ". " +
                           "When Equipment Protection is enabled the protecting slot is automatically managed, " +  
                           "and thus user editing has been disabled.");

                   isProt.setVisible(true);
                   isProtector = true;
               } else {
                   isProtector = false;
               }
               
               setTabOrder(new JComponent[] {expected, reporting, description, enableEqp});
            }
            return center;
        }
        
        /**
         * Toggles the alarm-reporting label's enabled state through Component.enable(boolean).
         */
        public void enableAlarmRepotingLabel(boolean enable) {
            alarmLabel.enable(enable);
        }
        
        /**
         * Builds the context "Slot " plus the index and reports whether that slot's SlotProtection
         * label is Working; a missing value counts as not protecting. Example: index 7 checks Slot
         * 7.
         */
        private boolean isProtecting(int tabIndex) {            
            String eqpContext = "Slot " + tabIndex;
            AxxStringEnum e = (AxxStringEnum)get(eqpContext, "SlotProtection");
            if(e != null) {
                return e.getLabel().equals("Working");
            }
            return false;
        }
        
        /**
         * Events carry the context as their source and the attribute as the property name; the
         * control lookup and update are queued so the Swing control is touched on the event
         * thread.
         */
        public void propertyChange(PropertyChangeEvent e) {
            final String name = e.getPropertyName();
            final Object value = e.getNewValue();
            final Object context = e.getSource();           
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {   
                  Component comp = getComponent(context, name);
                  if(comp != null && comp instanceof IBusinessRuleComponent) {
                      ((IBusinessRuleComponent)comp).setComponentValue(value);                       
                  }
              } 
            });
        }
    }
    
    /**
     * Expected-mode combo box that shows the wait cursor around each action it handles.
     */
    protected class ExpectedModuleComboBox extends WorkflowComboBox {
        
        public ExpectedModuleComboBox() {
            // Binds to ExpectedMode and the page-wide worker, so it must be built after
            // getComponent() has created opThread.
            super(mgr, "ExpectedMode", opThread);
        }

        public ExpectedModuleComboBox(WFEngine mgr, String id, OpThread opThread) {
            super(mgr, id, opThread);
        }
        
        protected void handleAction() {
            // The window is looked up from the component itself; when none is found the action
            // still runs without cursor changes.
            DesktopWindow app = DesktopWindow.getDesktopWindow(this);
            if(app != null) {
                app.setCursor(Cursor.WAIT_CURSOR);
            }
            super.handleAction();
            if(app != null) {
                app.setCursor(null);
            }
        }
    }

    /**
     * Maps a slot id to its tab type by exact string match: Slot 5 and Slot 6 are Aggregate, Slot
     * 11 and Slot 20 Miscellaneous, Slot 21 Fan, any other id Tributary. The strings must equal
     * the Tab constants, which getComponent compares with equals.
     */
    public String getTabType(String context) {
        String t = null;
        if(context.equals("Slot 5") || context.equals("Slot 6")) {
            t = "Aggregate";
        } else if(context.equals("Slot 11") || context.equals("Slot 20")) {
            t = "Miscellaneous";
        } else if(context.equals("Slot 21"))  {
        		t = "Fan";
        } else {
            t = "Tributary";
        }
        return t;
    }
    
    /**
     * Hook for the expected-mode control; this version binds it to the slot and shows up to 25
     * rows in the drop-down.
     */
    protected ExpectedModuleComboBox initExpectedModeComboBox(String context) {
        ExpectedModuleComboBox exCombo = new ExpectedModuleComboBox();
        exCombo.setContext(context);
        exCombo.setMaximumRowCount(25);
        return exCombo;        
    }
    
    protected JLabel initExpectedModeLabel() {
    	return new JLabel("Expected Mode");
    }
    
    /**
     * Hook for the protection check box; the context argument is unused here.
     */
    protected AxxCheckBox initEquipmentProtectionComponents(String context) {
        return new AxxCheckBox();
    }
    
    /**
     * Hook for the alarm-reporting control, bound to SLOT_ALARM_REPORTING with an AxxEnum value.
     */
    protected WorkflowCheckBox initAlarmReportingCheckBox() {
        return new WorkflowCheckBox(mgr, AxxEnum.class, "SLOT_ALARM_REPORTING");
    }
    
    protected JLabel initAlarmReportingLabel() {
        return new JLabel("Alarm Reporting");
    }    
    
    /**
     * Sets the flag read by hasChanges and by the protection and protector checks in each build;
     * every build calls it with false before those checks.
     */
    protected void disableEquipmentProtectionComponents(boolean disable) {
        disableEqpComponents = disable;
    }
    
    /**
     * Returning true hides the legend row under the expected mode and moves the state rows up one.
     */
    protected boolean hideExpectedModeDescriptionLabel() {
        return false;
    }
    
    /**
     * Reads the MOID of every slot id through mgr; with no ids the map is empty, and each result
     * is stored as returned, null included.
     */
    protected HashMap getMOIDs() {
        HashMap moids = new HashMap();
        if(ids != null) {
            for(int i = 0; i < ids.length; i++) {
            MOID moid = (MOID)mgr.get(ids[i], "MOID");
            moids.put(ids[i], moid);
            }
        }
        return moids;
    }
}
