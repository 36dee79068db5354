package no.dravivio.im.AXXEDGE.device;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * Strategy class for PM threshold table generation.
 * <p>
 * This class overrides <code>getRowProvider</code> to return an instance with overridden 
 * <code>getRows</code> method, which filters out the rows of alarm types that are not applicable.
 */
public class PmThresholdTableStrategy extends ComplexTableStrategy {
    protected AxxMBTable.RowProvider getRowProvider(final String rowClassname, final String oidPrefix,
            final String snmpOid, final String parentIndex, final AxxIntConstraint rowsConstraint) {
        return new PmThresholdRowProvider(rowClassname, oidPrefix,
                snmpOid, parentIndex, rowsConstraint);
    }
    
    /**
     * Drops the rows whose PM element index is listed for the table's family. Surviving rows keep
     * their original order.
     */
    static public class PmThresholdRowProvider extends ComplexTableRowProvider {
        private static final String AXXCONNECT = "axxConnect";

        // Row indices removed from tables not starting with axxConnect
        private static final int[] REMOVE_FROM_870 = { 8, 9, 10, 11, 12 };
        
        // Row indices removed from axxConnect tables
        private static final int[] REMOVE_FROM_860 = { 3, 6, 8, 9, 10, 11, 12, 13 };        

    	// container for alarms to be removed -> defined during runtime
    	private int[] REMOVE; 
    	
        /**
         * Constructor.
         * 
         * @param rowClassname String containing the fully qualitified name of the row class (with
         *            method objects attached if any)
         * @param oidPrefix prefix of the oid, this is used to find indices in the oid
         * @param tableOid oid (with Index) of the table
         * @param startIndex start index of the table
         * @param rowsConstraint constraint limiting the table rows
         */
        public PmThresholdRowProvider(String rowClassname, String oidPrefix,
                String tableOid, String startIndex, AxxIntConstraint rowsConstraint) {
            super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
        }
        
        /**
         * Chooses the removal list from the table OID prefix. REMOVE belongs to this provider and
         * is set again before each filtering pass. Cloning keeps the constant
         * arrays from being changed through REMOVE.
         */
        private void identifyAlarmsToRemove() {
            if (tableOid.startsWith( AXXCONNECT )) {
                REMOVE = new int[ REMOVE_FROM_860.length ];
                REMOVE = REMOVE_FROM_860.clone();
            }
            else {
                REMOVE = new int[ REMOVE_FROM_870.length ];
                REMOVE = REMOVE_FROM_870.clone();
            }
        }
        
        /**
         * Call the AbstractRowProvider method and filter the result.
         */
        public MOID[] getRows(ManagedResource mr) {
            MOID[] allRows = super.getRows(mr);
            List<MOID> moidList = new ArrayList<MOID>(allRows.length);
            MOID moid;
            String moidStr;
            String indexStr;  // is the PM element/number
            boolean displayRow;
            
            identifyAlarmsToRemove();
            // Filter out the rows whose index is listed in REMOVE
            for (int i = 0; i < allRows.length; i++) {
                displayRow = true;
                moid = allRows[i];
                moidStr = moid.toString();
                // The index is the text between the first ':' and the next ','. For example,
                // "x:9,y" gives 9, which is dropped from non-axxConnect tables. Non-numeric text
                // makes parseInt throw.
                indexStr = moidStr.substring(moidStr.indexOf(":") + 1, moidStr.indexOf(",", moidStr.indexOf(":")));
                int index = Integer.parseInt(indexStr);
                for (int j = 0; j < REMOVE.length; j++) {
                    int  remove = REMOVE[ j ];
                    if (remove == index) {
                        displayRow = false;
                    }
                }
                if (displayRow) {
                    moidList.add(moid);
                }
            }
            
            MOID[] retval = new MOID[moidList.size()];
            moidList.toArray(retval);
            return retval;
        }
    }
}
