package no.dravivio.client.gui.template;

/**
 * A window showing its content in pages chosen from a content bar or tree (such as a
 * {@link ContentWindow}).
 */
public interface IContentWindow {
}
