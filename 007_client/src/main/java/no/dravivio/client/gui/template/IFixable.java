package no.dravivio.client.gui.template;

/**
 * A view of problems that can be fixed; told when a fix has run (Fix action).
 */
public interface IFixable {

    void postFixOperations();
}
