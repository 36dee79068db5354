/*
 * Shows a title separator above a non-floating toolbar whose buttons wrap across lines.
 * add(AxxAction) turns each action into an icon-only ToolbarButton. When GUIUtil.IS_XP is false,
 * the button also gets BtnModel, which fills it with a light blue background only while the mouse
 * is over it, and XPBorder, which outlines it at that time.
 */
package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultButtonModel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.layout.AxxWrapLayout;
import no.dravivio.client.gui.toolbar.ToolbarButton;
import no.dravivio.common.GUIUtil;

public class AxxGroupList extends JPanel {
	private JToolBar panel;

	private class XPBorder extends EmptyBorder {
		public XPBorder() {
			super(4, 4, 4, 4);
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			super.paintBorder(c, g, x, y, width, height);
			// Casts without checking, so this border may only be set on ToolbarButtons, as add
			// does.
			if (((ToolbarButton) c).getModel().isRollover()) {
				g.setColor(AxxFormBorder.BORDER_COLOR);
				g.drawRect(0, 0, width - 1, height - 1);
			}
		}
	}

	public AxxGroupList(String title) {
		super(new BorderLayout());
		setOpaque(false);
		add(new AxxLabelSeparator(title), BorderLayout.NORTH);
		add(panel = new JToolBar(), BorderLayout.SOUTH);
		panel.setLayout(new AxxWrapLayout());
		panel.setFloatable(false);
		panel.setOpaque(false);
		panel.setRollover(true);
	}

	public Component add(AxxAction action) {
		ToolbarButton btn = new ToolbarButton(action);
		btn.setShowGrayIcon(false);
		btn.setShowLabel(false);
		btn.setOpaque(false);
		if (!GUIUtil.IS_XP) {
			btn.setModel(new BtnModel(btn));
			btn.setBorder(new XPBorder());
		}
		panel.add(btn);
		// Lays the toolbar out again at once so the new button wraps into place.
		panel.doLayout();
		return btn;
	}

	private class BtnModel extends DefaultButtonModel {
		private ToolbarButton btn;

		public BtnModel(ToolbarButton btn) {
			this.btn = btn;
			btn.setBackground(new Color(183, 205, 226));
		}

		public void setRollover(boolean b) {
			super.setRollover(b);
			// Opaque only while rolled over, so the background set in the constructor shows just
			// on hover.
			btn.setOpaque(b);
		}
	}
}
