package no.dravivio.client.gui.map;

import java.util.EventObject;

import no.dravivio.bs.dyndata.DataChangeReport;

/**
 * A data change reported for a map object; the source is the map.
 */
public class DynamicMapEvent extends EventObject {
    private final MapObject object;
    private final transient DataChangeReport report;

    public DynamicMapEvent(AxxMap map, MapObject object, DataChangeReport report) {
        super(map);
        this.object = object;
        this.report = report;
    }

    public AxxMap getMap() {
        return (AxxMap) getSource();
    }

    public MapObject getObject() {
        return object;
    }

    public DataChangeReport getReport() {
        return report;
    }
}
