/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as hex text.
 */
package org.util;

import java.security.MessageDigest;

import org.solletra.DelPublic;

/**
 * MD5摘要
 */
public class MD5 {
  /** 文本的MD5，32位大写16进制 */
  public String getMD5ofStr(String str) {
    try {
      return DelPublic.bytes2HEX(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
    } catch (Exception e) {
      // Checked exceptions from the digest lookup and the encoding become unchecked, so callers
      // need not declare them.
      throw new RuntimeException(e);
    }
  }
}
