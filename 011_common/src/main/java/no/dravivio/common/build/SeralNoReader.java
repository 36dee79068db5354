/*
 * Reads the serial number as the first line of config/serialno under a directory, and returns
 * "Unlicenced" when the file is missing or cannot be read.
 */
package no.dravivio.common.build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import no.dravivio.common.Globals;

public class SeralNoReader
{

   public static String readSerialNo()
   {
      return readSerialNo(Globals.resourceRoot);
   }

   public static String readSerialNo(String dir)
   {
      // dir is concatenated directly, so it must end with a separator. For example, "/opt/app/"
      // gives "/opt/app/config/serialno".
      String filename = new String(dir + "config/serialno");
      try
      {
         BufferedReader reader = new BufferedReader( new FileReader(filename) );
         // An empty file makes readLine return null, and that null is returned.
         String serialNo = reader.readLine();
         return serialNo;
      } catch ( FileNotFoundException e )
      {
         return "Unlicenced";
      } catch ( IOException e )
      {
         return "Unlicenced";
      }
   }

}
