/*
 * Collects G826 data per slot over bulk transfer. It finds the resource's bulk transfer bean and
 * turns the query's interval and history into one bulk interval number. It then fetches a table
 * for each selected slot and merges every table's data into one result. getKnownResult lets a
 * subclass supply a table before a bulk request is made.
 */
package no.dravivio.im.common.pm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import no.dravivio.im.IMLookup;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.im.common.bulk.PmG826Table;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * PM data collector class collecting G826 parameters over bulktransfer
 */
public class G826BulkCollector extends AbstractCollector {

	public PMDataCollectorResult getData(
		PMQuerySettings pqs,
		ManagedResource mr)
		throws PMDataException {

		MOID slotGhost = new MOID(SLOT_CLASS, null, mr.getRID());

		BulkTransferMBean bulkBean =
			(BulkTransferMBean) IMLookup.getBulkTransfer(slotGhost);
		// A missing or disabled bulk transfer fails the whole query before any slot is read.
		if (bulkBean == null || !bulkBean.isEnabled())
			throw new PMDataException(
				"Bulktransfer not present or turned off");

		G826QueryClassSettings gqs = (G826QueryClassSettings) pqs.getClassSettings();

		int interval = resolveBulkInterval(gqs);
		int[] slots = resolveSlots(pqs);

		PMDataCollectorResult result = new PMDataCollectorResult();
		for (int i = 0; i < slots.length; i++) {

			PmG826Table table = getKnownResult(slots[i]);
			if (table == null)
				table = bulkBean.bulkPmData(slots[i], interval);

			// One slot with no data aborts the query, and tables already gathered for earlier
			// slots are not returned.
			if (table == null)
				throw new PMDataException(
					"Unable to collect data from slot " + slots[i]);
			result.putResult(table.getPmData());
		}

		return result;
	}

	protected PmG826Table getKnownResult(int slotNr) {
		return null;
	}

	// 24 hour values follow the 15 minute values in the bulk interval numbering
	private int resolveBulkInterval(G826QueryClassSettings gqs) {
		int interval = gqs.getInterval();
		int history = gqs.getHistory();

		// A 15 minute query with history 3 gives 3, a 24 hour query with history 1 gives 16 + 1 +
		// 1 = 18, and any other interval gives 0.
		if (interval == G826QueryClassSettings.INTERVAL_15M)
			return history;
		else if (interval == G826QueryClassSettings.INTERVAL_24H)
			return (G826QueryClassSettings.HISTORICAL_15M_16 + 1 + history);
		else
			return 0;
	}

	private int[] resolveSlots(PMQuerySettings pqs) {

		PMQuerySlotSettings[] slotSettings = pqs.getSlotSettings();
		// Without slot settings, slots 1 to 4 are queried.
		if (slotSettings == null || slotSettings.length == 0)
			return new int[] { 1, 2, 3, 4 };

		// Slot numbers are sorted in a natural order
		TreeSet holder = new TreeSet();
		// The set drops repeats, so settings for slots 3, 1, 3 give {1, 3}.
		for (int i = 0; i < slotSettings.length; i++) {
			int sn = slotSettings[i].getSlotNumber();
			holder.add(new Integer(sn));
		}

		int[] retval = new int[holder.size()];
		int cnt = 0;
		Iterator i = holder.iterator();
		while (i.hasNext()) {
			retval[cnt] = ((Integer) i.next()).intValue();
			cnt++;
		}

		return retval;
	}

	protected HashMap getPMObjectClasses() {
		return null;
	}
}
