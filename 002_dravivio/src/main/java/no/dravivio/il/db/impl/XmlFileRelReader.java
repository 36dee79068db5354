package no.dravivio.il.db.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.db.IXmlRelReader;
import no.dravivio.il.db.XmlHelper;
import no.dravivio.mgt.RID;

/**
 * Reads the relations of a resource from the file "&lt;rid&gt;.reldata.xml" in the folder given by
 * the property "&lt;rid&gt;.db.path" (the working folder if unset).
 */
public class XmlFileRelReader implements IXmlRelReader {
    private final File file;
    private final XmlTagMapper topMap = new XmlTagMapper();
    private final XmlTagMapper relationMap = new XmlTagMapper();

    public XmlFileRelReader(RID rid, Properties props) {
        String dir = props == null ? null : props.getProperty(rid + ".db.path");
        this.file = new File(dir == null ? "." : dir, rid + ".reldata.xml");
        topMap.addHandler(new XmlHelper.RelationTag(relationMap));
        relationMap.addHandler(new XmlHelper.RoleTag());
    }

    /**
     * @return the relations; empty when the file does not exist
     */
    public Collection read() throws Exception {
        if (!file.exists()) {
            return new ArrayList();
        }
        InputStream is = new FileInputStream(file);
        try {
            DefaultXmlParser parser = new DefaultXmlParser();
            parser.initParser(new XmlHelper.RelationsTopTag(topMap));
            parser.parseDocument(is);
            Collection result = (Collection) parser.getData("relations");
            return result == null ? new ArrayList() : result;
        } finally {
            is.close();
        }
    }
}
