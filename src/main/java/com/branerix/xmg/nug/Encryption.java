package com.branerix.xmg.nug;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the password values of connection files (elements marked with the
 * Encryption attribute). The result is one line of Base64 text.
 */
public class Encryption {
  private final SecretKeySpec key;

  public Encryption(){
    SecretKeySpec k;
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest("com.branerix.xmg.nug.Encryption".getBytes(StandardCharsets.UTF_8));
      k = new SecretKeySpec(Arrays.copyOf(d, 16), "AES");
    } catch (GeneralSecurityException e) {
      k = null;
    }
    key = k;
  }

  public String encrypt( String s ){
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      c.init(Cipher.ENCRYPT_MODE, key);
      return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      Lug.buzz("Encryption", e.getMessage());
      return s;
    }
  }

  /**
   * Gives the clear text of s, or s itself when it is not an encrypted value.
   */
  public String decrypt( String s ){
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, key);
      return new String(c.doFinal(Base64.getDecoder().decode(s.trim())), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      Lug.buzz("Encryption", "value is not encrypted");
      return s;
    }
  }
}
