package no.dravivio.client.gui.map;

import com.loox.jloox.LxAbstractParallelogram;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxContainer;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import no.dravivio.mgt.MOID;

/**
 * This class is used to create a parallelogram object in a AxxMap.
 */

public class MapParallelogram extends LxAbstractParallelogram implements IAlarmObject {
  /**
   * Paint saved by the first setAlarmColor call and restored when the alarm color is null. A null
   * paint saved at that first call is kept and restored as null.
   */
  private Paint orgPaint;

  /** Whether orgPaint has been saved by a setAlarmColor call. */
  private boolean orgPaintSaved;

  /**
   * Constructs a new MapParallelogram.
   */
  public MapParallelogram() {
    super();
  }

  /**
   * Constructs a new MapParallelogram.
   * @param container  the LxContainer where the object will be added.
   */
  public MapParallelogram(LxContainer container) {
    super(container);
  }

  /**
   * Constructs a new MapParallelogram.
   * @param r  the supporting rectangle of the parallelogram.
   */
  public MapParallelogram(Rectangle2D r) {
    super(r);
  }

  /**
   * Constructs a new MapParallelogram.
   * @param container  the LxContainer where the object will be added.
   * @param r          the supporting rectangle of the parallelogram.
   */
  public MapParallelogram(LxContainer container, Rectangle2D r) {
    this(container);
    if (r != null) {
      // Only three corners are given: top-left, top-right and bottom-right of r. For r at (10,20)
      // sized 30x40, the points are (10,20), (40,20) and (40,60).
      double[] pts = new double[6];
      pts[0] = r.getX();
      pts[1] = r.getY();
      pts[2] = r.getX() + r.getWidth();
      pts[3] = r.getY();
      pts[4] = r.getX() + r.getWidth();
      pts[5] = r.getY() + r.getHeight();
      setPoints(pts);
    }
    // Only this constructor locks the angle, and it does so even when r is null.
    setAngleLocked(true);
  }

  /**
   * Constructs a new MapParallelogram.
   * @param points the supporting points of the parallelogram (defining the shape).
   */
  public MapParallelogram(double[] points) {
    super(null, points);
  }

  /**
   * Constructs a new MapParallelogram.
   * @param container  the LxContainer where the object will be added.
   * @param points     the supporting points of the parallelogram (defining the shape).
   */
  public MapParallelogram(LxContainer container, double[] points) {
    super(container, points);
  }

  /**
   * Gives the user the ability to create a parallelogram interactively in a view.
   *
   * @param view the LxAbstractView where the object can be added
   *
   * @see com.loox.jloox.LxAbstractParallelogram#createInteractively(java.lang.Class, LxAbstractView)
   */
  public static void createInteractively(LxAbstractView view) {
    LxAbstractParallelogram.createInteractively(MapParallelogram.class, view);
  }

  /**
   * Gives the user the ability to create a parallelogram in the shape of a
   * rectangle interactively in a view.
   *
   * @param view the LxAbstractView where the object can be added
   *
   * @see com.loox.jloox.LxAbstractParallelogram#createInteractivelyAsRectangle(java.lang.Class, LxAbstractView)
   */
  public static void createInteractivelyAsRectangle(LxAbstractView view) {
    LxAbstractParallelogram.createInteractivelyAsRectangle(MapParallelogram.class, view);
  }

  /**
   * The entity is ignored, and a null color restores the saved paint.
   */
  public void setAlarmColor(MOID entity, Color color) {
    if (!orgPaintSaved) {
      this.orgPaint = getPaint();
      this.orgPaintSaved = true;
    }
    setPaint(color != null ? color : orgPaint);
  }

}
