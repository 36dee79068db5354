/*
 * Marks the trunk link table as a management table without adding operations to the generic table
 * interface.
 */
package no.dravivio.im.tplgy.link;

import no.dravivio.mgt.AxxMBTableMBean;

public interface TopologyLinkTableMBean extends AxxMBTableMBean {
}
