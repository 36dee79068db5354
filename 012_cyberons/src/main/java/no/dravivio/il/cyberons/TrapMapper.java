package no.dravivio.il.cyberons;

import com.normevan.snmp.TrapPDU;
import com.normevan.snmp.VariableBinding;

import java.util.Date;
import java.util.HashMap;

import no.dravivio.il.snmp.SnmpValueConverter;
import no.dravivio.il.snmp.Trap;
import no.dravivio.il.snmp.TrapEvent;

/**
 * Turns a TrapPDU into a TrapEvent. For enterprise-specific traps it caches the varbind names per
 * trap shape.
 */
public class TrapMapper {

    private static MIBContainer mibs = MIBContainer.getInstance();
    private static SnmpValueConverter converter;
    /**
     * Entries are keyed by equipment id, enterprise, specific type and varbind count, and are never removed.
     */
    private HashMap variableBindingListOIDs = new HashMap();

    public TrapEvent mapTrap(String eqId, TrapPDU trapPdu) {

        Trap trap = new Trap();
        StringBuffer cacheKey = null;
        String[] oids = null;
        boolean oids_known = false;
        boolean add_oids = false;


        String enterpriseOIDStr = OID_toString(trapPdu.getEnterprise().getValue());
        // Only generic type 6 (enterprise specific) sets a specific type and uses the name cache.
        if (trapPdu.getGenericTrapType().getValue() != 6) {

            trap.setGenericTrapType(trapPdu.getGenericTrapType().getValue());
        }

        /*
          For specifik traps we know that all varbind traps have the same type of oid`s. We need to investigate if
          we already have mapped these oid`s. We do that with a hashmap.
        */
        else {
            trap.setSpecificTrapType(trapPdu.getSpecificTrapType().getValue());
            trap.setGenericTrapType(trapPdu.getGenericTrapType().getValue());
            /*
                We contruct a key in this form:
                <equipment id><enterprise><specific trap><number of varbind elements>
                Example: 1.3.6.1.4.1.3715.5-231-10
                We know that theese oid`s represent for example
                CPU, memory, interface etc. This event will only get information when CPU exceeds max. 1.3.6.1.4.1.3715.5.231 will again have
                1.3.6.1.4.1.3715.5.231.1 <- Type, 1.3.6.1.4.1.3715.5.231.2 <- CurrentValue and so on. Let`s say this make 10 oids
                Now we try to lookup the oid`s in the hashmap with key 1.3.6.1.4.1.3715.5-231-10
              */
            cacheKey = new StringBuffer();
            cacheKey.append(eqId).append("-");
            cacheKey.append(enterpriseOIDStr).append("-");
            cacheKey.append(trap.getSpecificTrapType()).append("-");
            // The varbind count is part of the key, so the same trap sent with a different number
            // of varbinds gets its own entry.
            cacheKey.append(trapPdu.getVariableBindingList().length);

            // Get earlier mapped oids if trap appears again.

            oids = (String[]) variableBindingListOIDs.get(cacheKey.toString());

            if ( oids == null)
                add_oids = true;
            else {
                // A cache hit assumes the i-th varbind always has the same OID. Values are then
                // converted by the cached name, not by the varbind's own OID.
                oids_known = true;
            }
        }
        DictionaryEntry node = mibs.lookupOID(eqId, enterpriseOIDStr);
        // The enterprise falls back to its dotted numeric form when the MIB has no node for it.
        String enterprise = (node == null) ? enterpriseOIDStr : node.getName();
        trap.setEnterprise(enterprise);

        /*
          TimeStamp: the time it came, as the trap carries only the agent's uptime.
        */
        trap.setTimeStamp(new Date());

        /*
          Agent IPadress.
        */
        String agentIPAddress = trapPdu.getAgentAddress().toString();
        trap.setAgentIPAddress(agentIPAddress);
        // The sender address is taken from the PDU's agent field, not from the packet source.
        trap.setSenderIPAddress(agentIPAddress);

        /*
          Variable parts
        */
        VariableBinding[] vb = trapPdu.getVariableBindingList();
        if ( !oids_known)
            oids = new String[vb.length];
        Object[] values = new Object[vb.length];
        converter = SnmpValueConverterImpl.getInstance(eqId);

        for (int i = 0; i < vb.length; i++) {
            if ( !oids_known) {
                //get name of ovariabelbinding from mib if for some reason
                //we don`t have this information.
                node = mibs.lookupOID(eqId, OID_toString(vb[i].getOid().getValue()));
                // An unknown OID is kept in numeric form, and that form is what gets cached.
                oids[i] = (node == null) ? OID_toString(vb[i].getOid().getValue()) : node.getName();
                values[i] = converter.convertToJava(eqId, vb[i]);
            } else {
                /* Variables comes with  known oids, convert only */
                values[i] = converter.convertToJava(eqId, oids[i], vb[i]);
            }
        }// Put OIDS in hashmap
        // Names are stored only on the first sighting of a key.
        if ( add_oids)
            variableBindingListOIDs.put(cacheKey.toString(), oids);

        trap.setVariableOids(oids);
        trap.setVariableValues(values);

        TrapEvent trapEvent = new TrapEvent(this, eqId, trap);

        return trapEvent;


    }

    private char dot = '.';

    private String OID_toString(int[] value) {
        StringBuffer oidToStringBuffer;
        oidToStringBuffer = new StringBuffer(30);
        for (int i = 0; i < value.length; i++) {
            oidToStringBuffer.append(0x0FFFFFFFFL & value[ i ]);
            if (i + 1 != value.length) {
                oidToStringBuffer.append(dot);
            }
        }
        return oidToStringBuffer.toString();
    }

}
