/*
 * Stand-in for com.normevan.snmp.usm.Encrypter of the outside SNMP library (not served by any
 * registry): the privacy (encryption) interface that 001_usm implements.
 */
package com.normevan.snmp.usm;

/**
 * Encrypts and decrypts the scoped PDU of an SNMPv3 message.
 */
public interface Encrypter {

    byte[] encrypt(byte[] plainData, int offset, int length, byte[] key, Object params);

    byte[] decrypt(byte[] encryptedData, int offset, int length, byte[] key, Object params);
}
