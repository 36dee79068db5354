/*
 * Builds the "PM History" window: it registers PMApplicationContext.ACTIONS through the inherited
 * initUI, then places a single PMPanel in a border layout at 800 by 500 pixels.
 */
package no.dravivio.client.appl.pm;

import java.awt.BorderLayout;

import no.dravivio.client.gui.AxxContextList;
import no.dravivio.client.gui.template.CommonWindow;

public class PM extends CommonWindow {
    private static final String TITLE = "PM History";
    
    private AxxContextList contentList;

    @Override
    public void initUI() {
        initUI(PMApplicationContext.ACTIONS);
        setLayout(new BorderLayout());
        PMPanel p = new PMPanel();
        add(p, BorderLayout.CENTER);
        setSize(800, 500);
        setTitle(TITLE);
    }

}
