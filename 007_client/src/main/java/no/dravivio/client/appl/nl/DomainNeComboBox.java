/*
 * Offers a combo box for choosing a domain or an NE, backed by a DomainNeComboBoxModel and drawn
 * by DomainNeRenderer. Every constructor ends in the four-argument one, which builds the model;
 * remoteModulesAccepted defaults to true. The box registers itself as the model's reselect
 * callback. Each callback restarts a one-shot Swing timer with a random delay, and when the timer
 * fires the current selection is set again. Several callbacks in quick succession therefore end in
 * a single reselection.
 */
package no.dravivio.client.appl.nl;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.Timer;

import no.dravivio.common.ICallback;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * Combobox for Domain/NE selection
 */
public class DomainNeComboBox extends JComboBox implements ICallback {
    private static final long serialVersionUID = 431789103870391979L;

    DomainNeComboBoxModel model;

    private String noSelectionText;

    private boolean noIconOnNoSelection;

    public DomainNeComboBox() {
        // Passes null equipment types, no no-selection text, and icons shown even when nothing is
        // selected.
        this(null, null, false);
    }

    /**
     * @param equipmentTypes
     */
    public DomainNeComboBox(String[] equipmentTypes) {
        this(equipmentTypes, null, false);
    }

    /**
     * @param noSelectionText
     */
    public DomainNeComboBox(String noSelectionText) {
        this(null, noSelectionText, false);
    }

    /**
     * @param equipmentTypes
     * @param noIconOnNoSelection
     * @param noSelectionText
     */
    public DomainNeComboBox(String[] equipmentTypes, String noSelectionText,
            boolean noIconOnNoSelection) {
        this(equipmentTypes, noSelectionText, noIconOnNoSelection, true);
    }

    /**
     * @param equipmentTypes
     * @param noIconOnNoSelection
     * @param noSelectionText
     * @param remoteModulesAccepted
     */
    public DomainNeComboBox(String[] equipmentTypes, String noSelectionText,
            boolean noIconOnNoSelection, boolean remoteModulesAccepted) {
        this.noIconOnNoSelection = noIconOnNoSelection;
        this.noSelectionText = noSelectionText;
        model = new DomainNeComboBoxModel(equipmentTypes, remoteModulesAccepted);
        init();
    }

    private void init() {
        setRenderer(new DomainNeRenderer(noSelectionText, noIconOnNoSelection));
        setModel(model);
        // Registering here lets the model's call() requests reach the timer below.
        model.setReselectListener(this);
        setPreferredSize(new Dimension(200, 20));
    }

    /**
     * Returns null when nothing is selected or the selection is not a DomainNeNode.
     */
    public MOIDList getSelectedNEList() {
        MOIDList result = null;
        Object item = getSelectedItem();
        if (item instanceof DomainNeNode) {
            DomainNeNode node = (DomainNeNode) item;
            result = model.getNEList(node);
        }
        return result;
    }

    /** Selects a given NE */
    public void setSelectedNe(MOID moid) {
        // An MOID that the model cannot find leaves the current selection unchanged.
        DomainNeNode node = model.findNe(moid);
        if (node != null) {
            setSelectedItem(node);
        }
    }

    public void call(Object data) {
        // Stopping first means a pending reselection is cancelled and the wait starts again.
        reselectTimer.stop();
        Random rnd = new Random();
        // nextInt(5000) gives 0 to 4999, so the delay is 2500 to 7499 ms. For example, a draw of
        // 1200 gives 3700 ms.
        reselectTimer.setDelay(2500 + rnd.nextInt(5000)); // Randomized one-shot reselection delay
        reselectTimer.setRepeats(false);
        reselectTimer.start();
    }

    /**
     * Field initializers run before the constructor body, so the timer exists before init()
     * registers this box with the model. Because it is a Swing timer, the reselection runs on the
     * event thread.
     */
    Timer reselectTimer = new Timer(5000, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            DomainNeComboBox.this.setSelectedItem(DomainNeComboBox.this.getSelectedItem());
        }
    });
}
