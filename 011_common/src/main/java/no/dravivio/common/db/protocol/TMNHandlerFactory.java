package no.dravivio.common.db.protocol;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;

/**
 * URL stream handler factory of the application (installed by the persistence layer): URLs of a
 * protocol registered here (e.g. "map://folder/file.xml") are opened by the handler class given
 * for it. Other protocols are left to the JDK.
 */
public class TMNHandlerFactory implements URLStreamHandlerFactory {

    private static final Logger log = Logger.getLogger();
    private static final TMNHandlerFactory instance = new TMNHandlerFactory();

    /** Handler classes by protocol. */
    private final Map handlers = new HashMap();

    private TMNHandlerFactory() {
    }

    public static TMNHandlerFactory getInstance() {
        return instance;
    }

    /**
     * @param protocol the protocol, e.g. "map"
     * @param handlerClass a URLStreamHandler class with a no-argument constructor
     */
    public synchronized void addHandlerClass(String protocol, Class handlerClass) {
        handlers.put(protocol, handlerClass);
    }

    /**
     * @return a new handler of the protocol, or null for a protocol not registered here
     */
    public synchronized URLStreamHandler createURLStreamHandler(String protocol) {
        Class cls = (Class) handlers.get(protocol);
        if (null == cls) {
            return null;
        }
        try {
            return (URLStreamHandler) cls.newInstance();
        } catch (Exception e) {
            log.error("Cannot make URL handler " + cls.getName() + " for " + protocol, e);
            return null;
        }
    }
}
