package no.dravivio.client.gui.template;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import no.dravivio.common.IPlugin;
import no.dravivio.common.xml.XmlTagHandler;

/**
 * A content page found as a plugin, whose data can also be written to and read from XML files
 * (see {@link XMLTableFileOperations}).
 */
public interface IContentOperations extends IContentPanel, IPlugin {

    /** The page's data as an element of the document. */
    Element getDOM(Document doc);

    /** The handler reading the page's element back. */
    XmlTagHandler getXmlHandler();
}
