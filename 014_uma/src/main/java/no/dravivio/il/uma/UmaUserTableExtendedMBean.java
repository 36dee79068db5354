/*
 * Management interface for the extended user table that adds nothing to the table MBean contract.
 */
package no.dravivio.il.uma;

import no.dravivio.mgt.AxxMBTableMBean;

public interface UmaUserTableExtendedMBean
    extends AxxMBTableMBean {

}
