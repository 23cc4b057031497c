/*
 * STAND-IN for the Feitian ET99 token's JNI wrapper interface (a USB device driver that cannot be
 * had here). Only the members that org.solletra.JRockey2Opp_bind calls.
 */
package ET99jni;

public interface IET99 {
    int FindToken(byte[] pid, int[] count) throws Exception;

    int OpenToken(byte[] pid, int index) throws Exception;

    int Verify(int flag, byte[] pin) throws Exception;

    int CloseToken() throws Exception;

    int Read(int offset, int len, byte[] buffer) throws Exception;

    int Write(int offset, int len, byte[] data) throws Exception;

    int MD5HMAC(int keyIndex, byte[] data, int dataLen, byte[] digest) throws Exception;

    int SoftMD5HMAC(byte[] data, int dataLen, byte[] key, int keyLen, byte[] tokenKey,
                    byte[] digest) throws Exception;
}
