package no.dravivio.il.snmp;

/**
 * A trap that is not yet associated with a network element.
 */
public class AnonymTrap{
    /**
     * The sender address is what identifies this trap until it is associated with an equipment id.
     */
    private String       ip;
    /**
     * eqId and community stay null, and ignore stays false, until set.
     */
    private String eqId=null;
    /**
     * Kept untyped; callers cast it back to whatever type the receiver stored.
     */
    private Object nativeTrap;
			private String community=null; 
			private boolean ignore=false;
			
			public AnonymTrap()
			{
			}

			/**
			 * Get the <code>ip</code> of this trap.
			 * @return java.lang.String
			 */
			public String getIp() {
				return ip;
			}

			/**
			 * Set the <code>community</code> of this trap.
			 * @param community java.lang.String
			 */
			public void setCommunity(String community) {
				this.community = community;
			}

			/**
			 * Get the <code>community</code> of this trap.
			 * @return java.lang.String
			 */
			public String getCommunity() {
				return community;
			}

			/**
			 * Set the <code>ip</code> of this trap.
			 * @param newIp java.lang.String
			 */
			public void setIp(String newIp) {
				ip = newIp;
			}
			/**
			 * Get the <code>nativeTrap</code> of this trap.
			 * @return java.lang.Object
			 */
			public Object getNativeTrap() {
				return this.nativeTrap;
			}
			/**
			 * Set the <code>nativeTrap</code> of this trap.
			 * @param nativeTrap java.lang.Object
			 */
			public void setNativeTrap(Object nativeTrap) {
				this.nativeTrap = nativeTrap;
			}
			/**
			 * Get the <code>eqId</code> of this trap.
			 * @return java.lang.String
			 */
			public String getEqId() {
				return this.eqId;
			}
			/**
			 * Set the <code>eqId</code> of this trap.
			 * @param eqId java.lang.String
			 */
			public void setEqId(String eqId) {
				this.eqId = eqId;
			}
	
			/**
			 * Indicates to the trap listener on association if this trap should be ignored.
			 * @return boolean
			 */
			public boolean ignore() {
				return ignore;
			}
			/**
			 * Sets whether the trap should be ignored or not.
			 * @see #ignore()
			 * @param ignore boolean
			 */
			public void setIgnore(boolean ignore) {
				this.ignore = ignore;
			}
}
