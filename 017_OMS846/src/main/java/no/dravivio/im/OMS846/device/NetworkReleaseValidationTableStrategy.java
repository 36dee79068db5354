/*
 * Populates the NetworkReleaseValidation table from the rows of the device software inventory
 * table rather than from a table of its own. getRowProvider plugs the custom provider into
 * ComplexTableStrategy. The provider's getRows reads one inventory column through the resource's
 * SNMP adapter and builds one row MOID per inventory row, keyed by that row's index.
 */
package no.dravivio.im.OMS846.device;

import java.util.ArrayList;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * Support for populating the NetworkReleaseValidationTable
 */
public class NetworkReleaseValidationTableStrategy
    extends ComplexTableStrategy {

  protected AxxMBTable.RowProvider getRowProvider( String rowClassname,
                                            String oidPrefix,
                                           String snmpOid,
                                           String parentIndex,
                                           AxxIntConstraint rowsConstraint) {
    return new NetworkReleaseValidationRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex,
                                                   rowsConstraint);
  }

  static public class NetworkReleaseValidationRowProvider
      extends ComplexTableStrategy.ComplexTableRowProvider {

    /**
     * Constructor for the class.
     */
    NetworkReleaseValidationRowProvider( String rowClassname, String oidPrefix, String tableOid,
                                         String startIndex, AxxIntConstraint rowsConstraint) {
      super( rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
    }

    private static final String ENT_OID = "networkReleaseValidation:";
    private static final String DEVICE_CNTXT = "<Device>";
    private static final String DEVICE_TABLE = "oms846SwdlDeviceInventoryExtEntry";
    private static final String [] DEVICE_OIDS = new String [] {
        "oms846SwdlDeviceInventoryFileExtType"
    };

    /**
     * Returns one row MOID per entry in the device inventory table.
     */
    public MOID[] getRows( ManagedResource mr) {
      SnmpResource resource = (SnmpResource)mr;
      // Stores the adapter in the inherited field as well, so the provider's later calls use this
      // resource's adapter.
      adapter = resource.getAdapter();
      SnmpTable deviceTable = adapter.getTable( DEVICE_TABLE, DEVICE_OIDS, -1, null);
      ArrayList holder = new ArrayList();
      // An empty inventory table gives an empty array, not null.
      for (int i=0; i<deviceTable.getRowCount(); i++) {
        // Column 0 supplies the index; for example, inventory index 5 gives the object id
        // "<Device>networkReleaseValidation:5".
        Integer idx = (Integer)deviceTable.getValueAt(i, 0);
        MOID m = new MOID( rowClassname, DEVICE_CNTXT + ENT_OID + idx, mr.getRID());
        holder.add( m);
      }
      MOID [] retval = new MOID [holder.size()];
      holder.toArray( retval);
      return retval;
    }
  }
}
