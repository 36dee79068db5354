package no.dravivio.il.db.impl;

import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.Storage;
import no.dravivio.il.db.IXmlMBeanWriter;
import no.dravivio.il.db.XmlHelper;
import no.dravivio.mgt.RID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stores the MBean map as one XML document per RID in the "mbeans" collection.
 */
public class XmldbMBeanWriter implements IXmlMBeanWriter
{
    
    private RID theRid;
    private String resourceName;

    public XmldbMBeanWriter(RID rid, Properties props)
    {
        this.theRid = rid;
        // Must match the name XmldbMBeanReader reads.
        this.resourceName = theRid + ".beandata.xml";
    }

    /**
     * Stores the Map of DynamicMBean&lt;-&gt;ObjectName 
     * mappings into database.
     * 
     * @throws Exception If the document cannot be built or stored.
     */
    public void write(Map db) throws Exception
    {
        IXmlPersistency pers = Storage.getInstance();
        // The second argument is null here, so the root may come back without an owner document.
        Element root = XmlHelper.mbeanMapToDOM(db, null);
        // Wrap the root in a new document if it has none.
        Document doc = root.getOwnerDocument();
        if (null == doc)
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
            doc.appendChild(root);
        }
        pers.setDocument("mbeans",this.resourceName,doc, true);
    }

}
