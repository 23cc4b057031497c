/*
 * Stores a text on the dongle through JRockey2Opp1 and reads it back. writeDog DES-encrypts the
 * UTF-8 text and hex-encodes it, then writes it at location 1 behind a four-digit hex length.
 * readDog reads 512 bytes, parses that length and passes the hex that follows to DESDecry. Both
 * must find, authenticate and open the dongle, in that order, before reading or writing.
 */
package org.solletra;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密狗读写：狗的1号位置存放4位16进制长度加上DES加密后的16进制文本
 */
public class MatechDES {

  /**
   * 读出狗中文本并解密，无狗或读不出时返回""
   */
  public static String readDog() {
    try {
      if (!JRockey2Opp1.findDog()) return "";
      JRockey2Opp1.setUserPass();
      JRockey2Opp1.openDog();
      byte[] b = new byte[512];
      int ret = JRockey2Opp1.rockey.RY2_Read(JRockey2Opp1.iHandle, 1, b);
      JRockey2Opp1.closeDog();
      if (ret < 0) return "";
      // Example: a stored prefix 0018 means the next 24 characters are the hex to decrypt.
      int len = Integer.parseInt(new String(b, 0, 4, "utf8"), 16);
      return DESDecry(new String(b, 4, len, "utf8"), "");
    } catch (Throwable e) {
      return "";
    }
  }

  /**
   * 加密文本并写入狗，无狗时抛出异常
   */
  public static void writeDog(String str) throws Exception {
    String hex = DelPublic.bytes2HEX(new DelEncrypt().encryptWithDES(str.getBytes("utf8")));
    String len = Integer.toHexString(hex.length());
    while (len.length() < 4) len = "0" + len;
    if (!JRockey2Opp1.findDog()) throw new Exception("没有找到加密狗");
    JRockey2Opp1.setUserPass();
    JRockey2Opp1.openDog();
    try {
      JRockey2Opp1.writeDog(1, len + hex);
    } finally {
      JRockey2Opp1.closeDog();
    }
  }

  /**
   * 解密16进制文本：key为空时用DelEncrypt的私钥，否则key为DES密钥文本
   */
  public static String DESDecry(String hex, String key) throws Exception {
    byte[] data = DelPublic.HEX2bytes(hex);
    byte[] plain;
    if (key == null || "".equals(key)) {
      plain = new DelEncrypt().decryptWithDES(data);
    } else {
      Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE,
          SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("utf8"))));
      plain = cipher.doFinal(data);
    }
    if (plain == null) throw new Exception("解密失败");
    return new String(plain, "utf8");
  }
}
