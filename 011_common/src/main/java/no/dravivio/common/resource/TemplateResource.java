package no.dravivio.common.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.Env;

/**
 * The resources read from template configuration files by {@link ResourceBuilder}s, by id (e.g.
 * the label and icon of a managed object class). An element may name the ids it inherits from in
 * its "extends" attribute (separated by ',' or ' '); the resolved element has their attributes
 * and children where it has none of its own. The resource "default" is given when an id is
 * unknown and a default is asked for. The last one made is the instance.
 */
public class TemplateResource extends Resource {

    /** Id this kind of resource is known by in the ResourceService. */
    public static final String ID = "RepositoryObject";
    /** Id of the default resource. */
    public static final String DEFAULT = "default";

    private static TemplateResource instance;

    private final Map tagData = new HashMap();
    private final Map built = new HashMap();
    private final Map builders = new HashMap();

    public TemplateResource() {
        synchronized (TemplateResource.class) {
            instance = this;
        }
    }

    /**
     * @return the last one made; one is made when there is none
     */
    public static synchronized TemplateResource getInstance() {
        if (instance == null) {
            new TemplateResource();
        }
        return instance;
    }

    /**
     * Registers an element with what was built of it.
     *
     * @param data the element, with an id
     * @param resource what was built of it, or null
     */
    public synchronized void add(TagData data, Object resource) {
        add(data, resource, null);
    }

    /**
     * Registers an element with what was built of it.
     *
     * @param data the element, with an id
     * @param resource what was built of it, or null
     * @param builder the builder that makes the resource anew for every request, or null when
     *        the one made may be shared
     */
    public synchronized void add(TagData data, Object resource, ResourceBuilder builder) {
        tagData.put(data.getId(), data);
        if (builder != null) {
            builders.put(data.getId(), builder);
        } else {
            builders.remove(data.getId());
        }
        if (resource != null) {
            built.put(data.getId(), resource);
        } else {
            built.remove(data.getId());
        }
    }

    /**
     * @param id an element id
     * @param resolve whether to add what the element inherits
     * @return the element, or null
     */
    public synchronized TagData getResolvedTagData(String id, boolean resolve) {
        TagData data = (TagData) tagData.get(id);
        if (data == null || !resolve) {
            return data;
        }
        return resolve(data, new ArrayList());
    }

    public synchronized Object getResource(Object id, boolean returnDefault) {
        Object result = getBuilt(id);
        if (result == null && returnDefault) {
            result = getBuilt(DEFAULT);
        }
        return result;
    }

    private Object getBuilt(Object id) {
        ResourceBuilder builder = (ResourceBuilder) builders.get(id);
        if (builder != null) {
            return builder.build((TagData) tagData.get(id));
        }
        return built.get(id);
    }

    public synchronized boolean setResource(Object id, Object resource) {
        builders.remove(id);
        built.put(id, resource);
        return true;
    }

    public String getPluginId() {
        return ID;
    }

    private TagData resolve(TagData data, ArrayList seen) {
        String ext = data.getAttributes() == null ? null : data.getAttributes().getString("extends", null);
        if (ext == null || seen.contains(data.getId())) {
            return data;
        }
        seen.add(data.getId());
        Env env = new Env();
        env.copy(data.getAttributes());
        TagData result = new TagData(data.getTag(), env);
        if (data.getChildren() != null) {
            for (Iterator i = data.getChildren().iterator(); i.hasNext();) {
                result.addChild((TagData) i.next());
            }
        }
        StringTokenizer st = new StringTokenizer(ext, ", ");
        while (st.hasMoreTokens()) {
            TagData parent = (TagData) tagData.get(st.nextToken());
            if (parent == null) {
                continue;
            }
            parent = resolve(parent, seen);
            Env pa = parent.getAttributes();
            if (pa != null) {
                for (Iterator i = pa.keyIterator(); i.hasNext();) {
                    String key = (String) i.next();
                    if (env.getObject(key) == null) {
                        env.setObject(key, pa.getObject(key));
                    }
                }
            }
            if (parent.getChildren() != null) {
                for (Iterator i = parent.getChildren().iterator(); i.hasNext();) {
                    TagData child = (TagData) i.next();
                    if (result.getChildByTag(child.getTag()) == null) {
                        result.addChild(child);
                    }
                }
            }
        }
        return result;
    }
}
