/*
 * Holds the release identity of one application (application, release, ics), plus an optional
 * product name and build id and date. Two instances are equal when application and release match
 * and the ics values also match, unless either ics is "*". toString joins the three identity
 * fields with underscores.
 */
package no.dravivio.common.build;

/**
 * Wrapper-class for build info about one application.
 */
public class AppRelease
{
   public static final String APP_EMSERVER = "EMServer";
   public static final String APP_NMSERVER = "NMServer";

   private String application = null;
   private String release = null;
   private String ics = null;
   private String productName = "";
   /**
    * The build id and date keep "NA", and the product name keeps "", unless a constructor that
    * takes them is used.
    */
   private String buildId = "NA";
   private String buildDate = "NA";

   public AppRelease(String application, String release, String ics)
   {
      this.application = application;
      this.release = release;
      this.ics = ics;
   }
   
   public String toString() {
      // For example, ("EMServer", "4.0", "AA") gives "EMServer_4.0_AA". The product name and build
      // fields are left out.
      return application+"_"+release+"_"+ics;
   }

   public AppRelease(String application, String productName, String release, String ics)
   {
      this.application = application;
      this.productName = productName;
      this.release = release;
      this.ics = ics;
   }

   public AppRelease(String application, String productName, String release, String ics, String buildId, String buildDate)
   {
      // Delegates the four shared fields first, then overwrites the "NA" build defaults.
      this(application, productName, release, ics);
      this.buildId = buildId;
      this.buildDate = buildDate;
   }

   /**
    * If one of the ics is * that is not included in comparison.
    */
   public boolean equals(Object obj) {
      boolean res = false;
      if (obj instanceof AppRelease) {
         AppRelease a = (AppRelease)obj;
         // For example, ics "*" against "AA" with the same application and release gives true,
         // while "AB" against "AA" gives false.
         if(a.getIcs().equals("*") || getIcs().equals("*"))
            res = a.getApplication().equals(getApplication()) &&
                  a.getRelease().equals(getRelease());
         else
         res = a.getApplication().equals(getApplication()
                ) && a.getRelease().equals(getRelease()
                ) && a.getIcs().equals(getIcs()
                );
      }
      return res;
   }

   /**
    * ics is not included, since an ics of * matches any ics in equals.
    */
   public int hashCode() {
      return java.util.Objects.hash(getApplication(), getRelease());
   }

   public String getProductName() {
      return productName;
   }

   public void setProductName(String productName) {
      this.productName = productName;
   }

   public String getApplication() {
      return application;
   }

   public String getIcs() {
      return ics;
   }

   public String getRelease() {
      return release;
   }

   public String getBuildDate() {
      return buildDate;
   }

   public String getBuildId() {
      return buildId;
   }

}
