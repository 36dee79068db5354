package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * ContainerPanel is a generic panel that can be used as a
 * container for various components including Toolbars and
 * various other components.
 */
public class ContainerPanel extends JPanel implements IStatus {

	/**
	 * The panel itself holds content in the center, plus a status bar, through super calls. add,
	 * setLayout and setBorder are redirected to the content pane.
	 */
	private ToolbarContainer toolBarContainer = null;
	private Statusbar statusBar;
	private Container content;

	public ContainerPanel() {
		// super is needed because the overridden setLayout changes the content pane, not this
		// panel.
		super.setLayout(new BorderLayout());
		// content was already created by the overridden setLayout during JPanel construction
		setContentPane(content);
		// This clears the content pane's border, not this panel's.
		setBorder(null);
	}

	public Container getContentPane() {
		return content;
	}

	public void setContentPane(Container c) {
		if (content != null) {
			super.remove(content);
		}
		content = c; 
		// super.add places the content in this panel itself, bypassing the overridden add that
		// forwards into content.
		super.add(content, BorderLayout.CENTER);
	}

	@Override
	public Component add(Component c, int index) {
		return content.add(c, index);
	}

	@Override
	public void add(Component c, Object constraints) {
		content.add(c, constraints);
	}

	@Override
	public void add(Component c, Object constraints, int index) {
		content.add(c, constraints, index);
	}

	@Override
	public Component add(Component c) {
		return content.add(c);
	}

	@Override
	public void setLayout(LayoutManager lm) {
		if (content == null) {
			content = new JPanel();
		}
		content.setLayout(lm);
	}

	@Override
	public void setBorder(Border border) {
		((JComponent)content).setBorder(border);
	}


	public void addToolbar(Toolbar toolbar, int row) {
		if (toolBarContainer == null) {
			toolBarContainer = new ToolbarContainer();
			// This goes through the overridden add, so it lands in the content pane with the NORTH
			// constraint.
			add(toolBarContainer, BorderLayout.NORTH);
		}
		// A row of -1 appends after the existing toolbars.
		if (row == -1) {
			row = toolBarContainer.getComponentCount();
		}

		toolBarContainer.add(toolbar, row);

	}

	public ToolbarContainer getToolbarContainer() {
		return toolBarContainer;
	}

	/**
	 * Add a Statusbar to this container, or merge it with an existing
	 * statusbar
	 */
	public void addStatusbar(Statusbar sb) {
		// The first status bar is installed. Later ones are merged into it, so there is only ever
		// one.
		if (statusBar == null) {
			statusBar = sb;
			super.add(sb, BorderLayout.SOUTH);
		} else {
			statusBar.merge(sb);
		}
	}

	/**
	 * Set the status text to the specified String
	 * @param text String to be displayed
	 */
	public void setStatusText(String text) {
		// The status setters do nothing until a status bar has been added.
		if (statusBar != null) {
			statusBar.setStatusText(text);
		}
	}

	/**
	 * Set the status text to the specified String
	 * @param text String to be displayed
	 * @param duration the display mode passed on to the status bar
	 */
	public void setStatusText(String text, int duration) {
		if (statusBar != null) {
			statusBar.setStatusText(text, duration);
		}
	}
	/**
	 * Set the status progress value to the specified int
	 * @param value the progress value passed on to the status bar
	 */
	public void setStatusProgress(int value) {
		if (statusBar != null) {
			statusBar.setStatusProgress(value);
		}
	}

	/**
	 * Set the status component identified by id to the specified value.
	 */
	public void setStatus(Object id, Object value) {
		if (statusBar != null) {
			statusBar.setStatus(id, value);
		}
	}

	/**
	 * Returns null until a toolbar has been added.
	 */
	public JMenu getToolbarMenu() {
		if (toolBarContainer != null) {
			return toolBarContainer.getToolbarMenu();
		} else {
			return null;
		}
	}

	public Statusbar getStatusbar() {
		return statusBar;
	}
}
