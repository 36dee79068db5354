package no.dravivio.client.appl.mapdesigner;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.loox.jloox.LxComponent;
import com.loox.jloox.LxContainer;

import no.dravivio.client.appl.mapdesigner.cmd.BoldAction;
import no.dravivio.client.appl.mapdesigner.cmd.ItalicAction;
import no.dravivio.client.appl.mapdesigner.cmd.LineColorAction;
import no.dravivio.client.appl.mapdesigner.cmd.ObjectBrowserAction;
import no.dravivio.client.appl.mapviewer.MapViewer;
import no.dravivio.client.gui.AxxColorSelector;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxToggleAction;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.ITextContainer;
import no.dravivio.client.gui.map.MapLink;
import no.dravivio.client.gui.map.MapModel;
import no.dravivio.client.gui.map.MapParallelogram;
import no.dravivio.client.gui.map.MapPolygon;
import no.dravivio.client.gui.map.MapPolyline;
import no.dravivio.client.gui.map.MapRectangle;
import no.dravivio.client.gui.map.MapText;
import no.dravivio.client.gui.map.MapView;
import no.dravivio.client.gui.template.IClipboardOperations;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.ISelectOperations;
import no.dravivio.client.gui.template.IUndoRedoOperations;
import no.dravivio.common.Env;
import no.dravivio.common.resource.ResourceService;

/**
 * The map designer: the map viewer with the map editable. The map is drawn on a page; shapes
 * are added with the drawing toolbar, styled with the format toolbar, arranged with the arrange
 * commands, and the map objects (hyperlinks, data sources, behaviors, menus) are set in the
 * property sheets. A map is saved as a map document: a "map" element with the title, size,
 * background and help of the map, the drawing in its "mapdata" element (the text form of the
 * graph) and one "object" element per map object.
 */
public class MapDesigner extends MapViewer
        implements IClipboardOperations, IEditOperations, ISelectOperations, IUndoRedoOperations {

    public static final String TITLE_DESIGNER = "Map Designer";
    /** Size of a new map. */
    public static final int DEFAULT_WIDTH = 800, DEFAULT_HEIGHT = 600;

    private static final String[] SIZES = {"8", "9", "10", "11", "12", "14", "16", "18", "20", "24", "28", "36"};
    private static final String BROWSER_BOUNDS = "objectBrowser";

    private final JComboBox fontCombo = new JComboBox(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    private final JComboBox sizeCombo = new JComboBox(SIZES);
    private AxxColorSelector lineColor;
    private List<LxComponent> clipboard = new ArrayList<LxComponent>();

    public void initUI() {
        TITLE = TITLE_DESIGNER;
        initUI(MapDesignerApplicationContext.ACTIONS);
        final AxxMap map = getMap();

        PagePanel page = new PagePanel();
        page.add(map.getView());
        scrollPane.setViewportView(page);
        map.setEditable(true);
        map.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        setTitle(TITLE_DESIGNER);

        appContext.add("UndoManager", map.getUndoManager());
        appContext.setActive(IUndoRedoOperations.class, this);
        appContext.setActive(IClipboardOperations.class, this);
        appContext.setActive(IEditOperations.class, this);
        appContext.setActive(ISelectOperations.class, this);
        appContext.add(MapDesigner.class.getName(), this);
        appContext.setActive(MapDesigner.class, this);
        appContext.add("extension", ".map");
        // a new map has no file yet (the viewer's "nofile" would save it as one)
        appContext.add("filename", appContext.get("nofile"));

        map.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                updateActions();
            }
        });
        map.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("selection".equals(e.getPropertyName()) || "modified".equals(e.getPropertyName())) {
                    updateActions();
                }
            }
        });

        addToolbar(createDrawToolbar());
        addToolbar(createFormatToolbar());
        addToolbar(createArrangeToolbar());
        ((ObjectBrowserAction) appContext.getAction(ObjectBrowserAction.class))
                .setBounds(new Rectangle(100, 100, 250, 400));
        updateActions();
    }

    // ---- toolbars

    private Toolbar createDrawToolbar() {
        Toolbar bar = new Toolbar("MapDesigner.Draw", "Draw");
        final MapView view = getView();
        bar.add(button("Select", "Select and move objects", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                view.setCursor(null);
            }
        }));
        bar.add(button("Rectangle", "Draw a rectangle", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapRectangle.createInteractively(view);
            }
        }));
        bar.add(button("Parallelogram", "Draw a parallelogram", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapParallelogram.createInteractively(view);
            }
        }));
        bar.add(button("Polygon", "Draw a polygon (double-click the last point)", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapPolygon.createInteractively(view);
            }
        }));
        bar.add(button("Polyline", "Draw a line (double-click the last point)", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapPolyline.createInteractively(view);
            }
        }));
        bar.add(button("Text", "Write a text", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapText.createInteractively(view);
            }
        }));
        bar.add(button("Link", "Draw a link between two objects", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MapLink.createInteractively(MapLink.class, view);
            }
        }));
        return bar;
    }

    private static JButton button(String label, String tip, ActionListener l) {
        JButton b = new JButton(label);
        b.setToolTipText(tip);
        b.setFocusable(false);
        b.addActionListener(l);
        return b;
    }

    private Toolbar createFormatToolbar() {
        Toolbar bar = new Toolbar("MapDesigner.Format", "Format");
        fontCombo.setSelectedItem("Dialog");
        sizeCombo.setSelectedItem("12");
        ActionListener fontListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setFont();
            }
        };
        fontCombo.addActionListener(fontListener);
        sizeCombo.addActionListener(fontListener);
        bar.add(fontCombo);
        bar.add(sizeCombo);
        bar.add(appContext.getAction(BoldAction.class));
        bar.add(appContext.getAction(ItalicAction.class));
        bar.add(appContext.getAction("AlignTextLeft"));
        bar.add(appContext.getAction("AlignTextCenter"));
        bar.add(appContext.getAction("AlignTextRight"));
        lineColor = new AxxColorSelector("Line color", ResourceService.getInstance().getImage("draw/LineColor.gif"));
        appContext.add("lineColor", lineColor);
        lineColor.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
            private Color before;

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                before = lineColor.getColor();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                Color after = lineColor.getColor();
                if (after != null && !after.equals(before)) {
                    appContext.getAction(LineColorAction.class).actionPerformed(null);
                }
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        bar.add(lineColor);
        for (int i = 0; i < MapDesignerApplicationContext.LINE_STYLES; i++) {
            AxxAction a = appContext.getAction("LineStyle" + i);
            if (a != null) {
                bar.add(a);
            }
        }
        for (int i = 1; i <= MapDesignerApplicationContext.LINE_WEIGHTS; i++) {
            AxxAction a = appContext.getAction("LineWeightAction" + i);
            if (a != null) {
                bar.add(a);
            }
        }
        return bar;
    }

    private Toolbar createArrangeToolbar() {
        Toolbar bar = new Toolbar("MapDesigner.Arrange", "Arrange");
        String[] ids = {"AlignLeft", "AlignTop", "AlignRight", "AlignBottom", "AdjustWidest", "AdjustThinnest",
            "AdjustTallest", "AdjustSmallest", "Group", "FlipVertically", "PasteLink", "Polygonize", "ApplyAll",
            "RemoveTag", "Properties", "MapProperties", ObjectBrowserAction.OBJECT_BROWSER, "Publish"};
        for (int i = 0; i < ids.length; i++) {
            AxxAction a = appContext.getAction(ids[i]);
            if (a != null) {
                bar.add(a);
            }
        }
        return bar;
    }

    // ---- commands

    /** Zooms to a zoom level (3 is 100%). */
    public void zoom(int level) {
        zoomBar.zoom(level);
        getView().zoom(level);
    }

    /**
     * Gives the selected texts (and the texts made from now on) the font chosen in the format
     * toolbar, bold and italic as the toggles say.
     */
    public void setFont() {
        int style = Font.PLAIN;
        if (((AxxToggleAction) appContext.getAction(BoldAction.class)).getToggleState()) {
            style |= Font.BOLD;
        }
        if (((AxxToggleAction) appContext.getAction(ItalicAction.class)).getToggleState()) {
            style |= Font.ITALIC;
        }
        int size = Integer.parseInt((String) sizeCombo.getSelectedItem());
        Font font = new Font((String) fontCombo.getSelectedItem(), style, size);
        AxxMap map = getMap();
        map.setDefaultFont(font);
        Object[] objects = map.getSelectedObjects();
        map.startUndoEdit("font");
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof ITextContainer) {
                ((ITextContainer) objects[i]).setFont(font);
            }
        }
        map.finishUndoEdit();
    }

    /** Enables the commands that apply to the selection and the undo history. */
    public void updateActions() {
        AxxMap map = getMap();
        int selected = map.getSelectedObjects().length;
        boolean some = selected > 0 || map.getWorkingSet().length > 0;
        appContext.setActionEnabled(new String[] {"AlignLeft", "AlignTop", "AlignRight", "AlignBottom",
            "AdjustWidest", "AdjustThinnest", "AdjustTallest", "AdjustSmallest", "Group"}, selected > 1);
        appContext.setActionEnabled(new String[] {"FlipVertically", "PasteLink", "Polygonize", "ApplyAll", "Copy",
            "Cut", "Delete"}, selected > 0);
        appContext.setActionEnabled(new String[] {"Properties", "RemoveTag"}, some);
        appContext.setActionEnabled("Paste", !clipboard.isEmpty());
        UndoManager undo = map.getUndoManager();
        appContext.setActionEnabled("Undo", undo.canUndo());
        appContext.setActionEnabled("Redo", undo.canRedo());
        appContext.setActionEnabled("Save", map.isModified());
    }

    /**
     * When the map has changes, asks whether to save them: yes saves (asking for a file when
     * the map has none); false when the user cancels.
     */
    public boolean askSaveChanges() {
        if (!getMap().isModified()) {
            return true;
        }
        int answer = showWarningDialog("$DO_YOU_WANT_TO_SAVE_CHANGES", JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.NO_OPTION) {
            return true;
        }
        if (answer != JOptionPane.YES_OPTION) {
            return false;
        }
        Object file = appContext.get("filename");
        if (appContext.get("nofile").equals(file)) {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showSaveDialog(getContentPane()) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            file = chooser.getSelectedFile().getPath();
        }
        save(file.toString());
        return !getMap().isModified();
    }

    // ---- files

    /** Maps are opened for editing, without data subscription. */
    public Address handleAddress(Address address) {
        Address result = handleAddress(address, false);
        String path = address.getPath();
        if ("file".equals(address.getProtocol()) && path != null) {
            appContext.add("filename", path);
        }
        return result;
    }

    /** The objects of the map are all shown while it is designed. */
    protected void processFeatures(MapModel model) {
    }

    /**
     * Writes the map document to the file.
     */
    public void save(String location) {
        if (location.startsWith("file://")) {
            location = location.substring(7);
        }
        try {
            writeDocument(getMap(), new File(location));
            appContext.add("filename", location);
            getMap().setModified(false);
            setFileName(location);
            addRecent("file://" + location);
            updateActions();
        } catch (Exception e) {
            showExceptionDialog("Unable to save the map " + location, e);
        }
    }

    /**
     * Writes a map as a map document.
     */
    public static void writeDocument(AxxMap map, File file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("map");
        doc.appendChild(root);
        root.setAttribute("title", map.getName() != null ? map.getName() : "");
        java.awt.Dimension size = map.getView().getOriginalSize();
        if (size == null) {
            size = new java.awt.Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
        root.setAttribute("width", Integer.toString(size.width));
        root.setAttribute("height", Integer.toString(size.height));
        Color bg = map.getBackground() != null ? map.getBackground() : Color.white;
        root.setAttribute("background", Integer.toString(bg.getRGB()));
        root.setAttribute("help", map.getHelp() != null ? map.getHelp() : "");
        Element data = doc.createElement("mapdata");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeToJLX(out);
        data.appendChild(doc.createTextNode(out.toString("UTF-8")));
        root.appendChild(data);
        map.getModel().writeToDOM(doc, root);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(file));
    }

    // ---- edit operations

    public UndoManager getUndoManager() {
        return getMap().getUndoManager();
    }

    /** Copies the selected objects to the designer's clipboard. */
    public void copy() {
        clipboard = new ArrayList<LxComponent>();
        Object[] objects = getMap().getSelectedObjects();
        for (int i = 0; i < objects.length; i++) {
            LxComponent c = (LxComponent) objects[i];
            if (!(c.getParent() instanceof LxComponent)) {
                clipboard.add((LxComponent) c.clone());
            }
        }
        updateActions();
    }

    public void cut() {
        copy();
        delete();
    }

    /** Adds copies of the clipboard objects, a little moved, and selects them. */
    public void paste() {
        AxxMap map = getMap();
        map.unselectAll();
        map.startUndoEdit("paste");
        for (LxComponent c : clipboard) {
            LxComponent copy = (LxComponent) c.clone();
            copy.setName(copy.getName() != null ? map.getUniqueName(copy, copy.getName()) : null);
            copy.translate(10, 10);
            map.add(copy);
            copy.setSelected(true);
        }
        map.finishUndoEdit();
    }

    /** Nothing to add: shapes are drawn with the drawing toolbar. */
    public void add() {
    }

    /** Removes the unlocked selected objects and their map objects. */
    public void delete() {
        AxxMap map = getMap();
        LxComponent[] comps = map.getUnlockedSelectedObjects();
        if (comps.length == 0) {
            return;
        }
        map.startUndoEdit("delete");
        for (int i = 0; i < comps.length; i++) {
            LxContainer parent = comps[i].getParent();
            if (parent != null) {
                parent.remove(comps[i]);
                map.getModel().remove(comps[i]);
            }
        }
        map.finishUndoEdit();
    }

    public void selectAll() {
        getMap().selectAll();
    }

    public void invertSelection() {
        LxComponent[] comps = getMap().getComponents();
        for (int i = 0; i < comps.length; i++) {
            comps[i].setSelected(!comps[i].isSelected());
        }
    }

    public void clearSelection() {
        getMap().unselectAll();
    }

    public void toggleCellSelection() {
    }

    // ---- window

    /** Set while closeWindow closes the window, after it has asked to save the changes. */
    private boolean closeAsked;

    /**
     * Asks to save the changes before the window closes: Cancel keeps it open (windowClosing is
     * called on a close that goes ahead whatever it does).
     */
    public void closeWindow() {
        if (getDefaultCloseOperation() != DO_NOTHING_ON_CLOSE && !askSaveChanges()) {
            return;
        }
        closeAsked = true;
        try {
            super.closeWindow();
        } finally {
            closeAsked = false;
        }
    }

    public void windowClosing() {
        if (!closeAsked) {
            askSaveChanges();
        }
        super.windowClosing();
    }

    public void setConfig(Env env) {
        super.setConfig(env);
        Rectangle bounds = env.getRectangle(BROWSER_BOUNDS, new Rectangle(100, 100, 250, 400));
        ((ObjectBrowserAction) appContext.getAction(ObjectBrowserAction.class)).setBounds(bounds);
    }

    public Env getConfig() {
        Env env = super.getConfig();
        Rectangle bounds = ((ObjectBrowserAction) appContext.getAction(ObjectBrowserAction.class)).getBounds();
        if (bounds != null) {
            env.setRectangle(BROWSER_BOUNDS, bounds);
        }
        return env;
    }
}
