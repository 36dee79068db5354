package no.dravivio.client.gui.table.xml;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.mgt.MOID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the table document written by AxxTableModel.getDOM back into the model:
 * <code>&lt;tag&gt;&lt;row&gt;&lt;cell name="..." type="class"&gt;text&lt;/cell&gt;...&lt;/row&gt;...&lt;/tag&gt;</code>.
 * Each row is added when its end tag is read. Cell text is turned back into the class named by
 * type: dates from milliseconds, MOIDs from their text, other classes through valueOf or a String
 * constructor; text of a class that cannot be built again is kept as text.
 */
public class XmlTableHandler extends XmlTagHandler {

    private static final String ROW = "row";
    private static final String CELL = "cell";

    private AxxTableModel model;
    private Map row;
    private String cellName;
    private String cellType;
    private StringBuffer cellText = new StringBuffer();

    public XmlTableHandler(String tag, AxxTableModel model) {
        super(tag.replace(' ', '_'), new XmlTagMapper());
        this.model = model;
        XmlTagHandler rowHandler = new XmlTagHandler(ROW, new XmlTagMapper()) {
            public void startElement(Attributes atts, XmlContext context) {
                row = new OrderedMap();
            }

            public void endElement(XmlContext context) {
                if (row != null) {
                    XmlTableHandler.this.model.add(row);
                }
                row = null;
            }
        };
        XmlTagHandler cellHandler = new XmlTagHandler(CELL) {
            public void startElement(Attributes atts, XmlContext context) {
                cellName = atts.getValue("name");
                cellType = atts.getValue("type");
                cellText.setLength(0);
            }

            public void setValue(String value, XmlContext context) {
                cellText.append(value);
            }

            public void endElement(XmlContext context) throws SAXException {
                if (row != null && cellName != null) {
                    row.put(cellName, toValue(cellType, cellText.toString()));
                }
            }
        };
        rowHandler.getMapper().addHandler(cellHandler);
        getMapper().addHandler(rowHandler);
    }

    /**
     * The value of a cell from its class name and text; null for an empty type.
     */
    public static Object toValue(String type, String text) {
        if (type == null || type.length() == 0) {
            return null;
        }
        if (type.equals(String.class.getName())) {
            return text;
        }
        try {
            Class cls = Class.forName(type);
            if (Date.class.isAssignableFrom(cls)) {
                return new Date(Long.parseLong(text.trim()));
            }
            if (GUIMOID.class.isAssignableFrom(cls)) {
                return GUIMOID.getInstance(MOID.createMOID(text));
            }
            if (MOID.class.isAssignableFrom(cls)) {
                return MOID.createMOID(text);
            }
            try {
                Method valueOf = cls.getMethod("valueOf", new Class[] {String.class});
                if (java.lang.reflect.Modifier.isStatic(valueOf.getModifiers()) && cls.isAssignableFrom(valueOf.getReturnType())) {
                    return valueOf.invoke(null, new Object[] {text.trim()});
                }
            } catch (NoSuchMethodException e) {
                // try a String constructor
            }
            Constructor c = cls.getConstructor(new Class[] {String.class});
            return c.newInstance(new Object[] {text});
        } catch (Throwable t) {
            return text;
        }
    }
}
