/*
 * Builds an identifier by packing time, random and optionally identity-hash bits into two longs,
 * writing each in base 64 with chars64 through Format.convert at 6 bits per character, and
 * returning md5.getMD5ofStr of that text.
 */
package org.util;

/**
 * 生成唯一标识（MD5串）
 */
public class UuidGenerator { 
	
	private static final String chars64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.$";
	private static final MD5 md5 = new MD5();
	private static String locate = null;

  public UuidGenerator() {
   
  }  

  /** 由时间、对象哈希码和随机数生成标识
  *
  */
  public static final String generate(Object o){
  	
  	long id1 = System.currentTimeMillis() & 0xffffffffL;
  	long id2 = System.identityHashCode(o);
  	long id3 = randomLong(-2147483648L,2147483648L) & 0xffffffffL;
  	// id1 becomes the low 32 time bits shifted up 16 plus the hash's high 16 bits, and id3 the low
  	// 32 random bits plus the hash's low 16 bits at bit 32, so each holds up to 48 bits.
  	id1 <<= 16;
  	id1 += (id2 & 0xffff0000L) >> 16;
  	id3 += (id2 & 0x0000ffffL) << 32;

  	String str = Format.convert(id1,6,chars64) + Format.convert(id3,6,chars64);
  	return md5.getMD5ofStr(str);
  }  
  
  /** 由时间和随机数生成标识
  *
  */
  public static final String generate(){
  	long id1 = System.currentTimeMillis() & 0x3fffffffL;
  	long id3 = randomLong(-2147483648L,2147483648L) & 0x3fffffffL;
  	String str = Format.convert(id1,6,chars64) + Format.convert(id3,6,chars64);
  	return md5.getMD5ofStr(str);
  }
  
  /** 生成[min, max)内的随机数
  *
  */
  public static long randomLong(long min,long max){
  	// Math.random() is below 1, so min 0 and max 10 give 0 to 9.
  	return (min + (long)(Math.random() * (max - min))) ;	
  }
  
  /** 生成[min, max)内的随机数
  *
  */  
  public static int randomInt(int min,int max){
  	return (min + (int)(Math.random() * (max - min))) ;	
  }

  public static void main(String[] args) {
  	new UuidGenerator();
  	Debug.prtOut(UuidGenerator.generate());
  } 
  
}
