/*
 * Shows a form node as a word-wrapping link that either navigates or runs a command.
 * getFormComponent picks the text, icon and command from the node, or derives them from a MOID or
 * AttRef value, and stores the model, value and onClick for later. The listener set up in the
 * constructor then reacts to link events: activation follows a URL or runs the stored command,
 * entering shows the resolved command in the status bar, and leaving restores the ready text.
 * explore and exploreInNewWindow reuse the same command.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.GridBagConstraints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.gui.text.AxxWordwrapHyperlink;
import no.dravivio.client.util.GUIUtil2;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

public class Hyperlink extends AxxWordwrapHyperlink implements IFormElement {
	
    private String id;
    private String onClick;
    private AxxFormModel model;
    private GUIMOIDRenderer moidRenderer;
    /**
     * Kept so setEnabled can hold a link disabled while its AttRef points to no object.
     */
    private Object value;

    public Hyperlink() {
        this(null, SwingConstants.LEFT);
    }
    
    public Hyperlink(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        addHyperlinkListener(new HyperlinkListener() {
            @Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
                HyperlinkEvent.EventType type = e.getEventType();
                
                // The stored command is read on each event, so a later setCommand takes effect
                // without registering the listener again.
                String command = getCommand();
                if (type == HyperlinkEvent.EventType.ACTIVATED) {
                    final java.net.URL url = e.getURL();
                    // An event that carries a URL goes to the window's address handler; one
                    // without a URL, as explore sends, runs the stored command.
                    if (url != null) {
                        String tmp = CommandManager.resolveContext(url.toString(), model);
                        DesktopWindow app = DesktopWindow.getDesktopWindow(Hyperlink.this);
                        app.getAddressable().handleAddress(new Address(tmp));
                    }else {
					if (command != null && model != null)
						command = CommandManager.resolveContext(command,
								model);
						// Without a model the command runs with no script.
						GUIUtil2.execute(FormUtil.getFormContainer(
								Hyperlink.this).getApplicationContext(),
								model != null ? model.getScript() : null,
								command);
						if (onClick != null) {
							// Queued on the event thread so the notification fires after this
							// listener has returned.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									model.fireNotification(onClick);
								}
							});
						}
                    }
                } else if (type == HyperlinkEvent.EventType.ENTERED) {
                    // The status bar shows the command with its context resolved, not the raw
                    // text.
                    String tmp = CommandManager.resolveContext(command, model);
                    DesktopWindow app = DesktopWindow.getDesktopWindow(Hyperlink.this);
                    app.setStatusText(tmp);
                } else if (type == HyperlinkEvent.EventType.EXITED) {
                    DesktopWindow app = DesktopWindow.getDesktopWindow(Hyperlink.this);
                    app.setStatusText(TranslationManager.getInstance().getString("$READY"));
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see no.dravivio.client.gui.forms.IFormElement#getConstraints(no.dravivio.client.gui.forms.AxxFormNode)
     */
    @Override
	public Object getConstraints(AxxFormNode node) {
        java.awt.Rectangle r = FormUtil.getGrid(node);
        java.awt.geom.Point2D.Double w = FormUtil.getWeights(node, new java.awt.geom.Point2D.Double(1D,0D));
        int anchor = FormUtil.getAnchor(node, GridBagConstraints.WEST);
        int fill = FormUtil.getFill(node, GridBagConstraints.HORIZONTAL);
        return new GridBagConstraints(r.x, r.y ,r .width, r.height, w.x, w.y,
                anchor, fill, FormUtil.getInsets(node, null), 0,0);
    }
    
    @Override
	public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        String text = (String)node.getProperty("text");
        String icon = (String)node.getProperty("icon");
        String tip = (String)node.getProperty("tooltip");
        String cmd = (String)node.getProperty("command");
        Icon realIcon = null;
        this.model = model;
        this.value = value;

        onClick = (String)node.getProperty("onClick");
        id = (String)node.getProperty("id");
        if (value instanceof MOID) {
            MOID moid = (MOID)value;
            // Created on first need and reused by later calls.
            if (moidRenderer == null) {
            	moidRenderer = new GUIMOIDRenderer();
            }
            moidRenderer.setMOID(moid);
            if (icon == null)
                realIcon = moidRenderer.getIcon();
            if (text == null)
                text = moidRenderer.getText();
            cmd = "object://" + moid + "?provider=MANAGER,groupBy=MOC,title=" + text;
            
        } else if (value instanceof AttRef) {
            MOID moid = ((AttRef) value).getMoid();
            // A missing or NULL object disables the link and leaves the node's own command in
            // place.
            if (moid == null || moid == MOID.NULL) {
                // NULL MOID
                setEnabled(false);
            } else {
                setEnabled(true);
                if (!(value instanceof TableRef)) {
                    String classname = moid.getClassname();
                    if (text == null) {
                        // The default text is the simple class name: a classname a.b.Cell gives
                        // Cell.
                        text = classname.substring(classname.lastIndexOf('.') + 1);
                    }
                    if (icon == null)
                        icon = "sw/ComplexLink.gif";
                }
                cmd = "object://" + moid + "?provider=MANAGER,groupBy=MOC,title=" + text;
            }
            if (text == null) {
                text = id;
            }
            // Applies only when no icon was chosen above, so table references and empty references
            // get the table link icon.
            if (icon == null)
                icon = "sw/TableLink.gif";
        }
        setCommand(cmd);
        // An empty text, not only a missing one, falls back to the node id.
        if (text == null || text.length() == 0)
            text = id;
        setText(TranslationManager.getInstance().getString(text));
        // A named icon wins over the renderer's icon; with neither, the link keeps whatever icon
        // it already had.
        if (icon != null) {
            setIcon(ResourceService.getInstance().getImage(icon));
        } else {
            // use the icon that is present in the moidRenderer
            if (realIcon != null)
                setIcon(realIcon);
        }
        if (tip != null){
            setToolTipText(TranslationManager.getInstance().getString(CommandManager.resolveContext(tip, model)));
		}
        return this;
    }

    @Override
	protected void addStyles() {
        super.addStyles();
        setUnderlineAlwaysOn(true);
    }
    
    public void setModel(AxxFormModel model){
        this.model = model;
    }

	public void setCenterTetxt(String text) {
		super.setText("<html><body align=\"center\">" + text + "</body>"
				+ "</html>");
	}

    /**
     * Sends an activation with no URL, so the listener takes the command branch.
     */
    @Override
	protected void explore() {
        fireHyperlinkUpdate(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null));
    }

    @Override
	protected void exploreInNewWindow() {
        if (getCommand() == null) return;
        // Escapes single quotes so the command fits inside the quoted address argument: a'b
        // becomes a\'b.
        String tmp = getCommand().replaceAll("'", "\\\\'");
        String cmd = "Browser.Run(address:'" + tmp + "',onClose:dispose)";
        cmd = CommandManager.resolveContext(cmd, model);
        CommandManager.getInstance().execute(cmd, model);
    }
    
    /* (non-Javadoc)
     * @see java.awt.Component#setEnabled(boolean)
     */
    @Override
	public void setEnabled(boolean enabled) {
        // An AttRef value with no object keeps the link disabled whatever the caller asks for.
        if (value instanceof AttRef) {
            AttRef ref = (AttRef) value;
            MOID moid = ref.getMoid();
            if (moid == null || moid == MOID.NULL) {
                enabled = false;
            }            
        }
        super.setEnabled(enabled);
    }
}
