package no.dravivio.il.db.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.Storage;
import no.dravivio.il.db.IXmlMBeanReader;
import no.dravivio.il.db.XmlHelper;
import no.dravivio.mgt.RID;

import org.xmldb.api.base.Resource;
import org.xmldb.api.modules.XMLResource;

/**
 * Loads the MBean map stored by XmldbMBeanWriter for the same RID.
 */
public class XmldbMBeanReader implements IXmlMBeanReader
{

    private String resourceName;
    private XmlHelper.XmlMBeanParser parser;

    public XmldbMBeanReader(RID rid, Properties props)
    {
        // Must match the name XmldbMBeanWriter uses. For example, a RID printing as "r1" gives
        // "r1.beandata.xml".
        this.resourceName = rid + ".beandata.xml";
        this.parser = new XmlHelper.XmlMBeanParser();
    }

    /**
     * Read the Map of DynamicMBean&lt;-&gt;ObjectName 
     * mappings from database.
     * 
     * @throws Exception If the resource cannot be read or parsed.
     * @return The parsed map, empty if no XML resource is stored.
     */
    public Map read() throws Exception
    {
        Map rc = new HashMap();
        IXmlPersistency pers = Storage.getInstance();
        Resource res = pers.getResource("mbeans",resourceName);
        if (null != res)
        {
            String xml = null;
            // A resource of any other type leaves xml null, and an empty map is returned.
            if ("XMLResource".equals(res.getResourceType()))
            {
                XMLResource xmlRes = (XMLResource)res;
                xml = (String)xmlRes.getContent();
            }
            if (null != xml)
            {
                rc = parser.parse(xml);
            }
        }
        return rc;
    }

}
