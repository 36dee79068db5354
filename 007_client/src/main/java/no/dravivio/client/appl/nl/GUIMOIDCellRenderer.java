/*
 * Tree cell renderer for nodes whose user object is a GUIMOID, shown by their toString text. A
 * selected row whose cell lacks focus gets the control background and normal text colour, so the
 * full selection colours are used only when the cell has focus. Other DefaultMutableTreeNode
 * values are shown as plain text with no icon.
 */
package no.dravivio.client.appl.nl;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import no.dravivio.client.util.GUIMOID;

//--- Tree cell renderer for GUIMOID nodes. -------------------------------
class GUIMOIDCellRenderer extends DefaultTreeCellRenderer {
   /**
    * The colours are read once, when the renderer is created, so a later look-and-feel change does
    * not reach them.
    */
   Color bgNoFocus = SystemColor.control;
   Color fgNoFocus = UIManager.getColor("Tree.textForeground");
   Color bgFocus = UIManager.getColor("Tree.selectionBackground");
   Color fgFocus = UIManager.getColor("Tree.selectionForeground");


   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value,
         boolean selected, boolean expanded, boolean leaf, int row,
         boolean hasFocus) {
      if (value instanceof DefaultMutableTreeNode) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
         Object userObject = node.getUserObject();
         if (userObject instanceof GUIMOID) {
            GUIMOID item = (GUIMOID) userObject;
            // The selection colours are set before the super call, which paints the selected
            // background with whichever pair applies.
            if (selected && !hasFocus) {
               setBackgroundSelectionColor(bgNoFocus);
               setTextSelectionColor(fgNoFocus);
            } else {
               setBackgroundSelectionColor(bgFocus);
               setTextSelectionColor(fgFocus);
            }
            super.getTreeCellRendererComponent(tree, value, selected,
                  expanded, leaf, row, hasFocus);
            // Set after the super call, which would otherwise replace the text with its own
            // conversion of the node.
            setText(item.toString());
         } else {
            // Other node values get plain text and no icon.
            super.getTreeCellRendererComponent(tree, value, selected,
                  expanded, leaf, row, hasFocus);
            setText(value.toString());
            // Clears the icon the super call assigned for the leaf or folder state.
            setIcon(null);
         }
      }
      return this;
   }
}
