package no.dravivio.common.xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * State shared by the tag handlers while one document is parsed: named values (set/get) and
 * named stacks (push/pop/peek).
 */
public class XmlContext {

    private final Map values = new HashMap();
    private final Map stacks = new HashMap();
    private DefaultXmlParser parser;

    public void setParser(DefaultXmlParser parser) {
        this.parser = parser;
    }

    public DefaultXmlParser getParser() {
        return parser;
    }

    /**
     * @param key name
     * @param value value; replaces the one before
     */
    public void set(String key, Object value) {
        values.put(key, value);
    }

    /**
     * @param key name
     * @return the value set under the name, or else the top of the stack of that name, or null
     */
    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        Stack stack = (Stack) stacks.get(key);
        return stack == null || stack.isEmpty() ? null : stack.peek();
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public Collection getCollection(String key) {
        return (Collection) get(key);
    }

    /**
     * @param key name of the stack
     * @param value pushed on it
     */
    public void push(String key, Object value) {
        Stack stack = (Stack) stacks.get(key);
        if (stack == null) {
            stack = new Stack();
            stacks.put(key, stack);
        }
        stack.push(value);
    }

    /**
     * @param key name of the stack
     * @param value pushed on it, or def when it is null
     * @param def the default
     */
    public void push(String key, Object value, Object def) {
        push(key, value != null ? value : def);
    }

    /**
     * @param key name of the stack
     * @return the top, removed; null when the stack is empty
     */
    public Object pop(String key) {
        Stack stack = (Stack) stacks.get(key);
        return stack == null || stack.isEmpty() ? null : stack.pop();
    }

    public String popString(String key) {
        return (String) pop(key);
    }

    /**
     * @param key name of the stack
     * @return the top; null when the stack is empty
     */
    public Object peek(String key) {
        Stack stack = (Stack) stacks.get(key);
        return stack == null || stack.isEmpty() ? null : stack.peek();
    }

    /**
     * @param key name of the stack
     * @return true when the stack has no entries
     */
    public boolean isEmpty(String key) {
        return size(key) == 0;
    }

    /**
     * @param key name of the stack
     * @return number of entries on it
     */
    public int size(String key) {
        Stack stack = (Stack) stacks.get(key);
        return stack == null ? 0 : stack.size();
    }
}
