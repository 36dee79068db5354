/*
 * Packs an SNC id into the front of a cross-connection Description and reads it back. The encoded
 * form is '@', the id, spaces up to a length of 30, then a user description of at most 35
 * characters, so id and description share one 65-character field.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

import org.apache.commons.collections.Closure;

/**
 * Util methods for encoding and decoding the SncId in the description.
 *
 */
public class SncIdUtil {

  private static final int SNC_ID_LENGHT = 29;
  private static final char SNC_ID_ESCAPE = '@';
  private static final int DESCRIPTION_LENGTH = 65;

  static void encodeSncId(AttributeList params) {
    Attribute sncIdAtt= params.removeAttribute("Snc");
    String descr = (String) params.getValue("Description");

    if (descr != null && descr.length() > 35) {
      throw new ApplicationException("Description field is too long. Max 35 chars");
    }
    if (sncIdAtt != null && !sncIdAtt.getValue().equals("")) {
      String sncId = (String) sncIdAtt.getValue();
      if (sncId.length() > SNC_ID_LENGHT) {
        throw new ApplicationException("Not enough space to hold SNC info. SNC info can only be 29 chars. XC params="
            + params.toString());
      }
      StringBuffer sb = new StringBuffer(DESCRIPTION_LENGTH);
      sb.append(SNC_ID_ESCAPE);
      sb.append(sncId);
      // Pads until the buffer is 30 long, so the description always starts at index 30; for
      // example, id "X1" gives "@X1" plus 27 spaces.
      for (int i = sb.length(); i <= SNC_ID_LENGHT; i++) {
        sb.append(' ');
      }
      if (descr != null) {
        sb.append(descr);
      }
      params.set("Description", sb.toString());
    }
  }

  static boolean hasSncId(String s) {
    boolean res = false;
    
    if(s != null && s.length() > 0) {
      res = (s.charAt(0) == SNC_ID_ESCAPE);        
    }
    
    return res;
  }

  static boolean hasDescription(String s) {
    boolean res = false;
    if (hasSncId(s)) {
      // With an SNC prefix the first 30 characters are reserved, so description text exists only
      // beyond them.
      res = (s.length() > SNC_ID_LENGHT + 1);
    } else {
      res = s.length() > 0;
    }
    return res;
  }

  static String getSncId(String s) {
    String res = s.substring(1, SNC_ID_LENGHT + 1);
    res = res.trim();
    return res;
  }

  static String getDescription(String s) {
    String res = s;
    if (s.charAt(0) == SNC_ID_ESCAPE) {
      res = s.substring(SNC_ID_LENGHT + 1, s.length());
    }
    res = res.trim();
    return res;
  }


  /**
   * Strips the SNC prefix from the Description of each list it is given, leaving only the trimmed
   * user text; lists without the '@' marker keep their Description as it is.
   */
  public static class SNCInfoClosure implements Closure {
    public void execute(Object o) {
      AttributeList atts = (AttributeList) o;
      String descr = (String) atts.getValue("Description");
      if (hasSncId(descr)) {
        descr = getDescription(descr);
        atts.set("Description", descr);
      }
    }
  }
}
