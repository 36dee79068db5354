/*
 * Management interface of the session table, adding no members.
 */
package no.dravivio.il.uma;

import no.dravivio.mgt.AxxMBTableMBean;

public interface UmaSessionTableMBean extends AxxMBTableMBean
{

}
