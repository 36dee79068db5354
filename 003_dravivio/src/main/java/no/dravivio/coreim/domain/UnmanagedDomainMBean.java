/*
 * Operations on an unmanaged domain: moving an NE in, managing every child, and listing its NEs.
 */
package no.dravivio.coreim.domain;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * Domain for all unmanagable NEs.
 */
public interface UnmanagedDomainMBean  {

    public void moveTo (MOID ne);

    public void manageAll ();

    public MOIDList listNEs ();
}
