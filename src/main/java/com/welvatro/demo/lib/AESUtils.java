/*
 * Encrypts and decrypts strings with AES under one built-in 16-byte key, passing ciphertext around
 * as Base64 text. The public string methods handle the conversion to and from bytes and Base64,
 * and the private byte methods do the cipher work. Encryption uses AES-GCM with a fresh random
 * nonce stored ahead of the ciphertext. Decryption tries that layout first and falls back to a
 * plain "AES" cipher for older data.
 */
package com.welvatro.demo.lib;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

  /**
   * Sixteen bytes, so the key spec selects AES-128; the GCM path and the fallback path share it.
   */
  private static final byte[] keyValue = new byte[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K',
      'E', 'Y', '!' };

  /**
   * Encrypts string data through AES using a fixed key.
   *
   * @return Base64 encoding of the encrypted bytes.
   */
  public static String encrypt(String data) throws Exception {
    // Text becomes bytes in the platform default charset, and decrypt(String) turns them back with
    // new String in that same charset.
    return toBase64(encrypt(data.getBytes()));
  }

  /**
   * Decrypts data encryped through AES, using a fixed key.
   */
  public static String decrypt(String encryptedDataBase64) throws Exception {

    byte[] encryptedData = toByteFromBase64(encryptedDataBase64);
    byte[] decryptedData = null;

    // Any failure of the GCM path, such as a length prefix outside 12 to 15 or a failed tag check,
    // sends the same bytes to oldDecrypt; if that also throws, the exception leaves this method.
    try {
      decryptedData = decrypt(encryptedData);
    } catch (Exception e) {
      // try decrypting with the old algorithm
      decryptedData = oldDecrypt(encryptedData);
    }
    return new String(decryptedData);
  }

  private static byte[] encrypt(byte[] data) throws Exception {
    SecureRandom random = new SecureRandom();
    byte[] nonce = new byte[12];
    random.nextBytes(nonce);

    SecretKeySpec secretKeySpec = new SecretKeySpec(keyValue, "AES");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, nonce));

    byte[] encryptedData = cipher.doFinal(data);

    // Layout is a 4-byte big-endian nonce length, the 12 nonce bytes, then the ciphertext with its
    // 16-byte tag appended, so 5 bytes of plaintext give 4 + 12 + 21 = 37 bytes.
    ByteBuffer byteBuffer = ByteBuffer.allocate(4 + nonce.length + encryptedData.length);
    byteBuffer.putInt(nonce.length);
    byteBuffer.put(nonce);
    byteBuffer.put(encryptedData);

    return byteBuffer.array();
  }

  private static byte[] decrypt(byte[] cyphertext) throws Exception {
    SecretKeySpec secretKeySpec = new SecretKeySpec(keyValue, "AES");

    ByteBuffer byteBuffer = ByteBuffer.wrap(cyphertext);
    int nonceLength = byteBuffer.getInt();
    // Only lengths 12 to 15 pass, and encrypt always writes 12; older data whose first four bytes
    // fall outside this range fails here and goes to the fallback.
    if (nonceLength < 12 || nonceLength >= 16) {
      throw new IllegalArgumentException("Invalid IV length");
    }
    byte[] nonce = new byte[nonceLength];
    byteBuffer.get(nonce);
    byte[] encryptedData = new byte[byteBuffer.remaining()];
    byteBuffer.get(encryptedData);

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, nonce));

    return cipher.doFinal(encryptedData);
  }

  /**
   * Decrypts data encryped through AES, using a fixed key.
   */
  private static byte[] oldDecrypt(byte[] cyphertext) throws Exception {
    SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, key);
    byte[] decryptedPlainText = cipher.doFinal(cyphertext);
    return decryptedPlainText;
  }

  /**
   * Converts ANDROID byte array to JAVA base64 String
   */
  public static String toBase64(byte[] encryptedData) {
    return Base64.encodeToString(encryptedData, Base64.DEFAULT);
  }

  /**
   * Converts JAVA base64 String to ANDROID byte array
   */
  public static byte[] toByteFromBase64(String encryptedData) {
    return Base64.decode(encryptedData, Base64.DEFAULT);
  }
}
