package no.dravivio.mgt.query;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;

/**
 * The loaders of a resource: a query goes to the first loader that answers its path, else to the
 * default loader.
 */
public class LoaderManager {

    private static final Logger log = Logger.getLogger();

    private final ManagedResource resource;
    private final List<Loader> loaders = new CopyOnWriteArrayList<Loader>();
    private DefaultLoader defaultLoader;

    public LoaderManager(ManagedResource resource) {
        this.resource = resource;
    }

    /**
     * With the loaders named (space separated class names with public no-argument constructors)
     * under the key "loaders".
     */
    public LoaderManager(Map<String, String> config, ManagedResource resource) {
        this(resource);
        String names = config == null ? null : config.get("loaders");
        if (names != null) {
            StringTokenizer st = new StringTokenizer(names, " ,;");
            while (st.hasMoreTokens()) {
                String cls = st.nextToken();
                try {
                    addLoader((Loader) Class.forName(cls).newInstance());
                } catch (Exception e) {
                    log.error("Cannot make loader " + cls, e);
                }
            }
        }
    }

    public void setDefaultLoader(DefaultLoader loader) {
        this.defaultLoader = loader;
    }

    public DefaultLoader getDefaultLoader() {
        return defaultLoader;
    }

    public void addLoader(Loader loader) {
        loader.setResource(resource);
        loaders.add(loader);
    }

    public MOIDList queryMBeans(QueryPath path) {
        for (Loader l : loaders) {
            if (l.matches(path)) {
                return l.queryMBeans(path);
            }
        }
        return defaultLoader == null ? new MOIDList() : defaultLoader.queryMBeans(path);
    }

    /**
     * The MBeans matching the MOID.
     */
    public MOIDList queryMBeans(MOID moid) {
        return queryMBeans(new QueryPath(new QueryPathElement[]{new QueryPathElement(null, null, null, moid, null)}));
    }
}
