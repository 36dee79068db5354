package no.dravivio.il.snmp;

/**
 * Common type of the listeners a trap receiver keeps: TrapListener gets the traps of one network
 * element, AnonymTrapListener the native traps of any sender.
 */
public interface AbstractTrapListener {
}
