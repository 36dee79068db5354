package no.dravivio.client.gui.map;

import java.awt.Color;

import no.dravivio.mgt.MOID;

/**
 * A map component that shows the alarm state of an entity in a color.
 */
public interface IAlarmObject {
    /**
     * @param entity the entity whose alarm state changed
     * @param color the color of its state; null to go back to the original look
     */
    void setAlarmColor(MOID entity, Color color);
}
