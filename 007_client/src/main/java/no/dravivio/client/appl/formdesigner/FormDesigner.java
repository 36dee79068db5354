/*
 * Builds the form designer window: a form document on a page inside a scroll pane with rulers,
 * beside a tool column. The tool column stacks an element bar over an attribute table and a
 * context container, using nested split panes. `initUI` must run before `setConfig` or
 * `getConfig`, because it creates the split panes and attribute table they read and write.
 * Selection events from the form drive which actions are enabled and what the attribute table
 * shows, and a change of the "filename" context value updates the window's file name. Saving runs
 * as a queued application operation that writes the model's DOM as XML.
 */
package no.dravivio.client.appl.formdesigner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.dravivio.client.appl.formdesigner.cmd.SetDialogLookAndFeelAction;
import no.dravivio.client.appl.formdesigner.cmd.SetFormLookAndFeelAction;
import no.dravivio.client.appl.mapdesigner.PagePanel;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AxxPopupButton;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.Ruler;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.action.ContextChangeEvent;
import no.dravivio.client.gui.action.IContextChangeListener;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.border.PageBorder;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.plaf.basic.BasicFormUI;
import no.dravivio.client.gui.plaf.form.AxxFormUI;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IClipboardOperations;
import no.dravivio.client.gui.template.IDocumentOperations;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.cmd.CopyAction;
import no.dravivio.client.gui.template.cmd.CutAction;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.PasteAction;
import no.dravivio.client.gui.template.cmd.RedoAction;
import no.dravivio.client.gui.template.cmd.UndoAction;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.xml.XmlUtil;

import org.w3c.dom.Document;

/**
 * Form designer application.
 */
public class FormDesigner extends CommonWindow implements IDocumentOperations, IFileOperations, IEditOperations,
		IClipboardOperations {

	/**
	 * Keys in the `Env` config: `setConfig` reads the three divider keys, and `getConfig` writes
	 * all four.
	 */
	private static final String DIVIDER = "divider";
	private static final String DIVIDER2 = "toolsDivider";
	private static final String DIVIDER3 = "contextDivider";
	private static final String RULERS = "rulers";

	/**
	 * Key under which `TableManager` stores and restores the attribute table's settings.
	 */
	private static final String TABLE_ID = "FormDesigner.Attributes";

	/**
	 * `save` appends this when the chosen name lacks it, comparing case-insensitively.
	 */
	private static final String EXTENSION = ".form";

	/**
	 * `splitPane` holds `toolSplitPane` on the left and the form's scroll pane on the right.
	 * `toolSplitPane` stacks the element bar over `attrSplitPane`, which stacks the attributes
	 * over the context container.
	 */
	private SplitPane splitPane;
	private SplitPane toolSplitPane;
	private SplitPane attrSplitPane;

	private JScrollPane scrollPane;
	private ElementBar elements;
	private AxxFormDesignerDocument form;
	private AttributeTable attributes;

	/**
	 * Registered on the form in `initUI`. Cut and Delete are enabled only when something is
	 * selected and it is not the model's root node, so the root cannot be cut or deleted. The
	 * attribute table then follows the current selection.
	 */
	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			boolean enabled = false;
			IFormElement sel = form.getSelectedItem();
			if (sel != null && form.getNode(sel) != form.getModel().getRoot()) {
				enabled = true;
			}
			appContext.setActionEnabled(new Class[] { CutAction.class, DeleteAction.class }, enabled);
			attributes.setElement(form.getSelectedItem());
		}
	};
	/**
	 * Reacts only to the "filename" id with event type 1, and ignores null values.
	 */
	private IContextChangeListener appContextListener = new IContextChangeListener() {
		public void contextChanged(ContextChangeEvent e) {
			if (e.getId().equals("filename") && e.getType() == 1) {
				Object value = e.getObject();
				if (value != null) {
					String newFileName = e.getObject().toString();
					setFileName(newFileName);
				}
			}
		}
	};

	public void initUI() {
		initUI(FormDesignerApplicationContext.ACTIONS);

		setLocation(100, 100);
		setSize(400, 600);

		form = new AxxFormDesignerDocument();
		form.setUI(new AxxFormUI());

		scrollPane = new JScrollPane();
		scrollPane.getViewport().setBackground(PageBorder.BACKGROUND);
		JViewport cont = scrollPane.getViewport();
		PagePanel p = new PagePanel();
		// The form gets a preferred size of 600 by 500 and sits in a `PagePanel`, which becomes
		// the viewport's view.
		form.setPreferredSize(new Dimension(600, 500));
		p.add(form);
		cont.setView(p);

		elements = new ElementBar(appContext);
		attributes = new AttributeTable(form);
		attrSplitPane = new SplitPane(SplitPane.VERTICAL_SPLIT, new AxxScrollPane(attributes), new JScrollPane(
				new ContextContainer()));
		attrSplitPane.setAttachOpposite(true);
		JScrollPane eScrollPane = new JScrollPane(elements);
		// Scrolls the element bar 32 pixels per arrow step.
		eScrollPane.getVerticalScrollBar().setUnitIncrement(32);
		toolSplitPane = new SplitPane(SplitPane.VERTICAL_SPLIT, eScrollPane, attrSplitPane);
		splitPane = new SplitPane(SplitPane.HORIZONTAL_SPLIT, toolSplitPane, scrollPane);

		// Rulers track the form, with 0 for the column header and 1 for the row header; both have
		// marker painting turned off.
		Ruler ruler = new Ruler(form, 0, 10);
		ruler.setPaintMarker(false);
		scrollPane.setColumnHeaderView(ruler);
		ruler = new Ruler(form, 1, 10);
		ruler.setPaintMarker(false);
		scrollPane.setRowHeaderView(ruler);

		setLayout(new BorderLayout());
		add(splitPane, BorderLayout.CENTER);

		// Context defaults for file handling: the untitled name, a relative forms directory and
		// the extension.
		appContext.add("nofile", "Untitled.form");
		appContext.add("path", "../res/forms");
		appContext.add("extension", ".form");

		toolbar.addSeparator();
		AxxPopupMenu views = new AxxPopupMenu();
		views.add(appContext.getAction(SetFormLookAndFeelAction.class));
		views.add(appContext.getAction(SetDialogLookAndFeelAction.class));
		AxxPopupButton btn = new AxxPopupButton("View", ResourceService.getInstance().getImage("Views.gif"), views);
		toolbar.add(btn);

		AxxPopupMenu popup = new AxxPopupMenu(true);
		popup.add(appContext.getAction(CutAction.class));
		popup.add(appContext.getAction(CopyAction.class));
		popup.add(appContext.getAction(PasteAction.class));
		form.setPopupMenu(popup);

		form.addActionListener(actionListener);

		// Starts from a fresh untitled form. The clipboard, delete and undo/redo actions are then
		// disabled until the selection listener enables Cut and Delete.
		newaction();

		appContext.setActionEnabled(new Class[] { CutAction.class, CopyAction.class, PasteAction.class,
				DeleteAction.class, UndoAction.class, RedoAction.class }, false);
		getViewMenu(viewMenu);
		// `setActive` registers the form so `TemplateAction` can look it up with
		// `appContext.get(AxxFormDesignerDocument.class)` when adding elements.
		appContext.addContextChangeListener(appContextListener, new Object[] { "filename" });
		appContext.setActive(AxxFormDesignerDocument.class, form);
	}

	public void setConfig(Env env) {
		super.setConfig(env);

		// Defaults of 250, 200 and 400 apply when the config has no stored value.
		splitPane.setDividerLocation(env.getInt(DIVIDER, 250));
		toolSplitPane.setDividerLocation(env.getInt(DIVIDER2, 200));
		attrSplitPane.setDividerLocation(env.getInt(DIVIDER3, 400));
		TableManager.getInstance().readTableSettings(TABLE_ID, null, attributes, true);
		if (getRecentMenu() != null) {
			getRecentMenu().loadMenu();
		}
	}

	public Env getConfig() {
		Env env = super.getConfig();
		env.set(DIVIDER, new Integer(splitPane.getDividerLocation()));
		env.set(DIVIDER2, new Integer(toolSplitPane.getDividerLocation()));
		env.set(DIVIDER3, new Integer(attrSplitPane.getDividerLocation()));
		// Only the column ruler's visibility is recorded.
		env.set(RULERS, new Boolean(scrollPane.getColumnHeader().isVisible()));

		TableManager.getInstance().storeTableSettings(TABLE_ID, attributes, true);

		if (getRecentMenu() != null) {
			getRecentMenu().saveMenu();
		}

		return env;
	}

	/**
	 * Installs a new model whose root carries default title, icon and description properties, and
	 * resets the file name. The selection is cleared both before and after the model swap.
	 */
	public void newaction() {
		if (askSaveChanges()) {
			form.clearSelection();
			AxxFormModel model = new AxxFormModel();
			AxxFormNode root = model.getRoot();
			root.setProperty("title", "Untitled");
			root.setProperty("icon", "48x48/BasicProperties.gif");
			root.setProperty("description", "Enter a description of what the form does here.");
			form.setModel(model);
			setFileName("Untitled.form");
			form.clearSelection();
		}
	}

	/**
	 * Any failure while loading is caught, logged and shown in a dialog rather than thrown. The
	 * file is added to the recent list whether or not loading succeeded.
	 */
	public void open(String file) throws IOException {
		if (askSaveChanges()) {
			try {
				form.setModel(new AxxFormModel(new Address(file)));
				setFileName(file);
				// After loading, the form's center element is selected.
				form.setSelectedItem(form.getCenter());
				form.revalidate();
			} catch (Throwable t) {
				Logger.getLogger().error("Unable to open document: " + file, t);
				appContext.showErrorDialog("Unable to open document\n" + file + "\n\nSee the log for more information.");
			}
			addRecent(file);
		}
	}

	/**
	 * Writes nothing immediately: the work is queued through `addOp` and runs later. Example:
	 * "report" becomes "report.form" and that name is pushed to the "filename" context entry,
	 * while "A.FORM" is kept as is.
	 */
	public void save(String file) throws IOException {

		appContext.addOp(new AppOperation() {

			public Object execute() {
				try {
					String fileName = file;
					if (!fileName.toLowerCase().endsWith(EXTENSION)) {
						fileName += EXTENSION;
						appContext.add("filename", fileName);
					}

					// create a DocumentBuilder
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();

					// create a Document
					Document document = builder.newDocument();
					// The model's DOM becomes the document's root element before the XML is
					// written to the corrected file name.
					document.appendChild(form.getModel().getDOM(document));
					XmlUtil.saveXml(fileName, document);
					appContext.fireObjectUpdated("filename");
					appContext.getDesktopWindow().setCursor(null);
					appContext.setStatusProgress(100);
					appContext.setStatusText("$READY");
				} catch (Throwable e) {
					String msg = "Unable to save form: ";
					Logger.getLogger().error(msg + file, e);
					appContext.showErrorDialog(msg + "\n" + file + "\n\nSee the log for more information");
				}
				return SUCCESS;
			}
		});
	}

	private boolean askSaveChanges() {
		return true;
	}

	/**
	 * The selection is cleared before the UI is swapped.
	 */
	public void setLookAndFeel(BasicFormUI ui) {
		form.clearSelection();
		form.setUI(ui);
	}

	public void add() {
	}

	/**
	 * Removes the model node behind the selected element. The selection is cleared afterwards even
	 * when nothing was selected.
	 */
	public void delete() {
		IFormElement sel = form.getSelectedItem();
		if (sel != null) {
			AxxFormNode node = form.getNode(sel);
			form.getModel().remove(node);
		}
		form.clearSelection();
	}
	
	public void cut() {
		copy();
		delete();
	}

	public void copy() {
	}

	public void paste() {
	}
}
