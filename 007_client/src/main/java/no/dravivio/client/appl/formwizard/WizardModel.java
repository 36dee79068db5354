/*
 * An ordered list of wizard steps with one current step, telling registered listeners when steps
 * are added or removed and when the current step changes. add appends a step and makes the first
 * one current. remove chooses a neighbouring step when the current one goes, and next and previous
 * move by index. setCurrent fires currentChanged unless asked not to. cleanUp forwards to each
 * step that implements ICleanUp and keeps the list and listeners as they are.
 */
package no.dravivio.client.appl.formwizard;

import java.util.ArrayList;

import javax.swing.event.EventListenerList;

import no.dravivio.common.ICleanUp;

public class WizardModel implements ICleanUp {
    protected ArrayList steps = new ArrayList();
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * Null when no step exists. setCurrent accepts any object, so current may be absent from
     * steps, and indexOf then gives -1.
     */
    protected Object current;

    public void add(Object step) {
        steps.add(step);
        // stepAdded is fired before the first step becomes current, so listeners see stepAdded and
        // then currentChanged.
        fireStepAdded(step);
        if (current == null) {
            setCurrent(step);
        }
    }

    public void remove(Object step) {
        // The index is taken before removal, so afterwards it points at the step that followed.
        // [A,B,C] with current B, remove B gives [A,C] and current C. With current C, removing C
        // gives current B. If no step remains, current becomes null.
        int index = indexOf(current);

        // ArrayList removes the first equal element. stepRemoved is fired even if the step was not
        // in the list.
        steps.remove(step);
        fireStepRemoved(step);

        // Identity comparison, while indexOf and remove use equals.
        if (step == current) {
            if (steps.size() > 0) {
                setCurrent(steps.get(Math.min(index, steps.size() - 1)));
            }
            else {
                setCurrent(null);
            }
        }
    }

    public void setCurrent(Object step) {
        setCurrent(step, true);
    }

    /**
     * Passing false changes the current step without notifying listeners.
     */
    public void setCurrent(Object step, boolean fireEvent) {
        current = step;
        if (fireEvent) {
            fireCurrentChanged();
        }
    }

    public Object get(int index) {
        return steps.get(index);
    }

    public int indexOf(Object step) {
        return steps.indexOf(step);
    }

    /**
     * Returns current whether or not it moved, so at the last step the same step comes back.
     */
    public Object next() {
        if (hasNext())
            setCurrent(get(indexOf(current) + 1));

        return current;
    }

    public Object previous() {
        if (hasPrevious()) {
            setCurrent(get(indexOf(current) - 1));
        }
        return current;
    }

    public boolean hasNext() {
        int num = size();
        // If current is not in the list, indexOf is -1. hasNext is then true for any non-empty
        // list and next moves to index 0, while hasPrevious is false.
        return (num > 0) && (indexOf(current) < num - 1);
    }

    public boolean hasPrevious() {
        return (size() > 0) && (indexOf(current) > 0);
    }

    public int size() {
        return steps.size();
    }

    //--- events

    public void addModelListener(WizardModelListener l) {
        listenerList.add(WizardModelListener.class, l);
    }

    public void removeModelListener(WizardModelListener l) {
        listenerList.remove(WizardModelListener.class, l);
    }

    protected void fireStepAdded(Object step) {
        // getListeners returns a new array, so a listener may add or remove listeners during
        // dispatch without disturbing the loop.
        WizardModelListener list[] = listenerList.getListeners(WizardModelListener.class);
        for (int i = 0; i < list.length; i++)
            list[i].stepAdded(step);
    }

    protected void fireStepRemoved(Object step) {
        WizardModelListener list[] = listenerList.getListeners(WizardModelListener.class);
        for (int i = 0; i < list.length; i++)
            list[i].stepRemoved(step);
    }

    protected void fireCurrentChanged() {
        WizardModelListener list[] = listenerList.getListeners(WizardModelListener.class);
        for (int i = 0; i < list.length; i++)
            list[i].currentChanged(current);
    }

    public void cleanUp() {
        int num = size();
        for (int i = 0; i < num; i++) {
            Object step = get(i);
            if (step instanceof ICleanUp) {
                ((ICleanUp) step).cleanUp();
            }
        }
    }

    public Object[] toArray(Object[] type) {
        return steps.toArray(type);
    }
}
