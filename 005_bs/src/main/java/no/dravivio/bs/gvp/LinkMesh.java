/*
 * Collects the links and trunks between every pair of network elements given as keys of a map and
 * exposes them as two chained iterators. For two or more keys it obtains a LinkFabricHelper for
 * each ordered pair and chains that helper's link and trunk iterators into two appendable
 * iterators. For fewer keys both iterators are empty. cleanUp closes both iterators and releases
 * every helper reference taken here.
 */
package no.dravivio.bs.gvp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.FastArrayList;

class LinkMesh implements ICleanUp {
	private List helpers;
	private AxxIterator linkIterator;
	private AxxIterator trunkIterator;
	private static Logger log = Logger.getLogger();

	public LinkMesh(Map objects) throws MBeanException {
		long time = System.currentTimeMillis();
		// Starts as an empty list so cleanUp works even when fewer than two keys skip
		// buildHelpers.
		helpers = new FastArrayList();

		// A link needs two distinct elements, so zero or one key yields empty iterators.
		if (1 < objects.size()) {
			//Need to create proper iterators
			linkIterator = new AppendableLinkIterator();
			trunkIterator = new AppendableLinkIterator();
			FastArrayList list = new FastArrayList();

			// The keys must be MOIDs; buildHelpers casts each one.
			for (Iterator it = objects.keySet().iterator(); it.hasNext();) {
				list.add(it.next());
			}

			if (log.isDebugEnabled())
				log.debug("loaded( " + list.size() + "): " + (System.currentTimeMillis() - time));

			time = System.currentTimeMillis();
			helpers = buildHelpers(list);

			if (log.isDebugEnabled())
				log.debug("buildHelpers( " + list.size() + "): " + (System.currentTimeMillis() - time));

			time = System.currentTimeMillis();
			buildLists(helpers);

			if (log.isDebugEnabled())
				log.debug("buildLists( " + list.size() + "): " + (System.currentTimeMillis() - time));
		}
		else {
			linkIterator = new EmptyIterator();
			trunkIterator = new EmptyIterator();
		}
	}

	/**
	 * getLinkIterator and getTrunkIterator on a helper wait until its initial query thread has
	 * finished, so this loop, and the constructor, may block.
	 */
	private void buildLists(List helpers) {
		Iterator it = helpers.iterator();
		while (it.hasNext()) {
			LinkFabricHelper lfh = (LinkFabricHelper)it.next();
			((AppendableLinkIterator)linkIterator).chain(lfh.getLinkIterator());
			((AppendableLinkIterator)trunkIterator).chain(lfh.getTrunkIterator());
		}
	}

	/**
	 * Makes one getInstance call per ordered pair. For keys A, B and C that is six calls, AB, AC,
	 * BA, BC, CA and CB, so the list holds n(n-1) entries. AB and BA return the same shared
	 * helper, each call adding one reference.
	 */
	private List buildHelpers(List list) throws MBeanException {
		List rc = new FastArrayList();
		MOID current, m;
		for (Iterator it = list.iterator(); it.hasNext();) {
			current = (MOID)it.next();
			for (int i = 0; i < list.size(); i++) {
				m = (MOID)list.get(i);
				// Don't match them self
				if (!m.equals(current)) {
					LinkFabricHelper lfh;
					try {
						lfh = LinkFabricHelper.getInstance(current, m);
					} catch (MBeanException e) {
						// Balance the ref count of every helper obtained so far.
						for (Iterator r = rc.iterator(); r.hasNext();) {
							((LinkFabricHelper)r.next()).cleanUp();
						}
						// Rethrown only after releasing every reference already taken, so a failed
						// mesh leaves no helper counts raised.
						throw e;
					}
					rc.add(lfh);
				}
			}
		}

		return rc;
	}

	public AxxIterator getLinkIterator() {
		return linkIterator;
	}

	public AxxIterator getTrunkIterator() {
		return trunkIterator;
	}

	/**
	 * Fields are set to null, so a second call does nothing. Each list entry calls cleanUp once,
	 * matching one getInstance call each.
	 */
	public void cleanUp() {
		if (null != linkIterator) {
			synchronized (linkIterator) {
				linkIterator.close();
				linkIterator = null;
			}
		}

		if (null != trunkIterator) {
			synchronized (trunkIterator) {
				trunkIterator.close();
				trunkIterator = null;
			}
		}

		if (null != helpers) {
			synchronized (helpers) {
				for (Iterator it = helpers.iterator(); it.hasNext();) {
					LinkFabricHelper lfh = (LinkFabricHelper)it.next();
					lfh.cleanUp();
				}
				helpers.clear();
				helpers = null;
			}
		}
	}
}
