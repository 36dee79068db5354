package no.dravivio.client.gui.text;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.text.Document;

import no.dravivio.client.gui.AxxTextField;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.common.val.AxxInteger;

/**
 * Textfield for integers with added constraints.
 */
public class AxxIntegerField extends AxxTextField {
   /** Underlined in red for invalid values. */
   private static final Stroke underline1 = new BasicStroke(1.0f,
                                                            BasicStroke.CAP_SQUARE,
                                                            BasicStroke.JOIN_BEVEL,
                                                            0.0f,
                                                            new float[]{0.0f, 4.0f},
                                                            0.0f);
   /** Double underlined in red for invalid values. */
   private static final Stroke underline2 = new BasicStroke(1.0f,
                                                            BasicStroke.CAP_SQUARE,
                                                            BasicStroke.JOIN_BEVEL,
                                                            0.0f,
                                                            new float[]{0.0f, 2.0f},
                                                            0.0f);
   /** Width of border. */
   private static final int BORDER_WIDTH = 7;
   /** Constraints. */
   private AxxIntConstraint constraints;
   /** Unit, displayed after the value. */
   private String unit;
   /** True if the given value is within the valid interval. */
   private boolean valid = true;

   /**
    * Create new numerical field.
    */
   public AxxIntegerField() {
      // A null value installs an empty UnitMaskDocument and leaves constraints unset.
      this(null);
   }

   /**
    * Create new numerical field.
    */
   public AxxIntegerField(AxxInteger value) {
      setValue(value);
   }

   /**
    * Sets the unit, e.g %, kg, CAD
    *
    * @param unit e.g %, kg, CAD
    */
   public void setUnit(String unit) {
      this.unit = unit;
      // The value is read before setValue replaces the document, so the new UnitMaskDocument
      // carries the new unit and the old number.
      setValue(getValue());
   }

   /**
    * Gets the current value of the AxxIntegerField.
    *
    * @return an AxxInteger containing the value of the AxxIntgerField, and the constraints.
    */
   public AxxInteger getValue() {
      try {
         final Document doc = getDocument();
         String tmp = getText();

         // For a UnitMaskDocument, the text to parse comes from its getText(false) and not from
         // the field's text.
         if (doc instanceof UnitMaskDocument) {
            tmp = ((UnitMaskDocument)doc).getText(false);
         }

         // Empty text gives no value. Non-numeric or out-of-int-range text throws here and gives 0
         // with the current constraints.
         if (tmp == null || tmp.isEmpty()) {
            return null;
         }
         final int number = Integer.parseInt(tmp);
         return new AxxInteger(number, constraints);
      } catch (Exception ex) {
         ex.printStackTrace();
         return new AxxInteger(0L, constraints);
      }
   }

   /**
    * Sets the value of the AxxIntegerField.
    */
   public void setValue(AxxInteger value) {
      // Reset tooltip
      setToolTipText(null);

      if (value != null) {
         // Set document
         final UnitMaskDocument doc = new UnitMaskDocument(unit, this);

         // Constraints
         constraints = (AxxIntConstraint)value.getConstraint();
         // The value's constraint replaces the stored one, even when it is null. getValue later
         // attaches it to parsed numbers.
         if (constraints != null) {
            // The minus sign is accepted only when the minimum is below zero.
            if (constraints.getMinValue() < 0) {
               // Allow negative sign if minvalue is negative
               doc.setAllowNegative(true);
            }

            // Set tooltip
            setToolTipText("Legal values: " + constraints.toString());
         }

         setDocument(doc);
         // The text is set after setDocument so it goes into the new document.
         setText(value.toString());
      } else {
         setDocument(new UnitMaskDocument(unit, this));
         setText("");
      }
   }

   /**
    * Repaint.
    */
   @Override
   protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      // Draw red underline if value is invalid
      if (!valid) {
         final Graphics2D g2 = (Graphics2D)g;

         final FontMetrics fm = g2.getFontMetrics();
         // The width equals BORDER_WIDTH only when the text measures 0 px, in which case a fixed
         // 42 px underline is drawn.
         int width = fm.stringWidth(getText()) + BORDER_WIDTH;
         // Empty text: use a default underline width
         if (width == BORDER_WIDTH) {
            width = 42;
         }

         g2.setColor(Color.red);
         final int h = getHeight() - 1;

         // A zero-length dash with square caps draws dots, every 4 px for underline1 and every 2
         // px for underline2. Three offset lines form the red mark.
         g2.setStroke(underline1);
         g2.drawLine(BORDER_WIDTH - 2, h - 2, width - 1, h - 2);
         g2.drawLine(BORDER_WIDTH, h, width, h);

         g2.setStroke(underline2);
         g2.drawLine(BORDER_WIDTH - 1, h - 1, width - 1, h - 1);
      }
   }

   /**
    * Layout validity as kept by the toolkit.
    */
   @Override
   public boolean isValid() {
      // The value flag set through setValid is kept apart from the toolkit's layout validity.
      return super.isValid();
   }

   /**
    * True if the given value is within the valid interval.
    */
   public void setValid(boolean valid) {
      // paintComponent reads this flag, but setting it does not repaint the field.
      this.valid = valid;
   }
}
