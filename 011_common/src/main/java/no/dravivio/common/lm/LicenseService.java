package no.dravivio.common.lm;

import java.io.File;
import java.util.List;

import no.dravivio.common.as.DefaultBaseService;

/**
 * Service "LicenseManager": the licence manager of the process ({@link SimpleLM}) as a service.
 */
public class LicenseService extends DefaultBaseService implements ILM {

    private ILM lm() throws LicenseManagementException {
        return SimpleLM.getInstance();
    }

    public LicenseHandle acquireLicense(String feature) throws LicensingException {
        try {
            return lm().acquireLicense(feature);
        } catch (LicenseManagementException e) {
            throw new LicensingException(e.getMessage(), NO_LICENSE);
        }
    }

    public void releaseLicense(LicenseHandle h) throws LicenseManagementException {
        lm().releaseLicense(h);
    }

    public boolean isLicensed(String feature) throws LicenseManagementException {
        return lm().isLicensed(feature);
    }

    public List listLicenses() throws LicenseManagementException {
        return lm().listLicenses();
    }

    public boolean addLicenses(File file) throws LicenseManagementException {
        return lm().addLicenses(file);
    }

    public boolean addLicenses(byte[] keyData) throws LicenseManagementException {
        return lm().addLicenses(keyData);
    }

    public void removeLicense(String feature) throws LicenseManagementException {
        lm().removeLicense(feature);
    }

    public void addLicenseListener(LicenseListener ll) throws LicenseManagementException {
        lm().addLicenseListener(ll);
    }

    public void removeLicenseListener(LicenseListener ll) throws LicenseManagementException {
        lm().removeLicenseListener(ll);
    }
}
