package no.dravivio.bs.dm;

/**
 * Supplies the source-to-target application upgrades that one plugin can perform.
 */
public abstract class UpgradePlugin {
    public final static String APP_EMSERVER = "EMServer";
    public final static String APP_NMSERVER = "NMServer";

    /**
     * Should return an array of ApplicationUpgrade implementations that this plugin supports
     *
     * @return Array of application upgrades
     */
    public abstract ApplicationUpgrade[] getApplicationUpgrades();
}
