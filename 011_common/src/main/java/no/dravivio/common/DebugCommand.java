package no.dravivio.common;

/**
 * A named command given to an {@link IDebug} object.
 */
public class DebugCommand {

    private final String name;

    /**
     * @param name command name
     */
    public DebugCommand(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
