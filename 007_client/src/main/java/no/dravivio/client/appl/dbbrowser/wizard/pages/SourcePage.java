/*
 * Wizard page that collects the local files to publish. Add opens a multi-select file chooser
 * whose filters depend on "Media Type". It starts in the last directory used and appends only
 * files not already listed. Delete removes the selected rows. The list model holds file names for
 * display, while fileList holds the File objects at the same indices. Every change stores that
 * same fileList instance under "Source List" for later pages.
 */
package no.dravivio.client.appl.dbbrowser.wizard.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import no.dravivio.client.appl.dbbrowser.DBbrowserViewListModel;
import no.dravivio.client.appl.dbbrowser.DBbrowserViewListRenderer;
import no.dravivio.client.appl.dbbrowser.file.DBbrowserFileView;
import no.dravivio.client.gui.file.accessory.ImagePreviewAccessory;
import no.dravivio.client.gui.file.filters.GenericFileFilter;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;

/**
 * GraphPublishingWizard source page.
 */
public class SourcePage extends WorkflowPage implements ICleanUp {
	/**
	 * Row i of this model shows the name of fileList's element i. Add and delete change both
	 * together so the indices stay aligned.
	 */
	protected JList dataList = new JList(new DBbrowserViewListModel());
	protected JScrollPane scrollPane = new JScrollPane(dataList);
	protected static final Icon addIcon = ResourceService.getInstance().getImage("AddRow.gif");
	protected static final Icon deleteIcon = ResourceService.getInstance().getImage("Delete.gif");

	protected JButton add = new JButton(addIcon);
	protected static final String CMD_ADD = "ADD";
	protected JButton delete = new JButton(deleteIcon);
	protected static final String CMD_DELETE = "DELETE";
	protected GenericFileFilter map = new GenericFileFilter(new String[] { "map" }, "MAP File (*.map)");
	protected GenericFileFilter png = new GenericFileFilter(new String[] { "png" }, "PNG Image (*.png)");
	protected GenericFileFilter gif = new GenericFileFilter(new String[] { "gif" }, "GIF Image (*.gif)");
	protected GenericFileFilter jpg = new GenericFileFilter(new String[] { "jpg", "jpeg" }, "JPG Image (*.jpg, *.jpeg)");
	protected GenericFileFilter tif = new GenericFileFilter(new String[] { "tif", "tiff" }, "TIF Image (*.tif, *.tiff)");
	protected GenericFileFilter bmp = new GenericFileFilter(new String[] { "bmp" }, "BMP Image (*.bmp)");

	protected List fileList = new ArrayList();
	/**
	 * Directory the chooser was in at the last approved selection. It is null until then, so the
	 * first dialog opens in the chooser's default directory.
	 */
	protected File currentDir = null;

	protected ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();

			if (cmd.equals(CMD_ADD)) {
				JFileChooser chooser = null;
				if (currentDir == null) {
					chooser = new JFileChooser();
				}
				else {
					chooser = new JFileChooser(currentDir);
				}
				chooser.setMultiSelectionEnabled(true);

				// Adds the filters for the current media type before the dialog is shown.
				initFileDialog(chooser);

				int returnVal = chooser.showOpenDialog(null);
				// On cancel, nothing is added, but the unchanged list is still stored under
				// "Source List".
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File[] files = chooser.getSelectedFiles();
					currentDir = chooser.getCurrentDirectory();
					DBbrowserViewListModel model = (DBbrowserViewListModel) dataList.getModel();
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						// File.equals compares paths, so a file already listed is skipped. For
						// example, with a and b listed and b and c chosen, only c is added, giving
						// a, b, c.
						if (!fileList.contains(file)) {
							model.addElement(file.getName());
							fileList.add(file);
						}
					}
					set("Source List", fileList);
				}
				else {
					set("Source List", fileList);
				}
			}
			else if (cmd.equals(CMD_DELETE)) {
				int[] values = dataList.getSelectedIndices();
				DBbrowserViewListModel model = (DBbrowserViewListModel) dataList.getModel();
				// Removes from the highest selected index down, so earlier removals do not shift
				// rows still to be removed. For example, with rows 1 and 3 selected, row 3 goes
				// first, then row 1.
				for (int i = values.length - 1; i >= 0; i--) {
					model.remove(values[i]);
					// values[i] is an int, so this is List.remove(int index), matching the row
					// just removed from the model.
					fileList.remove(values[i]);
				}
				set("Source List", fileList);
			}
		}
	};

	public SourcePage() {
		super();
	}

	public void cleanUp() {
	}

	public String getId() {
		return "SOURCE";
	}

	public Icon getIcon() {
		return null;
	}

	public Icon getSmallIcon() {
		return null;
	}

	public String getName() {
		return "Source";
	}

	public String getDescription() {
		return "Select the source file(s) you wish to publish";
	}

	/**
	 * Clears the displayed list only the first time the page is shown; later visits keep it.
	 */
	public void pageWillBecomeVisible() {
		if (!isCached()) {
			((DBbrowserViewListModel) dataList.getModel()).clear();
			setCached(true);
		}
	}

	public Component getComponent() {
		/*
		 * If component isn't created, create it.
		 */
		return initPanel();
	}

	private Component initPanel() {
		if (panel == null) {
			super.getComponent();
			/*
			 * Data Panel
			 */
			JPanel center = new JPanel(new BorderLayout());
			center.setOpaque(false);
			center.add(scrollPane, BorderLayout.CENTER);
			/*
			 * Button Panel
			 */
			JPanel east = new JPanel(new BorderLayout());
			east.setOpaque(false);

			JPanel eastTop = new JPanel(new GridBagLayout());
			eastTop.setOpaque(false);

			add.setActionCommand(CMD_ADD);
			add.setDefaultCapable(true);
			add.addActionListener(actionListener);
			add.setToolTipText("Add");
			// Add is the default-capable button; Delete below is set not to be.
			add.requestFocus();

			delete.setActionCommand(CMD_DELETE);
			delete.addActionListener(actionListener);
			delete.setDefaultCapable(false);
			delete.setToolTipText("Delete");

			eastTop.add(add, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 3, 0), 0, 0));
			eastTop.add(delete, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));

			JPanel eastSouth = new JPanel(new BorderLayout());

			east.add(eastTop, BorderLayout.NORTH);
			east.add(eastSouth, BorderLayout.SOUTH);
			/*
			 * Add subpanels to base-panel
			 */
			dataList.setCellRenderer(new DBbrowserViewListRenderer());
			// With VERTICAL_WRAP and a visible row count of 0, JList wraps into columns by the
			// height available.
			dataList.setVisibleRowCount(0);
			// The prototype sets the cell height; the fixed width of 300 on the next line replaces
			// the width it would give.
			dataList.setPrototypeCellValue("test-test-test-test-test");
			dataList.setFixedCellWidth(300);
			dataList.setLayoutOrientation(JList.VERTICAL_WRAP);

			panel.add(center, BorderLayout.CENTER);
			panel.add(east, BorderLayout.EAST);
		}
		return panel;
	}

	private int getMediaType() {
		// Requires "Media Type" to hold an AxxEnum with an Integer value, or the casts or the
		// unboxing fail.
		return ((Integer) ((AxxEnum) get("Media Type")).getValue()).intValue();
	}

	private void initFileDialog(JFileChooser chooser) {
		// The new view is not kept, so it takes effect only through what its constructor does with
		// chooser.
		new DBbrowserFileView(chooser);

		int mediaType = getMediaType();

		// 0 allows .map files only, with no all-files filter. 1 offers five image filters, the
		// all-files filter and an image preview. 2 offers png and map plus all-files. Any other
		// value adds nothing.
		if (mediaType == 0) {
			chooser.addChoosableFileFilter(map);
			chooser.setAcceptAllFileFilterUsed(false);
		}
		else if (mediaType == 1) {
			chooser.addChoosableFileFilter(tif);
			chooser.addChoosableFileFilter(bmp);
			chooser.addChoosableFileFilter(png);
			chooser.addChoosableFileFilter(gif);
			chooser.addChoosableFileFilter(jpg);
			chooser.setAcceptAllFileFilterUsed(true);
			new ImagePreviewAccessory(chooser);
		}
		else if (mediaType == 2) {
			chooser.addChoosableFileFilter(png);
			chooser.addChoosableFileFilter(map);
			chooser.setAcceptAllFileFilterUsed(true);
		}
	}
}
