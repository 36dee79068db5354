package no.dravivio.im.util.builders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.resource.ResourceBuilder;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.SAXException;

/**
 * Reads template configuration files (such as the *.moc.xml files) with a root ResourceBuilder,
 * on the server side.
 */
public class ConfigurationReader {

    private static Logger log = Logger.getLogger();

    private final DefaultXmlParser parser;

    public ConfigurationReader(ResourceBuilder root) {
        parser = new DefaultXmlParser();
        XmlTagMapper rootMapper = new XmlTagMapper();
        rootMapper.addHandler(root);
        parser.pushMapper(rootMapper);
    }

    /**
     * Parses every file under the folder (and its subfolders when asked) whose name ends with the
     * suffix. A file that fails is logged and the others are still read.
     */
    public void parseAll(String folder, String suffix, boolean subdirscan) {
        List<File> found = new ArrayList<File>();
        scan(new File(folder), suffix.toLowerCase(), subdirscan, found);
        if (found.isEmpty()) {
            log.warn("No configuration files matching '" + suffix + "' in '" + folder + "'");
            return;
        }
        for (File file : found) {
            try {
                InputStream is = ResourceRepository.getInstance().getResourceInputStream(file);
                try {
                    parser.parseDocument(is);
                } finally {
                    is.close();
                }
            } catch (SAXException e) {
                log.error("Failed parsing " + file, e);
            } catch (IOException e) {
                log.error("Failed reading " + file, e);
            }
        }
    }

    private static void scan(File folder, String suffix, boolean subdirscan, List<File> found) {
        File[] files = ResourceRepository.getInstance().listFiles(folder);
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (ResourceRepository.getInstance().isDirectory(file)) {
                if (subdirscan) {
                    scan(file, suffix, subdirscan, found);
                }
            } else if (file.getName().toLowerCase().endsWith(suffix)) {
                found.add(file);
            }
        }
    }
}
