package no.dravivio.common.lm;

import java.io.File;
import java.util.List;

/**
 * The interface representing a basic LMService.
 */
public interface ILM {
    /** Category String: common.lm.LicenseManagement. */
    String CAT_LICENSE_MANAGEMENT = "common.lm.LicenseManagement";
    
    /** Requested license exists with request successful. */
    int LICENSE_OK = 1;
    /** Requested license does not exist. */
    int NO_LICENSE = 0;
    /**
     * These two status codes have no doc of their own; all four codes, 0 to 3, are distinct, so
     * callers can switch on them.
     */
    int LICENSE_AVAILABLE = 2;
    /**
     * Note that this value equals the limit-reached code thrown by incActive, so the two should
     * not be compared without care.
     */
    int NO_LICENSE_FREE = 3;

    /**
     * Acquires a license for the provided feature, if one exists and is available. <br/>
     * 
     * @param  feature   the desired feature
     * @return a handle to pass into {@link #releaseLicense(LicenseHandle)}.
     * @throws LicensingException if a license for the requested feature is unobtainable.
     */
    LicenseHandle acquireLicense(String feature)
        throws LicensingException;

    /**
     * Returns the supplied {@link LicenseHandle}.
     * @param  h     the handle that refers to the license to return
     * @throws LicenseManagementException if error occurs while trying to return the latter
     */
    void releaseLicense(LicenseHandle h)
        throws LicenseManagementException;

    /**
     * Checks if a license for the provided feature exists. <br/>
     * 
     * @param  feature the feature to check
     * @return <code>true</code> iff a license for the requested feature is found.
     * @throws LicenseManagementException if there's something odd with the license
     */
    boolean isLicensed(String feature)
        throws LicenseManagementException;

    /**
     * Lists licenses provided by this service. <br/>
     * 
     * @return a <em>List</em> of {@link License} instances
     * @throws LicenseManagementException if there's some problem creating the list
     */
    List listLicenses()
        throws LicenseManagementException;

    /**
     * Attempts to add the license(s) represented by the provided file.
     * @param file a License file
     * @return true if it was added
     * @throws LicenseManagementException if the licenses could not be added
     */
    boolean addLicenses(File file) 
        throws LicenseManagementException;
    
    /**
     * Adds the supplied licenses to the LMService.
     * 
     * @param keyData the binary representation of the key
     * @return <code>true</code> iff the license was added successfully.
     * @throws LicenseManagementException if the licenses could not be added
     */
    boolean addLicenses(byte[] keyData)
        throws LicenseManagementException;

    /**
     * Removes the license(s) for a given feature.
     * 
     * @param feature the feature whose licenses to remove
     * @throws LicenseManagementException if something goes wrong
     */
    void removeLicense(String feature) throws LicenseManagementException;

    /**
     * Adds a {@link LicenseListener}.
     * @see #removeLicenseListener(LicenseListener)
     */
    void addLicenseListener(LicenseListener ll) throws LicenseManagementException;

    /**
     * Removes the provided {@link LicenseListener}.
     * @see #addLicenseListener(LicenseListener)
     */
    void removeLicenseListener(LicenseListener ll) throws LicenseManagementException;

}
