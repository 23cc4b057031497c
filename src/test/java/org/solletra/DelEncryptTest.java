/*
 * Round-trips a string and a file through DelEncrypt. It also checks that the key is kept in its
 * key file, so that a new instance can decrypt what another instance encrypted.
 */
package org.solletra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DelEncryptTest {

  @Test
  public void stringsAndFilesRoundTripWithTheKeyFile() throws Exception {
    DelEncrypt des = new DelEncrypt();
    String hex = des.encryptWithDES("xoops_root");
    assertTrue(hex.matches("[0-9A-F]+"));
    assertFalse(hex.equals("xoops_root"));
    assertEquals("xoops_root", des.decryptWithDES(hex));
    assertTrue(new File(DelEncrypt.getKeyFile()).exists());
    Object key = DelPublic.readObject2File(DelEncrypt.getKeyFile());
    assertEquals(key, des.getKey());
    // A new instance decrypts the same hex, so the key comes from the file rather than from each
    // instance.
    assertEquals("xoops_root", new DelEncrypt().decryptWithDES(hex));

    File d = Files.createTempDirectory("enc").toFile();
    File plain = new File(d, "a.txt");
    byte[] data = new byte[10000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
    Files.write(plain.toPath(), data);
    des.encryptFile(plain.getPath());
    // encryptFile writes name_encrypt plus the extension next to the source, and decryptFile
    // appends _decrypt the same way. A file with no extension just gets the suffix at the end.
    File enc = new File(d, "a_encrypt.txt");
    assertTrue(enc.length() > data.length);
    des.decryptFile(enc.getPath());
    assertArrayEquals(data, Files.readAllBytes(new File(d, "a_encrypt_decrypt.txt").toPath()));
    File bare = new File(d, "plain");
    Files.write(bare.toPath(), data);
    des.encryptFile(bare.getPath());
    des.decryptFile(new File(d, "plain_encrypt").getPath());
    assertArrayEquals(data, Files.readAllBytes(new File(d, "plain_encrypt_decrypt").toPath()));
    // Runs main with no arguments; the test only requires that it does not throw.
    DelEncrypt.main(new String[0]);
  }
}
