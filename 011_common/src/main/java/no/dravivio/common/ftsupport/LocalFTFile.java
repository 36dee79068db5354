package no.dravivio.common.ftsupport;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Wraps one local file; subclasses decide what kind of entry it is.
 */
public abstract class LocalFTFile {
	
	private File theFile;
	
	public LocalFTFile(File file) {
		theFile = file;
	}
	
	protected File getFile() {
		return theFile;
	}
	
  /**
   * List the local files of the given entry type below the software root.
   *
   * @param   softwareRoot The root folder
   * @param   entryType    The entry type, which selects the sub folder
   * @return  The list of files found
   * @exception FileNotFoundException if the sub folder is missing or not a directory
   */
  public static FTFileList list(String softwareRoot, String entryType) throws FileNotFoundException {
  	// Entry types map to folder names: SW, FW and MGTAPP share NR, and CDB uses CFG. Any other
  	// type, LIC included, is used as the folder name itself.
  	String subPath = entryType;
  	
  	if ("SW".equals(entryType) || "FW".equals(entryType) || "MGTAPP".equals(entryType)) {
  		subPath = "NR";
  	} else if ("CDB".equals(entryType)) {
  		subPath = "CFG";
  	} else if ("LIC".equals(entryType)) {
  		subPath = "LIC";
  	}
  	
    FTFileList rc = new FTFileList(entryType);
    rc.setSubFolder(subPath);
    
    File f = new File(softwareRoot, subPath);
    // Files in the CFG folder become LocalCDBFile entries, all others LocalSWFile.
    boolean isCDBs = "CFG".equals(subPath);
    
    if (f.exists()) {
    	if (f.isDirectory()) {
    		// Every entry in the folder is added, subfolders included.
    		File[] files = f.listFiles();
    		for (int i = 0; i < files.length; i++) {
    			FTFile ft = null;
    			if (isCDBs) {
	    		  	ft = new LocalCDBFile(files[i]);
	    		}
	    		else {
	    			ft = new LocalSWFile(files[i]);
	    		}
    			rc.add(ft);
    		}
    	}
    	else {
    		throw new FileNotFoundException("File is not a directory: " + f.getAbsolutePath());
    	}
    }
    else {
    	throw new FileNotFoundException("No such directory: " + f.getAbsolutePath());
    }
    
    return rc;
  }
  
  public long lastModified() {
  	return theFile.lastModified();
  }
  
  public String getName() {
  	return theFile.getName();
  }
  
  public String getFileName() {
    return theFile.getName();
  }
  
  public String toString() {
  	return "Local CBD file: " + getFile().toString();
  }
}
