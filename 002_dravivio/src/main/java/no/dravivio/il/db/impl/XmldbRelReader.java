/*
 * Loads the stored relations of one RID from the XML resource "<rid>.reldata.xml" in the "mbeans"
 * collection. A parser driven by nested tag mappers turns the document into a Collection: the top
 * tag hands relation elements to a relation handler, which hands role elements to a role handler.
 * When no resource exists, or it is not an XMLResource, an empty list is returned.
 */
package no.dravivio.il.db.impl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.Storage;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.db.IXmlRelReader;
import no.dravivio.il.db.XmlHelper;
import no.dravivio.mgt.RID;

import org.xmldb.api.base.Resource;
import org.xmldb.api.modules.XMLResource;

public class XmldbRelReader implements IXmlRelReader
{

    private XmlTagMapper topMap;
    private XmlTagMapper relationMap;
    private String resourceName;
    
    public XmldbRelReader(RID rid, Properties props)
    {
        // Must match the name XmldbRelWriter stores under.
        this.resourceName = rid + ".reldata.xml";
        this.topMap = new XmlTagMapper();
        this.relationMap = new XmlTagMapper();
        
        // The mappers nest: relation elements are handled through relationMap, whose RoleTag
        // handles the role elements inside each relation. topMap is only wired into the parser in
        // read.
        topMap.addHandler(new XmlHelper.RelationTag(this.relationMap));

        relationMap.addHandler(new XmlHelper.RoleTag());
    }

    /**
     * Reads the collection of relations from database.
     * 
     * @throws Exception If the resource cannot be read or parsed.
     * @return The relations, empty if no XML resource is stored.
     */
    public Collection read() throws Exception
    {
        Collection rc = new ArrayList();
        IXmlPersistency pers = Storage.getInstance();
        Resource res = pers.getResource("mbeans",resourceName);
        // Any other resource type is skipped, and the empty list is returned.
        if (null != res && "XMLResource".equals(res.getResourceType()))
        {
            XMLResource xmlRes = (XMLResource)res;
            String xmlString = (String)xmlRes.getContent();
            // A new parser is created on each call, so no parse state carries over between reads.
            DefaultXmlParser parser = new DefaultXmlParser();
            parser.initParser(new XmlHelper.RelationsTopTag(this.topMap));
            StringReader reader = new StringReader(xmlString);
            parser.parseDocument(reader);
            // The handlers leave the parsed relations under the key "relations"; the method
            // returns what is stored there instead of the empty list.
            rc = (Collection)parser.getData("relations");
        }
        return rc;
    }

}
