package no.dravivio.client.appl.viewer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

/**
 * Chooses the application a viewer shows an address in, by the address's protocol:
 * <ul>
 * <li>object: the attributes viewer (or the object's preferred view, see ViewConfigManager)</li>
 * <li>map: the map viewer; form: the form viewer</li>
 * <li>http, https: the HTML viewer; file: by the file's extension (.map, .form, else HTML)</li>
 * </ul>
 * The environment may name another application for a protocol under
 * "Viewer.Protocol.&lt;protocol&gt;". Addresses without a viewer are run: "app://Name" runs the
 * application Name, an address without protocol is run as a command.
 */
public class ProtocolManager {
    private static final Logger log = Logger.getLogger();

    /** The application of each protocol. */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<String, String>();

    static {
        DEFAULTS.put("object", "AttributesViewer");
        DEFAULTS.put("map", "MapViewer");
        DEFAULTS.put("form", "FormViewer");
        DEFAULTS.put("http", "HtmlViewer");
        DEFAULTS.put("https", "HtmlViewer");
    }

    /** The viewers made, by application id (one per application). */
    private final Map<String, ProtocolViewer> viewers = new LinkedHashMap<String, ProtocolViewer>();

    /** The viewers made so far. */
    public ProtocolViewer[] getViewers() {
        return viewers.values().toArray(new ProtocolViewer[0]);
    }

    /**
     * The address to open for the one asked: a MOID or MOID path without protocol becomes an
     * "object://" address; null for an address that cannot be opened.
     */
    public Address validateAddress(ApplicationContext context, Address address) {
        if (address == null || address.toString() == null || address.toString().trim().length() == 0) {
            return null;
        }
        if (address.getProtocol() == null) {
            String text = address.toString().trim();
            if (MOID.isMOID(text) || MOIDPath.isMOIDPath(text)) {
                Address object = new Address("object://" + text);
                object.setLabel(address.getLabel());
                return object;
            }
        }
        return address;
    }

    /**
     * The application id an address is shown in, or null when no application shows it.
     */
    public String getApplicationId(Address address) {
        String protocol = address.getProtocol();
        if (protocol == null || protocol.equals("app")) {
            return null;
        }
        String configured = Env.getInstance().getString("Viewer.Protocol." + protocol, null);
        if (configured != null) {
            return configured;
        }
        if (protocol.equals("file")) {
            String path = address.getPath() == null ? "" : address.getPath().toLowerCase();
            if (path.endsWith(".map")) {
                return DEFAULTS.get("map");
            } else if (path.endsWith(".form")) {
                return DEFAULTS.get("form");
            }
            return DEFAULTS.get("http");
        }
        return DEFAULTS.get(protocol);
    }

    /**
     * The viewer of the address's application, or null when no application shows the address.
     */
    public ProtocolViewer getDefaultViewer(Address address) {
        String appId = getApplicationId(address);
        if (appId == null || ApplicationManager.getInstance().getApplicationContext(appId) == null) {
            return null;
        }
        ProtocolViewer viewer = viewers.get(appId);
        if (viewer == null) {
            viewer = new ProtocolViewer(appId);
            viewers.put(appId, viewer);
        }
        return viewer;
    }

    /**
     * Runs an address no application shows: "app://Name" runs the application, an address
     * without protocol is run as a command. Returns the command's result (null when none ran).
     */
    public AxxResult execute(Address address) {
        String protocol = address.getProtocol();
        if ("app".equals(protocol)) {
            return CommandManager.getInstance().execute(address.getPath() + ".Run()", null);
        }
        if (protocol == null) {
            return CommandManager.getInstance().execute(address.toString(), null);
        }
        log.warn("No viewer for " + address);
        return null;
    }

    /** Ends the applications made. */
    public void cleanUp() {
        List<ProtocolViewer> list = new ArrayList<ProtocolViewer>(viewers.values());
        for (ProtocolViewer v : list) {
            v.cleanUp();
        }
        viewers.clear();
    }
}
