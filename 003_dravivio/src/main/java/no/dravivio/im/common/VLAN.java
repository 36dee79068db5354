package no.dravivio.im.common;

import java.io.Serializable;

/**
 * Abstraction on a VLAN, defining the access to the VLAN object
 */
public class VLAN implements Serializable {

    static final long serialVersionUID = -7278188469802792802L;

    ///////////////////////////////////////////////
	// Data Members
	///////////////////////////////////////////////
	
	// VLAN ifIndex.
	//
	protected Integer vlanIndex = null;

	// VLAN Name. This is an optional attribute.
	//
	protected java.lang.String name = null;
	
	/**
	* VLAN Number. This is a unique ID in the VLAN topology, part of the (Table/Object)
	* description of the VLAN within the snmp agent.
	*/
	protected Integer vlanNumber = new Integer(-1);

	/**
	* Physical device address.
	*/
	protected Byte[] macAddress = null;

	/**
	* VLAN address type. Default (1) or Reserved (2) are available only.
	*/
	protected int addressType = 0; 

	/**
	* VLAN tag value. Range 0-4095.
	*/
	protected Integer tag = new Integer(-1);

	/**
	* A list of VLAN ports, with tagging behavior. If empty, then no ports defined in the VLAN.
	*/
	protected VLANPort[] vlanPorts = null;
    
    /**
     * Only these two address types pass the constructor and setAddressType.
     */
    private static final int VLAN_ADDRESS_DEFAULT = 1;
    private static final int VLAN_ADDRESS_RESERVE = 2;

	/**
	 * The tag range is 0x000 to 0xfff, that is 0 to 4095 inclusive. The default -1 lies outside it
	 * and marks a tag that was never set.
	 */
	private static final int VLAN_TAG_MIN         = 0x0000;
	private static final int VLAN_TAG_MAX         = 0x0fff;

	///////////////////////////////////////////////
	// Construction
	///////////////////////////////////////////////
	public VLAN() {
		// This constructor skips all checks. It leaves addressType at 0 and tag and vlanNumber at
		// -1, values the checking constructor and setters would reject.
		super();
	}

	/**
	 * Constructor for creating a VLAN from its attributes.
	 * 
	 * @param iIndex - VLAN ifIndex.
	 * @param name - VLAN name.
	 * @param vlanNumber - VLAN number. Unique identifier for VLAN definition.
	 * @param macAddress - MAC address of the corresponding equipment.
	 * @param addressType - Address type, Default (1) or Reserved (2).
	 * @param tag - VLAN tagging value.
	 * @param vlanPorts - Ports that belong to the VLAN described in the object.
	 */
	public VLAN(Integer iIndex, java.lang.String name, Integer vlanNumber, Byte[] macAddress, int addressType, Integer tag, VLANPort[] vlanPorts ) {
        // Basic checking of data
        
        if (addressType != VLAN_ADDRESS_DEFAULT && addressType != VLAN_ADDRESS_RESERVE) {
            throw new IllegalArgumentException("Invalid address type for VLAN!");
        }

        // tag must not be null, since intValue() on null throws NullPointerException rather than
        // IllegalArgumentException.
        if (tag.intValue() < VLAN_TAG_MIN ||
            tag.intValue() > VLAN_TAG_MAX) {
            throw new IllegalArgumentException("Invalid address type for VLAN!");
        }

        vlanIndex = iIndex;
		this.name = name;
		this.vlanNumber = vlanNumber;
		// The arrays are stored as given, not copied, so later changes by the caller show in this
		// VLAN.
		this.macAddress = macAddress;
		this.addressType = addressType;
		this.tag = tag;
		this.vlanPorts = vlanPorts;
    }

	///////////////////////////////////////////////
	// Accessor methods
	///////////////////////////////////////////////
	/**
	 * Retrieve the name of the VLAN.
	 * 
	 * @return java.lang.String - The name of the VLAN, can be null.
	 */
	public java.lang.String getName() {
		return name;
	}

	/**
	 * Set the name of the VLAN.
	 * 
	 * @param argName - The new name of the VLAN.
	 */
	public void setName(java.lang.String argName) {
		name = argName;
	}

	/**
	 * Retrieve the VLAN number.
	 * 
	 * @return Integer - The VLAN number.
	 */
	public Integer getVlanNumber() {
		return vlanNumber;
	}

	/**
	 * Retrieve the MAC address of the managed device that incorporates the VLANs.
	 * 
	 * @return Byte[] - An array with each element representing a byte in the MAC address.
	 */
	public Byte[] getMacAddress() {
		// Returns the stored array itself. It may be null, or empty when no physical address was
		// read.
		return macAddress;
	}

	/**
	 * Returns the address type for the VLAN.
	 * 
	 * @return int
	 */
	public int getAddressType() {
		return addressType;
	}

	/**
	 * Set the address type.
	 * Default (VLAN_ADDRESS_DEFAULT) VLAN for normal usage, Reserved (VLAN_ADDRESS_RESERVE) 
	 * for reservation.
	 * 
	 * @param argType - The address type.
	 */
	public void setAddressType(int argType) {
        if (argType != VLAN_ADDRESS_DEFAULT && argType != VLAN_ADDRESS_RESERVE) {
            throw new IllegalArgumentException("Invalid address type for VLAN!");
        }
        addressType = argType;
	}

	/**
	 * Returns the tag header value for the VLAN.
	 * 
	 * @return Integer
	 */
	public Integer getTag() {
		return tag;
	}

	/**
	 * Set the tag header value for the VLAN.
	 * 
	 * @param argTag - The tag value (range 0-4095).
	 */
	public void setTag(Integer argTag) {
        // This is the same range as the constructor. A null argTag throws NullPointerException.
        if (argTag.intValue() < VLAN_TAG_MIN ||
            argTag.intValue() > VLAN_TAG_MAX) {
            throw new IllegalArgumentException("Invalid address type for VLAN!");
        }
        tag = argTag;
	}

	/**
	 * Incorporate a set of the ports which define the VLAN.
	 * 
	 * @return VLANPort[]
	 */
	public VLANPort[] getVlanPorts() {
		return vlanPorts;
	}

	/**
	 * Set the ports which define this VLAN.
	 * 
	 * @param argVlanPorts - The ports of the VLAN. If no ports exist, entry would be null.
	 */
	public void setVlanPorts(VLANPort[] argVlanPorts) {
		vlanPorts = argVlanPorts;
	}
    
    public void setVlanIfIndex( Integer iIndex ) {
        vlanIndex = iIndex;
    }
    
    public Integer getVlanIfIndex() {
        return vlanIndex;
    }
    

}
