/*
 * Displays one attribute of a form node as a label in the parent form's column 0 plus a renderer
 * or editor component inside this panel in column 1. create picks the label text and style from
 * the node and its PropertyConstraint, then picks an editor for editable attributes or a renderer
 * otherwise, both from static type mappings. getFormComponent builds once, then pushes each new
 * value into the renderer. Editor changes reach the node on focus loss or on an action event: the
 * value is stored, the node is marked edited and FormUtil.invokeTargets is called. Releasing the
 * mouse on a label with Ctrl held opens a shared menu that copies the attribute id.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;

import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormEditor;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.forms.IFormRenderer;
import no.dravivio.client.gui.table.AxxTableRendererEditor;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.util.RendererEditorUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxValue;

public class Attribute extends JPanel implements IFormElement, IFormEditor, ICleanUp {
   /**
    * Type-name mappings loaded once for the class; each Item carries the class to instantiate
    * (cls) and its configuration (env).
    */
   private static Map renderers = RendererEditorUtil.getMapping("renderers", IFormRenderer.class, false),
                      editors = RendererEditorUtil.getMapping("editors", IFormEditor.class, false);
   private AttributeLabel label;
   /**
    * The renderer or editor object; it may be comp itself or the factory that produced comp.
    */
   protected IFormRenderer renderer;
   private JComponent comp;
   protected boolean initialized;
   /**
    * One popup menu shared by every Attribute, created on first use.
    */
   private static AxxPopupMenu menu;
   /**
    * Set only in createEditorFor; the focus and action listeners read it.
    */
   private AxxFormNode node;

   /**
    * Carries its node so the shared static mouse listener can tell which attribute was clicked.
    */
   private class AttributeLabel extends JLabel{
       private AxxFormNode node;

       public AttributeLabel( String name, AxxFormNode node ){
           super( name );
           this.node = node;
       }

       private AxxFormNode getNode(){
           return node;
       }
   }



   public Attribute(){
      super(new BorderLayout());

      setOpaque(false);
   }

   /**
    * Any Throwable while building falls back to an UnknownElement, so the rest of the form still
    * builds; the label may or may not have been added by then.
    */
   protected JComponent create(Container parent, AxxFormModel model, AxxFormNode node) {
      try {
         String id = (String)node.getProperty( "id" );
         PropertyConstraint pc = node.getPropertyConstraint();
         
         label = new AttributeLabel(id, node);
         GridBagConstraints c = new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, FormUtil.getAnchor(node, GridBagConstraints.EAST), 0, new Insets(0, 0, 5, 10), 0, 0);
         
         // Label text order: translated title, else the constraint's user label, else the part of
         // id after the last dot (id "ne.sysName" shows "sysName"), else the full id.
         int dot = id.lastIndexOf('.');
         String userLabel = (String)node.getProperty("title");
         String icon = (String)node.getProperty("icon");
         
         int y = FormUtil.getInt((String)node.getProperty("y"), -2);
         if(y != -2)
            c.gridy = y;
         
         parent.add(label, c);

         label.addMouseListener(mouseListener);

         if(userLabel != null)
            label.setText(TranslationManager.getInstance().getString(userLabel));            
         if(icon != null)
            label.setIcon(ResourceService.getInstance().getImage(icon));            
         
         if(pc != null) {
            Font f = label.getFont();
            
            // Style bit 1 is Font.BOLD: editable attributes get bold labels, and read-only ones
            // have bold cleared by XOR only if it is set.
            if(pc.isEditable())
               label.setFont(f.deriveFont((f.getStyle() | 1)));
            else if((f.getStyle() & 1) > 0)
               label.setFont(f.deriveFont((f.getStyle() ^ 1)));
            
            if(userLabel == null) {
               userLabel = pc.getUserLabel();
               if(userLabel != null)
                  label.setText(userLabel);
            }
            if(userLabel == null && dot != -1)
               label.setText(id.substring(dot + 1));
            
            if(pc.isEditable())
               comp = createEditorFor(model, node, pc);
            else
               comp = createRendererFor(model, node, pc);
         }
         else {
            // Without a constraint an empty StringRenderer is shown.
            comp = new StringRenderer("");
            renderer = (IFormRenderer)comp;
         }
      }
      catch(Throwable t) {
         comp = new UnknownElement();
         renderer = (IFormRenderer)comp;
      }

      String tip = (String)node.getProperty("tooltip");
      // The tooltip is resolved against the model through CommandManager before use.
      if(tip != null)
         comp.setToolTipText(CommandManager.resolveContext(tip, model));

      add(comp, BorderLayout.CENTER);
      return this;
   }

   public Object getConstraints(AxxFormNode node) {
      int y = FormUtil.getInt((String)node.getProperty("y"), -2);
      // Column 1 with weightx 1.0 and horizontal fill, so the value stretches beside the label.
      return new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0);
   }

   /**
    * With a mapped item the component comes from the new renderer's getFormComponent; with no item
    * a StringRenderer is itself the component.
    */
   protected JComponent createRendererFor(AxxFormModel model, AxxFormNode node, PropertyConstraint pc) throws Exception {
      RendererEditorUtil.Item item = (RendererEditorUtil.Item)renderers.get(pc.getType());
      if(item != null) {
         renderer = (IFormRenderer)item.cls.newInstance();
      }
      else
         renderer = new StringRenderer();
      if(renderer instanceof AxxTableRendererEditor) {
         ((AxxTableRendererEditor)renderer).setRendererConstraints(pc);
         ((AxxTableRendererEditor)renderer).setConfig(item.env);
      }
      else if(renderer instanceof StringRenderer)
         ((StringRenderer)renderer).setRendererConstraints(pc);

      if(item != null)
         return renderer.getFormComponent(this, model, node, null);
      else
         return (JComponent)renderer;
   }
   
   /**
    * Fallback order: editors mapping, then a Hyperlink for complex or table types showing the
    * simple class name ("a.b.Foo" shows "Foo"), then the renderers mapping, then a StringRenderer.
    */
   protected JComponent createEditorFor(AxxFormModel model, AxxFormNode node, PropertyConstraint pc) throws Exception {
      RendererEditorUtil.Item item = (RendererEditorUtil.Item)editors.get(pc.getType());
      this.node = node;

      if(item == null) {
         if(pc.isComplex() || pc.isTable()) {
            Hyperlink hyperlink = new Hyperlink();
            String className = pc.getType();
            hyperlink.setText(className.substring(className.lastIndexOf('.') + 1));
            hyperlink.setIcon(pc.isTable() ? ResourceService.getInstance().getImage("sw/TableLink.gif") : ResourceService.getInstance().getImage("sw/ComplexLink.gif"));
            renderer = hyperlink;
            return hyperlink;
         }

         item = (RendererEditorUtil.Item)renderers.get(pc.getType());

         if(item == null) {
            StringRenderer r = new StringRenderer();
            renderer = r;
            return r;
         }
      }
         
      renderer = (IFormRenderer)item.cls.newInstance();
      
      if(renderer instanceof AxxTableRendererEditor) {
         ((AxxTableRendererEditor)renderer).setEditorConstraints(pc);
         ((AxxTableRendererEditor)renderer).setConfig(item.env);
      }

      // Only IFormEditor results are wired to actionListener and focusListener, which is what lets
      // their edits reach the node.
      if(renderer instanceof IFormEditor) {
         JComponent c = renderer.getFormComponent(this, model, node, null);
         ((IFormEditor)renderer).addActionListener(actionListener);
         c.addFocusListener(focusListener);
         return c;
      }

      return (JComponent)renderer;
   }

   public JComponent getFormComponent(Component parent, AxxFormModel model, AxxFormNode node, Object value) {
      if(!initialized) {
         create((Container)parent, model, node);
         initialized = true;
      }

      // An editor is refreshed only when value is non-null and differs from what it holds, so a
      // repeat of the same value does not reset it; a changed AxxValue constraint also triggers a
      // refresh even when the values are equal.
      if(renderer instanceof IFormEditor) {
         Object oldValue = ((IFormEditor)renderer).getCellEditorValue();
         if(oldValue != value && value != null && !value.equals(oldValue))
            renderer.getFormComponent(parent, model, node, value);
         
         if(value instanceof AxxValue && oldValue instanceof AxxValue) {
            if(((AxxValue)value).getConstraint() != null && !((AxxValue)value).getConstraint().equals((((AxxValue)oldValue).getConstraint()))) {
               renderer.getFormComponent(parent, model, node, value);
            }
         }
      }
      else
         renderer.getFormComponent(parent, model, node, value);

      // Edited nodes are drawn in the edit colour, others in the text field foreground.
      setForeground(node.isEdited() ? GUIConstants.EDIT_COLOR : UIManager.getColor("TextField.foreground"));

      return this;
   }

   /**
    * Commits on focus loss; a null editor value or one equal to the node's value changes nothing.
    */
   private FocusListener focusListener = new FocusAdapter() {    
      public void focusLost( FocusEvent e ) {
         Object value = ((IFormEditor)renderer).getCellEditorValue();
         Object oldValue = node.getValue();

         if(oldValue != value && value != null && !value.equals(oldValue)) {
            node.setValue(value);
            node.setEdited(true);
            FormUtil.invokeTargets(FormUtil.getFormContainer(Attribute.this), node, value);
         }
      }
   };

    /**
     * Same commit rule as focusListener, run when the editor fires an action.
     */
    private ActionListener actionListener = new ActionListener() {
       public void actionPerformed(ActionEvent e) {
          Object value = ((IFormEditor)renderer).getCellEditorValue();
          Object oldValue = node.getValue();
          
          if(oldValue != value && value != null && !value.equals(oldValue)) {
             node.setValue(value);
             node.setEdited(true);
             FormUtil.invokeTargets(FormUtil.getFormContainer(Attribute.this), node, value);
          }
       }
    };

    /**
     * Listeners passed in are dropped; edits are forwarded only through FormUtil.invokeTargets.
     */
    public void addActionListener(ActionListener l) {
    }

    public void removeActionListener(ActionListener l) {
    }

   public Object getCellEditorValue() {
      return renderer instanceof IFormEditor ? ((IFormEditor)renderer).getCellEditorValue() : null;
   }

 
    /**
     * The label sits in the parent container, not in this panel, so visibility, enabled state and
     * colour are passed on to it explicitly.
     */
    public void setVisible(boolean visible){
        super.setVisible( visible );
        if ( label != null ){
            label.setVisible( visible );
        }
    }


    public void setEnabled(boolean enabled){
        super.setEnabled( enabled );
        if ( label != null ){
            label.setEnabled( enabled );
        }
        comp.setEnabled( enabled );
    }


    /**
     * The null checks cover calls made before create has built label and comp.
     */
    public void setForeground( Color fg ){
        super.setForeground( fg );

        if ( comp != null ){
            comp.setForeground( fg );
        }

        if( label != null ){
            label.setForeground( fg );
        }
    }


    public void requestFocus(){
        if( comp != null ){
            comp.requestFocus();
        }
    }


   public void cleanUp() {
      if(renderer instanceof ICleanUp) {
	      ((ICleanUp)renderer).cleanUp();
      }
   }

   public JComponent getComponent(){
       return comp;
   }

   /**
    * One listener serves all labels; it keeps the node of the latest release so the shared copy
    * item copies that label's id to the system clipboard.
    */
   private static MouseListener mouseListener = new MouseAdapter(){
      private AxxFormNode node;

      public void mouseReleased( MouseEvent e ) {
          node = ( (AttributeLabel) e.getSource() ).getNode();

          if( e.isControlDown() ) {
              if( menu == null ) {
                  menu = new AxxPopupMenu( false );
                  JMenuItem item = new JMenuItem( TranslationManager.getInstance().getString( "$COPY" ) );
                  item.addActionListener( new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            StringSelection stringSelection = new StringSelection( (String)node.getProperty( "id" ) );
                            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                            clipboard.setContents(stringSelection, stringSelection);
                        }
                    } );
                  menu.add( item );
              }
              if(menu != null && (e.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)) != 0)
                  menu.show( (Component) e.getSource(), e.getX(), e.getY() );                  
          }
      }
   };
}
