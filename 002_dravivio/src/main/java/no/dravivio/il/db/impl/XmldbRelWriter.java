/*
 * Serialises a relation collection to a DOM through XmlHelper and stores its owning document as
 * "<rid>.reldata.xml" in the "mbeans" collection, the name XmldbRelReader reads back. The final
 * argument true is passed on each write, so a later write for the same RID stores under the same
 * name again.
 */
package no.dravivio.il.db.impl;

import java.util.Collection;
import java.util.Properties;

import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.Storage;
import no.dravivio.il.db.IXmlRelWriter;
import no.dravivio.il.db.XmlHelper;
import no.dravivio.mgt.RID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmldbRelWriter implements IXmlRelWriter
{

    private String resourceName;
    
    public XmldbRelWriter(RID rid, Properties props)
    {
        this.resourceName = rid + ".reldata.xml";
    }

    /**
     * Store the relation collection in database.
     * 
     * @throws Exception If the document cannot be stored.
     */
    public void write(Collection rels) throws Exception
    {
        Element dom = XmlHelper.relationCollectionToDOM(rels, null);
        Document doc = null;
        // The stored document is the one that owns the element returned by XmlHelper.
        doc = dom.getOwnerDocument();
        IXmlPersistency pers = Storage.getInstance();
        pers.setDocument("mbeans",this.resourceName,doc, true);

    }

}
