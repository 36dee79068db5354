package no.dravivio.client.gui.map;

import com.loox.jloox.LxAbstractTextArea;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxContainer;
import com.loox.jloox.LxCreationEvent;
import com.loox.jloox.LxCreationListener;
import com.loox.jloox.LxElement;
import com.loox.jloox.LxMouseAdapter;
import com.loox.jloox.LxMouseEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

import no.dravivio.mgt.MOID;

/** This class is used to create a text object in a AxxMap.
 */

public class MapText extends LxAbstractTextArea implements IAlarmObject, ITextContainer {
	static final String CLASS_NAME = "Text";

	/**
	 * Interactively created texts narrower than this get size 0, which makes startEditing use a
	 * growing edit field.
	 */
	private static final double MINSIZE = 50;
	/**
	 * Pixels added to the preferred size of a growing edit field.
	 */
	private static final int ADDHEIGHT = 3;
	private static final int ADDWIDTH = 2;

	private JTextArea area = null;
	private boolean autoResize = false;
	/**
	 * Last non-zero line thickness, restored when the line color becomes visible again.
	 */
	private float prevLineThickness;

	// Maps each edit area to the text it edits.
	private static HashMap map = new HashMap();

	/** Constructs a new MapText.
	 */
	public MapText() {
		super();
		init();
	}


	/** Constructs a new MapText.
	 * @param container the LxContainer where the object will be added.
	 */
	public MapText(LxContainer container) {
		super(container);
		init();
	}

	/** Constructs a new MapText.
	 * @param container  the LxContainer where the object will be added.
	 * @param r2d           the supporting rectangle of the text.
	 */
	public MapText(LxContainer container, Rectangle2D r2d) {
		super(container, r2d);
		init();
	}

	/** Constructs a new MapText.
	 * @param r2d  the supporting rectangle of the text.
	 */
	public MapText(Rectangle2D r2d) {
		super(r2d);
		init();
	}

	private void init() {
		setDefaultDoubleClickBehavior(false);
		prevLineThickness = this.getLineThickness();

		setOffsetX(0);
		setOffsetY(0);

		setBorderHeight(0);
		setBorderWidth(0);

		addMouseListener(new LxMouseAdapter() {
			public void mouseDoubleClicked(LxMouseEvent mouse) {
				MapText text = (MapText)mouse.getLxComponent();
				text.startEditing((LxAbstractView)mouse.getSource());
			}
		});
	}

	public void setLineColor(Color color) {
		super.setLineColor(color);
		// A fully transparent line color drops the thickness to 0. Any other color brings back the
		// last non-zero thickness.
		if (color.getAlpha() == 0) {
			setLineThickness(0);
		}
		else {
			setLineThickness(prevLineThickness);
		}
	}

	public void setLineThickness(float thickness) {
		// Zero is not remembered, so prevLineThickness keeps the last visible value. The border is
		// 2 wide with a line and 0 without.
		if (thickness != 0.0f) {
			prevLineThickness = thickness;
			setBorderWidth(2);
		}
		else {
			setBorderWidth(0);
		}

		super.setLineThickness(thickness);
	}

	public void setFont(Font font) {
		if (getLineThickness() == 0.0f) {
			setBorderWidth(0);
		}
		else {
			setBorderWidth(2);
		}

		super.setFont(font);
	}

	/** Starts to edit the text.<br>
	 * Notes:<br>
	 * If the text has no width, then an edit field will be created
	 * which will grow when typing.
	 * @param view the view in which the text is.
	 */
	public void startEditing(final LxAbstractView view) {
		// Editing is only possible in edit mode 2 of the view.
		if (view.getEditMode() != 2) {
			return;
		}

		AxxMap graph = (AxxMap)getGraph();
		Point2D.Double p2d = graph.getViewLocation(this);
		double x = p2d.getX();
		double y = p2d.getY();
		double zoom = graph.getView().getZoomFactor();

		// With zero width, a one-row field is placed above y by the font size plus 2*zoom. With y
		// 100, font 12 and zoom 2, its top is at 84.
		if (getWidth() == 0) {
			area = new JTextArea(getText(), 1, 1);
			area.setLocation((int)(x + 1.0 * zoom), ((int)(y - getFont().getSize()) - (int)(2.0 * zoom)));
			setLocation(x, y - 1.0);
			area.addKeyListener(keyListener);
			autoResize = true;
		}
		else {
			area = new JTextArea(getText());
			area.setWrapStyleWord(true);
			area.setLineWrap(true);
			area.setLocation((int)(x + 1.0 * zoom), (int)(y + zoom));
			autoResize = false;
		}

		area.selectAll();
		area.setAutoscrolls(true);
		Font font = getFont();
		// The font is scaled by zoom and truncated, so 12 at zoom 1.5 gives 18.
		area.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * zoom)));

		if (autoResize) {
			// Starts 4 pixels wide, and the key listener grows it on each key event.
			area.setSize(4, area.getFont().getSize() + 3);
		}
		else {
			// Scaled size minus the truncated zoom and one pixel. Width 100 and height 40 at zoom
			// 1.5 give 148 by 58.
			area.setSize(((int)(getWidth() * zoom)) - (int)zoom - 1, (int)(getHeight() * zoom) - (int)zoom - 1);
		}

		// Registered before the focus listener, which looks the text up by its area.
		map.put(area, this);

		// A text without a line gets a black border while it is edited.
		area.setBorder(new LineBorder(getLineThickness() == 0.0f? Color.black : area.getBackground()));

		view.add(area);
		view.repaint(area.getBounds());

		area.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				MapText text = (MapText)map.get(event.getSource());
				if (text != null) {
					text.stopEditing();
				}
			}
		});
		area.requestFocus();
	}

	/** Stops to edit the text. The newly entered text will be set to this component.
	 */
	public void stopEditing()
	{
		// Does nothing when not editing, so a second call has no effect.
		if (isEditing()) {
			if (autoResize) {
				setSize(area.getWidth(), area.getHeight());
			}
			area.getParent().remove(area);
			setText(area.getText());
			map.remove(area);
			area = null;
			autoResize = false;
			repaint();
		}
	}

	/** Return true if the text is being edited.
	 * @return The TRUE if in edit mode, otherwise FALSE.
	 */
   public boolean isEditing() {
		return area != null;
	}

	/** Set the alignment to be applied to the text viewer.
	 * @param align the alignement.
	 */
	public void setAlignment(int align)
	{
		super.setAlignment(align);
		fireVisualChanged();
	}

	/** Set the paint to use to fill the shape of the text.
	 * @param p the Paint.
	 */
	public void setPaint(Paint p)
	{
		super.setPaint(p);
      fireVisualChanged();
	}

	/** Set the color used to draw the text.
	 * @param color the color.
	 */
	public void setTextColor(Color color)
	{
		super.setTextColor(color);
		fireVisualChanged();
	}

	/** Repaints the text by firing a visual change.
	 */
	public void repaint()
	{
		fireVisualChanged();
	}

	public void setAlarmColor(MOID entity, Color color) {
		// No original color is kept here, and the color, null included, goes straight to
		// setTextColor.
		setTextColor(color);
	}
	/** Static method to create the text interactively.
	 */
	public static void createInteractively(LxAbstractView view){
		view.addInteractiveCreationListener(creationListener);
		createInteractively(MapText.class, view, true);
	}

	private static LxCreationListener creationListener = new LxCreationListener() {
		public void elementCreated(LxCreationEvent event) {
			LxElement element = event.getElement();
			// Removes itself on the first created element, so it acts once per createInteractively
			// call.
			event.getView().removeInteractiveCreationListener(this);
			if (element != null) {
				MapText text = (MapText)element;
				if (text.getWidth() < MINSIZE) {
					text.setSize(0, 0);
				}
				text.setFont(element.getGraph().getDefaultFont());
				text.startEditing(event.getView());
			}
		}
	};

	private static KeyListener keyListener = new KeyListener() {
		private Dimension calcSize(JTextArea area) {
			Dimension size = area.getPreferredSize();

			size.height += ADDHEIGHT;
			size.width += ADDWIDTH;

			return size;
		}

		public void keyPressed(KeyEvent event) {
			JTextArea area = (JTextArea)event.getSource();
			area.setSize(calcSize(area));
		}

		public void keyReleased(KeyEvent event) {
			JTextArea area = (JTextArea)event.getSource();
			area.setSize(calcSize(area));
		}

		public void keyTyped(KeyEvent event) {
			JTextArea area = (JTextArea)event.getSource();
			area.setSize(calcSize(area));
		}
	};

	public Object clone() {
		MapText object = (MapText)super.clone();
		// init runs again, so the copy gets its own double-click listener and reset offsets and
		// borders.
		object.init();
		return object;
	}
}
