/*
 * Holds an IP number as a ByteArray, accepting only four-byte arrays or eleven-character text.
 */
package no.dravivio.im.common;

import java.io.Serializable;

/**
 * An IP-number, held as 4 bytes.
 */

public class NetNumber extends ByteArray implements Serializable {
  static final long serialVersionUID = -8886493885394745826L;

  public NetNumber() {
    super();
  }

  public NetNumber(byte[] b) {
    super(b);
  }

  public NetNumber(String s) {
    super(s);
  }

  protected boolean validate(byte[] v) {
    return (v.length == 4);
  }

  /**
   * Eleven characters means four two-character groups with the delimiter at indexes 2, 5 and 8;
   * the group characters themselves are not checked.
   */
  protected boolean validate(String s) {
    if (s.length() != 11)
      return false;
    char delim = getDelim();
    char[] chars = s.toCharArray();
    for (int i = 2; i < s.length(); i += 3) {
      if (chars[i] != delim)
        return false;
    }
    return true;
  }
}
