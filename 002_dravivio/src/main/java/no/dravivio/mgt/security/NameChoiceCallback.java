package no.dravivio.mgt.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.security.auth.callback.NameCallback;

/**
 * A name callback that offers earlier used values to choose from.
 */
public class NameChoiceCallback extends NameCallback {
    private static final long serialVersionUID = 1L;

    private final List choices = new ArrayList();

    public NameChoiceCallback(String prompt) {
        super(prompt);
    }

    public NameChoiceCallback(String prompt, String defaultName) {
        super(prompt, defaultName);
    }

    public NameChoiceCallback(String prompt, String defaultName, Collection choices) {
        super(prompt, defaultName);
        addChoices(choices);
    }

    public void addChoices(Collection values) {
        if (values != null) {
            choices.addAll(values);
        }
    }

    /**
     * @return the values offered, in the order added
     */
    public List getChoices() {
        return new ArrayList(choices);
    }
}
