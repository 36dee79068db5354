/*
 * Turns a form node into a push button that runs the node's command when clicked. getFormComponent
 * reads the node's title, icon, tooltip, command and onClick properties into fields. On each click
 * the single action listener uses them in order: it runs the command through the form's
 * application context and model script, queues the onClick notification, and passes the button
 * text to every target FormUtil finds for the node. setEnabled lets the node's enabled property
 * force the button off.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.forms.ITargetable;
import no.dravivio.client.util.GUIUtil2;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

/**
 * Formullar button.
 */
public class Button extends JButton implements IFormElement {
    /**
     * Raw command from the node; its context references are resolved against the model at each
     * click, not when stored.
     */
    private String cmd;

    private AxxFormModel model;
    private String onClick;
    private AxxFormNode node;

    public Button() {
        super();
        this.addActionListener(actionListener);
    }

    /**
     * Detaches the built-in click handling, for callers that attach their own listener instead.
     */
    public void removeDefaultActionListener(){
    	this.removeActionListener(actionListener);
    }
    
    private ActionListener actionListener = new ActionListener() {
        public void actionPerformed( ActionEvent e) {
            // Works on a local copy so the stored cmd keeps its unresolved form for later clicks.
            String command = cmd;
            if (command != null && model != null)
                command = CommandManager.resolveContext(command, model);
			GUIUtil2.execute(
					FormUtil
							.getFormContainer(
									Button.this)
							.getApplicationContext(), model
							.getScript(), command);
			// Deferred with invokeLater so the notification fires after this click handler has
			// returned.
			if (onClick != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
					public void run(){
                        model.fireNotification(onClick);
                    }
                });
            }
            ITargetable[]t = FormUtil.getTargets(FormUtil.getFormContainer(Button.this), node);
            for (int i = 0; i < t.length; i++) {
                t[i].handleEvent(node, getText());
            }
        }
    };
    
    @Override
	public JComponent getFormComponent(Component container, final AxxFormModel model, AxxFormNode node, Object value) {
        String title = (String)node.getProperty("title");
        String icon = (String)node.getProperty("icon");
        String tip = (String)node.getProperty("tooltip");
        
        this.node = node;
        
        onClick = (String)node.getProperty("onClick");
        
        this.model = model;
        
        // Falls back to the text property when no title is given; either one is used as a
        // translation key.
        if (title == null) {
            title = (String)node.getProperty("text");
        }
        setText(TranslationManager.getInstance().getString(title));
        if (icon != null) {
            setIcon(ResourceService.getInstance().getImage(icon));
        } else {
            setIcon(null);
        }
        cmd = (String) node.getProperty("command");
        if (tip != null) {
            setToolTipText(TranslationManager.getInstance().getString(
                    CommandManager.resolveContext(tip, model)));
        }
        return this;
    }

    /* (non-Javadoc)
     * @see no.dravivio.client.gui.forms.IFormElement#getConstraints(no.dravivio.client.gui.forms.AxxFormNode)
     */
    @Override
	public Object getConstraints(AxxFormNode node) {
        java.awt.Rectangle r = FormUtil.getGrid(node);
        java.awt.geom.Point2D.Double w = FormUtil.getWeights(node, new java.awt.geom.Point2D.Double(0D,0D));
        int anchor = FormUtil.getAnchor(node, GridBagConstraints.WEST);
        int fill = FormUtil.getFill(node, GridBagConstraints.HORIZONTAL);
        return new GridBagConstraints(r.x, r.y ,r .width, r.height, w.x, w.y,
                anchor, fill, FormUtil.getInsets(node, null), 0,0);
    }

    /**
     * The node's enabled property can only turn the button off: the string false forces it
     * disabled, and any other value leaves the requested state.
     */
    @Override
	public void setEnabled(final boolean b) {
        boolean enable = b;
        String authorization = (String) node.getProperty("enabled");
        if (authorization != null) {
            if(authorization.equals(Boolean.FALSE.toString())){
                enable = false;
            }
        }
        super.setEnabled(enable);
    }

}
