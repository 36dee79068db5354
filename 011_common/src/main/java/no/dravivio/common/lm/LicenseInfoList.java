package no.dravivio.common.lm;

import java.util.ArrayList;

/**
 * A list of {@link LicenseInfo}s, e.g. the licences of a licence file.
 */
public class LicenseInfoList extends ArrayList {

    private static final long serialVersionUID = -3089325717457212964L;
}
