package no.dravivio.il.snmp;

import java.io.Serializable;
import java.util.Date;

/**
 * An SNMP trap with its variables named by MIB object name and converted to Java values. The
 * enterprise is the MIB name of the enterprise OID, or the dotted OID when the MIB has no name
 * for it.
 */
public class Trap implements Serializable {

    private static final long serialVersionUID = 1L;

    private int genericTrapType;
    private int specificTrapType;
    private String enterprise;
    private String agentIPAddress;
    private String senderIPAddress;
    private String[] variableOids = new String[0];
    private Object[] variableValues = new Object[0];
    private Date timeStamp;
    private int port;
    private String uniqueId;

    public Trap() {
    }

    /**
     * @param genericTrapType generic trap type (6 is enterprise specific)
     * @param specificTrapType specific trap type
     * @param agentIPAddress address of the agent
     * @param senderIPAddress address the trap was sent from
     * @param variableOids names of the variables
     * @param variableValues values of the variables, by position
     * @param timeStamp time of the trap
     * @param port port the trap was sent from
     * @param uniqueId identifies the trap
     */
    public Trap(int genericTrapType, int specificTrapType, String agentIPAddress, String senderIPAddress,
                String[] variableOids, Object[] variableValues, Date timeStamp, int port, String uniqueId) {
        this.genericTrapType = genericTrapType;
        this.specificTrapType = specificTrapType;
        this.agentIPAddress = agentIPAddress;
        this.senderIPAddress = senderIPAddress;
        setVariableOids(variableOids);
        setVariableValues(variableValues);
        this.timeStamp = timeStamp;
        this.port = port;
        this.uniqueId = uniqueId;
    }

    /**
     * Value of a variable. A variable named with an instance suffix ("name.0", "name.3.1") is
     * found by its bare name too; an exact name is preferred.
     *
     * @param oid the variable name (or dotted OID)
     * @return the value, or null when the trap has no such variable
     */
    public Object getVariableValue(String oid) {
        if (oid == null) {
            return null;
        }
        for (int i = 0; i < variableOids.length; i++) {
            if (oid.equals(variableOids[i])) {
                return valueAt(i);
            }
        }
        String prefix = oid + ".";
        for (int i = 0; i < variableOids.length; i++) {
            if (variableOids[i] != null && variableOids[i].startsWith(prefix)) {
                return valueAt(i);
            }
        }
        return null;
    }

    private Object valueAt(int i) {
        return i < variableValues.length ? variableValues[i] : null;
    }

    public int getGenericTrapType() {
        return genericTrapType;
    }

    public void setGenericTrapType(int genericTrapType) {
        this.genericTrapType = genericTrapType;
    }

    public int getSpecificTrapType() {
        return specificTrapType;
    }

    public void setSpecificTrapType(int specificTrapType) {
        this.specificTrapType = specificTrapType;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public String getAgentIPAddress() {
        return agentIPAddress;
    }

    public void setAgentIPAddress(String agentIPAddress) {
        this.agentIPAddress = agentIPAddress;
    }

    public String getSenderIPAddress() {
        return senderIPAddress;
    }

    public void setSenderIPAddress(String senderIPAddress) {
        this.senderIPAddress = senderIPAddress;
    }

    public String[] getVariableOids() {
        return variableOids;
    }

    public void setVariableOids(String[] variableOids) {
        this.variableOids = (variableOids == null) ? new String[0] : variableOids;
    }

    public Object[] getVariableValues() {
        return variableValues;
    }

    public void setVariableValues(Object[] variableValues) {
        this.variableValues = (variableValues == null) ? new Object[0] : variableValues;
    }

    /**
     * @return the time of the trap; the receive time when the trap carries none
     */
    public Date getTimeStamp() {
        if (timeStamp == null) {
            timeStamp = new Date();
        }
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getPort() {
        return port;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Multi-line form with every variable, for logs.
     */
    public String debugToString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Trap from ").append(agentIPAddress);
        sb.append(" enterprise=").append(enterprise);
        sb.append(" generic=").append(genericTrapType);
        sb.append(" specific=").append(specificTrapType);
        sb.append(" time=").append(timeStamp);
        for (int i = 0; i < variableOids.length; i++) {
            sb.append("\n  ").append(variableOids[i]).append(" = ").append(valueAt(i));
        }
        return sb.toString();
    }

    public String toString() {
        return "Trap[" + agentIPAddress + ", " + enterprise + ", " + genericTrapType + "/" + specificTrapType + "]";
    }
}
