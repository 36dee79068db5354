/*
 * Fills a FormWizardModel from a workflow XML resource. Attributes of the workflow element become
 * model properties, and each form element adds an AxxFormModel for its file attribute in document
 * order. The target model sits in a field that the handler reads, so one parser instance serves
 * one parse at a time.
 */
package no.dravivio.client.appl.formwizard;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;

import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.xml.AxxSimpleXmlParser;
import no.dravivio.common.xml.DocHandler;

import org.xml.sax.helpers.DefaultHandler;

public class WorkflowParser {
    private FormWizardModel model;

    private class Handler extends DefaultHandler implements DocHandler {
        public void startElement(String tag, Hashtable h) throws Exception {
            if (tag.equals("workflow")) {
                // copy all attributes of the workflow element to the model...
                Iterator iter = h.keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    model.setProperty(key, h.get(key));
                }
            }
            else if (tag.equals("form")) {
                // A missing file attribute gives null, which is passed on to Address.
                String file = (String) h.get("file");
                AxxFormModel formModel = new AxxFormModel(new Address(file));
                model.add(formModel);
            }
        }

        public void endElement(String tag) throws Exception {
        }

        public void text(String text) throws Exception {
        }
    }

    public void parseDocument(URL file, FormWizardModel model) throws Exception {
        this.model = model;

        ResourceRepository res = ResourceRepository.getInstance();
        // Only the URL's path and query part is used as the key for ResourceRepository; the
        // protocol and host are dropped.
        InputStream stream = res.getResourceInputStream(file.getFile());
        // Decodes with the platform default charset.
        Reader reader = new InputStreamReader(stream);

        try {
            AxxSimpleXmlParser p = new AxxSimpleXmlParser();
            p.parse(new Handler(), reader);
        } finally {
            // Closing the reader also closes the stream, even when parsing throws.
            reader.close();
        }
    }
}
