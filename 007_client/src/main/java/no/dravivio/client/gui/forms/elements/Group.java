/*
 * A form panel that adds nothing to AbstractFormPanel.
 */
package no.dravivio.client.gui.forms.elements;

public class Group extends AbstractFormPanel{
}
