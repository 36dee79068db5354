/*
 * Edits the map's own properties on a single General page and can also reset the map to a blank
 * one. show loads the current map from the application context into the page and records whether
 * changes are to be discarded. apply writes the page back inside one undo edit. When that flag is
 * set, apply also clears the map, its undo history, zoom and scroll position.
 */
package no.dravivio.client.appl.mapdesigner;

import javax.swing.JScrollPane;
import javax.swing.undo.UndoManager;

import no.dravivio.client.appl.mapdesigner.sheets.MapPage;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.PropertySheet;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapView;

/**
 * Properties sheet for Map.
 */
public class MapProperties extends PropertySheet {
    private MapPage mapPage;
    /**
     * Set by show and read by apply; when true, apply resets the map and discards its undo history
     * after writing the properties.
     */
    private boolean clear = false;
    private ApplicationContext appContext;

	public MapProperties(String title, ApplicationContext appContext){
    	super(title, appContext.getDesktopWindow(), true);
        this.appContext = appContext;
		mapPage = new MapPage(appContext);
		add("General", mapPage);
    	setShowApply(false);
	}

	public void show(String title, boolean ignoreChanges){
        AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		super.setTitle(title);
		clear = ignoreChanges;
        mapPage.updateGUI(map);
    	super.setVisible(true); // modal
		// Runs only once setVisible returns, so the next showing starts unmodified.
		super.setModified(false);
	}

    @Override
    public boolean apply(){
        AxxMap map = (AxxMap)appContext.get(AxxMap.class);

        //special undo stuff if we just selected new...
        if (clear)
            appContext.add("filename", appContext.get("nofile"));

        map.startUndoEdit("map properties");
        super.apply();
		mapPage.apply(map);
        map.finishUndoEdit();

        if (clear){
            //clear stuff
			map.clear();
            ((UndoManager)appContext.get("UndoManager")).discardAllEdits();
            MapView view = map.getView();

            // reset zoom etc.
            MapDesigner app = (MapDesigner)appContext.getDesktopWindow();
            app.zoom(3);
            app.setFileName(map.getName());
            // Assumes the view sits exactly three containers below a JScrollPane; any other
            // nesting makes this cast fail.
            JScrollPane scrollPane = (JScrollPane)view.getParent().getParent().getParent();
            scrollPane.getHorizontalScrollBar().setValue(0);
            scrollPane.getVerticalScrollBar().setValue(0);
            map.setModified(false);
            app.updateActions();
        }

        return true;
    }
}
