/*
 * Shows one check box per label of an AxxBitInteger's constraint and turns clicks into a new
 * AxxBitInteger. setBitInteger rebuilds the boxes through update only when a different object is
 * passed, ticking each box whose label value shares bits with the current value. A click reaches
 * actionPerformed, which lets refreshConstraints apply the constraint's exclusion and inclusion
 * rules to the other boxes, rebuilds the value from the ticked boxes and notifies listeners. Index
 * i of comps matches index i of the constraint's label and label value arrays.
 */
package no.dravivio.client.gui.table;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxBitInteger;
import no.dravivio.common.val.AxxBitIntegerConstraint;

public class AxxBitIntegerPanel extends JPanel implements ActionListener {
	
	private AxxBitInteger bi;
	/**
	 * While true, actionPerformed does not notify listeners.
	 */
	private boolean isAdjusting;
	private ArrayList comps = new ArrayList();
	
	public AxxBitIntegerPanel() {
		super(true);
	}
	
	public void setBitInteger(AxxBitInteger bi) {
        isAdjusting = true;
		// Identity check: passing the same object again keeps the existing boxes and their states.
		if( this.bi != bi ) {
			this.bi = bi;
			update();
		}
        isAdjusting = false;
	}
	
	private void update() {
		removeAll();
		comps.clear();
		// A null value leaves the panel empty.
		if( bi == null ) return;
		AxxBitIntegerConstraint cons = (AxxBitIntegerConstraint)bi.getConstraint();
		String[] labels = cons.getLabels();
		int[] lvals = cons.getLabelValues();
		setLayout(new GridBagLayout());
		JCheckBox cb = null;
		Dimension d = null;
		int mx = 0;
		Integer ival = (Integer)bi.getValue();
		for (int i = 0; i < labels.length; i++) {
			cb = new JCheckBox(labels[i],false);
			// The action command carries the label value as decimal text, read back by
			// actionPerformed.
			cb.setActionCommand(""+lvals[i]);
			// Bitwise test: with label value 4, a value of 5 gives 4 and ticks the box, while a
			// value of 2 gives 0 and leaves it clear.
			if( (lvals[i] & ival.intValue()) > 0 ) cb.setSelected(true);
			cb.addActionListener(this);
			comps.add(cb);
			cb.setOpaque(false);
			add(cb,new GridBagConstraints(0,i,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
			d = cb.getPreferredSize();
			if( d.width > mx ) mx = d.width;
		}
		// Rules run in a second pass, after every box exists, because they reach boxes at other
		// indices.
		for (int i = 0; i < labels.length; i++) {
			if( ((lvals[i] & ival.intValue() )) > 0 ) {
				refreshConstraints((lvals[i] & ival.intValue()));
			}
		}
		// Width is the widest box plus 10 and height the last box's height times the label count
		// plus 4; for example widest 80, height 20 and 3 labels give 90 by 64.
		setPreferredSize(new Dimension(mx+10,d.height*labels.length+4));
	}
	
	private boolean refreshing = false;
	
	/**
	 * Applies the exclusion and inclusion rules of the constraint for the given bit to the check boxes.
	 */
	private void refreshConstraints(int bitval) {
		// The flag keeps a nested call from starting while a pass is running.
		if( !refreshing ) {
			refreshing = true;
			AxxBitIntegerConstraint cons = (AxxBitIntegerConstraint)bi.getConstraint();
			JCheckBox cb = null;
			int[] lvals = cons.getLabelValues();
			for (int i = 0; i < lvals.length; i++) {
				if( lvals[i] != bitval ) {
						// A box excluded by the changed bit is cleared and its enabled state
						// flipped, along with the boxes of every bit its exclusion affects.
						if( cons.isExcludedBy(lvals[i],(bitval)) ) {
							int[] bits = cons.getExclusionAffectedBits(lvals[i],null);
							if( bits.length > 0 ) {
								for (int b = 0; b < bits.length; b++) {
									int idx = getLabelIndex(lvals, bits[b]);
									if( idx >= 0 && idx != i ) {
										cb = (JCheckBox)comps.get(idx); 
										cb.setSelected(false);
										cb.setEnabled(!cb.isEnabled());
									}
								}
							}
							Logger.getLogger().debug("Disabling "+lvals[i]);
							cb = (JCheckBox)comps.get(i); 
							cb.setSelected(false);
							cb.setEnabled(!cb.isEnabled());
						}
					// A box included by the changed bit takes the ticked state of that bit's own
					// box; when no label has that value the index is -1 and the box is cleared.
					if( cons.isIncludedBy(lvals[i],(bitval)) ) {
						Logger.getLogger().debug("Enabling "+lvals[i]);
						cb = (JCheckBox)comps.get(i);
                        int src = getLabelIndex(lvals, bitval);
                        cb.setSelected(src >= 0 && ((JCheckBox)comps.get(src)).isSelected());
					}
				}
			}
			refreshing = false;
		}
	}
	
	/**
	 * Returns the index of the label (and its check box) with the value, or -1 if none has it.
	 */
	private int getLabelIndex(int[] lvals, int bitVal) {
		for (int i = 0; i < lvals.length; i++) {
			if( lvals[i] == bitVal ) return i;
		}
		return -1;
	}

	/**
	 * Returns the position of a single-bit value, or 0 if it is not a power of two.
	 */
	private int getBitPos(int bitVal) {
		int bitPos = 0;
		for (int i = 0; i < 32; i++) {
			if( Math.pow(2,i) == bitVal ) {
				bitPos = i;
				break;
			}
		}
		return bitPos;
	}
	
	public AxxBitInteger getBitInteger() {
		return bi;
	}
	
	/**
	 * Sums the label values of the ticked boxes; with boxes for 1 and 4 ticked the result is 5.
	 */
	private int updateValueAfterRefresh() {
		int newValue = 0;
		JCheckBox cb;
		for (int i = 0; i < comps.size(); i++) {
			cb = (JCheckBox)comps.get(i);
			if( cb.isSelected() )
				newValue+=((AxxBitIntegerConstraint)bi.getConstraint()).getLabelValues()[i];
		}
		return newValue;
	}
	
	public void actionPerformed(ActionEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		int bit = Integer.parseInt(cb.getActionCommand());
		int oldval = ((Integer)bi.getValue()).intValue();
		if( cb.isSelected() ) oldval|=bit;
		else oldval&=(0xFFFF-bit);
		refreshConstraints(bit);
		// The value comes from the boxes after the rules ran, under the same constraint, and
		// replaces bi with a new object.
		bi = new AxxBitInteger(updateValueAfterRefresh(),(AxxBitIntegerConstraint)bi.getConstraint());
        if( !isAdjusting ) fireActionPerformed();
	}
    
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }
    
    /**
     * Every ActionListener in the component's listener list gets the same event, with id 0 and the
     * panel as source.
     */
    protected void fireActionPerformed() {
        ActionEvent e = new ActionEvent(this,0,"actionPerformed");
        EventListener[] listeners = listenerList.getListeners(ActionListener.class);
        for (int i = 0; i < listeners.length; i++) {
            ((ActionListener)listeners[i]).actionPerformed(e);
        }
    }
}
