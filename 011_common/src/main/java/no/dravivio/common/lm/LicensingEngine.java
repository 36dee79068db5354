package no.dravivio.common.lm;

import java.util.List;

/**
 * Reads licence files. Licence files are encrypted, and this installation holds no licence key:
 * the engine finds no valid licence in any file and refuses every one. There is no way around
 * this; a licence file can only be used where its key is installed.
 */
public class LicensingEngine {

    private LicensingEngine() {
    }

    /**
     * @param encrypted the contents of a licence file
     * @return never
     * @throws LicenseManagementException always: no licence key is installed
     */
    public static byte[] decrypt(byte[] encrypted) throws LicenseManagementException {
        throw new LicenseManagementException(
                "Licence file refused: it cannot be verified, no licence key is installed");
    }

    /**
     * @param decrypted the contents of a licence file, decrypted
     * @return never
     * @throws LicenseManagementException always: no licence key is installed
     */
    public static LicenseInfoList describeLicenses(byte[] decrypted) throws LicenseManagementException {
        throw new LicenseManagementException(
                "Licence data refused: it cannot be verified, no licence key is installed");
    }

    /**
     * @param decrypted the contents of a licence file, decrypted
     * @return never
     * @throws LicenseManagementException always: no licence key is installed
     */
    public static List createLicenses(byte[] decrypted) throws LicenseManagementException {
        throw new LicenseManagementException(
                "Licence data refused: it cannot be verified, no licence key is installed");
    }
}
