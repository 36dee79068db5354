/*
 * Singleton that extends ReleaseInfo and is preloaded with a fixed table of applications, each
 * with a product name, release and ics. When getInstance(String) creates the instance, it also
 * overlays that application's entry from "<application>.release.properties" under
 * Globals.configRoot. Both getInstance(String) and setApplication record a current application in
 * a static field. The static getters look up that application and return "" when there is no
 * instance or no entry.
 */
package no.dravivio.common.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;

/**
 * Singleton holding release info about the known applications.
 */
public class Release extends ReleaseInfo
{
   public static final String APP_DATAMIGRATION = "DataMigration";

   private static Logger log = null;
   /**
    * Static, so it is shared by all callers, and the most recent setApplication wins.
    */
   private static String application = null;
   private static Release instance = null;

   private Release()
   {
      // Arguments are key, product name, release and ics. A later addApplication with the same key
      // replaces the whole entry.
      addApplication("NMServer", "AXXOMNI Server", "3.0", "02");
      addApplication("NMClient", "AXXOMNI Client", "3.0", "02");
      addApplication("EMServer", "AXXINSITE Server", "4.0", "AA");
      addApplication("EMClient", "AXXINSITE Client", "4.0", "AA");
      addApplication("AdminTool", "Admin Tool", "2.2", "01");
      addApplication("AXXTMN", "AXXTMN", "2.2", "01");
      addApplication("DataMigration", "Data Migration Wizard", "1.0", "01");
      addApplication("TrapDistributor", "SNMP Trap Distributor", "1.0", "01");
   }
   
   private static Logger log() {
      if (log == null) {
         log = Logger.getLogger();
      }
      return log;
   }

   /**
    * @return Singleton access
    */
   public static Release getInstance() {
      if(instance == null)
         instance = new Release();
      return instance;
   }

   /**
    * Release properties are only loaded when the singleton is first created.
    * @return Singleton access
    */
   public static Release getInstance(String application) {
      // The file is read only by the call that creates the instance. If getInstance() ran first, a
      // later getInstance(name) just sets the application and never loads its properties.
      if(instance == null){
         instance = new Release();

         //rewrite application default
         Properties properties = new Properties();
         InputStream is = null;
         try
         {
            File f=new File(Globals.configRoot, application+".release.properties");
            is = ResourceRepository.getInstance().getResourceInputStream(f);
            //Get all properties
            if(is != null){
               properties.load(is);
               String productName = properties.getProperty("productName","Unknown productName");
               // Missing keys become "Unknown ..." strings, so even an empty file replaces the
               // built-in entry for this application.
               String release = properties.getProperty("release","Unknown release");;
               String ics = properties.getProperty("ics","Unknown ics");;
               instance.addApplication(application,productName,release,ics);
            }else{
               // When no file is found, only a warning is logged and the built-in entry, if any,
               // stays.
               log().warn("Not able to find release.properties for '"+application+"'");
            }
         }
         catch (IOException e)
         {
            // A load failure is only logged, and whatever entry existed stays.
            log().warn("Failed loading release.properties for '"+application+"'",e);
         }
         finally
         {
            if(is != null){
               try
               {
                  is.close();
               }
               catch (IOException e)
               {
                  log().warn("Failed closing release.properties for '"+application+"'",e);
               }
            }
         }
      }

      // Runs on every call, so each call also switches the current application.
      instance.setApplication(application);
      return instance;
   }

   public void setApplication(String applic) {
      application = applic;
      // A null release means the name is not in the map. The name is still stored, and the static
      // getters then return "".
      String release = getRelease(application);
      if(release == null)
         log().error("Application:" + application + " not defined in Release");
   }

   public String getApplication() {
      return application;
   }

   public static String getProductName() {
      String retval = null;
      if(instance != null)
         retval = instance.getProductName(application);
      // For example, with current application "EMServer" and the built-in table, this gives
      // "AXXINSITE Server".
      return retval == null ? "" : retval;
   }

   public static String getRelease() {
      String retval = null;
      if(instance != null)
         retval = instance.getRelease(application);
      return retval == null ? "" : retval;
   }

   public static String getIcs() {
      String retval = null;
      if(instance != null)
         retval = instance.getIcs(application);
      return retval == null ? "" : retval;
   }

}
