package no.dravivio.bs.swdl;

import java.util.HashMap;

/**
 * The parameters of one download (or upload, or other operation) by name, e.g. "SoftwareEntry",
 * "DownloadModuleId", "Filename", "DownloadTime". A destination may add to it.
 */
public class DownloadDataSet extends HashMap<String, Object> {

    private static final long serialVersionUID = -6176380227935154437L;
}
