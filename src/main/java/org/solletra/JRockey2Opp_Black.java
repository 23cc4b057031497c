/*
 * Checks and writes the license data held on a USB key through the shared rockey object, and keeps
 * a local bind file that can stand in for the key until a date passes. The bind file holds a
 * DES-encrypted "date,users" pair. The key holds a length-prefixed hex record of DES-encrypted
 * "key=value;" entries. Every key access runs findDog, setUserPass and openDog first and closeDog
 * last, and they share the static handle, return code and buffer. getDogState combines the bind
 * file and key checks into dogState, isHasDog and dogUser.
 */
package org.solletra;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.util.Debug;

public class JRockey2Opp_Black {

   /**
    * Return code of the latest rockey call; every method that talks to the key overwrites it.
    */
   public static int  iRetcode = 0;
   /**
    * Handle from the last successful open, used by the read, write and close calls.
    */
   public static int  iHandle = 0;
   /**
    * One-element array holding the user password; 0 means none is loaded yet, which getUserPass
    * and setUserPass test before loading one.
    */
   public static int[]  iUid = new int[1];
   public static int[]  iHid = new int[1];
   /**
    * Shared 512-byte transfer buffer: readDog zeroes and refills it, writeDog replaces it with a
    * string's bytes, and getcBuffer seeds it with clock digits.
    */
   public static byte[] cBuffer = new byte[512];
   static{
     iUid[0] = 0;
   }
   public static JRockey2 rockey = new JRockey2();
   public static DelEncrypt crypt = new DelEncrypt();

   public static boolean hasDog = false; //是否发现钥匙盘
   /**
    * "0" means no bind date is cached, which makes isBind read the bind file again.
    */
   public static String dateDog = "0"; //安全钥匙盘绑定系统使用的截至日期

   private static String dogState; //安全钥匙盘状态：绑定生效？绑定失效？无狗？狗失效？
   private static boolean isBind; //是否绑定
   private static boolean isValidBind; //绑定是否有效
   private static boolean isHasDog; //是否发现钥匙盘
   private static boolean isValidDog;//是否有效安全钥匙盘，无效钥匙盘指在其他机器上已经被绑定！
   private static boolean isValidDataDog;//检测钥匙盘数据是否未被破坏，并且是授权给本系统使用！
   /**
    * Filled from the bind file, from the key's sysUs entry or by writeInfo, and reset to 0
    * whenever getDogState reaches a failed state.
    */
   private static int  dogUser; //授权使用系统用户数；


    public JRockey2Opp_Black() {

    }
    /**
     *取安全钥匙盘状态
     */
    public static String getUsbDogState() throws Exception {
      return dogState;
    }
    /**
     * 是否绑定；
     */
    public static boolean getIsBind(){
      return isBind;
    }


    /**
     *绑定是否有效；
     */
    public static boolean getIsValidBind(){
      return isValidBind;
    }

    /**
     * 是否发现安全钥匙盘
     */
    public static boolean getIsHasDog(){
      return findDog();
    }

    /**
     * 钥匙盘安全状态检测，主要检测该钥匙盘是否在其他机器上已经被绑定！
     */
    public static boolean getIsValidDog(){
      return isValidDog();
    }

    /**
     * 钥匙盘数据安全状态检测，主要检测安全钥匙盘数据是否被破坏，是授权给本系统使用
     */
    public static boolean getIsValidDataDog(){
      // Same sysId test as isValidDataDog, but it leaves dogUser unchanged; a read failure counts
      // as an empty map and so gives false.
      Map m = null;
      try{ m = readInfo(); }catch( Exception e ){m = new HashMap();}
      String system_id = (String)m.get("sysId");
      if( system_id!=null && system_id.indexOf("audit")!=-1 ) return true;
      return false;
    }

    public static String getBindFile(){
      // Creates the .AuditSystem folder under the user home if needed, so the returned bind.dat
      // path has a parent to write into.
      String bindFile = DelPublic.getUserHome() + File.separator + ".AuditSystem";
      File creation = new File( bindFile );
      if( !creation.exists() ) creation.mkdir();
      return bindFile + File.separator + "bind.dat";
    }

    /**
     *取用户数；注意：钥匙盘有效状态下有用，失效状态下为0
     */

    public static int getUserLic(){
      return dogUser;
    }
    
    
    public static void setUserLic(int uCount){
      dogUser = uCount;
    }


  public static java.util.Date str2Date(String str) {
    Locale lo = Locale.FRENCH;
    Date aDate = null;
    try{
      // Expects text such as "2030-06-30"; any parse failure returns null rather than throwing.
      Format fy = new SimpleDateFormat("yyyy-MM-dd",lo);
      aDate = (Date)fy.parseObject(str);
    }catch(Exception e){}
    return aDate;
  }
    /**
     * 检查USB加密狗状态
     */
    public static void getDogState() {

      // A bound, unexpired bind file wins outright; otherwise the key is probed, and the first
      // failing test among presence, not-bound-elsewhere and data check sets the state.
      dogState = "";
      isHasDog = false;
      isBind = isBind();
      Debug.prtOut("isBind = " + isBind + ";"+"dogUser=" + dogUser);
      isValidBind = isValidBind();
      Debug.prtOut("isValidBind = "+isValidBind + ";"+"dogUser=" + dogUser);
      if( isBind && isValidBind ){
        dogState = "绑定生效";
        isHasDog = true;
        return ;
      }
      else if( isBind && !isValidBind ){
        // An expired bind is recorded, but the key is still probed, so a working key overwrites
        // this state below.
        dogState = "绑定失效";
        isHasDog = false;
      }
      else isHasDog = false;

        // Each probe has its own catch, so an exception leaves that flag at its previous value and
        // the later probes still run.
        try{
          isHasDog = findDog();
          Debug.prtOut("isHasDog = "+isHasDog + ";"+"dogUser=" + dogUser);
        }catch(Exception e){}
        try{
          isValidDog = isValidDog();
          Debug.prtOut("isValidDog = "+isValidDog + ";"+"dogUser=" + dogUser);
        }catch(Exception e){}
        try{
          isValidDataDog = isValidDataDog();
          Debug.prtOut("isValidDataDog = "+isValidDataDog + ";"+"dogUser=" + dogUser);
        }catch(Exception e){}

        if(!isHasDog) {
          dogUser = 0;
          dogState = "无狗";
          return;
        }

        // Reached only with a key present; isValidDataDog has already copied sysUs into dogUser.
        if(isValidDog&&isValidDataDog) {
          dogState = "狗有效";
          isHasDog = true;
          return;
        }

        if(!isValidDog) {
          isHasDog = false;
          dogUser = 0;
          dogState = "该狗已绑定暂时失效";
          return;
        }

        if(!isValidDataDog) {
          isHasDog = false;
          dogUser = 0;
          dogState = "狗数据已破坏或不是本系统指定的狗";
          return;
        }

      }



    /**
     * 是否绑定；
     */
    public static boolean isBind(){
    try {
      // The file is read only while no date is cached, so later calls reuse dateDog and dogUser
      // from the first successful read.
      if( dateDog==null || dateDog.equals("0") ){
        String date_user = (String)DelPublic.readObject2File( getBindFile() );
        // The decrypted text is "date,users"; for example, "2030-06-30,50" gives dateDog
        // "2030-06-30" and dogUser 50.
        date_user = crypt.decryptWithDES( date_user );
        int douhao = -1;
        if( date_user!=null ) douhao = date_user.indexOf(",");
        if( date_user!=null && douhao!=-1 ){
          dateDog = date_user.substring( 0, douhao );
          dogUser = Integer.valueOf( date_user.substring( douhao+1 ) );
        }
      }
    }catch (Exception e) {
      System.err.println("没有读到文件:"+getBindFile());
      dateDog = "0";
    }
    // writeInfo without a sysDa entry stores the word null, and here that is treated the same as
    // not bound.
    if( dateDog==null || dateDog.equalsIgnoreCase("null") ) dateDog = "0";
    if( dateDog.equals("0") ) return false;
    return true;
    }



    /**
     *绑定是否有效；
     */
    public static boolean isValidBind(){
     try{
        if( !isBind() ) return false;
        java.util.Date nowDate = new java.util.Date();
        java.util.Date bindDate = str2Date( dateDog );
        // The parsed date is at midnight, so a bind ends once that day starts; a null from
        // str2Date throws into the catch and yields false.
        if( bindDate.before( nowDate ) ) return false;
        else return true;
     }catch(Exception e){

      return false;
     }
    }

    /**
     * 钥匙盘安全状态检测，主要检测该钥匙盘是否在其他机器上已经被绑定！
     */
    public static boolean isValidDog(){
      Map m = null;
      try{
        m = readInfo();
      }catch(Exception e){ return false; }
      String sysDa = (String)m.get("sysDa");
      // writeInfo stores sysDa as "1000" whenever a bind date is given, so any other value than
      // "0" means the key is bound already; a missing entry counts as valid.
      if( sysDa!=null && !sysDa.equals("0") ) return false;
      else return true;
    }

    /**
     * 钥匙盘数据安全状态检测，主要检测安全钥匙盘数据是否被破坏，是授权给本系统使用
     */
    public static boolean isValidDataDog(){
      Map m = null;
      try{ m = readInfo(); }catch( Exception e ){m = new HashMap();}
      String system_id = (String)m.get("sysId");
      if( system_id!=null && system_id.indexOf("audit")!=-1 ){
        // A missing or non-numeric sysUs makes Integer.valueOf throw out of this method.
        dogUser = Integer.valueOf( (String)m.get("sysUs") );
        return true;
      }
      else return false;
    }

    public static boolean findDog(){
      try  {
      iRetcode = rockey.RY2_Find();
      }catch(Exception e){ return false; }
      // Only a positive result from the find call means a key is present; zero and negative codes
      // both mean none.
      if( iRetcode < 0 ){
        return false;
      }
      if ( iRetcode == 0) {
        return false;
      }

      return true;
    }

    /**
     * 取钥匙盘绑定信息；
     */
    public static Map readInfo()throws Exception{
      // The result of findDog is not checked here, so a missing key shows up as the exception from
      // openDog.
      findDog();
      Map infoMap = new HashMap();
      setUserPass();
      openDog();
      // Block layout is four hex digits giving the payload length, then that many hex characters
      // of DES ciphertext; for example, prefix "0028" means 40 characters starting at offset 4.
      byte[] b = readDog( 1, 512 );
      if( b!=null && b.length!=0 ){

        byte[] b_old_len = new byte[4];
        b_old_len[0] = b[0];
        b_old_len[1] = b[1];
        b_old_len[2] = b[2];
        b_old_len[3] = b[3];

        int txt_old_len = Integer.parseInt( new String( b_old_len), 16 );
        String txt_old = new String( b, "utf8" );
        txt_old = txt_old.substring(4, (4 + txt_old_len) );
        byte[] b_old = DelPublic.HEX2bytes( txt_old );
        txt_old = new String( crypt.decryptWithDES( b_old ), "utf8" );
        String[] key1 = {"sysCn","sysId","sysVi","sysCo","sysUs","sysVn","sysDa"};
        int key_begin = -1;
        int key_end = -1;

        // Skipping six characters passes the five-letter key and the equals sign, so "sysUs=50;"
        // gives "50"; keys absent from the text are left out of the map.
        for( int i=0; i<key1.length; i++ ){
          key_begin = txt_old.indexOf( key1[i] );
          if( key_begin==-1 ) continue;
          key_end = txt_old.indexOf( ";", key_begin );
          String key_value = txt_old.substring( key_begin+6, key_end );
          infoMap.put( key1[i], key_value );
        }
        closeDog();
        return infoMap;
      }
      else return new HashMap();
    }

   public static void writeInfo( Map info )throws Exception{
     try{
       if( info==null ) return;
       // The real date and user count go to the bind file, not to the key.
       dateDog = (String)info.get( "sysDa" );
       dogUser = Integer.valueOf( (String)info.get( "sysUs" ) );
       try{
         DelPublic.writeObject2File( crypt.encryptWithDES( dateDog+","+dogUser ), getBindFile() );
       }catch(Exception e){
         System.err.println("写文件出错："+e.getMessage());
       }
       findDog();
       setUserPass();
       openDog();
       java.util.Set keys = info.keySet();
       String sInfo = "";
       Iterator it = keys.iterator();
       while( it.hasNext() ){
         String key = (String)it.next();
         String value = (String)info.get( key );
         if( key.equals("sysDa") ){
           // On the key, sysDa only marks bound ("1000") or unbound ("0"); an unbound write also
           // sets dogUser to 0 in memory.
           if( value!=null && !value.equals("0") ) value = "1000";
           else dogUser = 0;
           if( value==null ) value = "0";
         }
         // Entries follow the HashMap's iteration order, which does not matter to readInfo because
         // it searches by key name.
         sInfo += ( key + "=" + value + ";" );
       }
       Debug.prtOut("加密前："+sInfo+"；长度="+sInfo.getBytes().length);
       byte[] b_cryp = crypt.encryptWithDES( sInfo.getBytes("utf8") );
       sInfo = DelPublic.bytes2HEX(b_cryp);
       Debug.prtOut("加密后："+sInfo+"；长度="+sInfo.getBytes().length);
       int len = sInfo.length();
       String lenStr = Integer.toHexString( len );
       // The do-while always prepends at least one zero; a 40-character payload gives "28", then
       // "028", then "0028".
       do{
         lenStr = "0" + lenStr;
         len = lenStr.length();
       }while( len<4 );
       writeDog( 1, lenStr + sInfo );
       closeDog();
     }catch(Exception e){
       e.printStackTrace();
     }
   }

   public static int getUserPass() throws Exception {
     // Generates a UID on the key only when setUserPass has not loaded a password.
     if( iUid[0] == 0 ) _getUserPass();
     return iUid[0];
   }

   public static void setUserPass() throws Exception {
     // The PWD property in ptconfig.xml is hex DES ciphertext of a decimal number; if the property
     // is missing, iUid stays 0.
     if( iUid[0] == 0 ){
       int uidPass = 0;
       String fname = DelPublic.getClassRoot() + "ptconfig.xml";
       java.util.Properties p = org.solletra.xml.DelOppConf.readFromXML( fname );
       String lic = p.getProperty("PWD");
       if( lic!=null ){
         lic = lic.trim();
         byte[] b_old = DelPublic.HEX2bytes( lic );
         lic = new String( crypt.decryptWithDES( b_old ), "utf8" );
         uidPass = Integer.valueOf( lic );
       }
       iUid[0] = uidPass;
     }
   }

   public static void openDog() throws Exception {
     // Opens with mode 1 and the loaded password, and keeps a non-negative return code as the
     // handle for later calls.
     iRetcode = rockey.RY2_Open( 1, getUserPass() , iHid );
     if ( iRetcode < 0 ) {
       throw new Exception( "ERROR: " + iRetcode );
      }
     else iHandle = iRetcode;
   }

   public static void closeDog() throws Exception {
     rockey.RY2_Close( iHandle );
   }

   public static void writeDog( int iPlace,  String str )
     throws Exception {
     // Block numbers outside 0..4 fall back to block 0.
     if ( !( (iPlace >= 0) && (iPlace <= 4) ) ) {
       iPlace = 0;
     }
     if (str == null) str = "";
     cBuffer = str.getBytes();
     iRetcode = rockey.RY2_Write( iHandle, iPlace, cBuffer );
     if ( iRetcode < 0 ) {
       throw new Exception( "ERROR: " + Integer.toHexString( iRetcode ) );
     }
   }


   private static byte[] readDog( int iPlace, int len ) throws Exception {
     // Zeroing first stops bytes from an earlier transfer from showing through; the returned array
     // is cBuffer itself, so the next transfer changes it.
     for( int i = 0; i < cBuffer.length; i++ ){
       cBuffer[i] = 0;
     }
     iRetcode =  rockey.RY2_Read( iHandle, iPlace, cBuffer );
     if ( iRetcode < 0 ) {
       throw new Exception( "ERROR: " + Integer.toHexString( iRetcode ) );
     }
     return cBuffer;
   }


  public static int BufLen(byte[] buffer) {
    // Returns the index of the first zero byte, or the array length when there is none.
    int i = 0;
    for (i = 0; i < buffer.length; i++) {
      if (buffer[i] == 0) {
        break;
      }
    }
    return i;
  }

  public static void init() {
    cBuffer = new byte[512];
    iHandle = 0;
    iRetcode = 0;
  }


  private static void getcBuffer(){
    // Writes one byte per decimal digit of the current time in milliseconds into the start of the
    // buffer.
    String strt = System.currentTimeMillis()+"";
    for( int i=0; i<strt.length(); i++ )
      cBuffer[i] = (byte)strt.charAt(i);
  }

  private static void _getUserPass() throws Exception {

    // Opens with mode 0 and password 0, then has the key generate a UID into iUid[0] from the seed
    // in cBuffer; the handle is closed before returning.
    iRetcode = rockey.RY2_Open( 0, 0, iHid );

    if ( iRetcode < 0 ) {
      throw new Exception( "ERROR: " + Integer.toHexString( iRetcode ) );
    } else iHandle = iRetcode;
    getcBuffer();
    iRetcode = rockey.RY2_GenUID( iHandle, iUid, cBuffer, 0 );
    if ( iRetcode < 0 ) {
      throw new Exception( "ERROR: " + Integer.toHexString( iRetcode ) );
    }
    rockey.RY2_Close( iHandle );
  }

  public static void main(String[] args) {
    try{
      Map info = new HashMap();
      info.put("sysCn", "审计系统社会版");
      info.put("sysId", "audit");
      info.put("sysVi", "1.0");
      info.put("sysCo", "示例公司");
      info.put("sysUs", "50");
      info.put("sysVn", "企业版");
      info.put("sysDa", "0");
      // Writes a sample record whose sysDa "0" means unbound, then prints the resulting states.
      for(int i=0; i<1; i++ ){
        Debug.prtOut("第"+i+"次");
        writeInfo( info );
      }
      getDogState();
      System.out.println("狗状态："+ getUsbDogState() );
      System.out.println("狗用户数："+ getUserLic() );
      Debug.prtOut("getIsBind="+getIsBind());
      Debug.prtOut("getIsValidBind="+getIsValidBind());
      Debug.prtOut("getIsHasDog="+getIsHasDog());
      Debug.prtOut("getIsValidDog="+getIsValidDog());
      Debug.prtOut("getIsValidDataDog="+getIsValidDataDog());
    }catch(Exception e){
      e.printStackTrace();
    }
  }
 }
