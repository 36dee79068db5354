/*
 * Adds to a cross-connect row the network elements at the far end of its A, B and Protection
 * endpoints. The constructor reads every link of the given NE from the link manager, with the NE
 * as either end. It stores two maps: local port key to remote port, and remote port to remote NE.
 * execute looks each endpoint up in these maps and adds ANE, BNE or PNE when a neighbour is found.
 * With no link manager both maps stay empty and execute adds nothing.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Closure;

class LinkExpansionClosure implements Closure, XcConstants {
	private static Logger log = Logger.getLogger();

	/**
	 * Whether lookup keys include the slot; each link read overwrites it, so the last link read
	 * decides.
	 */
	private boolean useSlot = true;
	private Map<String, MOID> ports = new HashMap<String, MOID>(); // SC500 sometimes has Slot.Port,
										// sometimes just Port
	private Map<MOID, MOID> portNes = new HashMap<MOID, MOID>();
	private MOID thisNe = null;

	public LinkExpansionClosure(MOID neMoid) {
		IEntityDomainManager fab = (IEntityDomainManager) IMLookup.getLinkManager();
		if (fab != null) {
			// The NE can be either end of a link, so links are read once with it as A and once
			// with it as Z.
			read(fab, neMoid, "ANe", "APort", "ZNe", "ZPort");
			read(fab, neMoid, "ZNe", "ZPort", "ANe", "APort");
		} else {
			log.debug("Skip reading link info, no link fabric found");
		}
		thisNe = neMoid;
	}

	private void read(IEntityDomainManager fab, MOID neMoid, String thisRole,
			String thisPort, String otherRole, String otherPort) {
		String[] select = { thisPort, otherRole, otherPort };
		AttributeList where = new AttributeList();
		where.add(thisRole, neMoid);
		where.add("QueryType", new Integer(64));

		// Rows are fetched ten at a time until the iterator is exhausted; the loop calls next_n
		// once even if there are no rows.
		AxxIterator iter = fab.query(1, select, where);
		do {
			Object[] data = iter.next_n(10);
			for (int i = 0; i < data.length; i++) {
				try {
					AttributeList list = (AttributeList) data[i];
					MOID other_ne = (MOID) list.getValue(otherRole);
					MOID this_port = (MOID) list.getValue(thisPort);
					MOID other_port = (MOID) list.getValue(otherPort);

					// Links without a far NE, or looping back to this NE, are not recorded.
					if (other_ne != null && !other_ne.equals(neMoid)) {
						String oid = this_port.getObjectId().getId();
						// The key is the part of the local port object id returned by
						// substringFrom for ':', and a '.' in it means the key includes the slot.
						String sp = StringUtil.substringFrom(oid, ':', 1);
						useSlot = sp.indexOf('.') != -1; // oid is
															// Slot:Port.beStuff
						ports.put(sp, other_port);
						portNes.put(other_port, other_ne);
					}
				} catch (Exception e) {
					// A bad link row is logged and skipped, and the remaining rows are still read.
					log.error("Failed reading link for " + neMoid, e);
				}
			}
		} while (iter.hasNext());
	}

	/**
	 * Builds the key as "slot.port" or just "port" depending on useSlot, so slot 2 port 5 gives
	 * "2.5" or "5". If the neighbour found is this NE itself, the remote port's id after ':' is
	 * used as a second key. That second lookup is done once only.
	 */
	private MOID getOppositeNe(SPCBKLM spcbklm) {
		MOID result = null;
		if (spcbklm != null) {
			StringBuffer keySb = new StringBuffer();
			if (useSlot) {
				keySb.append(spcbklm.getSlot());
				keySb.append(".");
			}
			keySb.append(spcbklm.getPort());
			String key = keySb.toString();

			MOID otherPort = ports.get(key);
			if (otherPort != null) {
				result = portNes.get(otherPort);
			}

			if (result != null && result.equals(thisNe)) {
				// SC500 may have 'selufø' connections
				String id = otherPort.getObjectId().getId();
				key = id.substring(id.indexOf(":") + 1);
				otherPort = ports.get(key);
				if (otherPort != null) {
					result = portNes.get(otherPort);
				}
			}
		}
		return result;
	}

	/**
	 * Protection is read inside a try, so a value that is not an SPCBKLM is treated as absent.
	 * Only the neighbours actually found are added.
	 */
	public void execute(Object input) {
		AttributeList list = (AttributeList) input;
		SPCBKLM tpa = (SPCBKLM) list.getValue("A");
		SPCBKLM tpb = (SPCBKLM) list.getValue("B");
		SPCBKLM tpp = null;
		try {
			tpp = (SPCBKLM) list.getValue("Protection");
		} catch (Exception e) {
		}

		MOID opp_ane = this.getOppositeNe(tpa);
		MOID opp_bne = this.getOppositeNe(tpb);
		MOID opp_pne = tpp == null ? null : this.getOppositeNe(tpp);
		if (opp_ane != null) {
			list.add("ANE", opp_ane);
		}
		if (opp_bne != null) {
			list.add("BNE", opp_bne);
		}
		if (opp_pne != null) {
			list.add("PNE", opp_pne);
		}
	}
}
