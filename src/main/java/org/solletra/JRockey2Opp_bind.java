/*
 * Checks and records a USB-token licence for the application, and keeps a local binding file that
 * can stand in for the token. getUserPass and the static block load the token id and PINs first.
 * Every token access then runs findDog, openDog and comp (a challenge–response check), reads or
 * writes a length-prefixed, DES-encrypted "key=value;" record in 60-byte blocks, and ends with
 * closeDog. getDogState joins the local binding date with the token checks to set the shared
 * dogState, isHasDog and dogUser fields. writeInfo saves the expiry date and user count locally
 * and marks the token as bound.
 */
package org.solletra;

import ET99jni.CET99;
import ET99jni.IET99;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.solletra.xml.DelOppConf;
import org.util.Debug;

public class JRockey2Opp_bind
{
    private static IET99 ET99 = new CET99();
    /**
     * One RWUNIT-sized buffer that readDog reuses for every block it reads from the token.
     */
    private static byte tText[] = new byte[60];
    private static String chPid = null;
    private static String chPin = null;
    private static String chSoPin = null;
    private static String Seed = "1234567890";
    private static String sPwdData = null;

    private static byte bPwdData[] = new byte[10];
    private static byte TokenKey[] = new byte[32];
    private static byte TokenDigest[] = new byte[16];
    private static byte SoftDigest[] = new byte[16];
    /**
     * One-element out parameter that FindToken fills with the number of tokens found.
     */
    private static int tokenCount[] = new int[1];
    private static byte pid[] = new byte[8];
    private static byte userPin[] = new byte[16];
    private static byte soPin[] = new byte[16];
    private static char charPid[] = new char[8];
    private static char charPin[] = new char[16];
    private static char charSoPin[] = new char[16];
    private static byte bSeed[] = new byte[10];
    private final static int MAXBYTIES = 1000;
    /**
     * Every token write and read moves whole 60-byte blocks, so a partial last block is
     * zero-padded on write and trimmed on read.
     */
    private final static int RWUNIT = 60; //to read or write once 60 bytes
    private static DelEncrypt crypt = new DelEncrypt();
    /**
     * Cached expiry date from the bind file. "0" means not read or not bound, and isBind reads the
     * file again only while it holds "0".
     */
    private static String dateDog = "0";
    private static String dogState = "";
    private static boolean isBind = false;
    private static boolean isValidBind = false;
    private static boolean isHasDog = false;
    private static boolean isValidDog = false;
    private static boolean isValidDataDog = false;
    /**
     * Set from the bind file by isBind, from the token's sysUs field by isValidDataDog, and
     * cleared to 0 when getDogState rejects the token.
     */
    private static int dogUser = 0; //授权用户数

    static //静态初始化
    {
        for (int j = 0; j < 10; j++)
        {
            bSeed[j] = (byte) Seed.charAt(j);
        }
        try
        {
            // Must run before the loops below, which need chPid to have at least 8 chars and each
            // PIN at least 16. Each char is cast to a byte, so only its low 8 bits are kept.
            JRockey2Opp_bind.getUserPass();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        for (int i = 0; i < 8; i++)
        {
            charPid[i] = chPid.charAt(i);
            pid[i] = (byte) charPid[i];
        }

        for (int j = 0; j < 16; j++)
        {
            charPin[j] = chPin.charAt(j);
            userPin[j] = (byte) charPin[j];
        }
        for (int j = 0; j < 16; j++)
        {
            charSoPin[j] = chSoPin.charAt(j);
            soPin[j] = (byte) charSoPin[j];
        }
    }

    public JRockey2Opp_bind()
    {
    }

    public static String getUsbDogState() throws Exception
    {
        return dogState;
    }

    public static boolean getIsBind()
    {
        return isBind;
    }

    public static boolean getIsValidBind()
    {
        return isValidBind;
    }

    public static boolean getIsHasDog()
    {
        // Queries the token live each time rather than returning the cached isHasDog field.
        return findDog();
    }

    public static boolean getIsValidDog()
    {
        return isValidDog();
    }

    public static boolean getIsValidDataDog()
    {
        // Same test as isValidDataDog, but it leaves dogUser unchanged.
        Map map = null;
        try
        {
            map = readInfo();
        }
        catch (Exception e)
        {
            map = new HashMap();
        }
        String sysId = (String) map.get("sysId");
        if (sysId == null || sysId.indexOf("audit") == -1)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static String getBindFile()
    {
        // Only the one .AuditSystem folder under the user home is created if missing, so every
        // caller gets a bind.dat path inside it.
        String bindFile = DelPublic.getUserHome() + File.separator +
                          ".AuditSystem";
        File creation = new File(bindFile);
        if (!creation.exists())
        {
            creation.mkdir();
        }
        return bindFile + File.separator + "bind.dat";
    }

    public static int getUserLic()
    {
        return dogUser;
    }

    public static void setUserLic(int uCount)
    {
        dogUser = uCount;
    }

    /**
     * 时间字符串转换成Date
     * @param str
     * @return
     */
    public static Date str2Date(String str)
    {
        Locale locale = Locale.FRENCH;
        Date date = null;

        try
        {
            // Returns null when str is null or not in yyyy-MM-dd form, because the exception is
            // swallowed.
            Format formatter = new SimpleDateFormat("yyyy-MM-dd", locale);
            date = (Date) formatter.parseObject(str);
        }
        catch (Exception ex)
        {
        }
        return date;
    }

    /**
     * 得到有USB狗的信息
     */
    public static void getDogState()
    {
        // Resets the state first so that a path which returns early never leaves an old message
        // behind.
        dogState = "";
        isHasDog = false;
        //是否已绑定过计算机
        isBind = isBind();
        Debug.prtOut("isBind = " + isBind + ";dogUser=" + dogUser);
        //绑定日期是否有效
        isValidBind = isValidBind();
        Debug.prtOut("isValidBind = " + isValidBind + ";dogUser=" + dogUser);
        //如果当前计算机已绑定
        if (isBind && isValidBind)
        {
            dogState = "绑定生效";
            isHasDog = true;
            return;
        }
        else if (isBind && !isValidBind)
        { //如果当前计算机已绑定，但失效了
            dogState = "绑定失效";
            isHasDog = false;
        }
        else
        { //未绑定，未迂dog
            isHasDog = false;
        }

        //迂到dog
        try
        {
            // Each token check is caught on its own, so one failure leaves that flag at its
            // earlier value and the rest still run.
            isHasDog = findDog();
            Debug.prtOut("isHasDog = " + isHasDog + ";dogUser=" + dogUser);
        }
        catch (Exception e)
        {

        }
        try
        {
            isValidDog = isValidDog();
            Debug.prtOut("isValidDog = " + isValidDog + ";dogUser=" +
                         dogUser);
        }
        catch (Exception e)
        {
        }
        try
        {
            isValidDataDog = isValidDataDog();
            Debug.prtOut("isValidDataDog = " + isValidDataDog + ";dogUser=" +
                         dogUser);
        }
        catch (Exception e)
        {
        }
        //如果找不到dog(没插狗)
        if (!isHasDog)
        {
            dogUser = 0;
            dogState = "无狗";
            return;
        }
        else if (isValidDog && isValidDataDog)
        {
            dogState = "狗有效";
            isHasDog = true;
            return;
        }
        else if (!isValidDog)
        {
            isHasDog = false;
            dogUser = 0;
            dogState = "该狗已绑定暂时失效";
            return;
        }
        else if (!isValidDataDog)
        {
            isHasDog = false;
            dogUser = 0;
            dogState = "狗数据已破坏或不是本系统指定的狗";
            return;
        }
    }

    /**
     * 判是否已绑定过本机计算机
     * @return
     */
    public static boolean isBind()
    {
        try
        {
            if (dateDog == null || dateDog.equals("0"))
            { //如果尚未读过文件
                // The file holds a DES-encrypted "date,users" string. For example
                // "<yyyy-MM-dd>,20" splits at the first comma into dateDog = the date and dogUser
                // = 20.
                String dateAndUcount = (String) DelPublic.readObject2File(
                    getBindFile());
                dateAndUcount = crypt.decryptWithDES(dateAndUcount);
                int douhao = -1;
                if (dateAndUcount != null)
                {
                    douhao = dateAndUcount.indexOf(",");
                }
                if (dateAndUcount != null && douhao != -1)
                {
                    dateDog = dateAndUcount.substring(0, douhao);
                    dogUser = Integer.valueOf(dateAndUcount.substring(douhao +
                        1));
                }

            }
        }
        catch (Exception e)
        { //证明没有bind文件或写文件
            // Any failure in reading, decrypting or parsing ends here and leaves the machine
            // treated as unbound.
            System.err.println("没有读到文件:" + getBindFile());
            dateDog = "0";
        }
        // A stored date written from a null value shows up as the text "null" and is treated the
        // same as no binding.
        if (dateDog == null || dateDog.equalsIgnoreCase("null"))
        {
            dateDog = "0";
        }
        if (dateDog.equals("0"))
        {
            return false;
        }
        return true;
    }

    /**
     * 判断绑定日期是否有效
     * @return
     */
    public static boolean isValidBind()
    {
        try
        {
            if (!isBind())
            {
                return false;
            }
            Date now = new Date();
            // If the date cannot be parsed, str2Date returns null, the call below throws, and the
            // catch turns that into false. A date before now also gives false.
            Date bind = str2Date(dateDog);
            if(bind.before(now))
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * 判断狗是否是绑定过且失效
     * @return
     */
    public static boolean isValidDog()
    {
        Map map = null;
        try
        {
            map = readInfo();
        }
        catch (Exception e)
        {
            return false;
        }
        // writeInfo stores sysDa on the token as "1000" when a real date was bound, so only a
        // missing or "0" sysDa passes.
        String sysDate = (String) map.get("sysDa");
        if (sysDate == null || sysDate.equals("0"))
        {
            return true;
        }
        return false;
    }

    /**
     * 判断狗是否是本系统指定的狗
     * @return
     */
    public static boolean isValidDataDog()
    {
        Map map = null;
        try
        {
            map = readInfo();
        }
        catch (Exception e)
        {
            map = new HashMap();
        }
        String sysId = (String) map.get("sysId");
        if(sysId != null && sysId.indexOf("audit") != -1)
        {
            // Side effect: the licensed user count comes from the token's sysUs field. A
            // non-numeric value throws out of this method.
            dogUser = Integer.valueOf((String)map.get("sysUs"));
            return true;
        }
        return false;
    }

    /**
     * 是否找到加密狗
     * @return
     */
    public static boolean findDog()
    {
        try
        {
            // Refreshes tokenCount for pid. The result is false both when the call throws and when
            // zero tokens match.
            ET99.FindToken(pid, tokenCount);
        }
        catch (Exception e)
        {
            return false;
        }
        if (tokenCount[0] != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * 打开加密狗
     * @throws Exception
     */
    public static void openDog() throws Exception
    {
        // Opens the first token with this pid, then checks the user PIN and the SO PIN in that
        // order before any read, write or HMAC call.
        ET99.OpenToken(pid, 1);
        //验证
        ET99.Verify(0, userPin);
        ET99.Verify(1, soPin);

    }

    /**
     * 关闭加密狗
     * @throws Exception
     */
    public static void closeDog() throws Exception
    {
        ET99.CloseToken();
    }

    /**
     * 写信息到加密狗
     * @param map
     * @throws Exception
     */
    public static void writeInfo(Map map) throws Exception
    {
        try
        {
            if (map == null)
            {
                return;
            }
            // The real date and user count go to the local bind file before the token is touched.
            // A failed file write is only logged and does not stop the token write.
            dateDog = (String) map.get("sysDa");
            dogUser = Integer.valueOf((String)map.get("sysUs"));
            try
            {
                DelPublic.writeObject2File(crypt.encryptWithDES(dateDog+","+dogUser),getBindFile());
            }
            catch (Exception e)
            {
                System.err.println("写文件出错："+e.getMessage());

            }

            findDog();
            openDog();
            // Refuses to write unless the token passes the HMAC challenge.
            if(!comp())
            {
                throw new Exception("已被打狗棒截获！");
            }
            Set set = map.keySet();
            String str = "";
            for(Iterator it = set.iterator();it.hasNext(); )
            {
                String key = (String) it.next();
                String value = (String) map.get(key);
                // Only a marker reaches the token: any real date becomes "1000" and null becomes
                // "0", and isValidDog reads that marker as "bound".
                if(key.equals("sysDa"))
                {
                  if(value != null && !value.equals("0") )
                  {
                      value = "1000";
                  }
                  if(value == null)
                  {
                      value = "0";
                  }
                }
                str += key + "=" + value + ";";
            }
            // The record is "k1=v1;k2=v2;", DES-encrypted, turned into hex, and prefixed with its
            // hex length padded to 4 chars. For example, 416 hex chars give "1a0", which becomes
            // "01a0".
            byte[] b_cryp = crypt.encryptWithDES(str.getBytes("utf8"));
            str = DelPublic.bytes2HEX(b_cryp);
            int len = str.length();
            String hex = Integer.toHexString(len);
            do
            {
                hex = "0" + hex;
                len = hex.length();
            }
            while (len < 4);
            writeDog(1,hex+str);
            closeDog();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 从USB狗中读取信息
     * @return
     */
    public static Map readInfo() throws Exception
    {
        String str = "";
        findDog();
        Map map = new HashMap();
        openDog(); //打开dog
        if(!comp())
        {
            throw new Exception("已被打狗棒截获！");
        }
        // Reads 512 bytes from offset 0 as nine 60-byte blocks, with the last trimmed to 32. A
        // read that returns an empty result yields an empty map.
        byte[] b = readDog(1,512); //读dog数据
        if (b == null || b.length == 0)
        {
            return new HashMap();
        }
        byte[] bLen = new byte[] {b[0],b[1],b[2],b[3]};
        // The first 4 bytes are the hex length of the payload that follows. For example, "01a0"
        // means 416 hex chars are taken from index 4.
        int len = Integer.parseInt(new String(bLen),16);
        String s = "";
        str = new String(b,"utf8");
        str = str.substring(4,len+4);
        byte[] b_old = DelPublic.HEX2bytes(str);
        str = new String(crypt.decryptWithDES(b_old),"utf8");
        String[] key = new String[]{"sysCn","sysId","sysVi","sysCo","sysUs","sysVn","sysDa"};
        int begin = -1;
        int end = -1;
        int i = 0;
        for (i = 0; i < key.length; i++)
        {
            begin = str.indexOf(key[i]);
            if(begin != -1)
            {
                end = str.indexOf(";",begin);
                // Each key has 5 chars, so begin+6 skips past "sysUs=". In "sysUs=20;" the value
                // is "20", read up to the next ';'.
                s = str.substring(begin+4+2,end);
                map.put(key[i],s);
            }
        }
        closeDog(); //关闭dog
        return map;
    }

    public static void getUserPass() throws Exception
    {
        // Runs once: after the first success chPin is set and later calls do nothing.
        if (chPin == null)
        { //证明用户密码没有读入
            String path = DelPublic.getClassRoot() + "ptconfig.xml";
            Properties p = DelOppConf.readFromXML(path);
            chPin = p.getProperty("CHOPIN");
            chSoPin = p.getProperty("CHSPIN");
            chPid = p.getProperty("CHPID");
            
            if (chPin == null || chSoPin == null || chPid == null)
            {
                throw new Exception("硬件ID或密码错误，您无权访问！");
            }
            // Each property is a hex string of DES-encrypted UTF-8 text and is decoded back to
            // plain text here.
            byte[] bStr = DelPublic.HEX2bytes(chPid.trim());
            chPid = new String(crypt.decryptWithDES(bStr),"utf8");
            bStr = DelPublic.HEX2bytes(chPin.trim());
            chPin = new String(crypt.decryptWithDES(bStr),"utf8");
            bStr = DelPublic.HEX2bytes(chSoPin.trim());
            chSoPin = new String(crypt.decryptWithDES(bStr),"utf8");
        }
    }

    public static void writeDog(int iPlace,String str) throws Exception
    {
        if(str == null || "".equals(str))
        {
             return;
        }
        byte[] bStr = str.getBytes();
        int len = bStr.length;

        if (len > MAXBYTIES)
        {
            len = MAXBYTIES;
        }
        // Rounds the block count up. For example, 130 bytes give 2 full blocks plus 1, and the
        // third block carries 10 data bytes and 50 zero bytes from copyTo. Writes always start at
        // offset i*60 from 0.
        int block = len % RWUNIT == 0 ? (len / RWUNIT) : (len / RWUNIT + 1);
        for (int i = 0; i < block; i++)
        {
            ET99.Write(i * RWUNIT, RWUNIT,
                       (copyTo(i * RWUNIT, RWUNIT, bStr)));
        }
    }

    private static byte[] readDog(int iPlace,int len) throws Exception
    {
        if (len > MAXBYTIES)
        {
            len = MAXBYTIES;
        }
        // Holds exactly len bytes, so mergeTo trims the last 60-byte block to whatever space is
        // left.
        byte[] bResult = new byte[len]; //byte.length 为数组的默认值0

        int block = len % RWUNIT == 0 ? (len / RWUNIT) : (len / RWUNIT + 1);
        for (int i = 0; i < block; i++)
        {
            ET99.Read(i * RWUNIT, RWUNIT, tText);
            mergeTo(tText, i * RWUNIT, RWUNIT, bResult);

        }
        return bResult;
    }

    /**
       *
       * @param buffer byte[]
       * @return int
       */
    public static int BufLen(byte[] buffer)
    {
        // Returns the index of the first zero byte, or the array length if there is none. For
        // example, {65,66,0,67} gives 2.
        int i = 0;
        for (i=0;i<buffer.length;i++)
        {
            if (buffer[i] == 0)
            {
                break;
            }
        }
        return i;
    }


    /**
     * 取一数组()
     * @param offSet int
     * @param len int
     * @param from byte[]
     * @return byte[]
     */
    public static byte[] copyTo(int offSet,int len,byte[] from)
    {
        byte[] to = new byte[len];
        //len是要取的位数
        //offSet取值的开始
        if (offSet + len > from.length)
        {
            // Near the end of from, only the remaining bytes are copied, and the rest of the
            // fixed-size result stays zero.
            len = from.length - offSet;
        }
        for (int i = 0; i < len; i++)
        {
            to[i] = from[offSet + i];
        }
        return to;
    }

    /**
     * 合并二个数组
     * @param from byte[]
     * @param offSet int
     * @param len int
     * @param to byte[]
     * @return byte[]
     */
    public static byte[] mergeTo(byte[] from, int offSet, int len, byte[] to)
    {
        if (offSet + len > to.length)
        {
            // Stops at the end of to, so a full 60-byte block can fill a shorter tail safely.
            len = to.length - offSet;
        }
        for (int i = 0; i < len; i++)
        {
            to[offSet + i] = from[i];
        }
        return to;
    }

    /**
     * 身份验证
     * @return
     * @throws Exception
     */
    public static boolean comp() throws Exception
    {
        // The first 10 digits of the current millisecond time serve as a fresh challenge on each
        // call.
        sPwdData = String.valueOf(System.currentTimeMillis());
        for (int j = 0; j < 10; j++)
        {
            bPwdData[j] = (byte)sPwdData.charAt(j);
        }
        // The same challenge is hashed in software with the fixed seed and inside the token with
        // its key 1. The two 16-byte digests must match byte for byte.
        ET99.SoftMD5HMAC(bPwdData, 10, bSeed, 10, TokenKey, SoftDigest);
        ET99.MD5HMAC(1, bPwdData, 10, TokenDigest);
        for (int k = 0; k < 16; k++)
        {
            if (TokenDigest[k] != SoftDigest[k])
            {
                return false;
            }
        }
        return true;
    }

}
