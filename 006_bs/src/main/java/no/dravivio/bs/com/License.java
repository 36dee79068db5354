/*
 * Holds one licensed feature with an install flag and remembers the first install value ever set,
 * which getOriginalInstall returns to show whether the flag has changed. clone copies the flag,
 * the remembered original and the feature reference.
 */
package no.dravivio.bs.com;

import java.io.Serializable;

import no.dravivio.bs.swdl.LicensedFeature;

public class License implements Serializable, Cloneable
{
    static final long serialVersionUID = -7889718745020773722L;

    private Boolean orgInstall;
    private Boolean install;
    private LicensedFeature licenseFeature;

    public License()
    {
        install = Boolean.FALSE;
        licenseFeature = null;
    }

    public Boolean isInstall()
    {
        return install;
    }

    public String toString()
    {
        return "License[installed=" + install.toString()
                + ",FeatureName=" + licenseFeature.getName() + "]";  
    }

    public Object clone()
    {
        License clone = new License();

        clone.orgInstall = orgInstall;
        // orgInstall is copied first, so setInstall keeps it in the clone. If it was null, the
        // clone records install as its own original.
        clone.setInstall(install);
        clone.setLicenseFeature(licenseFeature);

        return clone;
    }

    public LicensedFeature getLicenseFeature()
    {
        return licenseFeature;
    }

    public void setInstall(Boolean install)
    {
        // orgInstall is set only on the first setInstall call. The constructor assigns install
        // directly, so orgInstall stays null until then.
        if (orgInstall == null) {
            orgInstall = install;
        }

        this.install = install;
    }

    public void setLicenseFeature(LicensedFeature feature)
    {
        this.licenseFeature = feature;
    }

    public int hashCode()
    {
        // Requires a feature to be set, because the hash is taken from its name; toString has the
        // same requirement.
        return getLicenseFeature().getName().hashCode();
    }

    public boolean equals(Object obj)
    {
        // Compares only the install flags, and obj must be a License.
        return ((License) obj).isInstall().equals(this.install);
    }

    public Boolean getOriginalInstall()
    {
        return orgInstall;
    }
}
