package no.dravivio.client.gui.template;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.ISAXParser;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Saves and opens the tables of a window as XML files. The tables are objects kept in the
 * application context: table models (or tables), or content pages (IContentOperations) that
 * write their own XML.
 * <p>
 * With one table the document is the table's element, named by its tag. Opening reads the
 * element named by the model id into the model kept under the context id given to the
 * constructor; saving writes the models kept under the model ids (setModelId) with the given
 * tags. With a root tag all tables given to the constructor are children of one root element,
 * each written and read by itself. Opening replaces the rows of a table by those of the file.
 */
public class XMLTableFileOperations implements IFileOperations {

    protected ApplicationContext appContext;
    private String[] contextIds;
    private String[] modelIds;
    private String rootTag;

    /**
     * One table; a file is opened into the model kept in the context under contextId, whose tag
     * is the id unless setModelId gives another.
     */
    public XMLTableFileOperations(ApplicationContext appContext, String contextId) {
        this.appContext = appContext;
        this.contextIds = new String[] {contextId};
        this.modelIds = new String[] {contextId};
    }

    /**
     * Several tables (kept in the context under the ids) in one document below the root tag.
     */
    public XMLTableFileOperations(ApplicationContext appContext, String[] contextIds, String rootTag) {
        this.appContext = appContext;
        this.contextIds = contextIds;
        this.modelIds = contextIds;
        this.rootTag = rootTag;
    }

    /**
     * For saving: the context ids of the models to save; for opening one table: the tag to read.
     */
    public void setModelId(String[] modelIds) {
        this.modelIds = modelIds;
    }

    public String[] getModelId() {
        return modelIds;
    }

    private Object getModel(String id) {
        Object o = appContext.get(id);
        if (o instanceof AxxTable) {
            o = ((AxxTable) o).getModel();
        }
        return o;
    }

    private static String tagOf(String id) {
        return id.replace(' ', '_');
    }

    // ---------------------------------------------------------------- save

    public void save(String location) throws IOException {
        save(location, modelIds);
    }

    /**
     * Saves the tables with the given tags (one per model id, in order). A failure is thrown as an
     * ApplicationException (unchecked), since subclasses save from overrides without throws.
     */
    public void save(String location, String[] tags) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element parent = null;
            if (rootTag != null) {
                parent = doc.createElement(tagOf(rootTag));
                doc.appendChild(parent);
            }
            String[] ids = rootTag != null ? contextIds : modelIds;
            for (int i = 0; i < ids.length; i++) {
                String tag = tags != null && i < tags.length && rootTag == null ? tags[i] : ids[i];
                Element e = domOf(doc, ids[i], tagOf(tag));
                if (e == null) {
                    continue;
                }
                if (parent != null) {
                    parent.appendChild(e);
                } else if (doc.getDocumentElement() == null) {
                    doc.appendChild(e);
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(new File(location)));
        } catch (Exception e) {
            throw new ApplicationException("Unable to save " + location + ": " + e.getMessage(), e);
        }
    }

    private Element domOf(Document doc, String id, String tag) {
        Object model = getModel(id);
        if (model instanceof IContentOperations) {
            return ((IContentOperations) model).getDOM(doc);
        }
        if (model instanceof AxxTableModel) {
            return ((AxxTableModel) model).getDOM(doc, tag);
        }
        return null;
    }

    // ---------------------------------------------------------------- open

    public void open(String location) throws IOException {
        open(location, null);
    }

    /**
     * Reads the tables from the file, with the given parser or the default one.
     */
    public void open(String location, ISAXParser parser) throws IOException {
        try {
            // Where a table holds rows, the file is read once without handlers first, so a
            // missing, unreadable or malformed file fails before handlerOf removes them.
            boolean holdsRows = false;
            for (int i = 0; i < contextIds.length; i++) {
                Object m = getModel(contextIds[i]);
                holdsRows |= m instanceof IContentOperations
                    || m instanceof AxxTableModel && ((AxxTableModel) m).getRowCount() > 0;
            }
            if (holdsRows) {
                DefaultXmlParser check = new DefaultXmlParser();
                check.pushMapper(new XmlTagMapper());
                if (parser != null) {
                    check.parseDocument(parser, location);
                } else {
                    check.parseDocument(location);
                }
            }
            DefaultXmlParser xml = new DefaultXmlParser();
            if (rootTag != null) {
                XmlTagMapper mapper = new XmlTagMapper();
                for (int i = 0; i < contextIds.length; i++) {
                    XmlTagHandler h = handlerOf(contextIds[i], contextIds[i]);
                    if (h != null) {
                        mapper.addHandler(h);
                    }
                }
                xml.addHandler(new XmlTagHandler(tagOf(rootTag), mapper));
            } else {
                XmlTagHandler h = handlerOf(contextIds[0], modelIds[0]);
                if (h == null) {
                    return;
                }
                xml.addHandler(h);
            }
            if (parser != null) {
                xml.parseDocument(parser, location);
            } else {
                xml.parseDocument(location);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException io = new IOException("Unable to read " + location + ": " + e.getMessage());
            io.initCause(e);
            throw io;
        }
    }

    /**
     * The handler reading one table; the table's rows are removed first.
     */
    private XmlTagHandler handlerOf(String id, String tag) {
        Object model = getModel(id);
        if (model instanceof IContentOperations) {
            return ((IContentOperations) model).getXmlHandler();
        }
        if (model instanceof AxxTableModel) {
            AxxTableModel m = (AxxTableModel) model;
            m.removeAll();
            return m.getXmlHandler(tagOf(tag));
        }
        return null;
    }
}
