package no.dravivio.client.appl.mapdesigner;

import com.loox.jloox.LxAbstractArray;
import com.loox.jloox.LxAbstractCircle;
import com.loox.jloox.LxAbstractImage;
import com.loox.jloox.LxAbstractLink;
import com.loox.jloox.LxComponent;

import no.dravivio.client.appl.mapdesigner.sheets.ArrayPage;
import no.dravivio.client.appl.mapdesigner.sheets.CirclePage;
import no.dravivio.client.appl.mapdesigner.sheets.DynamicBehaviorPage;
import no.dravivio.client.appl.mapdesigner.sheets.GeometryPage;
import no.dravivio.client.appl.mapdesigner.sheets.ImagePage;
import no.dravivio.client.appl.mapdesigner.sheets.LinkPage;
import no.dravivio.client.appl.mapdesigner.sheets.MenuPage;
import no.dravivio.client.appl.mapdesigner.sheets.ObjectPage;
import no.dravivio.client.appl.mapdesigner.sheets.SourcePage;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.PropertyPage;
import no.dravivio.client.gui.PropertySheet;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.mgt.MOID;

/**
 * The object properties sheet that displays different tabs depending on what is selected in the Map.
 */
public class ObjectProperties extends PropertySheet {
	
    private ApplicationContext appContext;
	private LxComponent element;
    
    private ObjectPage objectPage;
    private ImagePage imagePage = new ImagePage();
    private LinkPage linkPage = new LinkPage();
    private ArrayPage arrayPage = new ArrayPage();
    private CirclePage circlePage = new CirclePage();
    private SourcePage sourcePage = new SourcePage();
    private DynamicBehaviorPage dynamicsPage = new DynamicBehaviorPage();
   	private GeometryPage geometryPage = new GeometryPage();
   	private MenuPage menuPage = new MenuPage();

	public ObjectProperties(ApplicationContext appContext) {
    	super("Object properties", appContext.getDesktopWindow(), false);
        this.appContext = appContext;
    	
		add("General", objectPage = new ObjectPage(appContext));
		add("Geometry", geometryPage);
        add("Menu", menuPage);
	}
	
	/**
	* Shortcut method to avoid a lot of duplicate code.
	*/
	private void setPage(String name, PropertyPage page, boolean add, Object component){
		// A page is added and filled only when add is true. It is hidden either way.
		if (add){
			add(name, page);
			// The image page is filled later, after the sheet is shown.
			if (page != imagePage) //image page do not have updateGUI support. The Image needs to be loaded.
			    page.updateGUI(component);
		}
		page.setVisible(false);
	}
	
	/**
	 * A null component leaves the element and the pages as they were. Only the tab selection and
	 * the modified flag change.
	 */
	public void showProperties(LxComponent component){
		// The selected tab is taken before the pages are removed, so it can be reselected if it
		// comes back.
		PropertyPage currentTab = (PropertyPage)getPane().getSelectedComponent();
		boolean wasVisible = isVisible();
        // While modifications are off, the page refreshes below do not count as user edits.
        setModificationsAllowed(false);
		if (component != null){
			this.element = component;

			objectPage.updateGUI(component);
			geometryPage.updateGUI(component);
			
			//remove any pages that are no longer needed
			// OBS - pages 0 and 1 are "General" and "Geometry", NEVER REMOVE THEM
			removeRange(2, -1);
			setPage("Image", imagePage, component instanceof LxAbstractImage, component);
			setPage("Link", linkPage, component instanceof LxAbstractLink, component);
			setPage("Array", arrayPage, (Object)component instanceof LxAbstractArray, component);
			setPage("Circle", circlePage, (Object)component instanceof LxAbstractCircle, component);
			// component is never null inside this block, so Source, Dynamic Behavior and Menu are
			// always added.
			setPage("Source", sourcePage, component != null, component);
			setPage("Dynamic Behavior", dynamicsPage, component != null, component);
			setPage("Menu", menuPage, component != null, component);

		    setVisible(true); // NOT MODAL THIS TIME.  modal would block the property sheet inspector.
			//show the image now (we want to show it even if user selects another tab, like menu or whatever)
			imagePage.updateGUI(component);
		}
		setModificationsAllowed(true);
		// The old tab is restored only if the sheet was already open and the tab is still present.
		// Otherwise the General tab is selected.
		boolean restorePage = (wasVisible && getTabIndex(currentTab) != -1);
		if (restorePage)
			selectTab(currentTab);
		else
			selectTab(objectPage); // back to the first tab
		setModified(false);
	}

	@Override
	public boolean apply(){
		AxxMap map = (AxxMap)appContext.get(AxxMap.class);
		// Any custom edit on the general, source, dynamics or menu page means the element must be
		// cloned before it is changed.
		boolean modificationForcesCloning = false;
		
		//determine if we have cloned the item
		modificationForcesCloning = objectPage.isCustomEdited(element) 
                            || sourcePage.isCustomEdited(element) 
                            || dynamicsPage.isCustomEdited(element)
							|| menuPage.isCustomEdited(element);
		
		// Cloning and every page apply form one undo step.
		map.startUndoEdit("property change");
		
		// The clone is made before any page applies, so the changes below go into it.
		if (modificationForcesCloning)
			 objectPage.createMapObject(element);
		
		//always attempt to apply general changes first
        boolean success = objectPage.apply(element);
		//success: false means name & id was taken
        imagePage.apply(element);
        linkPage.apply(element);
        arrayPage.apply(element);
        circlePage.apply(element);
        sourcePage.apply(element);
        geometryPage.apply(element);
        dynamicsPage.apply(element);
        menuPage.apply(element);
		
		map.finishUndoEdit();
        if (success)
		    super.apply();
		return success;
	}

    /**
     * Returns the data source chosen on the source page.
     */
    public MOID getDataSource() {
        return sourcePage.getDataSource();
    }
}
