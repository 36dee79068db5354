package no.dravivio.common.db.xmldb.rdbms;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loader of config type "database" into a {@link PluginConfigContainer}:
 * <pre>
 * &lt;database&gt;
 *   &lt;table name="sys_prop"&gt;
 *     &lt;statement id="create"&gt;CREATE TABLE ...&lt;/statement&gt;
 *     &lt;statement id="create" vendor="mysql"&gt;CREATE TABLE ...&lt;/statement&gt;
 *   &lt;/table&gt;
 *   &lt;include ref="..."/&gt;
 * &lt;/database&gt;
 * </pre>
 */
public class PluginConfigLoader extends XmlConfigLoader {

    public PluginConfigLoader() {
        XmlTagMapper tableMap = new XmlTagMapper();
        tableMap.addHandler(statementTag);
        XmlTagMapper databaseMap = new XmlTagMapper();
        databaseMap.addHandler(new XmlTagHandler("table", tableMap) {
            public void startElement(Attributes atts, XmlContext context) throws SAXException {
                context.set("table", atts.getValue("name"));
            }
        });
        initParser(new XmlTagHandler("database", databaseMap));
    }

    private final XmlTagHandler statementTag = new XmlTagHandler("statement") {
        public void startElement(Attributes atts, XmlContext context) throws SAXException {
            context.set("id", atts.getValue("id"));
            context.set("vendor", atts.getValue("vendor"));
            context.set("sql", new StringBuffer());
        }

        public void setValue(String value, XmlContext context) throws SAXException {
            ((StringBuffer) context.get("sql")).append(value);
        }

        public void endElement(XmlContext context) throws SAXException {
            String sql = context.get("sql").toString().trim();
            String table = context.getString("table");
            String id = context.getString("id");
            if (null == table || null == id || 0 == sql.length()) {
                cat.error("Statement without table, id or text in " + getCurrentSource());
                return;
            }
            ((PluginConfigContainer) getCurrentContainer()).addStatement(table, context.getString("vendor"), id, sql);
        }
    };
}
