/*
 * Fills the panel with a vertical gradient from topColor at the top edge to bottomColor at the
 * bottom. setBounds rebuilds the GradientPaint only when the height changes, and paintComponent
 * fills with it and then restores the previous paint.
 */
package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;

import javax.swing.JPanel;

import no.dravivio.common.GUIUtil;

public class AxxGradientBar extends JPanel {
	private Paint paint;
	private Color topColor;
	private Color bottomColor;
	private int oldHeight = 0;

	public AxxGradientBar() {
		this(!GUIUtil.IS_VISTA ? new Color(237, 237, 237) : new Color(65,111,165),
				!GUIUtil.IS_VISTA ? new Color(252, 252, 252) : new Color(107, 184, 110));
	}

	public AxxGradientBar(Color topColor, Color bottomColor) {

		this.topColor = topColor;
		this.bottomColor = bottomColor;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		Paint org = g2.getPaint();
		g2.setPaint(paint);
		g.fillRect(0, 0, getWidth(), getHeight());
		g2.setPaint(org);
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// Width changes keep the old paint, since the gradient depends only on height; e.g. going
		// from 30 to 40 high moves the end point to (0, 40).
		if (oldHeight != h) {
			Point point = new Point(0, 0);
			oldHeight = h;
			paint = new GradientPaint(point, topColor, new Point(0, h), bottomColor, false);
		}
	}
}
