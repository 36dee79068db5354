/*
 * Holds two nullable Integer capacities, set and read through plain accessors and printed together
 * by toString.
 */
package no.dravivio.im.common;

import java.io.Serializable;

/**
 *  This is a value class to hold the administrative and operational
 *  capacity of a trunk.
 */

public class Bandwidth implements Serializable {
    static final long serialVersionUID = -7278974416529533435L;
    protected Integer administrativeCapacity;
    protected Integer operationalCapacity;

    public Integer getAdministrativeCapacity() {
        return administrativeCapacity;
    }

    public void setAdministrativeCapacity(Integer capacity) {
        administrativeCapacity = capacity;
    }

    public Integer getOperationalCapacity() {
        return operationalCapacity;
    }

    public void setOperationalCapacity(Integer capacity) {
        operationalCapacity = capacity;
    }

    /**
     * Prints administrative then operational capacity with a colon between them, and an unset
     * field prints as null; e.g. 10 and unset gives "10:null".
     */
    public String toString() {
        return administrativeCapacity + ":" + operationalCapacity;
    }

}
