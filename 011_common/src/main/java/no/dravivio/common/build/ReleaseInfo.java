/*
 * Map from application name to its product name, release and ics. Lookups return null for unknown
 * names, and addApplication creates or replaces an entry.
 */
package no.dravivio.common.build;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReleaseInfo
{
   /**
    * Plain holder for one entry. The fields are written directly by addApplication and
    * setProductName.
    */
   class Info
   {
      String productName;
      String release;
      String ics;
   }

   /**
    * Raw map from application name (String) to Info values.
    */
   private Map map = new HashMap();

   public Collection getApplications()
   {
      // Returns the key set, which is a view backed by the map, so later additions show up in it.
      return map.keySet();
   }

   public String getRelease(String application) {
      String release = null;
      Info info = (Info) map.get(application);
      if(info != null)
         release = info.release;
      return release;
   }

   public String getIcs(String application) {
      String ics = null;
      Info info = (Info) map.get(application);
      if(info != null)
         ics = info.ics;
      return ics;
   }

   public String getProductName(String application) {
      String productName = null;
      Info info = (Info) map.get(application);
      if(info != null)
         productName = info.productName;
      return productName;
   }

   public void setProductName(String application, String productName) {
      Info info = (Info) map.get(application);
      // Ignores unknown applications and null names, and never creates an entry.
      if(info != null && productName != null)
         info.productName = productName;
   }

   public void addApplication(String application, String productName, String release, String ics) {
      Info info = new Info();
      info.productName = productName;
      info.release = release;
      info.ics = ics;
      // For an existing key, the whole Info is replaced rather than merged.
      map.put(application, info);
   }
}
