/*
 * Declares an empty class with no fields or methods.
 */
package no.dravivio.client.gui.text;

public class PasswordDocument {

}
