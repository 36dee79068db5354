package no.dravivio.common.javacc;

/**
 * Thrown by the parsers of the common packages (expressions, command lines) when their input
 * does not follow the grammar.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 2186437095184912356L;

    public ParseException() {
        super();
    }

    /**
     * @param message what is wrong, and where
     */
    public ParseException(String message) {
        super(message);
    }
}
