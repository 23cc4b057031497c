/*
 * Encrypts and decrypts byte arrays, strings and whole files with DES in ECB mode with PKCS5
 * padding. getKey loads the key once from key.dat under the class root. If that fails, it
 * generates a key and saves it, after which data encrypted under the old key file cannot be
 * decrypted. Every call re-initializes the single static Cipher, so all instances share state and
 * calls must not overlap across threads.
 */
package org.solletra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.util.Debug;

public class DelEncrypt {


  /**
   * Shared by all instances and reused until setKey or a failed load replaces it.
   */
  private static javax.crypto.SecretKey key=null;
  private static javax.crypto.Cipher cipher=null;

  public DelEncrypt() {
    // Each new instance replaces the shared cipher.
    cipher=getCipherWithDES();
  }

  public javax.crypto.SecretKey getKey(){
    String file=getKeyFile();
    try {
      if(key==null)key =(javax.crypto.SecretKey)DelPublic.readObject2File(file);
    }
    catch (Exception ex) {
      Debug.prtOut("从密码文件读私钥出错："+file);
      key=null;
    }
    // A null read counts as failure, like a read error. The new key overwrites key.dat, but if
    // that write fails it is only logged and the key lasts just for this process.
    if(key==null){  //私钥不对，要新生成
      key=getSecretKeyWithDES();
      try {
        DelPublic.writeObject2File(key,file);
      }
      catch (Exception ex) {
        Debug.prtOut("写私钥文件出错："+file);
      }
    }
    return key;
  }

  public static String getKeyFile(){
    return DelPublic.getClassRoot()+"key.dat";
  }


  /**
   * Assigns the static field, so the key changes for every instance.
   */
  public void setKey(javax.crypto.SecretKey key){
      this.key=key;
  }

  /**
   * 加密一个文件
   * @param filePath String    文件的路径(绝对路径)
   */
  public void encryptFile(String filePath){
    BufferedInputStream in = null;
    // Each 4096-byte chunk is encrypted as a separate message with its own padding, so a full
    // chunk becomes 4104 bytes. decryptFile reads in that size.
    byte[] data = new byte[1024 * 4];
    byte[] encrypt = null;
    int size = 0;
    File f = new File(filePath);
    // The output file goes beside the input, with _encrypt inserted before the extension. Example:
    // /d/a.txt becomes /d/a_encrypt.txt. /d.x/a, whose last dot is in the directory name, becomes
    // /d.x/a_encrypt.
    int end = filePath.lastIndexOf(".");
    if (end <= Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'))) end = filePath.length(); //文件名没有扩展名
    String filePath1 = filePath.substring(0, end) + "_encrypt" +
        filePath.substring(end);
    try {
      // Created before the existence check, so a missing input still leaves an empty output file.
      BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath1));
      if (f.exists()) {
        in = new BufferedInputStream(new FileInputStream(filePath));
        size = in.read(data);

        while (size != -1) {
          encrypt = this.encryptWithDES(Arrays.copyOf(data, size));
          out.write(encrypt,0,encrypt.length);
          size = in.read(data);
        }

        in.close();
        out.flush();
        out.close();
      }


    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * 解密一个文件
   * @param filePath String    文件的路径(绝对路径)
   */
  public void decryptFile(String filePath){
    BufferedInputStream in = null;
    // Matches one encrypted 4096-byte chunk plus its 8-byte padding block.
    byte[] data = new byte[1024 * 4+8];
    byte[] decrypt = null;
    int size = 0;
    File f = new File(filePath);
    int end = filePath.lastIndexOf(".");
    if (end <= Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'))) end = filePath.length(); //文件名没有扩展名
    String filePath1 = filePath.substring(0, end) + "_decrypt" +
        filePath.substring(end);
    try {
      BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath1));
      if (f.exists()) {
        in = new BufferedInputStream(new FileInputStream(filePath));
        size = in.read(data);

        while (size != -1) {
          decrypt = this.decryptWithDES(Arrays.copyOf(data, size));
          out.write(decrypt,0,decrypt.length);
          size = in.read(data);
        }

        in.close();
        out.flush();
        out.close();
      }


    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * 用提供的key来加密数据
   * @param data byte[]  byte[] data = "some data to be encrypt".getBytes();
   * @return byte[]
   */
   public byte[] encryptWithDES(byte[] data) {
     byte[]  ciphertext=null;
     if(data==null)return null;
     try {
       // Errors, including a wrong key or bad padding, are printed and yield null.
       cipher.init(javax.crypto.Cipher.ENCRYPT_MODE,getKey());
        ciphertext=cipher.doFinal(data);
     }
     catch (Exception ex) {
       ex.printStackTrace();
     }
     return ciphertext;
  }

   public String encryptWithDES(String plainText){

     String s=null;
    try {
      // getBytes uses the platform default charset, and decryptWithDES(String) decodes with the
      // same default, so both ends need the same default.
      byte b_cryp[] = encryptWithDES(plainText.getBytes());
      s=DelPublic.bytes2HEX(b_cryp);  // 转换为字串
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return s;
  }

  /**
   * 用提供的key来解密数据
   * @param data byte[]
   * @return byte[]
   */
  public byte[] decryptWithDES(byte[] data) {
    byte[] destext=null;
    if(data==null)return null;
    try {
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE,getKey());
      destext=cipher.doFinal(data);
     }
     catch (Exception ex) {
       ex.printStackTrace();
     }
     return destext;
  }

  public String decryptWithDES(String cipherText) {
      if(cipherText==null)return null;
      byte[] b_old=DelPublic.HEX2bytes(cipherText); // 转换字串为byte

      String plainText = null;

     try {
       // On failure the byte version returns null and new String throws; that is caught here, so
       // the result is null.
       plainText=new String(decryptWithDES(b_old));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
     return plainText;
   }


  public javax.crypto.SecretKey getSecretKeyWithDES() {
    javax.crypto.SecretKey desKey=null;
    try {
      javax.crypto.KeyGenerator keygen = javax.crypto.KeyGenerator.getInstance ("DES");
      desKey = keygen.generateKey();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
     return desKey;
  }

  private javax.crypto.Cipher getCipherWithDES(){
    javax.crypto.Cipher desCipher=null;
    try {
      // PKCS5 padding grows every message to the next multiple of 8 bytes. An input that is
      // already a multiple of 8 gets a full extra block.
      desCipher = javax.crypto.Cipher.getInstance("DES/ECB/PKCS5Padding");  //加密方式
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return desCipher;
  }

  public static void main(String[] args) {

    try {
      DelEncrypt des=new DelEncrypt();
      String str="xoops_root";
      Debug.prtOut(str);
      String encry=des.encryptWithDES(str);
      Debug.prtOut(encry);
      String decry=des.decryptWithDES(encry);
      Debug.prtOut(decry);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
