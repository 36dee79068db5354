/*
 * Paragraph-style hyperlink element that shows an icon, title and text from a form node and either
 * navigates or runs a script command when activated. The listener installed in the constructor
 * handles three events: activation with a URL resolves it and hands it to the window's address
 * handler; activation without a URL runs the node's "command" through the form container's
 * application context and then queues any onClick notification; hovering shows the resolved
 * command in the status bar. getFormComponent must run before the link is used, since it sets the
 * model, node and command that the listener and setEnabled read.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import no.dravivio.client.gui.AxxParagraphHyperlink;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.util.GUIUtil2;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

public class ParagraphLink extends AxxParagraphHyperlink implements IFormElement {

    /**
     * Notification name fired on the model after a command runs, when it is non-null.
     */
    protected String onClick;

    protected String command;

    protected AxxFormModel model;

    private AxxFormNode node;

    /**
     * Fallback icons used when the node gives none: the table icon for table constraints, the
     * complex icon otherwise.
     */
    private final String tableIcon = "32x32/TableLink.png";
    private final String complexIcon = "32x32/ComplexLink.png";

    public ParagraphLink() {
        setTitleAntialiased(false);
        setTitleFont(DesktopWindow.getFont().deriveFont(Font.BOLD));

        this.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                HyperlinkEvent.EventType type = e.getEventType();
                // The command is read at event time, so it reflects the latest getFormComponent
                // call.
                String cmd = command;

                if (type == HyperlinkEvent.EventType.ACTIVATED) {
                    URL url = e.getURL();
                    if (url != null) {
                        String tmp = CommandManager.resolveContext(url.toString(), model);
                        DesktopWindow app = DesktopWindow.getDesktopWindow(ParagraphLink.this);
                        app.getAddressable().handleAddress(new Address(tmp));
                    } else {
                        // The command is resolved only when both it and the model exist; otherwise
                        // it is passed on unchanged.
                        if (cmd != null && model != null) {
                            cmd = CommandManager.resolveContext(cmd, model);
                        }

                        GUIUtil2.execute(FormUtil.getFormContainer(ParagraphLink.this).getApplicationContext(), model.getScript(), cmd);

                        if (onClick != null) {
                            // The notification is queued on the Swing event thread, so it runs
                            // after the current hyperlink handling returns.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    model.fireNotification(onClick);
                                }
                            });
                        }
                    }
                } else if (type == HyperlinkEvent.EventType.ENTERED) {
                    // Hovering shows the resolved command, not the link's URL.
                    String tmp = CommandManager.resolveContext(cmd, model);
                    DesktopWindow app = DesktopWindow.getDesktopWindow(ParagraphLink.this);
                    app.setStatusText(tmp);
                } else if (type == HyperlinkEvent.EventType.EXITED) {
                    DesktopWindow app = DesktopWindow.getDesktopWindow(ParagraphLink.this);
                    app.setStatusText(TranslationManager.getInstance().getString("$READY"));
                }
            }
        });
    }

    public Object getConstraints(AxxFormNode node) {
        Rectangle r = FormUtil.getGrid(node);
        Point2D.Double w = FormUtil.getWeights(node, new Point2D.Double(1, 0));
        // The NORTHWEST default keeps the link at the top left when its grid cell is taller than
        // the link.
        int anchor = FormUtil.getAnchor(node, GridBagConstraints.NORTHWEST);
        int fill = FormUtil.getFill(node, GridBagConstraints.HORIZONTAL);

        return new GridBagConstraints(r
                .x,
                r.y,
                r.width,
                r.height,
                w.x,
                w.y,
                anchor,
                fill,
                FormUtil.getInsets(node, null),
                0,
                0);
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        String icon = (String) node.getProperty("icon");
        String title = (String) node.getProperty("title");
        String text = (String) node.getProperty("text");
        String enabled = (String) node.getProperty("enabled");


        // A missing or empty icon property falls back to a built-in icon chosen by the node's
        // property constraint.
        if (icon == null || icon.equals("")) {
            boolean isTable = false;
            if (node.getPropertyConstraint() != null) isTable = node.getPropertyConstraint().isTable();
            if (isTable) {
                icon = tableIcon;
            } else icon = complexIcon;
        }

        this.node = node;
        this.model = model;

        command = (String) node.getProperty("command");

        // A missing title falls back to the constraint's user label before translation.
        if (title == null && node.getPropertyConstraint() != null) {
            title = node.getPropertyConstraint().getUserLabel();
        }

        if (icon != null) {
            setIcon(ResourceService.getInstance().getImage(icon));
        }

        setTitle(TranslationManager.getInstance().getString(title));
        // A String value passed in overrides the node's "text" property.
        if (value instanceof String) {
            setText(TranslationManager.getInstance().getString((String) value));
        } else
            setText(TranslationManager.getInstance().getString(text));

        // Only the exact string "false" disables the link; any other value leaves the enabled
        // state unchanged.
        if (Boolean.toString(false).equals(enabled)) setEnabled(false);
        return this;
    }

    /**
     * @see no.dravivio.client.gui.AxxParagraphHyperlink#explore()
     */
    protected void explore() {
        // Fires ACTIVATED with a null URL, so the listener takes the command branch.
        fireHyperlinkUpdate(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null));
    }

    /**
     * @see no.dravivio.client.gui.AxxParagraphHyperlink#exploreInNewWindow()
     */
    protected void exploreInNewWindow() {
        // Without a command there is nothing to open, so the call does nothing.
        if (command == null) return;
        // Single quotes are escaped with a backslash so the command fits inside the quoted address
        // argument; for example a'b becomes a\'b.
        String tmp = command.replaceAll("'", "\\\\'");
        String cmd = "Browser.Run(address:'" + tmp + "',onClose:dispose)";
        cmd = CommandManager.resolveContext(cmd, model);
        CommandManager.getInstance().execute(cmd, model);
    }


    /**
     * @see no.dravivio.client.gui.AxxParagraphHyperlink#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {

        // An "enabled" property of "false" forces the link disabled whatever the argument; the
        // node must already be set by getFormComponent.
        String authorization = (String) node.getProperty("enabled");

        if (authorization != null && (authorization.equals(Boolean.FALSE.toString()))) {
            enabled = false;
        }
        super.setEnabled(enabled);
    }
}
