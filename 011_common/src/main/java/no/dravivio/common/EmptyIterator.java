/*
 * Iterator with no elements: hasNext is false, next_n returns an empty array and size is 0.
 * getInstance creates one shared instance lazily.
 */
package no.dravivio.common;

public class EmptyIterator extends AbstractAxxIterator {
    private static AxxIterator instance;
    
    public void close() {
    }

    public boolean hasNext() {
        return false;
    }

    public Object[] next_n(int n) {
        return new Object[0];
    }

    public int size() {
        return 0;
    }
    
    public static AxxIterator getInstance() {
        if(instance == null) {
            instance = new EmptyIterator();
        }
        return instance;
    }
}
