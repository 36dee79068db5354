package com.normevan.snmp.usm;

/**
 * CBC-DES encrypter. Not implemented; both operations return null.
 */

public class CBCDESEncrypter
    implements Encrypter
{

  public CBCDESEncrypter() {
  }

  /**
   * decrypt
   *
   * @param encryptedData byte[]
   * @param encryptedOffset int
   * @param encryptedLength int
   * @param key byte[]
   * @param params Object
   * @return byte[]
   */
  public byte[] decrypt(byte[] encryptedData, int encryptedOffset, int encryptedLength,
                        byte[] key, Object params) {
    return null;
  }

  /**
   * encrypt
   *
   * @param plainData byte[]
   * @param plainOffset int
   * @param plainLength int
   * @param key byte[]
   * @param params Object
   * @return byte[]
   */
  public byte[] encrypt(byte[] plainData, int plainOffset, int plainLength,
                        byte[] key, Object params) {
    return null;
  }
}
