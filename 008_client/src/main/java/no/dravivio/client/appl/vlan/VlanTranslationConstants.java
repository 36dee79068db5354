package no.dravivio.client.appl.vlan;

/**
 * Translation keys of the VLAN screens ("$VLAN.KEY", read from res/lang/VLAN.properties).
 */
public interface VlanTranslationConstants {
}
