/*
 * Keeps a browser-style history of HistoryEvent objects as one current event plus back and forward
 * lists, each ordered nearest first at index 0. Every move first asks the current event's receiver
 * through currentWillChange, and a false answer leaves all three unchanged.
 */
package no.dravivio.common;

import java.util.ArrayList;

/**
 * Simple browser history mechanism.
 */
public class History {
	/**
	 * Index 0 holds the event visited just before current, so back pops from the front.
	 */
	private ArrayList backList = new ArrayList();
	private ArrayList forwardList = new ArrayList();
	private HistoryEvent current = null;
	/**
	 * False only while fastBackwards or fastForward run, so their steps do not call back or
	 * forward on receivers.
	 */
	private boolean notify = true;	
	
	public History() {
	}

	/**
	 * A new event drops the forward list, as in a browser; if the receiver refuses, the old
	 * current is returned instead of e.
	 */
	public Object add(HistoryEvent e) {
		boolean cont = true;
		if (current != null) {
			cont = current.getReceiver().currentWillChange(current);
		}
		if (cont) {
			forwardList.clear();
			if (current != null) {
				backList.add(0, current);
			}
			current = e;
		}
		return current;
	}

	public void setCurrent(HistoryEvent e) {
		// With no current event this does nothing, so it cannot start an empty history.
		if (current != null && current.getReceiver().currentWillChange(current)) {
			current = e;
		}
	}

	public HistoryEvent back() {
		if (!backList.isEmpty() && current.getReceiver().currentWillChange(current)) {
			forwardList.add(0, current);
			current = (HistoryEvent)backList.remove(0);
			if (notify) {
				current.getReceiver().back(current);
			}
		}
		return current;
	}

	public HistoryEvent forward() {
		
		if (!forwardList.isEmpty() && current.getReceiver().currentWillChange(current)) {
			backList.add(0, current);
			current = (HistoryEvent)forwardList.remove(0);
			if (notify) {
				current.getReceiver().forward(current);
			}
		}
		return current;
	}
	
	public void fastBackwards(int items) {
		notify = false;
		// Each step still asks currentWillChange; a refused step leaves the position where it was
		// and the loop keeps trying.
		for (int i=0; i<items; i++) {
			back();
		}
		notify = true;
	}

	public void fastForward(int items) {
		notify = false;
		for (int i=0; i<items; i++) {
			forward();
		}
		notify = true;
	}
	
	public HistoryEvent getCurrent() {
		return current;
	}

	public HistoryEvent [] getBackArray(int maxNum) {
		maxNum = Math.min(backList.size(), maxNum);
		HistoryEvent [] array = new HistoryEvent[maxNum];
		for (int i=0; i<maxNum; i++) {
			array[i] = (HistoryEvent)backList.get(i);
		}
		return array;
	}
	
	
	public HistoryEvent [] getBackArray() {
		return getBackArray(backList.size());
	}

	public HistoryEvent [] getForwardArray(int maxNum) {
		maxNum = Math.min(forwardList.size(), maxNum);
		HistoryEvent [] array = new HistoryEvent[maxNum];
		for (int i=0; i<maxNum; i++) {
			array[i] = (HistoryEvent)forwardList.get(i);
		}
		return array;
	}
	
	public HistoryEvent [] getForwardArray() {
		return getForwardArray(forwardList.size());
	}

	public HistoryEvent [] getAll() {
		if (current != null) {
			// Example: back [B,A], current C, forward [D,E] gives [A,B,C,D,E], oldest first.
			HistoryEvent [] array = new HistoryEvent[backList.size() + 1 + forwardList.size()];
			int j =0;
			int i = backList.size()-1;
			for (; i>=0; i--) {
				array[j++] = (HistoryEvent)backList.get(i);
			}
			array[j++] = current;
			i = 0;
			int size = forwardList.size();
			for (; i<size; i++) {
				array[j++] = (HistoryEvent)forwardList.get(i);
			}
			
			return array;
		}
		return null;
	}
	
	public void clear() {
		backList.clear();
		forwardList.clear();
		current = null;
	}
	
	public boolean isBackEmpty() {
		return backList.isEmpty();
	}
	
	public boolean isForwardEmpty() {
		return forwardList.isEmpty();
	}
	
	public boolean isEmpty() {
		boolean pEmpty = isBackEmpty();
		boolean nEmpty = isForwardEmpty();
		return pEmpty && current == null && nEmpty;
	}
}
