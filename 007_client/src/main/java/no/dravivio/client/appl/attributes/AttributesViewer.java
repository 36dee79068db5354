/*
 * Shows the attributes of a managed object in one of three card-layout views: a vertical
 * name/value table (SELECTED), a horizontal table with one tab page per group (CHILDREN), or a
 * flipped table (FLIPPED). handleAddress reads the address parameters, offers to save pending
 * edits, picks a provider and a view, clears the tables and hands a QueryEvent to setObject.
 * setObject queues a Query on the single query thread. Query.execute fills the models off the
 * event thread and posts view updates with invokeLater. The shared state is mode/prefMode, the
 * current event, the mocs map from page name to ColumnSetup, lastPage and rowMap, and saves go
 * through SaveOperation on the save thread or inline.
 */
package no.dravivio.client.appl.attributes;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import no.dravivio.client.appl.attributes.cmd.OpenLinkAction;
import no.dravivio.client.appl.attributes.cmd.OpenLinkInNewWindowAction;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.ClosePane;
import no.dravivio.client.gui.DockedWrapper;
import no.dravivio.client.gui.ICustomUI;
import no.dravivio.client.gui.IFrame;
import no.dravivio.client.gui.MouseGestureListener;
import no.dravivio.client.gui.action.CommandID;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.action.GUIFactory;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.IAddressable;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.table.AxxAttRefCell;
import no.dravivio.client.gui.table.AxxAttributeTableModel;
import no.dravivio.client.gui.table.AxxMBTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.ITableProvider;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.IDbOperations;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.INavigationOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.TableWindow;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.cmd.ClearSelectionAction;
import no.dravivio.client.gui.template.cmd.CopyAction;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.InvertSelectionAction;
import no.dravivio.client.gui.template.cmd.PasteAction;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ContextStore;
import no.dravivio.common.Env;
import no.dravivio.common.HistoryEvent;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.IHistoryReceiver;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.rule.event.AccessibilityStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeValueChangeEvent;
import no.dravivio.mgt.rule.event.AttributeVisibilityChangeEvent;
import no.dravivio.mgt.rule.inf.IBusinessRule;

public class AttributesViewer extends TableWindow implements IAddressable,ICustomUI,
                                                             IHistoryReceiver,IContextProvider,
                                                             IEditOperations,IFileOperations,
                                                             IRefreshOperations,IDbOperations,ICleanUp {

    public static final String ATTRIBUTES="Attributes";
    public static final String FLIPPED="Flipped";
    /**
     * CHILDREN, SELECTED and FLIPPED serve both as card names in panel and as mode values, and
     * they are always compared with equals.
     */
    public static final String CHILDREN="Children";
    public static final String SELECTED="Selected";
    public static final String MODE="mode";
    public static final String ATTRIB="attributeTable";
    public static final String INFO="info";
    public static final String SPLIT="split";
    public static final String SPLIT2="infoSplit";
    public static final String ALL="All";

    /**
     * Public and mutable: setBaseTitle replaces it, and initUI uses it as the window title.
     */
    public String TITLE=ATTRIBUTES;
    /**
     * When this is non-null at setConfig time, a vTable selection listener runs it as a command
     * with context as its parameter.
     */
    private String infoAction;
    /**
     * Holds this viewer under ATTRIBUTES so that a command run through infoAction can reach it.
     */
    private ContextStore context=new ContextStore();
    private JToggleButton.ToggleButtonModel childrenModel=new JToggleButton.ToggleButtonModel();
    private JToggleButton.ToggleButtonModel selectedModel=new JToggleButton.ToggleButtonModel();
    /**
     * prefMode is the view the user chose; it is persisted by getConfig and forced onto every
     * query. mode is the view shown right now, and setTempMode changes it without touching
     * prefMode.
     */
    private String prefMode=SELECTED;
    private String mode=SELECTED;
    private CardLayout cardLayout=new CardLayout();
    private JPanel panel=new JPanel(cardLayout);
    private AxxTable hTable;
    private AxxTable vTable;
    private AxxTable fTable;
    private AxxTabScrollBar scrollBar;
    /**
     * Maps each tab page or group name to its ColumnSetup. queryConstraints fills it, and
     * getConstraints, updateColumnSetup, clearHTable and setMonitorAdd read it, so every page name
     * on scrollBar needs an entry here.
     */
    private HashMap mocs=new HashMap();
    /**
     * The page whose column layout is currently applied to the tables. null means there is nothing
     * for saveColumnSetup to write back, which is the state Query.execute sets before it loads.
     */
    private String lastPage=null;
    /**
     * There is one worker thread for queries and one for saves. initUI starts both and cleanUp
     * ends them.
     */
    private OpThread opThread=new OpThread("Attributes.Query",1);
    private OpThread saveThread=new OpThread("Attributes.Save",1);
    /**
     * Maps each row map built by buildStringList to the row id it came from, so that SaveOperation
     * can find the object behind each edited row. Each build clears it first.
     */
    private HashMap rowMap = new HashMap();
    private JScrollPane hScrollPane;
    /**
     * Set through setSaving. While true, handleAddress and setObject refuse to start a new query
     * and only signal the user.
     */
    private boolean isSaving = false;
    private AxxPopupMenu popup=new AxxPopupMenu(true);
    /**
     * popupCell holds the model value under the last right-click release. popupColumn holds the
     * attribute name for that cell, and openLink sends it as the constraints parameter.
     */
    private Object popupCell;
    private String popupColumn;
    private String providerId;
    /**
     * The event last queued by setObject. save, refresh, updateTitle and openLinkInNewWindow read
     * it, and handleAddress keeps its provider when the new address names none.
     */
    private QueryEvent current=null;
    /**
     * One shared cell serves as renderer and editor for AttRef and TableRef values in all three
     * tables. It receives the address's MOID path in handleAddress.
     */
    private AxxAttRefCell link;
    private String configTableId;
    /**
     * True only for a table address with view=flipped. It chooses FlippedTableModel in
     * queryConstraints and fTable in updateColumnSetup, and it stops setTableOperations and
     * askSaveChanges from touching hTable.
     */
    private boolean tableFlipped=false;

    /**
     * Attached to the docking ClosePane in initUI. When that pane loses focus, the edit in
     * progress in each table is committed, so typed values are not left inside an open editor.
     */
    private FocusListener focusListener=new FocusAdapter() {
        public void focusLost(FocusEvent e) {
            hTable.editingStopped(null);
            vTable.editingStopped(null);
            fTable.editingStopped(null);
        }
    };

    /**
     * Any of the three tables gaining focus marks this window as the focused application.
     */
    private FocusListener tableFocusListener=new FocusAdapter() {
        public void focusGained(FocusEvent e) {
            postAppFocus();
        }
    };

    /**
     * On a right-button press, the link actions are disabled first and re-enabled only on release
     * over an AttRef. The press selects the row under the pointer if it is not selected yet. If
     * that row is already selected and the table uses cell selection, the column selection narrows
     * to the clicked column. Presses on a scroll-pane viewport are not AxxTable sources, so only
     * the actions are reset.
     */
    private MouseListener popupListener=new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0){
            Object source=e.getSource();
            appContext.setActionEnabled(new Class[] {
              OpenLinkAction.class,
              OpenLinkInNewWindowAction.class
            },false);
            if(source instanceof AxxTable){
              AxxTable table=(AxxTable)source;
              java.awt.Point p=e.getPoint();
              int row=table.rowAtPoint(p);
              int col=table.columnAtPoint(p);
              if(!table.isRowSelected(row))
                table.setRowSelectionInterval(row,row);
              else if(table.isCellSelection())
                table.setColumnSelectionInterval(col,col);
            }
          }
        }

        // On right-button release the popup always opens, but the cell bookkeeping happens only
        // for table sources.
        public void mouseReleased(MouseEvent e) {
            if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0){
                Object source=e.getSource();
                appContext.setActionEnabled(new Class[] {
                  OpenLinkAction.class,
                  OpenLinkInNewWindowAction.class
                },false);
                if(source instanceof AxxTable){
                    AxxTable table=(AxxTable)source;
                    Point p=e.getPoint();
                    int row=table.rowAtPoint(p);
                    int col=table.columnAtPoint(p);
                    // The view column is converted to the model index so that reordered columns
                    // still read the right value. The row is passed as the view returns it.
                    popupCell=table.getModel().getValueAt(row,table.getColumnModel().getColumn(col).getModelIndex());
                    if(popupCell instanceof AttRef){
                      appContext.setActionEnabled(new Class[] {
                        OpenLinkAction.class,
                        OpenLinkInNewWindowAction.class
                      },true);
                      TableModel model=table.getModel();
                      // In the vertical attribute model each row is one attribute, so the
                      // attribute name is the row id. In the other models it is the column header.
                      if(model instanceof AxxAttributeTableModel)
                        popupColumn=(String)((AxxAttributeTableModel)model).getRowId(row);
                      else
                        popupColumn=table.getColumnName(col);
                    }
                }
                popup.show((Component)e.getSource(),e.getX(),e.getY());
            }
        }
    };

    /**
     * Only vTable has this listener. With no row selected, Copy, Paste, Invert and Clear Selection
     * are disabled. With a row selected, all of them except Paste are enabled, so Paste keeps
     * whatever state setMode or setTempMode left.
     */
    private ListSelectionListener selectionListener=new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            if(vTable.getSelectedRow() == -1){
                appContext.setActionEnabled(new Class[] {
                                                              CopyAction.class,
                                                              PasteAction.class,
                                                              InvertSelectionAction.class,
                                                              ClearSelectionAction.class
                                                              },false);

            }else{
                appContext.setActionEnabled(new Class[] {
                  CopyAction.class,
                  InvertSelectionAction.class,
                  ClearSelectionAction.class
                },true);
            }
        }
    };

    /**
     * Receives events from the business rule of the current query and applies them to the
     * PropertyConstraint named by the event's property in the constraints of the current view.
     * Property names with no constraint are ignored, but the visible table is repainted in every
     * case so that cell states are redrawn.
     */
    private PropertyChangeListener ruleListener=new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        String name=e.getPropertyName();
        // getConstraints depends on mode, and in CHILDREN mode also on the selected tab page, so
        // the same property name can hit different constraint maps.
        PropertyConstraint c=(PropertyConstraint)getConstraints().get(name);
        if(c != null){
          if(e instanceof AttributeStateChangeEvent){
            boolean enabled=((Boolean)e.getNewValue()).booleanValue();
            c.setEnabled(enabled);
          }else if(e instanceof AccessibilityStateChangeEvent){
            int value=((Integer)e.getNewValue()).intValue();
            // bit 2 of the accessibility value marks the attribute as editable
            c.setEditable((value & 2) != 0);
          }else if(e instanceof AttributeValueChangeEvent){
            c.setDefaultValue(e.getNewValue());
          }else if(e instanceof AttributeVisibilityChangeEvent){
            boolean enabled=((Boolean)e.getNewValue()).booleanValue();
            c.setEnabled(enabled);
          }
        }
        // Any mode other than SELECTED or CHILDREN repaints fTable.
        if(mode.equals(SELECTED))
          vTable.repaint();
        else if(mode.equals(CHILDREN))
          hTable.repaint();
        else fTable.repaint();
      }
    };

    /**
     * Builds the three tables and the card panel. The order matters: setModel must run before
     * getTable returns hTable. The inherited scrollPane is taken out of the window and placed in
     * the card panel. Tables must be wrapped in scroll panes before getParent is used for
     * listeners.
     */
    public void initUI() {
        initUI(AttributesViewerApplicationContext.ACTIONS);
        setTitle(TITLE);
        setAddressable(this);
        setLocation(200,200);
        setSize(760,472);
        // Add and Delete stay off until setTableOperations enables them at the end of a query.
        appContext.setActionEnabled(new String[] {
            "Add",
            "Delete"
        },false);
        opThread.start();
        saveThread.start();
        appContext.add("filename","nofile");
        setCaptionIcon(ResourceService.getInstance().getImage("AttributesBrowser.gif"));
        scrollBar=new AxxTabScrollBar();
        vTable=new AxxTable(1);
        fTable=new AxxTable(1);
        // Installs the horizontal model on the inherited table, which getTable then returns as
        // hTable. fTable starts with an empty flipped model that updateColumnSetup later replaces.
        setModel(new AxxTableModel());
        fTable.setModel(new FlippedTableModel());
        hTable=getTable();
        hTable.setAlternateForeground(true);
        vTable.setAlternateForeground(true);
        hTable.setShowCellFocus(true);
        vTable.setShowCellFocus(true);
        fTable.setShowCellFocus(true);
        hScrollPane=getScrollPane();
        hScrollPane.setHorizontalScrollBar(scrollBar);
        // A tab change on the scroll bar first writes the layout of the page being left (lastPage)
        // back into its setup, then applies the new page's setup. This order is needed because
        // updateColumnSetup overwrites lastPage.
        scrollBar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateTitle(CHILDREN);
                saveColumnSetup();
                updateColumnSetup();
            }
        });
        // The inherited scroll pane for hTable becomes the CHILDREN card, and the vertical and
        // flipped tables each get a new AxxScrollPane.
        remove(scrollPane);
        panel.add(scrollPane,CHILDREN);
        panel.add(new AxxScrollPane(vTable),SELECTED);
        panel.add(new AxxScrollPane(fTable),FLIPPED);
        addAppFocus(panel,true);
        setLayout(new BorderLayout());
        add(panel,BorderLayout.CENTER);
        hTable.installDefaultCells();
        vTable.installDefaultCells();
        fTable.installDefaultCells();
        vTable.installDefaultFocusListener();
        hTable.installDefaultFocusListener();
        fTable.installDefaultFocusListener();
        vTable.addFocusListener(tableFocusListener);
        hTable.addFocusListener(tableFocusListener);
        fTable.addFocusListener(tableFocusListener);
        // A single AxxAttRefCell instance is registered for AttRef and TableRef values on all
        // three tables, so a link looks and edits the same in every view.
        link=new AxxAttRefCell(this);
        hTable.addRenderer(AttRef.class,link);
        hTable.addEditor(AttRef.class,link);
        hTable.addRenderer(TableRef.class,link);
        hTable.addEditor(TableRef.class,link);
        vTable.addRenderer(AttRef.class,link);
        vTable.addEditor(AttRef.class,link);
        vTable.addRenderer(TableRef.class,link);
        vTable.addEditor(TableRef.class,link);
        fTable.addRenderer(AttRef.class,link);
        fTable.addEditor(AttRef.class,link);
        fTable.addRenderer(TableRef.class,link);
        fTable.addEditor(TableRef.class,link);
        // Action names for the right-click menu, in menu order. Each "Separator" entry stands for
        // a divider.
        String[] POPUP= {
            "OpenLink",
            "OpenLinkInNewWindow",
            "Separator",
            "Separator",
            "Copy",
            "Paste",
            "Refresh",
            "Separator",
            "SelectAll",
            "ClearSelection",
            "InvertSelection"
        };
        GUIFactory.initPopup(popup,POPUP,null,appContext);
        hTable.addMouseListener(popupListener);
        // getParent works here only because each table is already inside a scroll pane. It returns
        // the viewport, so right-clicks below the last row also open the menu.
        hTable.getParent().addMouseListener(popupListener);
        vTable.addMouseListener(popupListener);
        vTable.getParent().addMouseListener(popupListener);
        fTable.addMouseListener(popupListener);
        fTable.getParent().addMouseListener(popupListener);
        vTable.getSelectionModel().addListSelectionListener(selectionListener);
        context.addContext(ATTRIBUTES,this);
        IFrame frame=getFrame();
        // When the window is docked, the walk climbs from the content pane up to the first
        // ClosePane ancestor, attaches focusListener there and stops. Undocked frames get no such
        // listener.
        if(frame instanceof DockedWrapper){
            Container parent=getContentPane();
            while((parent=parent.getParent()) != null){
                if(parent instanceof ClosePane){
                    ClosePane pane=(ClosePane)parent;
                    pane.addFocusListener(focusListener);
                    break;
                }
            }
        }
        getViewMenu(viewMenu);
        // Back and forward gestures on any table or its viewport go to the navigation operations
        // registered in appContext.
        MouseGestureListener mouseGestureListener=new MouseGestureListener() {
            public void back(){((INavigationOperations)appContext.get(INavigationOperations.class)).back();}
            public void forward(){((INavigationOperations)appContext.get(INavigationOperations.class)).forward();}
        };
        vTable.addMouseListener(mouseGestureListener);
        vTable.getParent().addMouseListener(mouseGestureListener);
        hTable.addMouseListener(mouseGestureListener);
        hTable.getParent().addMouseListener(mouseGestureListener);
        fTable.addMouseListener(mouseGestureListener);
        fTable.getParent().addMouseListener(mouseGestureListener);
    }

    public void setBaseTitle(String title){TITLE=title;}

    /**
     * Answers ids of the form "Selected.<field>". The prefix plus one separator character is
     * dropped, so "Selected.Name" becomes "Name". The attribute is the selected vTable row id in
     * SELECTED mode, and the selected hTable column in any other mode. "Name" returns that
     * attribute and "Description" its constraint text. Any other id, or any exception such as no
     * selection, leaves the value empty. The result is always single-quoted, so the failure case
     * yields "''".
     */
    public String getContext(String id){
        String value="";
        try{
            if(id.startsWith(SELECTED)){
                id=id.substring(SELECTED.length()+1);
                String col;
                if(mode.equals(SELECTED))
                    col=(String)((AxxAttributeTableModel)vTable.getModel()).getRowId(vTable.getSelectedRow());
                else
                    col=((AxxTableModel)hTable.getModel()).getColumnName(hTable.getSelectedColumn());
                if(col != null)
                    if(id.equals("Name"))
                        value=col;
                    else if(id.equals("Description"))
                        value=((PropertyConstraint)getConstraints().get(col)).getDescription();
            }
        }catch(Exception e){}
        return "'"+value+"'";
    }

    /**
     * In CHILDREN mode this returns the constraints of the selected tab page, which requires that
     * page to have an entry in mocs. In the other modes it returns the constraints already
     * installed on vTable or fTable.
     */
    public Map getConstraints(){
        if(mode.equals(CHILDREN)){
            String page=scrollBar.getSelectedName();
            ColumnSetup setup=(ColumnSetup)mocs.get(page);
            return setup.getConstraints();
        }else if(mode.equals(SELECTED))
            return vTable.getConstraints();
        else
            return fTable.getConstraints();
    }

    /**
     * Moves focus to hTable; being a Runnable, it can be posted to the event thread.
     */
    Runnable focus=new Runnable(){
        public void run(){hTable.requestFocus();}
    };

    /**
     * Makes the mode permanent by setting both mode and prefMode, so the next query uses it.
     * Selections are cleared in all three tables so that no hidden table keeps a selection the
     * actions could act on. SELECTED and FLIPPED both mark selectedModel and disable Paste, while
     * CHILDREN leaves Paste as it was.
     */
    public void setMode(String mode){
        vTable.clearSelection();
        hTable.clearSelection();
        fTable.clearSelection();
        CardLayout cardLayout=this.cardLayout;
        JPanel panel=this.panel;
        this.mode=this.prefMode=mode;
        cardLayout.show(panel,mode);
        if(mode.equals(CHILDREN)){
            childrenModel.setSelected(true);
        }else if(mode.equals(SELECTED)){
            selectedModel.setSelected(true);
            appContext.getAction(PasteAction.class).setEnabled(false);
        }else if(mode.equals(FLIPPED)){
            selectedModel.setSelected(true);
            appContext.getAction(PasteAction.class).setEnabled(false);
        }
        updateTitle(mode);
    }

    /**
     * Changes only the visible card and the title. mode and prefMode keep their values.
     */
    public void updateModePanel(String mode){
        cardLayout.show(panel,mode);
        updateTitle(mode);
    }

    /**
     * Switches the shown view for one query without changing prefMode. Query posts this through
     * its setMode Runnable. Focus moves to the newly shown table only when one of the other two
     * tables had it, so focus held by other components is left alone.
     */
    public void setTempMode(String mode){
        vTable.clearSelection();
        hTable.clearSelection();
        fTable.clearSelection();
        CardLayout cardLayout=this.cardLayout;
        JPanel panel=this.panel;
        this.mode=mode;
        cardLayout.show(panel,mode);
        if(mode.equals(CHILDREN)){
            childrenModel.setSelected(true);
            hTable.revalidate();
            if(vTable.hasFocus())
                hTable.requestFocus();
            else if(fTable.hasFocus())
                hTable.requestFocus();
        }else if(mode.equals(SELECTED)){
            selectedModel.setSelected(true);
            vTable.revalidate();
            if(hTable.hasFocus())
                vTable.requestFocus();
            else if(fTable.hasFocus())
                vTable.requestFocus();
            appContext.getAction(PasteAction.class).setEnabled(false);
        }else if(mode.equals(FLIPPED)){
            selectedModel.setSelected(true);
            fTable.revalidate();
            if(hTable.hasFocus())
                fTable.requestFocus();
            else if(vTable.hasFocus())
                fTable.requestFocus();
            appContext.getAction(PasteAction.class).setEnabled(false);
        }
        updateTitle(mode);
    }

    /**
     * CHILDREN and FLIPPED titles name the selected tab page. SELECTED uses the label of the
     * address's MOID once a query exists, and "selected" before the first one.
     */
    private void updateTitle(String mode){
        if(mode.equals(CHILDREN) || mode.equals(FLIPPED)){
            String tabName=scrollBar.getSelectedName();
            if(tabName != null)
                setFileName("Viewing children for "+tabName);
            else
                setFileName("Viewing children");
        }else if(mode.equals(SELECTED)){
            String name=null;
            if(current != null){
                GUIMOID moid=GUIMOID.getInstance(address.getMOID());
                if(moid != null)
                    name=moid.getLabel();
            }else
                name="selected";
            setFileName("Viewing "+name);
        }
    }

    /**
     * Commits any open edit so that the model includes it, then checks for pending changes in the
     * current view. CHILDREN checks edited, added and deleted rows unless the table is flipped,
     * SELECTED checks edited rows, and FLIPPED never prompts. A yes answer saves synchronously, so
     * the data is stored before the caller clears or reloads. The method returns false only for
     * CANCEL_OPTION; any other answer returns true and lets the changes be dropped.
     */
    private boolean askSaveChanges(){
        boolean saveChanges=false;
        if(mode.equals(CHILDREN)){
            if(!tableFlipped){
                if(hTable.isEditing())
                    hTable.editingStopped(null);
                AxxTableModel model=(AxxTableModel)hTable.getModel();
                saveChanges=model.hasEditedRows() || model.hasAddedRows() || model.hasDeletedRows();
            }
        }else if(mode.equals(SELECTED)){
            if(vTable.isEditing())
                vTable.editingStopped(null);
            saveChanges=((AxxAttributeTableModel)vTable.getModel()).getEditedRows().size()>0;
        }else{
            if(fTable.isEditing())
                fTable.editingStopped(null);
        }
        if(saveChanges){
            int result=appContext.showWarningDialog("Do you want to save the changes you made?",JOptionPane.YES_NO_OPTION);
            // 0 = yes, 2 = cancel
            if(result == JOptionPane.YES_OPTION){
                saveInCurrentThread();
                return true;
            }else if(result == JOptionPane.CANCEL_OPTION)
                return false;
        }
        return true;
    }

    /**
     * Acts only while one of the tables is visible, and returns the address unchanged on every
     * path. A save in progress or a cancelled save prompt stops it before anything is cleared or
     * queued.
     */
    public Address handleAddress(Address address){
        super.handleAddress(address);
        if(hTable.isVisible() || vTable.isVisible() || fTable.isVisible()){
            if(isSaving){
                Toolkit.getDefaultToolkit().beep();
                showMessageDialog("The Attributes Viewer is currently saving data.\nPlease try again when the operation has finished.");
                return address;
            }
            if(!askSaveChanges())
                return address;
            String path=address.getPath();
            Map map=address.getParameters();
            String pId=(String)map.get("provider");
            String groupBy=(String)map.get("groupBy");
            String cId=(String)map.get("constraints");
            String view=(String)map.get("view");
            MOIDPath moidPath=address.getMOIDPath();
            boolean isTable=false;
            appContext.setContextSensitiveHelp(address,null,address.getMOID());
            link.setMOIDPath(moidPath);
            // An explicit provider parameter is remembered in providerId for openLinkInNewWindow.
            // Without one, the provider id "MANAGER" grouped by "MOC" is used.
            if(pId != null)
                providerId=pId;
            if(pId == null){
                pId="MANAGER";
                groupBy="MOC";
            }
            // Providers are looked up in Env under "TABLE.PROVIDER." plus the id, so provider=X
            // reads "TABLE.PROVIDER.X".
            ITableProvider provider=(ITableProvider)Env.getInstance().getObject("TABLE.PROVIDER."+pId);
            // When the new address names no provider and a query has run, that query's provider
            // and grouping are kept.
            if(current != null && map.get("provider") == null){
                provider=current.provider;
                groupBy=current.groupBy;
            }
            // Table detection uses the last MOID of the path when the address has one, and the
            // plain path string otherwise.
            if(moidPath != null)
                isTable=MgtUtil.getInstance().isTable(moidPath.getLast());
            else
                isTable=MgtUtil.getInstance().isTable(path);
            QueryEvent event=new QueryEvent(this,provider,path,groupBy,isTable);
            // Reset for every address, so a flipped view lasts only for table addresses that ask
            // for view=flipped.
            tableFlipped=false;
            if(isTable){
                if("flipped".equals(view)){
                    tableFlipped=true;
                }
                // The key for the flipped-table settings, made of the prefix and the provider's
                // table group for this path. queryConstraints hands it to each flipped model.
                configTableId=ColumnSetup.CONFIGPREFIX+provider.getTableGroup(path);
            }
            // The event carries prefMode. Query.execute later reads event.mode and event.page from
            // it.
            event.setProperties(prefMode,0,0,0);
            // All three tables are emptied before the card changes, so rows of the previous object
            // never show in the newly visible view.
            clearHTable();
            clearVTable();
            clearFTable();
            // The view is chosen in this order: flipped first, then any table or an explicit
            // view=children, and otherwise the vertical attribute list.
            if(tableFlipped){
                setMode(FLIPPED);
            }else if(isTable || (view != null && view.equals("children"))){
                setMode(CHILDREN);
            }else{
                setMode(SELECTED);
            }
            setObject(event);
        }
        return address;
    }

    public void openLink(){
        MOID moid=((AttRef)popupCell).getMoid();
        String protocol=address.getProtocol();
        if(moid != null && popupCell instanceof AttRef)
          setAddress(new Address(protocol+"://"+moid.toString()+"?constraints="+popupColumn));
    }

    /**
     * Any failure while building or launching the new window ends in an exception dialog rather
     * than propagating.
     */
    public void openLinkInNewWindow(){
      try{
        MOID moid=((AttRef)popupCell).getMoid();
        QueryEvent event=current;
        MOIDPath path=address.getMOIDPath();
        String protocol=address.getProtocol();
        String adr=protocol+"://";
        // With a MOID path, the link's MOID is appended to that path. Otherwise the provider and
        // grouping of the current query are passed along. The address goes to the browser as it
        // is, as its one parameter.
        if(path != null) {
          path.add(GUIMOID.getInstance(moid));
          adr+=path.toString();
        }else
          adr+=moid.toString()+"?provider="+providerId+","+
               "groupBy="+event.groupBy;
        Map<String,String> params=new HashMap<String,String>();
        params.put("address",adr);
        CommandManager.getInstance().execute(new CommandID("Browser.Run"),params);
      }catch(Exception e){
        appContext.showExceptionDialog("Unable to launch a new window for the link",e);
      }
    }

    /**
     * The running query is stopped and open edits are ended first. A null event therefore only
     * stops. While a save runs, the event is dropped with a beep and current is left unchanged.
     * Otherwise current is set before queuing, so save and refresh act on the query being loaded.
     */
    private void setObject(QueryEvent event){
        stop();
        if(event != null) {
            if(isSaving) {
                Toolkit.getDefaultToolkit().beep();
            } else {
                current=event;
                opThread.addOp(new Query(event));
            }
        }
    }

    public void setSaving(boolean set){isSaving=set;}

    /**
     * Queues a save of the current query on the save thread. Open editors are committed first, so
     * the models hold the last typed value.
     */
    public void save(){save(current);}

    public void save(QueryEvent event){
        hTable.editingStopped(null);
        vTable.editingStopped(null);
        fTable.editingStopped(null);
        saveThread.addOp(new SaveOperation(this,event,mode,vTable,hTable,rowMap));
    }

    /**
     * The same save as save(), but executed on the calling thread. askSaveChanges uses it so that
     * data is written before a reload or clear.
     */
    public void saveInCurrentThread(){
        hTable.editingStopped(null);
        vTable.editingStopped(null);
        fTable.editingStopped(null);
        SaveOperation op=new SaveOperation(this,current,mode,vTable,hTable,rowMap);
        op.execute();
    }

    /**
     * Re-runs the current query after the save prompt. If the user cancels, nothing reloads.
     */
    public void refresh(){
      if(askSaveChanges()){
        setObject(current);
      }
    }

    /**
     * Appends a new row to hTable's model. Each column gets its constraint's default value, in the
     * key order of getConstraints, which in CHILDREN mode is the selected page's constraints. Add
     * monitoring is switched on before the row is added, because loading turns it off. The new row
     * is then selected, its first cell focused, and editing starts on the next cell.
     */
    public void add(){
      postAppFocus();
      hTable.editingStopped(null);
      ((AxxTableModel)hTable.getModel()).setMonitorAdd(true);
      OrderedMap map=new OrderedMap();
      Map constraints=getConstraints();
      Iterator iter=constraints.keySet().iterator();
      AxxTableModel model=(AxxTableModel)hTable.getModel();
      while(iter.hasNext()){
        String columnId=(String)iter.next();
        PropertyConstraint pc;
        if((pc=(PropertyConstraint)constraints.get(columnId)) != null){
          Object value=PropertyConstraint.getConstraintValue(pc);
          map.put(columnId,value);
        }
      }
      model.addLast(map);
      int pos=model.indexOf(map);
      hTable.setRowSelectionInterval(pos,pos);
      hTable.setFocusedCell(pos,0);
      hTable.editNextCell();
    }

    /**
     * Marks this window as focused before the inherited delete runs.
     */
    public void delete(){
        postAppFocus();
        super.delete();
    }

    /**
     * copy, selectAll and invertSelection go to the table of the current mode. Any mode other than
     * CHILDREN or SELECTED goes to fTable.
     */
    public void copy(){
        if(mode.equals(CHILDREN))
            hTable.copy();
        else if(mode.equals(SELECTED))
            vTable.copy();
        else
            fTable.copy();
    }

    public void selectAll(){
        if(mode.equals(CHILDREN))
            hTable.selectAll();
        else if(mode.equals(SELECTED))
            vTable.selectAll();
        else
            fTable.selectAll();
    }

    public void invertSelection(){
        if(mode.equals(CHILDREN))
            hTable.invertSelection();
        else if(mode.equals(SELECTED))
            vTable.invertSelection();
        else
            fTable.invertSelection();
    }

    /**
     * Writes hTable's current column layout into the ColumnSetup of lastPage. When lastPage is
     * null, for example right after a query starts, nothing is written.
     */
    private void saveColumnSetup(){
        if(lastPage != null){
            ColumnSetup setup=(ColumnSetup)mocs.get(lastPage);
            setup.update(hTable,lastPage);
        }
    }

    /**
     * Sets lastPage to the selected tab page and applies that page's setup. For a flipped table,
     * fTable's model is replaced by the page model and its stored settings are read from
     * TableManager under the prefix plus the page name. Otherwise the setup is applied to hTable.
     * The page's constraints are installed in both cases so that editing follows that page.
     */
    private void updateColumnSetup(){
        if(tableFlipped){
            ColumnSetup setup=(ColumnSetup)mocs.get(lastPage=scrollBar.getSelectedName());
            fTable.setModel(setup.getModel());
            TableManager.getInstance().readFlippedTableSettings(ColumnSetup.CONFIGPREFIX+lastPage,fTable);
            fTable.setConstraints(setup.getConstraints());
            fTable.getTableHeader().repaint();
        }else{
            ColumnSetup setup=(ColumnSetup)mocs.get(lastPage=scrollBar.getSelectedName());
            setup.set(hTable,lastPage);
            hTable.setConstraints(setup.getConstraints());
            hTable.getTableHeader().repaint();
        }
    }

    /**
     * Stores prefMode rather than mode, so temporary switches made by queries are not persisted.
     * As a side effect, it saves the current page layout and vTable's settings under ATTRIB
     * through TableManager. The returned Env holds only the mode and the divider location.
     */
    public Env getConfig(){
        Env env=new Env();
        env.set(MODE,prefMode);
        env.set(SPLIT,new Integer(scrollBar.getDividerLocation()));
        saveColumnSetup();
        TableManager.getInstance().storeTableSettings(ATTRIB,vTable,true);
        return env;
    }


    /**
     * Falls back to SELECTED and a divider location of 350 when the config lacks them. setMode
     * then shows the restored view.
     */
    public void setConfig(Env env){
        super.setConfig(env);
        prefMode=mode=env.getString(MODE,SELECTED);
        TableManager.getInstance().readTableSettings(ATTRIB,null,vTable,true);
        scrollBar.setDividerLocation(env.getInt(SPLIT,350));
        setMode(mode);
        if(infoAction != null)
            vTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if(!e.getValueIsAdjusting() && vTable.getSelectedRow() != -1)
                        CommandManager.getInstance().execute(infoAction,context);
                }
            });
    }

    /**
     * Cancels the running query through its thread. An open vTable edit is discarded, while open
     * hTable and fTable edits are committed.
     */
    public void stop(){
        opThread.cancelCurrent(false);
        vTable.editingCanceled(null);
        hTable.editingStopped(null);
        fTable.editingStopped(null);
    }

    /**
     * Empties every table and removes all tab pages. The ColumnSetup entries in mocs stay.
     */
    public void clear(){
        clearHTable();
        clearVTable();
        clearFTable();
        scrollBar.removeAllPages();
    }

    /**
     * Empties the model of every tab page that is an AxxTableModel. Flipped page models are not
     * touched here; clearFTable covers the model shown in fTable.
     */
    private void clearHTable(){
        String[] pages=scrollBar.getPageNames();
        if(pages != null)
            for(int i=0;i < pages.length;i++){
                if(((ColumnSetup)mocs.get(pages[i])).getModel() instanceof AxxTableModel)
                    ((AxxTableModel)((ColumnSetup)mocs.get(pages[i])).getModel()).removeAll();
            }
    }

    private void clearVTable(){
        ((AxxAttributeTableModel)vTable.getModel()).removeAll();
    }

    private void clearFTable(){
        ((FlippedTableModel)fTable.getModel()).removeAll();
    }

    public void clearSelection(){
        vTable.clearSelection();
        hTable.clearSelection();
        fTable.clearSelection();
    }

    /**
     * Always answers false to whether the current entry will change.
     */
    public boolean currentWillChange(HistoryEvent e){return false;}

    /**
     * back and forward restore the mode recorded in the history event and re-run its query.
     */
    public void back(HistoryEvent e){
        QueryEvent event=(QueryEvent)e;
        mode=event.mode;
        setObject(event);
    }

    public void forward(HistoryEvent e){
        QueryEvent event=(QueryEvent)e;
        mode=event.mode;
        setObject(event);
    }

    /**
     * Runs on the event thread at the end of each query. Flipped tables change nothing, so Add and
     * Delete stay disabled from the start of the query. Without the write_access feature on the
     * equipment MOID found in Env, Save, Add and Delete are all disabled. Otherwise, for example,
     * an access of 3 enables both Add and Delete, and an access of 1 enables Add only.
     */
    private void setTableOperations(int access){
        if(!tableFlipped){
            MOID eqmoid=(MOID)Env.getInstance().getObject("EQUIPMENT.MOID");
            Feature f =MgtUtil.getInstance().getMgtService().getFeature(eqmoid,"write_access");
            if(f.isEnabled() == false){
              appContext.setActionEnabled("Save",false);
              appContext.setActionEnabled("Add",false);
              appContext.setActionEnabled("Delete",false);
              return;
            }
            appContext.setActionEnabled("Save",f.isEnabled());
            // access bit 1 allows adding rows, bit 2 allows deleting rows
            appContext.setActionEnabled("Add",(access & 1) != 0);
            appContext.setActionEnabled("Delete",(access & 2) != 0);
        }
    }

    /**
     * A load for one QueryEvent, run on opThread. loadingModel is volatile because cancel is
     * called from another thread and must see the flipped model being loaded.
     */
    class Query extends Operation{
        private QueryEvent event;
        private volatile FlippedTableModel loadingModel;

        public Query(QueryEvent event){this.event=event;}

        /**
         * Selects tab page event.page. It is posted to the event thread only after
         * queryConstraints has created the pages.
         */
        private Runnable setPage=new Runnable() {
            public void run() {
                scrollBar.setSelectedIndex(event.page);
                scrollBar.revalidate();
            }
        };

        /**
         * Shows event.mode through setTempMode, so prefMode is not changed.
         */
        private Runnable setMode=new Runnable() {
            public void run() {
                setTempMode(event.mode);
            }
        };

        /**
         * Loads the query in steps: the wait text, then a flipped, table or children load, then an
         * optional vertical load, then a final event-thread update. Stop stays enabled while it
         * runs, and Add and Delete stay disabled until setTableOperations decides at the end.
         */
        public Object execute(){
            SwingUtilities.invokeLater(new Runnable(){public void run(){
                                                          setStatusProgress(0);
                                                          hTable.setViewText(AxxViewport.WAITTEXT);
                                                          vTable.setViewText(AxxViewport.WAITTEXT);
                                                          fTable.setViewText(AxxViewport.WAITTEXT);
                                                      }});
            // Saves the layout of the page being left before lastPage is cleared; otherwise that
            // page's column changes would be lost.
            saveColumnSetup();
            lastPage=null;
            appContext.getAction(StopAction.class).setEnabled(true);
            appContext.getAction(AddAction.class).setEnabled(false);
            appContext.getAction(DeleteAction.class).setEnabled(false);
            // The mode stored in the event is replaced by prefMode whenever the two differ, so the
            // user's chosen view wins over the mode a history event brought back.
            if(prefMode != event.mode)
                event.mode=prefMode;
            if(event.mode.equals(FLIPPED)){
                SwingUtilities.invokeLater(new Runnable(){public void run(){
                                                              setStatusProgress(3);
                                                          }});
                clearFTable();
                SwingUtilities.invokeLater(setMode);
                buildFlippedTable(event.query);
                fTable.setViewText(null);
                appContext.getDesktopWindow().setMainFocus(fTable);
                try{
                    // Waits for updateColumnSetup on the event thread, which installs the loaded
                    // page model into fTable before the load finishes. Exceptions from the wait
                    // are ignored.
                    SwingUtilities.invokeAndWait(new Runnable(){public void run(){
                                                                  updateColumnSetup();
                                                              }});
                }catch(Exception e){}
            }else if(event.mode.equals(CHILDREN) || event.isTable){
                if(event.isTable)
                    event.mode=CHILDREN;
                SwingUtilities.invokeLater(new Runnable(){public void run(){
                                                              setStatusProgress(3);
                                                          }});
                clearHTable();
                if(event.isTable){
                    SwingUtilities.invokeLater(setMode);
                    buildTable(event.query);
                }else{
                    List list=event.provider.getPropertyList(event.query);
                    if(list != null && (list.size() >0 || event.isTable)){
                        SwingUtilities.invokeLater(setMode);
                        queryConstraints(event,list);
                        SwingUtilities.invokeLater(setPage);
                        buildStringList(list);
                    }else
                        event.mode=SELECTED;
                }
                hTable.setViewText(null);
                appContext.getDesktopWindow().setMainFocus(hTable);
            }
            // Reached for SELECTED queries and for children queries with no rows. Constraints are
            // set before rows are added, so each row can be checked against its constraint.
            if(event.mode.equals(SELECTED)){
                try{
                    SwingUtilities.invokeLater(new Runnable(){public void run(){
                                                                  setStatusProgress(5);
                                                              }});
                    clearVTable();
                    Map c=event.provider.getConstraints(event.query);
                    vTable.setConstraints(c);
                    Map map=event.provider.getAttributes(event.query,false);
                    AxxAttributeTableModel model=(AxxAttributeTableModel)vTable.getModel();
                    IBusinessRule rule=event.provider.getBusinessRule(event.query);
                    model.setBusinessRule(rule);
                    if(rule != null)
                      rule.addPropertyChangeListener(ruleListener);
                    model.clearMarkedRows();
                    int num=map.size();
                    int soFar=0;
                    Iterator i=map.keySet().iterator();
                    while(i.hasNext() && !isCancelled()){
                        String key=(String)i.next();
                        PropertyConstraint pc=(PropertyConstraint)c.get(key);
                        // Attributes without a constraint, or with a visible one, become rows, and
                        // hidden ones are kept as invisible rows. The groupBy attribute is left
                        // out in both cases.
                        if(pc == null || pc.isVisible()){
                             if(!key.equals(event.groupBy)){
                                Object value=map.get(key);
                                model.add(key,value);
                                }
                        } else if(pc != null && !pc.isVisible() && !key.equals(event.groupBy)){
                            Object value=map.get(key);
                            model.addInvisible(key,value);
                        }
                        soFar++;
                        // Computed in double so the division does not truncate to zero; after 3 of
                        // 8 attributes this gives 37. An empty map never enters the loop, so num
                        // is never zero here.
                        final int progress=(int)((double)soFar / num * 100);
                        SwingUtilities.invokeLater(new Runnable(){public void run(){
                                                                      setStatusProgress(progress);
                                                                  }});
                    }
                    // The rule is evaluated once, after all rows are present, so its events reach
                    // ruleListener with every attribute loaded.
                    if(rule != null)
                      model.evaluateBusinessRule();
                    SwingUtilities.invokeLater(setMode);
                    appContext.getDesktopWindow().setMainFocus(vTable);
                }catch(Throwable t){
                    Logger.getLogger().error("Unable to get attributes "+event.query,t);
                    appContext.showErrorDialog("Unable to get attributes.\nSee the log for more information");
                }
            }
            // Runs last on the event thread: progress goes to 100, the wait text is removed, and
            // Save, Add and Delete are set from the provider's table access bits for this query.
            SwingUtilities.invokeLater(new Runnable(){public void run(){
                                                          setStatusProgress(100);
                                                          hTable.setViewText(null);
                                                          vTable.setViewText(null);
                                                          fTable.setViewText(null);
                                                          setTableOperations(event.provider.getTableConstraints(event.query));
                                                      }});
            appContext.getAction(StopAction.class).setEnabled(false);
            return SUCCESS;
        }

        /**
         * Rebuilds the tab pages from the provider's groups, in the key order of the map it
         * returns. Each group gets a page and a ColumnSetup holding its constraint map. The Filter
         * includes only the keys of visible constraints. The model type follows the view:
         * FlippedTableModel tagged with configTableId, ChildrenTableModel for child lists, or
         * AxxMBTableModel for tables. Flipped models get no filter.
         */
        private void queryConstraints(QueryEvent event,List list){
            Map map=event.provider.getGroups(event.query,list);
            ColumnSetup first=null;
            scrollBar.removeAllPages();
            Iterator iter=map.keySet().iterator();
            while(iter.hasNext()){
                String group=(String)iter.next();
                Filter filter=new Filter(Filter.INCLUDE);
                Map c=(Map)map.get(group);
                Iterator iter2=c.keySet().iterator();
                while(iter2.hasNext()){
                    Object key=iter2.next();
                    PropertyConstraint pc=(PropertyConstraint)c.get(key);
                    if(pc.isVisible())
                        filter.put(key,null);
                }
                scrollBar.addPage(group);
                ColumnSetup setup;
                if(tableFlipped){
                    FlippedTableModel model=new FlippedTableModel();
                    model.setTableConfigId(configTableId);
                    mocs.put(group,setup=new ColumnSetup(model));
                }else if(!event.isTable){
                    ChildrenTableModel model=new ChildrenTableModel();
                    model.setFilter(filter);
                    mocs.put(group,setup=new ColumnSetup(model));
                }else{
                    AxxMBTableModel model=new AxxMBTableModel();
                    model.setFilter(filter);
                    mocs.put(group,setup=new ColumnSetup(model));
                }
                if(first == null)
                    first=setup;
                if(setup!=null)
                    setup.setConstraints(c);
            }
        }

        /**
         * Loads a table address into the page named by the provider's table group, which must be
         * among the groups returned for a null list. The MOID is the last one in the address's
         * path, or the address MOID when there is no path. Add monitoring and editing stay off
         * during the load, so loaded rows do not count as added. A load failure is only logged,
         * and business rules are evaluated on whatever rows arrived.
         */
        private void buildTable(String query){
            setMonitorAdd(false);
            hTable.setEditable(false);
            rowMap.clear();
            String group=event.provider.getTableGroup(query);
            queryConstraints(event,null);
            SwingUtilities.invokeLater(setPage);
            ColumnSetup columnSetup=(ColumnSetup)mocs.get(group);
            AxxMBTableModel model=(AxxMBTableModel)columnSetup.getModel();
            try{
                MOIDPath path=address.getMOIDPath();
                MOID moid=path != null ? path.getLast() : address.getMOID();
                model.setMOID(moid);
                model.load(AttributesViewer.this);
            }catch(Throwable t){
                Logger.getLogger().error("Unable to read table "+event.query,t);
            }
            model.evaluateBusinessRules();
            setMonitorAdd(true);
            hTable.setEditable(true);
        }

        /**
         * Same page lookup and MOID choice as buildTable, but for the flipped model. loadingModel
         * is set before loading so cancel can stop it. fTable's model is not replaced here;
         * updateColumnSetup does that after this returns.
         */
        private void buildFlippedTable(String query){
            fTable.setEditable(false);
            rowMap.clear();
            String group=event.provider.getTableGroup(query);
            queryConstraints(event,null);
            SwingUtilities.invokeLater(setPage);
            ColumnSetup columnSetup=(ColumnSetup)mocs.get(group);
            FlippedTableModel model=(FlippedTableModel)columnSetup.getModel();
            loadingModel=model;
            try{
                MOIDPath path=address.getMOIDPath();
                MOID moid=path != null ? path.getLast() : address.getMOID();
                model.setMOID(moid);
                model.load(AttributesViewer.this);
            }catch(Throwable t){
                Logger.getLogger().error("Unable to read table "+event.query,t);
            }
            fTable.setEditable(true);
        }

        /**
         * Stops the loading of whichever table-backed model hTable currently shows, and of the
         * flipped model being loaded.
         */
        public void cancel(){
            // The base cancel runs first, so the isCancelled checks in the loading loops stop, and
            // then the models are told to stop.
            super.cancel();
            FlippedTableModel flipped=loadingModel;
            if(flipped != null)
                flipped.stop();
            TableModel model=hTable.getModel();
            if(model instanceof AxxMBTableModel)
                ((AxxMBTableModel)model).stop();
            else if(model instanceof FlippedTableModel)
                ((FlippedTableModel)model).stop();
        }

        /**
         * Places each child row on the page named by the value of its groupBy attribute. For
         * example, a row with groupBy=MOC and MOC=X goes into page X's model. All other attributes
         * become columns. A row without the groupBy attribute goes into the model of the previous
         * row. Progress counts only rows that returned attributes, so it can stay below 100 until
         * the final update.
         */
        private void buildStringList(List list){
            AxxTableModel model=null;
            Map modelsEvaluated=new HashMap();
            Iterator iter=list.iterator();
            int num=list.size();
            int soFar=0;
            setMonitorAdd(false);
            hTable.setEditable(false);
            rowMap.clear();
            while(iter.hasNext() && !isCancelled()){
                String rowId=(String)iter.next();
                Map map=event.provider.getAttributes(rowId,false);
                if(map != null){
                    OrderedMap line=new OrderedMap();
                    rowMap.put(line,rowId);             // remember the row id of this line
                    Iterator j=map.keySet().iterator();
                    while(j.hasNext()){
                        String key=(String)j.next();
                        Object value=map.get(key);
                        if(!key.equals(event.groupBy))
                          line.put(key,value);
                        else{
                          model=(AxxTableModel)((ColumnSetup)mocs.get(value)).getModel();
                          // Records each page that received rows, so business rules are evaluated
                          // once per page after loading instead of once per row.
                          modelsEvaluated.put(value,value);
                        }
                    }
                    model.add(line);
                    soFar++;
                    final int progress=(int)((double)soFar / num * 100);
                    SwingUtilities.invokeLater(new Runnable(){public void run(){
                                                                  setStatusProgress(progress);
                                                              }});
                }else
                  log.debug("No properties!");
            }
            Iterator modelIter=modelsEvaluated.keySet().iterator();
            while(modelIter.hasNext())
              ((AxxTableModel)((ColumnSetup)mocs.get(modelIter.next())).getModel()).evaluateBusinessRules();
            setMonitorAdd(true);
            hTable.setEditable(true);
        }
    }

    /**
     * Turns add monitoring on or off for every page model that is an AxxTableModel.
     */
    private void setMonitorAdd(boolean enable){
        Iterator iter=mocs.values().iterator();
        while(iter.hasNext()){
            ColumnSetup cs=(ColumnSetup)iter.next();
            if(cs.getModel() instanceof AxxTableModel)
                ((AxxTableModel)cs.getModel()).setMonitorAdd(enable);
        }
    }

    public void open(String location){}

    public void load(Object obj){}

    /**
     * Ignores the location and saves the current query on the save thread.
     */
    public void save(String location){save();}

    /**
     * The save prompt's answer is not checked, so closing goes ahead even after a cancel.
     */
    public void windowClosing(){
        askSaveChanges();
        super.windowClosing();
    }

    /**
     * Always reports not edited; pending changes are detected by askSaveChanges instead.
     */
    public boolean isEdited(){return false;}

    public String getBaseTitle(){return TITLE;}

    /**
     * Ends the query and save threads after the inherited cleanup.
     */
    public void cleanUp(){
      super.cleanUp();
      opThread.endThread();
      saveThread.endThread();
    }

    /**
     * Offers to save, then empties all tables and tab pages so a hidden page keeps no loaded rows.
     */
    public void pageWillBecomeInvisible(){
      askSaveChanges();
      clear();
    }
}
