package no.dravivio.il.db.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.il.db.IXmlMBeanReader;
import no.dravivio.il.db.XmlHelper;
import no.dravivio.mgt.RID;

/**
 * Reads the MBean data of a resource from the file "&lt;rid&gt;.beandata.xml" in the folder given by
 * the property "&lt;rid&gt;.db.path" (the working folder if unset).
 */
public class XmlFileReader implements IXmlMBeanReader {
    private final File file;

    public XmlFileReader(RID rid, Properties props) {
        String dir = props == null ? null : props.getProperty(rid + ".db.path");
        this.file = new File(dir == null ? "." : dir, rid + ".beandata.xml");
    }

    /**
     * @return MOID to a map of attribute name to value; empty when the file does not exist
     */
    public Map read() throws Exception {
        if (!file.exists()) {
            return new HashMap();
        }
        InputStream is = new FileInputStream(file);
        try {
            Map result = new XmlHelper.XmlMBeanParser().parse(is);
            return result == null ? new HashMap() : result;
        } finally {
            is.close();
        }
    }
}
