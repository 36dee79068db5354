package no.dravivio.common;

import java.io.File;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.build.Release;

public class Globals {
	public static final String PRODUCT_STORAGE_DIR_PROPERTY = "product.storage.dir";
	
	private static Logger log = Logger.getLogger();
	
	public static File getUserDataDir() {
		File homeDir = getHomeDir();
		String prodId = ApplicationRunner.getProductId();
		// Hidden per-product directory in the user's home, ".<productId>". mkdir creates one level
		// only, so the home directory must exist.
		File homeAppDir = new File(homeDir, "." + prodId);
		if (!homeAppDir.exists()) {
			homeAppDir.mkdir();
		}
		return homeAppDir;
	}
	
	/**
	 * Gets the product storage directory in the user's home directory, creating it if needed.
	 * 
	 * @return the root data directory.
	 */
	public static File getProductStorageDir() {
		File homeDir = getHomeDir();
		String app = Release.getInstance().getApplication();
		app = ApplicationRunner.getCurrentProfile().getProperty(PRODUCT_STORAGE_DIR_PROPERTY, app);
		// The directory is named by the profile setting, defaulting to the release application name.
		File prodDataRoot = new File(homeDir, app);
		if (!prodDataRoot.exists()) {
			boolean success = prodDataRoot.mkdirs();
			if (!success) {
				log.warn("Failed creating product storage directory " + prodDataRoot.getPath());
			}
		}
		return prodDataRoot;
	}
	
	/**
	 * Gets a category directory below the product storage directory, creating it if needed.
	 * 
	 * @return the category directory.
	 */
	public static File getProductStorageDir(String category) {
		File prodDataRoot = getProductStorageDir();
		File categoryDir = new File(prodDataRoot, category);
		if (!categoryDir.exists()) {
			boolean success = categoryDir.mkdirs();
			if (!success) {
				log.warn("Failed creating product storage directory " + categoryDir);
			}
		}
		return categoryDir;
	}

	public static File getHomeDir() {
		String userHomePath = System.getProperty("user.home");
		return new File(userHomePath);
	}
	
	/**
	 * Only the directory name, ".<productId>". settingsRoot gives the absolute path.
	 */
	public static String localRoot() {
		return getUserDataDir().getName();
	}

	public static String settingsRoot() {
		return getUserDataDir().getAbsolutePath();
	}
		
	/**
	 * The derived paths are concatenated once here, so they must be recomputed whenever
	 * resourceRoot changes.
	 */
	public static String resourceRoot = "../res/";
	public static String configRoot = resourceRoot + "config/";
	public static String defaultLoggingPropsFile = configRoot + "logging.properties";
	public static String defaultServicesFile =configRoot + "services.xml";
	
	/**
	 * Sets the global resourceRoot path
	 * 
	 * @param  newResourceRoot The path to set.
	 */
	public static void setResourceRoot(String newResourceRoot){
		// newResourceRoot needs a trailing slash, since "config/" is appended directly.
		resourceRoot = newResourceRoot;		
		configRoot = resourceRoot + "config/";
		defaultLoggingPropsFile = configRoot + "logging.properties";
		defaultServicesFile =configRoot + "services.xml";
	}
	
	/**
	 * Sets the global login-config key and path
	 */
	public static void setLoginConfigKey(){
		String loginConfigKey = "java.security.auth.login.config";
		
		String loc = System.getProperty(loginConfigKey);
		// A login config that is already set wins. The default uses configRoot as it is at call
		// time, so call setResourceRoot first.
		if (null == loc || loc.length() == 0) {
			String defaultLoc = configRoot + "login.config";
			System.setProperty(loginConfigKey, defaultLoc);
		}
	}
}
