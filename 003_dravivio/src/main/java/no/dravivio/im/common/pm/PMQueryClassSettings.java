package no.dravivio.im.common.pm;

import java.io.Serializable;

/**
 * The PM class a query asks for (the key of the collectors in the pmcollectors configuration);
 * subclasses add the class's own settings.
 */
public class PMQueryClassSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String pmClass;

    public PMQueryClassSettings(String pmClass) {
        this.pmClass = pmClass;
    }

    public String getPMClass() {
        return pmClass;
    }
}
