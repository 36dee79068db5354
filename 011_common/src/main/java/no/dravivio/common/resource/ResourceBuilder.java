package no.dravivio.common.resource;

import no.dravivio.common.Env;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * Reads one tag of a template configuration file into a {@link TagData} and builds the
 * resource of it. The builders of the tags allowed inside go in its mapper; their elements become
 * children of this one. An element with an id is registered in the {@link TemplateResource} with
 * what {@link #build(TagData)} made of it.
 */
public class ResourceBuilder extends XmlTagHandler {

    private static final String STACK = "ResourceBuilder.tagdata";

    /**
     * @param tag the tag this builder reads
     */
    public ResourceBuilder(String tag) {
        super(tag, new XmlTagMapper());
    }

    public void startElement(Attributes atts, XmlContext context) {
        Env env = new Env();
        for (int i = 0; i < atts.getLength(); i++) {
            env.setObject(atts.getLocalName(i).length() > 0 ? atts.getLocalName(i) : atts.getQName(i), atts.getValue(i));
        }
        TagData data = new TagData(getTag(), env);
        TagData parent = (TagData) context.peek(STACK);
        if (parent != null) {
            parent.addChild(data);
        }
        context.push(STACK, data);
    }

    public void endElement(XmlContext context) {
        TagData data = (TagData) context.pop(STACK);
        if (data != null) {
            Object built = build(data);
            if (data.getId() != null) {
                TemplateResource.getInstance().add(data, built, isShared() ? null : this);
            }
        }
    }

    /**
     * Makes the resource of an element; by default its attributes.
     *
     * @param data the element
     * @return the resource, or null for none
     */
    public Object build(TagData data) {
        return data.getAttributes();
    }

    /**
     * @return whether what {@link #build(TagData)} makes may be handed out more than once; when
     *         not, the {@link TemplateResource} builds it anew for every request
     */
    public boolean isShared() {
        return true;
    }
}
