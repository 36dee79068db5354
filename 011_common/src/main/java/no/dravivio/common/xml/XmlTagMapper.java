package no.dravivio.common.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.ClassRepository;
import no.dravivio.common.Logger;

/**
 * The tag handlers allowed at one level of a document, by tag name.
 */
public class XmlTagMapper {

    private static final Logger log = Logger.getLogger();

    private final Map handlers = new HashMap();
    private String ownerTag;

    public XmlTagMapper() {
    }

    /**
     * @param handlers the handlers of this level
     */
    public XmlTagMapper(XmlTagHandler[] handlers) {
        addHandlers(handlers);
    }

    /**
     * Takes as handlers the public XmlTagHandler classes of a package that the class repository
     * lists ("package.Name.class" entries), each made with its no-argument constructor.
     *
     * @param packageName the package
     */
    public XmlTagMapper(String packageName) {
        String prefix = packageName + ".";
        for (Iterator i = ClassRepository.getInstance().getFiles().iterator(); i.hasNext();) {
            String entry = (String) i.next();
            if (entry.startsWith(prefix) && entry.endsWith(".class") && entry.indexOf('$') == -1) {
                String name = entry.substring(0, entry.length() - ".class".length());
                if (name.indexOf('.', prefix.length()) == -1) {
                    try {
                        Class cl = Class.forName(name);
                        if (XmlTagHandler.class.isAssignableFrom(cl)) {
                            addHandler((XmlTagHandler) cl.newInstance());
                        }
                    } catch (Exception e) {
                        log.warn("Cannot use tag handler " + name, e);
                    }
                }
            }
        }
    }

    /**
     * @param handler handler of one more tag; replaces a handler of the same tag
     */
    public void addHandler(XmlTagHandler handler) {
        handlers.put(handler.getTag(), handler);
    }

    public void addHandlers(XmlTagHandler[] list) {
        for (int i = 0; i < list.length; i++) {
            addHandler(list[i]);
        }
    }

    /**
     * @param tag a tag name
     * @return its handler, or null
     */
    public XmlTagHandler getHandler(String tag) {
        return (XmlTagHandler) handlers.get(tag);
    }

    /**
     * @param tag the tag whose content this mapper handles while it is in use
     */
    public void setOwnerTag(String tag) {
        this.ownerTag = tag;
    }

    public boolean isOwnerTag(String tag) {
        return ownerTag != null && ownerTag.equals(tag);
    }
}
