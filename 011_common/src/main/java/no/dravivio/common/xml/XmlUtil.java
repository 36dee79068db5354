package no.dravivio.common.xml;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Writes DOM documents as indented XML.
 */
public class XmlUtil {

    private XmlUtil() {
    }

    /**
     * @param fileName file to write
     * @param doc the document
     * @throws TransformerException on failure
     */
    public static void saveXml(String fileName, Document doc) throws TransformerException {
        save(doc, new StreamResult(new File(fileName)));
    }

    /**
     * @param stream stream to write to; left open
     * @param doc the document
     * @throws TransformerException on failure
     */
    public static void saveXml(OutputStream stream, Document doc) throws TransformerException {
        save(doc, new StreamResult(stream));
    }

    /**
     * @param writer writer to write to; left open
     * @param doc the document
     * @throws TransformerException on failure
     */
    public static void saveXml(Writer writer, Document doc) throws TransformerException {
        save(doc, new StreamResult(writer));
    }

    /**
     * Transforms an XML file by an XSLT style sheet.
     *
     * @param xmlInputPath the XML file
     * @param xmlOutputPath the file to write
     * @param styleSheetPath the style sheet
     * @throws TransformerException on failure
     */
    public static void transform(String xmlInputPath, String xmlOutputPath, String styleSheetPath)
            throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(styleSheetPath)));
        t.transform(new StreamSource(new File(xmlInputPath)), new StreamResult(new File(xmlOutputPath)));
    }

    private static void save(Document doc, Result result) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        t.transform(new DOMSource(doc), result);
    }
}
