/*
 * Shows a centred image label, loaded through ResourceService, that runs a viewer command action
 * when double-clicked with the left button.
 */
package no.dravivio.client.gui;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.common.GUIUtil;
import no.dravivio.common.resource.ResourceService;

public class EricssonLogo extends AxxLabel {
    private static final long serialVersionUID = 3796520621305678294L;
    private CommandAction openAction = new CommandAction("Open Acme home page", null, "Viewer.Run(views:single,onClose:hide)");

    public EricssonLogo() {
        setHorizontalAlignment(SwingConstants.CENTER);
        // The fixed 104 by 24 preferred size applies only when neither IS_XP nor IS_VISTA is set;
        // otherwise the default preferred size is kept.
        if (!GUIUtil.IS_XP && !GUIUtil.IS_VISTA) {
            setPreferredSize(new Dimension(104, 24));
        }
        ResourceService svc = ResourceService.getInstance();
        ImageIcon icon = svc.getImage("ericsson_black.png");
        setIcon(icon);
        // mouseListener is assigned by a field initializer, so it is set before this constructor
        // body runs, even though it is declared below.
        addMouseListener(mouseListener);
    }

    MouseListener mouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            // Fires when the left button is pressed for the second or a later click. The action is
            // passed a null event.
            if (((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0) && (e.getClickCount() >= 2)) {
                openAction.actionPerformed(null);
            }
        }
        
        @Override
        public void mouseReleased(MouseEvent e) {
        }
    };
}
