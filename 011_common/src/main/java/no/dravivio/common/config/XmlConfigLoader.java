/*
 * Loads XML config sources into config containers by running a parser over each source with a top
 * tag handler that a subclass supplies. A subclass must call initParser before load. load stores
 * the target container and source in fields that handlers read during the parse, through
 * addConfig, getCurrentSource and throwSAXException. An include tag resolves another source
 * relative to the current one, gives it a container that uses this same loader, and links that
 * container as a parent of the current one. load is synchronized because the current container and
 * source are per-instance state shared with the handlers.
 */
package no.dravivio.common.config;

import java.io.IOException;
import java.io.InputStream;

import no.dravivio.common.Logger;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML document content handler and (recursive) driver for
 * getting maps from sources and putting into the manager
 * backing the config container.
 *
 */
public abstract class XmlConfigLoader implements ConfigLoader {
    private ConfigContainerImpl currentContainer;
    private ConfigSource currentSource;
    private XmlTagMapper topMapper;

    // ==================== ==================== ====================
    protected void initParser(XmlTagHandler topHandler) {
        // The include handler is registered under the top handler's mapper, so include tags inside
        // the top element reach handleInclude.
        topHandler.getMapper().addHandler(includeHandler);

        topMapper = new XmlTagMapper(new XmlTagHandler[] { topHandler });
    }
    
    protected ConfigContainerImpl getCurrentContainer() {
        return currentContainer;
    }
    protected void addConfig(String id, Object value) {
        getCurrentContainer().add(id, value);
    }

    protected ConfigSource getCurrentSource() {
        return currentSource;
    }


    // ==================== ==================== ====================
    /**
     * Keep track of the following:
     * #1 current conf container, 
     * #2 current source, 
     * #3 depository or warehouse for putting the configs,
     * #4 parser handler for given tag type.
     *
     * When defining a child container, that container is given its name,
     * (and since immutable, #1 and #2 at once), but parser handling is left to this class.
     */
    // ==================== ==================== ====================
    public synchronized void load(ConfigContainerImpl cont, ConfigSource source) throws IOException {
        // A null topMapper means initParser was never called, so there would be no handlers to
        // drive the parse.
        if(topMapper==null) {
            throw new IllegalStateException("Loader not initialized - handlers not registered");
        }

        // These must be set before parsing starts, because the handlers called from parseDocument
        // read them as the target of every addConfig and include.
        currentContainer = cont;
        currentSource = source;

        if(cat.isDebugEnabled()) cat.debug("Loading "+source);
        // A missing source is skipped quietly and leaves the container untouched. An IOException
        // from getInputStream propagates to the caller.
        if(source.exists()) {
            InputStream is = source.getInputStream();
            DefaultXmlParser parser = new DefaultXmlParser();
            parser.initParser(topMapper);
            try {
                parser.parseDocument(is, source.toString());
            } catch (SAXException se) {
				// A parse failure is logged and not rethrown, so load returns normally with
				// whatever configs were added before the error. The second log line reports the
				// exception wrapped inside the SAXException.
				cat.error("Failed parsing xml source "+source, se);
                cat.error("Failed parsing xml source "+source, se.getException());
                if(se instanceof SAXParseException) {
                    SAXParseException spe = (SAXParseException) se;
                    cat.error("Error locaded at line "+spe.getLineNumber()+", col "+spe.getColumnNumber());
                }
            }
        } else {
            if(cat.isDebugEnabled())
                cat.debug("Skipped parsing non-existing source "+source);
        }
    }

    /**
     * Shared by all loader instances and subclasses for debug and error output.
     */
    static protected Category cat = Category.getInstance("XmlConfigLoader");

    /**
     * Stops the parse of the current source with the given message.
     */
    protected void throwSAXException(String message) throws SAXException {
        // Appending the current source makes the message point to the document being parsed when
        // it is an included one.
        throw new SAXException(message + " in " + currentSource);
    }

    // ==================== ==================== ====================
    protected void handleInclude(String include) {
        ConfigContainerImpl currCont = getCurrentContainer();
        ConfigSource currSource = getCurrentSource();
        // The include reference is resolved by the current source, so relative names depend on
        // where the including document lives.
        ConfigSource incSource = currSource.getSource(include);
        ConfigTypeManagerImpl mgr = currCont.getManager();
        // If the manager already holds a container for this source, that container is reused and
        // not loaded again, so a source included from several places is parsed once.
        ConfigContainerImpl incCont = (ConfigContainerImpl)mgr.getContainer(incSource);

        // The new container is added to the manager before init runs, so a nested include of the
        // same source during init finds it and does not create a second one.
        if(incCont==null) {
        	incCont = mgr.createContainer(incSource);
            mgr.add(incCont);
            incCont.setLoader(this);
            ConfigEntityResolver resolver =
                currCont.getEntityResolver().getInstance();
            incCont.setEntityResolver(resolver);
            currentContainer = incCont;
            try {
                incCont.init();
            } finally {
                currentContainer = currCont;
                // The source is restored from the container and not from currSource, keeping the
                // field consistent with the restored container even if init changed it.
                currentSource = currentContainer.getSource();
            }
        }
        // Runs for both new and reused containers, so every include links the included container
        // as a parent.
        currCont.addParent(incCont);
    }

    // ==================== ==================== ====================
    XmlTagHandler includeHandler = new XmlTagHandler("include") {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
        	String ref = null;
			// Any failure in an include, including a null ref, is logged and swallowed, so the
			// rest of the document still loads.
			try {
				ref = atts.getValue("ref");
				handleInclude(ref);
			} catch (Exception e) {
				Logger.getLogger().error("Exception when attempting to load referenced document: " + ref,e );
				e.printStackTrace();
			}
        }
    };
}
