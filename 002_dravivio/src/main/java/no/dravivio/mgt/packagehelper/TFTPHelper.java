package no.dravivio.mgt.packagehelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;

/**
 * Finds the files of the software library that are offered to an equipment for download, and
 * describes them as the file transfer services answer: an Env document with a list "entries" of
 * items with "name", "file" (the location to register for download) and "date".
 * <p>
 * The library holds a folder per kind of file, as LocalFTFile.list maps the entry types to them:
 * "NR" for SW, FW and MGTAPP, "CFG" for CDB, the type itself for others. A zip file in it offers
 * each of its entries, located as "&lt;folder&gt;/&lt;zip&gt;|&lt;entry&gt;"; another file is
 * located as "&lt;folder&gt;/&lt;file&gt;". A file is offered to an equipment when its name holds the
 * part number or the equipment type (any file, when both are null).
 */
public final class TFTPHelper {

    private TFTPHelper() {
    }

    /**
     * @param log        where problems are logged
     * @param root       the library folder
     * @param entryType  the kind of file
     * @param partNumber the part number of the equipment, or null
     * @param eqType     the equipment type, or null
     * @return the Env XML text of the files offered
     */
    public static String retrieveFilesForEquipment(Logger log, String root, String entryType, String partNumber, String eqType) {
        List locations = new ArrayList();
        String folder = folderOf(entryType);
        File dir = new File(root, folder);
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (!f.isFile()) {
                    continue;
                }
                if (f.getName().toLowerCase().endsWith(".zip")) {
                    try {
                        ZipFile zip = new ZipFile(f);
                        try {
                            Enumeration entries = zip.entries();
                            while (entries.hasMoreElements()) {
                                ZipEntry e = (ZipEntry) entries.nextElement();
                                if (!e.isDirectory()) {
                                    locations.add(folder + "/" + f.getName() + "|" + e.getName());
                                }
                            }
                        } finally {
                            zip.close();
                        }
                    } catch (IOException e) {
                        log.warn("Failed reading " + f, e);
                    }
                } else {
                    locations.add(folder + "/" + f.getName());
                }
            }
        }
        return describe(log, new File(root), locations, partNumber, eqType);
    }

    /**
     * @param log         where problems are logged
     * @param fileSummary the locations of the files of one kind, relative to the library folder
     * @param partNumber  the part number of the equipment, or null
     * @param eqType      the equipment type, or null
     * @return the Env XML text of the files offered
     */
    public static String retrieveFilesForEquipment(Logger log, Collection fileSummary, String partNumber, String eqType) {
        return describe(log, null, fileSummary, partNumber, eqType);
    }

    private static String describe(Logger log, File root, Collection locations, String partNumber, String eqType) {
        ArrayList entries = new ArrayList();
        if (locations != null) {
            Iterator iter = locations.iterator();
            while (iter.hasNext()) {
                String location = String.valueOf(iter.next());
                String name = nameOf(location);
                if (!offered(name, partNumber, eqType)) {
                    continue;
                }
                Env entry = new Env();
                entry.set("name", name);
                entry.set("file", location);
                if (root != null) {
                    String path = location.indexOf('|') == -1 ? location : location.substring(0, location.indexOf('|'));
                    entry.set("date", String.valueOf(new File(root, path).lastModified()));
                }
                entries.add(entry);
            }
        }
        Env result = new Env();
        result.set("entries", entries);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result.save(out);
        return out.toString();
    }

    private static String folderOf(String entryType) {
        if ("SW".equals(entryType) || "FW".equals(entryType) || "MGTAPP".equals(entryType)) {
            return "NR";
        }
        return "CDB".equals(entryType) ? "CFG" : entryType;
    }

    private static String nameOf(String location) {
        int bar = location.lastIndexOf('|');
        String name = bar == -1 ? location : location.substring(bar + 1);
        int slash = name.lastIndexOf('/');
        return slash == -1 ? name : name.substring(slash + 1);
    }

    private static boolean offered(String name, String partNumber, String eqType) {
        if (partNumber == null && eqType == null) {
            return true;
        }
        String lower = name.toLowerCase();
        return (partNumber != null && lower.indexOf(partNumber.toLowerCase()) != -1)
                || (eqType != null && lower.indexOf(eqType.toLowerCase()) != -1);
    }
}
