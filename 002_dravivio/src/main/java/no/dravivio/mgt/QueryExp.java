package no.dravivio.mgt;

import java.io.Serializable;

/**
 * A query expression on MBeans, passed with query operations.
 */
public interface QueryExp extends Serializable {
}
