package no.dravivio.common.xml;

/**
 * Handler of a tag whose content, nested tags included, the parser skips.
 */
public class IgnoreHandler extends XmlTagHandler {

    /**
     * @param tag the tag to skip
     */
    public IgnoreHandler(String tag) {
        super(tag);
    }
}
