package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.ToolBarUI;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxToggleAction;
import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.client.gui.toolbar.AxxBasicToolbar;
import no.dravivio.client.gui.toolbar.ToggleToolbarButton;
import no.dravivio.client.gui.toolbar.ToolbarButton;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

/**
 * Flexible toolbar which supports multiple rows, wrapping and moving.
 */
public class Toolbar extends AxxBasicToolbar implements ICleanUp
   {
   static final int ARROW_WIDTH    = 14;
   static final int NO_POSITION    = -1;
   static final int DRAGSIZE       = 10;

   private static Cursor resizeCursor = new Cursor(Cursor.W_RESIZE_CURSOR);
   private static Cursor moveCursor;
   private static Cursor predefinedMoveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
   /**
    * The drag flag is static and shared by every toolbar, so only one toolbar can be dragged at a
    * time across the application.
    */
   private static boolean dragging = false;

   private AxxPopupButton arrow = new AxxPopupButton(null, ResourceService.getInstance().getImage("Arrows.gif"),
         new ToolbarPopupMenu(this));

   private String name = null;
   private String ID = null;
   private boolean titlesEnabled = true;

   private ArrayList dragComponents;
   private ToolbarLayout layout;
   private ToolbarConstraints constraints;
   private boolean fill = false;
   private boolean showTitles = true;
   private ButtonModel buttonModel;

   private boolean allowListenersToBeAdded = true;
   private AxxRolloverHandler rolloverHandler = new AxxRolloverHandler();

   /**
    * Implementation of mouse motion listener for a toolbar.
    */
   private static MouseMotionListener motionListener = new MouseMotionAdapter()
      {
      public void mouseMoved(MouseEvent e)
         {
         Toolbar source = (Toolbar)e.getSource();
         if(dragging || source.isLocked()) return;
         int x = e.getX();

         // The cursor is set on the parent container, not the toolbar, and is cleared by setting
         // it to null.
         if(x <= source.getDragSize()) source.getParent().setCursor(resizeCursor);
         else source.getParent().setCursor(null);
         }
      };

   /**
    * Implementation of mouse listener for a toolbar.
    */
   private static MouseListener mouseListener = new MouseAdapter()
      {
      /**
       * Convenience method to get the toolbar for a component.
       */
      private Toolbar getToolbar(Component comp)
         {
         // The listener is also registered on child JLabels, so this walks up the parent chain to
         // find the owning toolbar. It returns null if there is none.
         while(comp != null && !(comp instanceof Toolbar))
            comp = comp.getParent();

         return (Toolbar)comp;
         }

      /**
       * Set the normal (non resize) cursor when the cursor exits the toolbar.
       */
      public void mouseExited(MouseEvent e)
         {
         Toolbar toolbar = getToolbar((Component)e.getSource());

         if(!dragging && toolbar != null)
            toolbar.getParent().setCursor(null);
         }

      /**
       * Set the normal cursor back when the drag finishes.
       * Or, set it to the resize cursor if it ended over the drag handle.
       */
      public void mouseReleased(MouseEvent e)
         {
         Toolbar toolbar = getToolbar((Component)e.getSource());
         if(toolbar == null || toolbar.isLocked()) return;

         dragging = false;

         toolbar.getParent().setCursor(
               e.getX() < toolbar.getDragSize()? resizeCursor: null);
         }

      /**
       * Autoposition the toolbar on a double-click in the drag region,
       * otherwise start the drag.
       */
      public void mousePressed(MouseEvent e)
         {
         // Only a press with the first mouse button starts a drag or auto-positioning; every other
         // button is ignored.
         if((e.getModifiers() & InputEvent.BUTTON1_MASK) <= 0) return;

         Component source = (Component)e.getSource();
         Toolbar toolbar = getToolbar(source);
         Container parent = source.getParent();

         if(toolbar == null
            || toolbar.isLocked())
            return;

         boolean isToolbar = source instanceof Toolbar;

         // This uses DRAGSIZE directly, not getDragSize(). That gives the same result, because
         // locked toolbars have already returned above.
         if(e.getClickCount() >= 2
            && e.getX() <= DRAGSIZE
            && parent instanceof ToolbarContainer) ((ToolbarContainer)parent).autoPositionToolbar(toolbar);
            else
            {
            dragging = true;
            // Pressing on the toolbar's own drag strip shows the custom move cursor. Pressing on a
            // registered drag component such as a JLabel drags the whole toolbar with the
            // predefined move cursor. Pressing elsewhere on the toolbar itself clears the flag
            // again, so no drag starts.
            if(e.getX() <= DRAGSIZE && isToolbar)
               {
               // Else we are in the toolbar drag area.
               toolbar.getParent().setCursor(moveCursor);
               }
               else if(!isToolbar)
               {
               // Highest level, we selected a component, so move the entire toolbar
               toolbar.getParent().setCursor(predefinedMoveCursor);
               }
               else dragging = false;
            }
         }
      };

   /**
    * Creates a new toolbar.
    * @param ID user-defined ID of the toolbar
    * @param name - textual name of toolbar
    */
   public Toolbar(String ID, String name)
      {
      setFloatable(true);
      setRollover(true);

      Toolkit toolkit = Toolkit.getDefaultToolkit();
      // moveCursor is static but recreated by every constructor, with its hotspot at 16,16.
      moveCursor = toolkit.createCustomCursor(ResourceService.getInstance().getImage("cursors/ToolbarDrag.gif").getImage(),
            new Point(16, 16), "moveCursor");

      setName(name);
      this.ID = ID;

      buttonModel = new VisibilityButtonModel(this);

      // The layout is also kept in a field so setFillWidth and setSize can reach it without
      // casting.
      super.setLayout(layout = new ToolbarLayout());

      arrow.setVerticalAlignment(SwingConstants.TOP);
      // super.add bypasses this class's add overrides, so the arrow gets no drag listener or label
      // handling.
      super.add(arrow);
      arrow.setMargin(new Insets(0, 0, 0, 0));

      // add drag size listeners
      addMouseMotionListener(motionListener);
      addMouseListener(mouseListener);

      // add rollover handler
      rolloverHandler.install(this);
      }

   /**
    * Creates toolbar with given name and sets {@link #titlesEnabled} property to <code>titlesEnabled</code>.
    * @param ID user-defined ID of the toolbar
    * @param name - textual name of toolbar
    * @param titlesEnabled - should titles on toolbar be visible?
    */
   public Toolbar(String ID, String name, boolean titlesEnabled)
      {
      this(ID, name);
      // This is set after the main constructor, so labels are not hidden until setShowLabels is
      // called.
      this.titlesEnabled = titlesEnabled;
      }

   /**
    * Add a drag listener to a component.
    */
   protected void addDragListener(Component comp)
      {
      if(dragComponents == null) dragComponents = new ArrayList();

      dragComponents.add(comp);
      comp.addMouseListener(mouseListener);
      }

   /**
    * Remove a drag listener from a component.
    */
   protected void removeDragListener(Component comp)
      {
      if(dragComponents != null)
         {
         dragComponents.remove(comp);
         comp.removeMouseListener(mouseListener);
         }
      }

   /**
    * Return the drag components for this toolbar.
    */
   ArrayList getDragComponents()
      {
      return dragComponents;
      }

   /**
    * Get the name of the toolbar.
    */
   public String getName()
      {
      return name;
      }

   /**
    * Get the ID set for this toolbar
    * @return user-defined ID or <code>null</code> if none was given
    */
   public String getID() {
   	return ID;
   	}
   
   /**
    * Set the name of the toolbar.
    */
   public void setName(String name)
      {
      // The stored name is the translated string, so getName returns the translation, not the key.
      name = TranslationManager.getInstance().getString(name);
      this.name = name;
      }

   /**
    * Get toolbar insets. The drag size is added to the left.
    */
   public Insets getInsets()
      {
      // The left inset reserves the drag strip, so laid-out components never cover it. It is 10
      // pixels normally and 3 when locked.
      return new Insets(1, getDragSize(), 1, 1);
      }

   /**
    * Get the drag region size.
    */
   private int getDragSize()
      {
      return isLocked()? 3: DRAGSIZE;
      }

   public void paintComponent(Graphics g)
      {
      super.paintComponent(g);

      Rectangle rect = getBounds();

      // Highlight on the top and left, shadow on the bottom and right, giving a raised edge.
      g.setColor(SystemColor.controlLtHighlight);
      g.drawLine(0, 0, rect.width, 0);
      g.drawLine(0, 1, 0, rect.height);

      g.setColor(SystemColor.controlShadow);
      g.drawLine(0, rect.height - 1, rect.width, rect.height - 1);
      g.drawLine(rect.width - 1, 0, rect.width - 1, rect.height - 2);
      }

   /**
    * Remember to listen to j.a.JLabel instances added to the toolbar.
    */
   public Component add(Component comp)
      {
      if(comp instanceof ICleanUp);

      if(comp instanceof JLabel) addDragListener(comp);

      if(comp instanceof IToolbarComponent && !showTitles)
         ((IToolbarComponent)comp).setShowLabel(false);

      return super.add(comp);
      }

   /**
    * Adds a toolbar button for the given action.
    */
   public Component add(AxxAction action)
      {
      if(action instanceof AxxToggleAction) {
      	ToggleToolbarButton ab = new ToggleToolbarButton(action);
         // Toggle actions get a CommandAction that starts disabled.
         CommandAction ca = new CommandAction(action);
         ca.setEnabled(false);
         ab.setCommandAction(ca);
         return add(ab);
      }
      return add(new ToolbarButton(action));
      }

   /**
    * Adds a toolbar button for the given action at the given index.
    */
   public Component add(AxxAction action, int index)
      {
      if(action instanceof AxxToggleAction) {
      	ToggleToolbarButton ab = new ToggleToolbarButton(action);
         CommandAction ca = new CommandAction(action);
         ca.setEnabled(false);
         ab.setCommandAction(ca);
         return add(ab, index);
      }
      return add(new ToolbarButton(action), index);
      }

   /**
    * Remember to listen to j.a.JLabel instances added to the toolbar.
    */
   public Component add(Component comp, int index)
      {
      // JLabels become drag handles. Toolbar components added while titles are hidden start
      // without labels.
      if(comp instanceof JLabel) addDragListener(comp);

      if(comp instanceof IToolbarComponent && !showTitles)
         ((IToolbarComponent)comp).setShowLabel(false);

      return super.add(comp, index);
      }

   /**
    * Convenience method to add a fixed size "padding" area in the layout.
    */
   public JPanel addPadding(int width)
      {
      JPanel comp = new JPanel();
      comp.setPreferredSize(new Dimension(width, 0));
      add(comp);
      return comp;
      }

   /**
    * Sets the fillWidth property for this toolbar. When <tt>true</tt>,
    * components on this toolbar fill the available width.
    *
    * @param fill <tt>true</tt> if components should fill available space
    */
   public void setFillWidth(boolean fill)
      {
      ToolbarLayout layout = this.layout;
      this.fill = fill;
      layout.setFillWidth(fill);
      }

   /**
    * Returns the fillWidth property for this toolbar.
    *
    * @return <tt>true</tt> if components should fill available space
    */
   public boolean isFillWidth()
      {
      return fill;
      }

   /**
    * Gets the visibility of the arrow that shows the overflow toolbar menu.
    */
   public boolean isArrowVisible()
      {
      return arrow.isVisible();
      }

   /**
    * Let the world know if we are in the process of moving/resizing.
    *
    * @return if a drag is in progress
    */
   public boolean isDragInProgress()
      {
      return (dragging);
      }

   /**
    * Override so that toolbar can be resized to be smaller than normal.
    * Make the arrow visible if the toolbar is too small.
    */
   public void setSize(int width, int height)
      {
      // The preferred size is read before resizing so the overflow test compares against the
      // unshrunk layout.
      Dimension prefSize = getPreferredSize();
      super.setSize(width, height);

      // If the toolbar is too small for its components (its preferred width less the arrow's
      // room), then make the arrow visible
      if(width < prefSize.width - ARROW_WIDTH && !fill)
         {
         Insets insets = getInsets();

         // The arrow is pinned to the right edge and is one pixel narrower than ARROW_WIDTH.
         // Example: width 200, height 30 and insets 1/10/1/1 give an arrow at x=186, y=1, size
         // 13x28.
         arrow.setLocation(width - ARROW_WIDTH, insets.top);
         arrow.setSize(ARROW_WIDTH - 1, height - insets.top - insets.bottom);

         arrow.setVisible(true);
         layout.setArrowVisible(true);
         }
         else
         {
         arrow.setVisible(false);
         layout.setArrowVisible(false);
         }
      }

   /**
    * Set same-width buttons for this toolbar. When <tt>true</tt>,
    * toolbar buttons will all have same width.
    *
    * @param enable <tt>true</tt> if toolbar buttons should be of same width
    */
   public void setSameWidth(boolean enable)
      {
      ((ToolbarLayout)getLayout()).setSameWidth(enable);
      }

   /**
    * Get the undocumented "sameWidth" toolbar button feature.
    *
    * @return <tt>true</tt> if same-width buttons is set
    */
   public boolean isSameWidth()
      {
      return ((ToolbarLayout)getLayout()).isSameWidth();
      }

   public AbstractButton findWithCmd(String id)
      {
      int numChildren = getComponentCount();
      for(int i = 0; i < numChildren; i++)
         {
         Component comp = getComponent(i);
         if(comp instanceof AbstractButton)
            {
            final AbstractButton b = (AbstractButton)comp;
            final Action a = b.getAction();

            if(a != null)
               {
               // This matches on the action's "ID" value. id must not be null, and the first
               // matching button wins.
               final String cmd = (String)a.getValue("ID");
               if(id.equals(cmd)) return b;
               }
            }
         }
      return null;
      }

   /**
    * Get number of components on the toolbar.
    *
    * @param includeSeparators 	count should include separators or not
    * @return                  	number of components on the toolbar
    */
   public int getCount(boolean includeSeparators)
      {
      // When separators are included, the arrow button is counted too.
      if(includeSeparators) return getComponentCount();
      int count = 0;
      int numChildren = getComponentCount();
      for(int i = 0; i < numChildren; i++)
         {
         Component comp = getComponent(i);
         // skip separators, spaces and arrow button
         if(!(comp instanceof AxxSeparator) && comp != arrow
            && !(comp instanceof AxxSpace)) count++;
         }
      return count;
      }

   public ButtonModel getVisibilityModel()
      {
      return buttonModel;
      }

   public void setShowLabels(boolean visible)
      {
      // The requested state is kept even when titles are disabled, so components added later still
      // follow it.
      showTitles = visible;
      // If titles are disabled, labels are always hidden, whatever was requested.
      if(!titlesEnabled) visible = false;

      Component[] children = getComponents();
      for(int i = 0; i < children.length; i++)
         {
         if(children[i] instanceof IToolbarComponent) ((IToolbarComponent)children[i]).setShowLabel(visible);

         validate();
         }
      }

   /**
    * Retrieve the toolbar constraints
    */
   public ToolbarConstraints getConstraints()
      {
      Container parent = getParent();
      if(parent instanceof ToolbarContainer)
         {
         // Inside a ToolbarContainer the container's constraints are authoritative and refresh the
         // cached copy. Elsewhere the last value passed to setConstraints is returned, which is
         // null if it was never called.
         return constraints = ((ToolbarContainer)parent).getToolbarConstraints(this);
         }
      return constraints;
      }

   /**
    * Set the toolbar constraints
    */
   public void setConstraints(ToolbarConstraints c)
      {
      Container parent = getParent();
      // The field is assigned before setLocked runs. Outside a container, setLocked therefore
      // writes into c through getConstraints().
      constraints = c;
      if(parent instanceof ToolbarContainer) ((ToolbarContainer)parent).setToolbarConstraints(this, c);
      setVisible(c.visible);
      setLocked(c.locked);
      }

   /**
    * Allow each toolbar to supply it's own list of popup menu items.
    * Default implementation returns null.
    *
    * @return
    *    An array of MenuItems
    */
   public Object[] getPopupItems()
      {
      return null;
      }

   /**
    * Remove multiple subsequent separators and separators at start and finish of toolbar
    */
   public void prettySeparators()
      {
      boolean first = true;
      boolean last = false;
      int i;
      int lastSep = 0;

      Component[] comp = getComponents();

      // Index 0 is skipped because the constructor adds the arrow button first. The loop works on
      // a snapshot array, so removing components does not shift the indices. Example: [arrow, sep,
      // btn, sep, sep, btn, sep] removes index 1 (leading), index 4 (repeated) and index 6
      // (trailing, after the loop).
      for(i = 1; i < comp.length; i++)
         {
         if(comp[i] instanceof AxxSeparator)
            {
            if(first)
               {
               remove(comp[i]);
               }
               else
               {
               if(last) remove(comp[i]);
               else { last = true; lastSep = i; }
               first = false;
               }
            }
            else
            {
            first = false;
            last = false;
            }
         }

      // After the loop this removes the first separator of a trailing run, which is the one
      // still left.
      if(last) remove(comp[lastSep]);
      }

   /**
    * Calls {@link ICleanUp#cleanUp()} of all components that implement that interface.
    */
   public void cleanUp()
      {
      int num = getComponentCount();
      for(int i = 0; i < num; i++)
         {
         Component comp = getComponent(i);
         if(comp instanceof ICleanUp) ((ICleanUp)comp).cleanUp();
         }
      }

   public void setLocked(boolean locked)
      {
      // This mutates the shared constraints object rather than a copy. Floatable is the inverse of
      // locked, and the layout is redone because the drag inset changes from 10 to 3.
      getConstraints().locked = locked;
      setFloatable(!locked);
      doLayout();
      }

   public boolean isLocked()
      {
      return getConstraints().locked;
      }

   /**
    * Gets the component that has the corresponding <code>Action</code>
    * @param action  <code>Action</code> for which component is requested.
    * @return  Component with requested <code>Action</code> or <code>null</code> if not found.
    */
   public Component getComponent(Action action)
      {
      Component[] comps = getComponents();
      // This starts at 1 to skip the arrow button, which the constructor adds first.
      for(int i = 1; i < comps.length; i++)
         {
         if(comps[i] instanceof AbstractButton && action == ((AbstractButton)comps[i]).getAction())
            return comps[i];
         }
      return null;
      }

   /**
    * Used to prevent listeners to be added by <code>BasicToolBarUI</code>
    * when updating the componentListener.
    */
   public void setUI(ToolBarUI ui)
      {
      // BasicToolBarUI registers its own mouse listeners while installing. The flag drops them so
      // that only this class's drag handling runs. Listeners added while the JToolBar constructor
      // runs are dropped as well, because the flag still holds its default false until the field
      // initialisers run.
      allowListenersToBeAdded = false;
      super.setUI(ui);
      allowListenersToBeAdded = true;
      }

   public synchronized void addMouseListener(MouseListener l)
      {
      if(allowListenersToBeAdded) super.addMouseListener(l);
      }

   public synchronized void addMouseMotionListener(MouseMotionListener l)
      {
      if(allowListenersToBeAdded) super.addMouseMotionListener(l);
      }

   public String toString()
      {
      ToolbarConstraints c = getConstraints();
      return "Toolbar[name:" + name + ", row:" + c.row + ", x:" + c.x + "]";
      }

   public void setActionVisible(AxxAction action, boolean visible)
      {
      Component comp = getComponent(action);
      if(comp != null) comp.setVisible(visible);
      }

   protected Component getArrowButton()
      {
      return arrow;
      }
   }
