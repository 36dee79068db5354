package no.dravivio.common.lm;

import java.util.Iterator;

/**
 * This class mirrors the given LicenseInfoList, wrapping each entry
 * in a {@link LicenseInfoHolder}.
 */
public class LicenseInfoListHolder extends LicenseInfoList {

    
    /**
     * Entries are wrapped in the source's iteration order; the source is only read, never kept.
     */
    public LicenseInfoListHolder(LicenseInfoList src) {

        Iterator srcIt = src.iterator();
        while (srcIt.hasNext()) {
            LicenseInfo _li = (LicenseInfo) srcIt.next();
            LicenseInfoHolder lih = new LicenseInfoHolder(_li);
            add(lih);
        }
    }
}
