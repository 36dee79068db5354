package no.dravivio.client.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;

/**
 * Reads which renderer or editor class shows which value type. The Env (see the desktop's Env
 * files) lists per group ("renderers", "editors") items with a "type" (the value type or
 * constraint type name), a "class" and an optional "config" for the component.
 */
public class RendererEditorUtil
{
    private static Logger log = Logger.getLogger(RendererEditorUtil.class);

    /**
     * A component class and its configuration.
     */
    public static class Item
    {
        public final Class cls;
        public final Env env;

        public Item(Class cls, Env env)
        {
            this.cls = cls;
            this.env = env;
        }
    }

    /**
     * Type name to {@link Item} for the group; items whose class is not of the given kind are
     * left out. A missing group gives an empty map, logged as an error when it is required.
     */
    public static Map getMapping(String group, Class kind, boolean required)
    {
        Map map = new HashMap();
        ArrayList items = Env.getInstance().getList(group);
        if (items == null)
        {
            if (required)
            {
                log.error("No " + group + " configured");
            }
            return map;
        }
        for (int i = 0; i < items.size(); i++)
        {
            Env item = (Env) items.get(i);
            String type = item.getString("type");
            String className = item.getString("class");
            try
            {
                Class cls = Class.forName(className);
                if (kind.isAssignableFrom(cls))
                {
                    map.put(type, new Item(cls, item.getEnv("config", new Env())));
                }
                else
                {
                    log.error(className + " is not a " + kind.getName());
                }
            }
            catch (Exception e)
            {
                log.error("Unable to load " + group + " class " + className, e);
            }
        }
        return map;
    }
}
