package no.dravivio.client.appl.vlan;

/**
 * Translation keys of the VLAN screens ("$Vlan.KEY", read from res/lang/Vlan.properties).
 */
public interface VlanTranslationConstants {
}
