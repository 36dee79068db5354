package no.dravivio.il.snmp;

import no.dravivio.common.AxxIterator;

/**
 * Walks an SNMP table in batches. Each batch is an SnmpTable whose index table holds the row
 * index of every row.
 */
public interface SnmpTableIterator extends AxxIterator {

    /**
     * @param num the number of rows wanted
     * @return the next rows, or null when there are none
     */
    SnmpTable next_n_table(int num);
}
