/*
 * Management interface implemented by UmaUserTableExtended, made only of inherited table MBean
 * operations.
 */
package no.dravivio.il.uma;

import no.dravivio.mgt.AxxMBTableMBean;

public interface UmaUserTableMBean
    extends AxxMBTableMBean {
}
