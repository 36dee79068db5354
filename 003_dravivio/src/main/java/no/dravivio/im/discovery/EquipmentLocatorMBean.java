package no.dravivio.im.discovery;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.Mo;

/**
 * Management interface of the equipment locator, which finds loaded equipment roots by their
 * properties.
 */
public interface EquipmentLocatorMBean extends Mo {

    /**
     * @return the roots whose property has the value
     */
    MOIDList getEquipments(String property, Object value);

    /**
     * Forgets an equipment root that is being removed.
     */
    void removeEquipment(MOID root);
}
