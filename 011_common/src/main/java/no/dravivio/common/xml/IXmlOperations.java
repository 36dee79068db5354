package no.dravivio.common.xml;

import java.io.InputStream;

/**
 * An object whose content can be read from XML.
 */
public interface IXmlOperations {

    /**
     * @param tag the tag holding the data
     * @param is the XML
     * @throws Exception on a read or parse failure
     */
    public void readXML(String tag, InputStream is) throws Exception;

    /**
     * @param tag the tag holding the data
     * @param file name of the XML file
     * @throws Exception on a read or parse failure
     */
    public void readXML(String tag, String file) throws Exception;

    /**
     * @param tag the tag holding the data
     * @param file name of the XML file
     * @param parser the parser to read it with
     * @throws Exception on a read or parse failure
     */
    public void readXML(String tag, String file, ISAXParser parser) throws Exception;
}
