package no.dravivio.client.gui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.common.ResourceRepository;
import no.dravivio.common.resource.ResourceBuilder;
import no.dravivio.common.xml.DefaultXmlParser;
import no.dravivio.common.xml.XmlTagMapper;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Instantiating this class will let you read Resources according to the
 * configurations in the specified parser
 */
public class ConfigurationReader {

    /** The local instance of a XmlParser */
    private DefaultXmlParser parser;
    /** The root level mapper */
    private XmlTagMapper rootMapper;
    //the logger for this class
    private static Logger log;
    
    /**
     * Instantiates a new ConfigurationReader
     * @param root the root ResourceBuilder for this parser
     */
    public ConfigurationReader(ResourceBuilder root){
    	log = Logger.getLogger(getClass());
        parser = new DefaultXmlParser();
        rootMapper = new XmlTagMapper();
        // Top-level tags of every parsed document are dispatched to the root builder through this
        // mapper.
        rootMapper.addHandler(root);
        parser.pushMapper(rootMapper);
    }


    /**
     * Parse the configuration file by passing the name of the file.
     */
    public void parse(String configFileName){
    	InputStream is;
		try {
			// The name is tried first under the parent folder, then as given. For example,
			// "conf/a.xml" tries "../conf/a.xml", then "conf/a.xml". A name that already starts
			// with "../" falls back to itself without that prefix.
			if (!configFileName.startsWith("../")) {
				configFileName = "../" + configFileName;
			}
			File f = new File(configFileName);
			
			if (ResourceRepository.getInstance().exists(f)) {
				is = ResourceRepository.getInstance().getResourceInputStream(
						f);
			} else {
				if (configFileName.startsWith("../")) {
					configFileName = configFileName.substring(3);
				}
				is = ResourceRepository.getInstance().getResourceInputStream(
						new File(configFileName));
			}
			
			parser.parseDocument(is);
		} catch (SAXException e) {
			// Parse and read errors are logged, not rethrown, so the caller gets no sign of
			// failure.
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		}
    }

    /**
     * Scan the specified folder, and its subfolders if subdirscan is set, for files ending with
     * the given suffix, and add them to the found list.
     */
    ArrayList scanForFiles(String folder, String suffix, boolean subdirscan, ArrayList found){
    	if (found == null) {
    		found = new ArrayList();
		}
		File[] files = ResourceRepository.getInstance().listFiles(
				new File(folder));
		// The suffix is matched against the lower-cased file name, so it must be lower case to
		// match anything. Files from nested folders go into the same list.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (ResourceRepository.getInstance().isDirectory(file)) {
				if (subdirscan) {
					scanForFiles(file.getPath(), suffix, subdirscan,
						found);
				}
			} else if (file.getName().toLowerCase().endsWith(
					suffix)) {
				found.add(file);
			}
		}	
		return found;
    }

    /**
     * Parse all configuration files recognized by the suffix given as the search criterion
     */
    public void parseAll(String folder, String suffix, boolean subdirscan){
    	ArrayList found = scanForFiles(folder, suffix, subdirscan, null);
        Iterator i;
        
        if (found != null && found.size()>0){
            i = found.iterator();
            File file;
            InputStream fis;
            // All files feed the same parser and root mapper. A failing file is logged and the
            // rest are still parsed.
            while (i.hasNext()){
                file = (File)i.next();
                try {
                	fis = ResourceRepository.getInstance().getResourceInputStream(file);
					parser.parseDocument(fis);
				} catch (SAXException e) {
					log.error(e);
				} catch (IOException e) {
					log.error(e);
				}
            }
        } else {
            log.error("No configuration files matching the suffix '" 
                    + suffix + "' found in folder '" + folder + "'");
        }
    }
}
