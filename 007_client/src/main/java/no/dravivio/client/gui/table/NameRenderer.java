/*
 * Renders a table cell as a property name label. The cell's string value is looked up in a map of
 * PropertyConstraint objects, which supplies the user label, a bold or plain font and a normal or
 * inactive text colour. All instances share one border, chosen once when the class loads from the
 * result of isAtLeastXP. The same component is reconfigured and returned for every cell.
 */
package no.dravivio.client.gui.table;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.appl.attributes.FlippedTableModel;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ThinBevelBorder;

public class NameRenderer extends AxxTableRenderer {

	public final static boolean IS_XP_OR_LATER = isAtLeastXP();

	private static Border border;

	private Map<String, PropertyConstraint> constraints;

	private Font plain = DesktopWindow.getFont();
	private Font bold = plain.deriveFont(Font.BOLD);

	static {
		if (IS_XP_OR_LATER) {
			border = new ThinBevelBorder(0, new Insets(0, 6, 0, 6));
		} else {
			border = new XPBorder(new Insets(1, 6, 1, 6));
		}
	}

	/**
	 * True only on Windows when os.version parses as a number above 5.0, such as "5.1" or "6.1".
	 * "5.0", any other system, or a string the float parser rejects, such as "6.1.7600", gives
	 * false.
	 */
	public static boolean isAtLeastXP() {
		if (System.getProperty("os.name").contains("Windows")) {
			try {
				String tmp = System.getProperty("os.version");
				float ver = new Float(tmp).floatValue();
				return ver > 5.0;
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	private static class XPBorder extends EmptyBorder {

		public XPBorder(Insets insets) {
			super(insets);
		}

		/**
		 * Draws a one-pixel shadow line along the bottom and right edges only, leaving the top and
		 * left edges blank.
		 */
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			g.setColor(SystemColor.controlShadow);
			g.drawLine(0, height - 1, width, height - 1);
			g.drawLine(width - 1, 0, width - 1, height - 1);
		}
	}

	public NameRenderer() {
		this(SwingConstants.LEFT);
	}

	public NameRenderer(int alignment) {
		super();
		setOpaque(true);
		setBorder(border);
		setHorizontalAlignment(alignment);
	}

	public void setConstraints(Map<String, PropertyConstraint> constraints) {
		this.constraints = constraints;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		Font font = plain;
		String userLabel = null;
		PropertyConstraint pc = null;
		setForeground(SystemColor.controlText);

		if (value != null) {
			if (constraints != null) {
				if ((pc = constraints.get(value.toString())) != null) {
					userLabel = pc.getUserLabel();
				}
				// Bold marks an editable simple property, meaning one that is neither complex nor
				// a table. Flipped models never get the bold font or the inactive colour.
				if (!(table.getModel() instanceof FlippedTableModel) && pc != null) {
					if (pc.isEditable() && !pc.isComplex() && !pc.isTable()) {
						font = bold;
					}
					if (!pc.isEnabled()) {
						setForeground(SystemColor.textInactiveText);
					}
				}
				setFont(font);

			}

			// Fallback label: the raw name with its first letter upper-cased, so "speed" shows as
			// "Speed". It is used only when no constraint supplies a user label.
			String tmp = value.toString();
			if (Character.isLowerCase(tmp.charAt(0))) {
				tmp = Character.toUpperCase(tmp.charAt(0)) + tmp.substring(1);
			}
			if (userLabel == null) {
				userLabel = tmp;
			}
		}

		setText((userLabel != null) ? userLabel : "");

		return this;
	}
}
