/*
 * Abstract store for collected PM data: it receives the data as a PMListener and answers filtered
 * and per-network-element queries.
 */
package no.dravivio.bs.pm;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOIDList;

public abstract class PMRepository implements PMListener {

	public abstract AxxIterator get(String filter) throws MBeanException;

	public abstract MOIDList getStoredNetworkElements() throws MBeanException;

}
