package no.dravivio.im.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MGTRuntimeException;
import no.dravivio.mgt.OperationException;

/**
 * Every method reads the static adapter, so setAdapter must be called first. The adapter and the
 * vlan array are shared by all callers.
 */
public class VLANHelper {

	///////////////////////////////////////////////
	// Data members
	///////////////////////////////////////////////
	
	protected static VLAN[] vlan;

	// Adapter concerning vlan data.
	//
	protected transient static SnmpAdapter adapter = null;
	
	// Default ifIndex for a VLAN
	//
	protected final static int defaultIndex = 100000;
	
	/**
	 * Sets the SnmpAdapter used by this component.
	 * 
	 * @param argAdapter - The adapter concerned with VLANs to inject to this component.
	 */
	public static void setAdapter(SnmpAdapter argAdapter) {
		adapter = argAdapter;
	}
	
	/**
	 * Creates a VLAN based upon given state of VLAN attributes.
	 * 
	 * @param name - Name of the VLAN.
	 * @param addressType - Address type of the VLAN.
	 * @param tag - VLAN tag.
	 * @param ports - Ports that will be part of the VLAN.
	 * @param maxNumberOfPorts - The maximum number of ports possible for this equipment type
	 * 
	 * @return VLAN - The generated VLAN.
	 * @throws IllegalArgumentException if input is invalid
	 */
	public static VLAN addVLAN(java.lang.String name, int addressType
							, int tag, VLANPort[] ports, int maxNumberOfPorts
	) throws IllegalArgumentException
    {
		VLAN vlan = null;
		
		String vlanPriorityOid = "vlanPriority"; 
		String vlanNameOid = "vlanName"; 
		String vlanAddrTypeOid = "vlanPhysAddressType"; 
		String vlanTagOid = "vlanTag";
		String vlanStatusFlagOid = "vlanStatus";

		String vlanPortStatusFlagOid = "vlanPortStatus";
		String vlanPortTaggedModeOid = "vlanPortTaggedMode";

		// Check input.
		String lName = name;
		if (lName == null) {
			lName = "";
		}

		// A null ports array passes and creates a VLAN with no ports. A null element, or a port
		// its own constructor rejects, fails.
		if (!validatePorts(ports)) {
			throw new IllegalArgumentException("Invalid port data in input!");
		}

		if (ports != null && ports.length > maxNumberOfPorts) {
			throw new IllegalArgumentException("Invalid number of ports for this equipment type!");
		}

		// This should try to construct a VLAN based upon the input, to perform logic in constructor.
		//
		try {
			// This throwaway instance exists only to run the VLAN constructor checks on address
			// type and tag; the object itself is discarded.
			new VLAN(null, name, null, null, addressType, new Integer(tag), ports);
		} catch (IllegalArgumentException iaex) {
    		throw new IllegalArgumentException("Invalid VLAN data in input!");
		}

		// Find all ifIndexes in the Vlan table.
		//
		String[] colOids = new String[1];
		colOids[0] = "vlanIfIndex";
	
		SnmpTable vlanIfIndexes = adapter.getTable(
				"vlanEntry"
				, colOids, -1, null);
	
		// The new ifIndex is one above the largest existing one. An empty table gives 100000 + 1 =
		// 100001, and rows 100001 and 100004 give 100005. Because maxIndex starts at 0, rows such
		// as 5 and 7 give 8, not 100001.
		int maxIndex = 0;
	
		if (vlanIfIndexes.getRowCount() == 0) {
			maxIndex = defaultIndex;
		} else {
			for (int i = 0; i < vlanIfIndexes.getRowCount(); i++) {
				if (maxIndex < ((Integer) vlanIfIndexes.getValueAt(i, 0))
						.intValue()) {
					maxIndex = ((Integer) vlanIfIndexes.getValueAt(i, 0))
							.intValue();
				}
			}
		}

		// The leading dot lets the index be appended to column names, as in "vlanTag.100001".
		String ifIndex = "." + new Integer(maxIndex + 1).toString();

		HashMap values = new HashMap();

		values.put(vlanNameOid + ifIndex, lName);
		values.put(vlanPriorityOid + ifIndex, new Integer(0));
		values.put(vlanAddrTypeOid + ifIndex, new Integer(
				addressType));
		values.put(vlanTagOid + ifIndex, new Integer(tag));
		values.put(vlanStatusFlagOid + ifIndex, new Integer(4));

		Map result = null;
	
		try {
			result = adapter.setAttributes(values, null);
			// A result map whose size differs from the request counts as failure, even if some
			// attributes were written.
			if (result == null || result.size() != values.size()) {
				throw new IllegalArgumentException("Adding a new VLAN failed!");
			}
			// The VLAN row is already written at this point. Each port then goes in its own
			// request, so if one port fails, the VLAN and the earlier ports stay on the device.
			if (ports != null) {
				for (int v = 0; v < ports.length; v++) {
					values.clear();
					values.put(vlanPortStatusFlagOid + ifIndex + "."
							+ new Integer(ports[v].getPortNumber()).toString()
							, new Integer(4));
					values.put(vlanPortTaggedModeOid + ifIndex + "."
							+ new Integer(ports[v].getPortNumber()).toString()
							, new Integer(ports[v].getTagging()));
					result = adapter.setAttributes(values, null);
					if (result == null || result.size() != values.size()) {
						throw new IllegalArgumentException("Unable to create port : " + ports[v].getPortNumber());
					}
				}
			}
		} catch (AttributesOperationException aoe) {
	        // The checked adapter exception is rethrown unchecked. The IllegalArgumentExceptions
	        // thrown above pass through uncaught.
	        throw new MGTRuntimeException(aoe.getMessage());
		}

		// Fetch the created VLAN.
		vlan = getVLAN( ifIndex.substring(1) );

		return vlan;
	}
	
	/**
	 * Returns an array of VLAN objects representing the VLANs currently defined
	 * in the VLAN table, together with their ports.
	 * 
	 * @return VLAN[]
	 */
	public static VLAN[] getVLANTable() {
		// Use the getTable from the smp adapter.
		// The table has a single type of entry.
		String vlanTableOid = "vlanEntry";
		String vlanTablePortsOid = "vlanPortEntry";
		
		// The returned array is also kept in the static vlan field. Each call assigns a fresh
		// array, so earlier results are not altered.
		SnmpTable vlans = adapter.getTable(vlanTableOid, null, -1, null);

		// Build one VLAN object per row of the VLAN table
        if ( vlans != null && vlans.getRowCount() > 0 ) {
            vlan = new VLAN[ vlans.getRowCount() ];
        
            // Retrieve and setup the detailed port configuration tables
            SnmpTable vlanPorts = adapter.getTable(vlanTablePortsOid, null, -1, null);
    
            if (vlanPorts != null && vlanPorts.getRowCount() > 0) {
                
                String physicalAddressOid = "ifPhysAddress";
                
                // The port table is scanned in full for every VLAN row, so cost grows with VLAN
                // rows times port rows.
                for (int i = 0; i < vlans.getRowCount(); i++ ) {
                                        
                    int vlanPortIndex = 0;
                    
                    // Get ifPhysAddress
                    String indexMacAddress = "." + vlans.getValueAt(i, 0).toString();
    
                    // The address string must encode to at least six bytes in the platform
                    // charset, and only the first six are kept.
                    String mac = (String)adapter.getAttribute(physicalAddressOid + indexMacAddress, null);
                    // Unlike the branch without ports, a null address here leaves six null
                    // elements rather than an empty array.
                    Byte[] macAddress = new Byte[6];
    
                    if (mac != null) {
                        byte[] bytes = mac.getBytes();
                        for (int b = 0; b < 6; b++) {
                            macAddress[b] = new Byte(bytes[b]);
                        }
                    }     

                    Vector ports = new Vector();
                    VLANPort[] vlPorts   = new VLANPort[0];
    
                    // Run over the Ports table of the VLAN.
                    do {
                        
                        // In the port table, column 0 is the owning VLAN's ifIndex. Columns 1 to 3
                        // go to VLANPort in the order validatePorts passes port number, tagging
                        // and port type.
                        if (((Integer)vlanPorts.getValueAt(vlanPortIndex, 0)).intValue() 
                                        == ((Integer)vlans.getValueAt(i, 0)).intValue()) {
                            
                            VLANPort port = new VLANPort (((Integer)vlanPorts.getValueAt(vlanPortIndex, 1)).intValue(),
                                                        ((Integer)vlanPorts.getValueAt(vlanPortIndex, 2)).intValue(),
                                                        ((Integer)vlanPorts.getValueAt(vlanPortIndex, 3)).intValue());
                            ports.addElement( port );
    
                        }
                        
                        vlanPortIndex++;
                        
                    } while (vlanPortIndex < vlanPorts.getRowCount());
                                
                    // A VLAN without rows in the port table keeps its row data, with no ports.
                    vlPorts = new VLANPort[ports.size()];
                    ports.copyInto(vlPorts);
                    // The VLAN table columns used are 0 as both ifIndex and VLAN number, 5 for
                    // name, 6 for tag and 8 for address type. A row that fails the VLAN
                    // constructor checks makes the whole call throw IllegalArgumentException.
                    vlan[i] = new VLAN( 
                    		(Integer)vlans.getValueAt(i, 0),
                    		(String)vlans.getValueAt(i, 5),
                    		(Integer)vlans.getValueAt(i, 0),
                            macAddress,
                            ((Integer)vlans.getValueAt(i, 8)).intValue(),								
                            (Integer)vlans.getValueAt(i, 6),
                            vlPorts
                    );
    
                }
            } else {    // OK, no VLAN ports defined in the mgd node, process the VLAN info.
                String physicalAddressOid = "ifPhysAddress";
                
                for (int i = 0; i < vlans.getRowCount(); i++ ) {
                    
                    // Get ifPhysAddress
                    String indexMacAddress = "." + vlans.getValueAt(i, 0).toString();
    
                    String mac = (String)adapter.getAttribute(physicalAddressOid + indexMacAddress, null);
                    Byte[] macAddress = new Byte[0];
    
                    if (mac != null) {
                        macAddress = new Byte[6];
                        byte[] bytes = mac.getBytes();
                        for (int b = 0; b < 6; b++) {
                            macAddress[b] = new Byte(bytes[b]);
                        }
                    }
                    
                    vlan[i] = new VLAN( 
                    		(Integer)vlans.getValueAt(i, 0),
                    		(String)vlans.getValueAt(i, 5), 
                    		(Integer)vlans.getValueAt(i, 0), 
                            macAddress,
                            ((Integer)vlans.getValueAt(i, 8)).intValue(),								
                            (Integer)vlans.getValueAt(i, 6),
                            new VLANPort[0]
                    );                
                }              
            }
        } else {
        	vlan = new VLAN[0];
        }
		return vlan;
	}
	
	/**
	 * Deletes the VLAN represented by the argument by setting its status to destroy.
	 * 
	 * @param vlanToDelete - The VLAN to delete. Its ifIndex is needed.
	 */
	public static void deleteVLAN(VLAN vlanToDelete) {
	
		// The ifIndex is required because the row is addressed as vlanStatus.<ifIndex>.
		if (vlanToDelete == null || vlanToDelete.getVlanIfIndex() == null) {
	        throw new IllegalArgumentException("Invalid VLAN to delete!");
		}

		Integer ifIndex = vlanToDelete.getVlanIfIndex();
		String vlanStatusOid = "vlanStatus." + ifIndex.toString();
		// Reading the status first detects a missing row. A null value raises
		// IllegalArgumentException before anything is written.
		Integer result = (Integer)adapter.getAttribute( vlanStatusOid, null);

		if (result == null) {
	        throw new IllegalArgumentException("Unable to delete VLAN!");
		}

		try {
			// Per the method comment, 6 sets the row to destroy.
			adapter.setAttribute(vlanStatusOid, new Integer(6), null);
		} catch (AttributeOperationException aoe) {
	        throw new MGTRuntimeException(aoe.getMessage());
		}

	}

	/**
	 * Changes the state of the provided VLAN. The VLAN is matched by its ifIndex,
	 * and its set of VLAN ports is brought in line with the given ports.
	 * 
	 * @param vlanToChange - The state of the VLAN to change to.
	 * @param maxNumberOfPorts - The maximum number of ports possible for this equipment type
	 */
	public static void changeVLAN( VLAN vlanToChange, int maxNumberOfPorts
	) {
		String vlanNameOid = "vlanName"; 
		String vlanAddrTypeOid = "vlanPhysAddressType"; 
		String vlanTagOid = "vlanTag";
		String vlanStatusFlagOid = "vlanStatus";
		String vlanPortPortIfIndexOid = "vlanPortPortIfIndex";

		String vlanPortStatusFlagOid = "vlanPortStatus";
		String vlanPortTaggedModeOid = "vlanPortTaggedMode";

		// Check the input.
		//
		if (vlanToChange == null || vlanToChange.getVlanIfIndex() == null) {
    		throw new IllegalArgumentException("Invalid VLAN data in input!");
		}


		// Check VLAN Ports.
		VLANPort[] ports = vlanToChange.getVlanPorts();
		if (!validatePorts(ports)) {
			throw new IllegalArgumentException("Invalid port data in input!");
		}

		// These checks match addVLAN. A VLAN with null ports passes and keeps its existing ports,
		// because adding and removing below only run for a non-null array.
		if (ports != null && ports.length > maxNumberOfPorts) {
			throw new IllegalArgumentException("Invalid number of ports for this equipment type!");
		}

		// Check existence of the vlanIfIndex of the VLAN in the input in VLAN Table.
		//
		String ifIndex = "." + vlanToChange.getVlanIfIndex().toString();

		// Find the ifIndex in the Vlan table.
		//
		String[] colOids = new String[1];
		colOids[0] = "vlanIfIndex" + ifIndex;

		SnmpTable vlanIfIndexes = adapter.getTable(
				"vlanEntry"
				, colOids, -1, null);

		// There should be just one row in the VLAN table.
		if (vlanIfIndexes.getRowCount() == 0) {
    		throw new IllegalArgumentException("Invalid ifIndex of VLAN in input");
		}
		// The row count is checked first because the loop reads row 0 before testing the bound.
		// The loop stops either at the matching row or at getRowCount(), which the next test turns
		// into an error.
		int tableIndex = 0;
		while (!ifIndex.substring(1).equalsIgnoreCase(((Integer)vlanIfIndexes.getValueAt(tableIndex, 0)).toString())) {
			tableIndex++;
			if (tableIndex >= vlanIfIndexes.getRowCount()) {
				break;
			}	    		
		}
		if (tableIndex == vlanIfIndexes.getRowCount()) {
    		throw new IllegalArgumentException("Invalid ifIndex of VLAN in input");
		}
		
		HashMap values = new HashMap();

		values.put(vlanNameOid + ifIndex, vlanToChange.getName());
		values.put(vlanAddrTypeOid + ifIndex, new Integer(vlanToChange.getAddressType()));
		values.put(vlanTagOid + ifIndex, vlanToChange.getTag());
		// An existing row is set to 1 here, where addVLAN writes 4. Below, existing ports are
		// likewise set to 1 and new ones to 4.
		values.put(vlanStatusFlagOid + ifIndex, new Integer(1));

		Map result = null;
	
		try {
			result = adapter.setAttributes(values, null);
			if (result == null || result.size() != values.size()) {
				throw new IllegalArgumentException("Changing VLAN data failed!");
			}
			
			// Check VLAN Table if the ports had changed. The logic in this algorithm is based upon
			// first fetching the current VLAN table, followed by marking the new ports not currently
			// in the VLAN Table, then switching on/off the existing ports.
			//
			String vlanTablePortsOid = "vlanPortEntry";
			String[] tableOids = new String[1];
			tableOids[0] = vlanPortPortIfIndexOid + ifIndex;
			// Only this VLAN's port-ifIndex column is requested. Its values become the keys of
			// portIfIndexes and are compared with port numbers as decimal strings.
			SnmpTable vlanPortIfIndexes = adapter.getTable( vlanTablePortsOid, tableOids, -1, null);
			HashMap portIfIndexes = new HashMap();

	        // Iterate the rows of the VLAN Port table.
			if ( !(vlanPortIfIndexes.getRowCount() > 0) ) {
		       	// No ports defined yet, all given ports are created
			} else {
				for (int i = 0; i < vlanPortIfIndexes.getRowCount(); i++) {
					portIfIndexes.put(((Integer)vlanPortIfIndexes.getValueAt(i, 0)).toString(), ((Integer)vlanPortIfIndexes.getValueAt(i, 0)).toString());
				}
			}
		
			// Run through the ports in the argument of the VLAN at hand.
			if ( ports != null ) {
				for (int v = 0; v < ports.length; v++) {
					// The key is the decimal port number, matching the strings stored from the
					// table above.
					if (portIfIndexes.get(new Integer(ports[v].getPortNumber()).toString()) == null) {
		       			// port data not available -> create all attributes of the port.
						
						values.clear();
						values.put(vlanPortStatusFlagOid + ifIndex + "."
								+ new Integer(ports[v].getPortNumber()).toString()
								, new Integer(4));
						values.put(vlanPortTaggedModeOid + ifIndex + "."
								+ new Integer(ports[v].getPortNumber()).toString()
								, new Integer(ports[v].getTagging()));
						result = adapter.setAttributes(values, null);
						if (result == null || result.size() != values.size()) {
							throw new IllegalArgumentException("Unable to add port number " + ports[v].getPortNumber() + " to VLAN!");
						}
					}
					else if (portIfIndexes.get(new Integer(ports[v].getPortNumber()).toString()) != null) {
		       			// port data available -> replace the relevant attributes of the port.
						
						values.clear();
						values.put(vlanPortStatusFlagOid + ifIndex + "."
								+ new Integer(ports[v].getPortNumber()).toString()
								, new Integer(1));
						values.put(vlanPortTaggedModeOid + ifIndex + "."
								+ new Integer(ports[v].getPortNumber()).toString()
								, new Integer(ports[v].getTagging()));
						result = adapter.setAttributes(values, null);
						if (result == null || result.size() != values.size()) {
							throw new IllegalArgumentException("Unable to change VLAN port data for port number " + ports[v].getPortNumber());
						}
					}
				}
			
				// Drop the ports that are still wanted; the rest get removed from the VLAN.
				for(int v = 0; v < ports.length; v++) {
					// After this loop, only ports that are on the device but absent from the
					// argument remain. Each is set to 6 below, the same value deleteVLAN uses, to
					// remove it from the VLAN.
					portIfIndexes.remove(new Integer(ports[v].getPortNumber()).toString());
				}
			
				// Will have the ones not configured above left in the portIfIndexes map.	    		
				if (portIfIndexes.size() > 0) {
					Object[] indexes = portIfIndexes.keySet().toArray();
					Object res = null;
					for (int i = 0; i < indexes.length; i++) {
							// A null return counts as failure, and ports removed before it stay
							// removed.
							res = adapter.setAttribute(vlanPortStatusFlagOid + ifIndex + "."
							+ indexes[i].toString()
							, new Integer(6)
							, null);
		    			if (res == null) {
							throw new IllegalArgumentException("Unable to delete port number " + indexes[i].toString() + " from VLAN!");
		    			}
		    		}
				}
			}
		} catch (OperationException aoe) {
	        // This catches the checked adapter exceptions from all the writes above and rethrows
	        // them unchecked.
	        throw new MGTRuntimeException(aoe.getMessage());
		}
		
	}
	
	////////////////////////////////////////////////////////////
	// Private helper methods
	////////////////////////////////////////////////////////////

	private static boolean validatePorts(VLANPort[] ports) {
	    
		// A null or empty array counts as valid, meaning no ports.
		if (ports != null) {
			for (int i = 0; i < ports.length; i++) {
				if (ports[i] == null) {
					return false;
				}

				// Re-create the port to run the constructor checks.
			    try {
			    	// Rebuilding the port reruns the VLANPort constructor checks. Any exception,
			    	// not only IllegalArgumentException, marks the ports invalid.
			    	new VLANPort(ports[i].getPortNumber(), ports[i].getTagging(), ports[i].getPortType());
				} catch (IllegalArgumentException iaex) {
					return false;
				} catch (Exception e) {
					return false;
				}

			}
		}
		
		return true;
	}	
	
	/**
	 * Returns the VLAN based upon the given ifIndex.
	 * 
	 * @param ifIndex
	 * @return VLAN
	 */
	private static VLAN getVLAN(String ifIndex) {

		VLAN vlan = null;
	
		// Use the getTable from the smp adapter.
		// The table has a single type of entry.
		String vlanTableOid = "vlanEntry";
		String vlanTablePortsOid = "vlanPortEntry";
		
		// The whole VLAN table is fetched and searched by ifIndex text, given without a leading
		// dot. The result is null for an empty table or when no row matches.
		SnmpTable vlans = adapter.getTable(vlanTableOid, null, -1, null);

        if ( !(vlans.getRowCount() > 0) ) {
        	vlan = null;
        } else {

            SnmpTable vlanPorts = adapter.getTable(vlanTablePortsOid, null, -1, null);
            
			int vlanIndex = 0;
			// The comparison is textual, so "0100001" does not match row 100001.
			while (!vlans.getValueAt(vlanIndex, 0).toString().equalsIgnoreCase(ifIndex)) {
				vlanIndex++;
				if (vlanIndex >= vlans.getRowCount()) {
					break;
				}
			}
	
			// vlanIndex equals getRowCount() only when no row matched.
			if (vlanIndex == vlans.getRowCount()) {
				return null;
			}
        
            if (vlanPorts.getRowCount() > 0) {

            	String physicalAddressOid = "ifPhysAddress";
            	
        		int vlanPortIndex = 0;
            
				// Get ifPhysAddress
            	String indexMacAddress = "." + vlans.getValueAt(vlanIndex, 0).toString();

				String mac = (String)adapter.getAttribute(physicalAddressOid + indexMacAddress, null);
	            // Here a null address gives an empty array, as in the portless branch of
	            // getVLANTable.
	            Byte[] macAddress = new Byte[0];

				if (mac != null) {
	                macAddress = new Byte[6];
	                byte[] bytes = mac.getBytes();
	                for (int b = 0; b < 6; b++) {
	                    macAddress[b] = new Byte(bytes[b]);
	                }
	            }     
            
	            Vector ports = new Vector();
	            VLANPort[] vlPorts   = new VLANPort[0];

	            // Run over the VLAN Port Table
	            do {
	
	            	if (((Integer)vlanPorts.getValueAt(vlanPortIndex, 0)).intValue() 
	                    == ((Integer)vlans.getValueAt(vlanIndex, 0)).intValue()) {

						VLANPort port = new VLANPort (((Integer)vlanPorts.getValueAt(vlanPortIndex, 1)).intValue(),
								((Integer)vlanPorts.getValueAt(vlanPortIndex, 2)).intValue(),
								((Integer)vlanPorts.getValueAt(vlanPortIndex, 3)).intValue());
						ports.addElement( port );
					}
	    			
	            	vlanPortIndex++;

				} while (vlanPortIndex < vlanPorts.getRowCount());
				
				if (ports.size() > 0) {
					vlPorts = new VLANPort[ports.size()];
					ports.copyInto(vlPorts);
				} else {
					vlPorts = new VLANPort[0];
				}
	  
				// This uses the same column layout as getVLANTable: 0 for ifIndex and number, 5
				// for name, 6 for tag and 8 for address type.
				vlan = new VLAN( 
						(Integer)vlans.getValueAt(vlanIndex, 0),
						(String)vlans.getValueAt(vlanIndex, 5),
						(Integer)vlans.getValueAt(vlanIndex, 0),
	                    macAddress,
	                    ((Integer)vlans.getValueAt(vlanIndex, 8)).intValue(),								
	                    (Integer)vlans.getValueAt(vlanIndex, 6),
	                    vlPorts
				);	
	         	
			} else {    // OK, no VLAN ports defined in the mgd node, process the VLAN info.
                String physicalAddressOid = "ifPhysAddress";
                
				// Get ifPhysAddress
            	String indexMacAddress = "." + vlans.getValueAt(vlanIndex, 0).toString();

				String mac = (String)adapter.getAttribute(physicalAddressOid + indexMacAddress, null);
	            Byte[] macAddress = new Byte[0];

				if (mac != null) {
	                macAddress = new Byte[6];
	                byte[] bytes = mac.getBytes();
	                for (int b = 0; b < 6; b++) {
	                    macAddress[b] = new Byte(bytes[b]);
	                }
	            }
	            
				vlan = new VLAN( 
						(Integer)vlans.getValueAt(vlanIndex, 0),
						(String)vlans.getValueAt(vlanIndex, 5),
						(Integer)vlans.getValueAt(vlanIndex, 0),
	                    macAddress,
	                    ((Integer)vlans.getValueAt(vlanIndex, 8)).intValue(),								
	                    (Integer)vlans.getValueAt(vlanIndex, 6),
	                    new VLANPort[0]
				);	                
			}
        }

		return vlan;
	}

}
