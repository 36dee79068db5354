package no.dravivio.common.build;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import no.dravivio.common.ResourceRepository;

/**
 * Gives access to the build properties of the application.
 */
public class BuildIdWrapper
{
   /**
    * Loaded once on first access and reused for the rest of the run.
    */
   private static Properties prop = null;

   private static Properties getProperties() {
      //Get the build id.
      if (prop == null) {
         // When no resource is found, load throws on the null stream. Catching Throwable turns
         // that, and any read error, into development values.
         try {
            Properties p = new Properties();
            // Lookup order is the system class loader, this class's loader, then
            // ResourceRepository.
            try (InputStream is = getInputStream()) {
            
            
               // If its null, we are not running on a build system. Set some dummy values
               p.load(is);
            }
            prop = p;
         }
         catch (Throwable e) {
            // If we are not on a build system, dummy values are returned.
            prop = new Properties();
            prop.put("Baseline", "(DEV)");
            // In development the date is the time of first access. BuildId and version.label fall
            // back to their getter defaults.
            prop.put("Date", new java.util.Date().toString());
         }
      }
      return prop;
   }
   
   private static InputStream getInputStream(){
      InputStream is = null;
      is = ClassLoader.getSystemClassLoader().getResourceAsStream("app.build.properties");
      if ( null == is ) {
         is = BuildIdWrapper.class.getClassLoader().getResourceAsStream("app.build.properties");
         if ( null == is ) {
            is = ResourceRepository.getInstance().getResourceInputStream("app.build.properties");
         }
      }
      return is;
   }
   
   public static String getBuildId() {
      return getProperties().getProperty("BuildId", "Unknown Build Id");
   }

   public static String getVersionLabel() {
      return getProperties().getProperty("version.label", "");
   }

   public static String getBuildDate() {
      return getProperties().getProperty("Date", "Unknown Build Date");
   }

   public static String getBuildDesc() {
      return getProperties().getProperty("Baseline", "Unknown Baseline");
   }

   public static String getSerialNo() {
      return SeralNoReader.readSerialNo();
   }
}
