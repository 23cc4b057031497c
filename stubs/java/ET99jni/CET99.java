/*
 * STAND-IN for the Feitian ET99 token's JNI wrapper (a USB device that cannot be had here).
 * It behaves as a machine with no token plugged in: FindToken finds 0 tokens and every other
 * call fails. It never reports a token, so the licence check refuses.
 */
package ET99jni;

public class CET99 implements IET99 {
    private static Exception noToken() {
        return new Exception("ET99: 没有找到令牌");
    }

    public int FindToken(byte[] pid, int[] count) {
        count[0] = 0;
        return 0;
    }

    public int OpenToken(byte[] pid, int index) throws Exception {
        throw noToken();
    }

    public int Verify(int flag, byte[] pin) throws Exception {
        throw noToken();
    }

    public int CloseToken() throws Exception {
        throw noToken();
    }

    public int Read(int offset, int len, byte[] buffer) throws Exception {
        throw noToken();
    }

    public int Write(int offset, int len, byte[] data) throws Exception {
        throw noToken();
    }

    public int MD5HMAC(int keyIndex, byte[] data, int dataLen, byte[] digest) throws Exception {
        throw noToken();
    }

    public int SoftMD5HMAC(byte[] data, int dataLen, byte[] key, int keyLen, byte[] tokenKey,
                           byte[] digest) throws Exception {
        throw noToken();
    }
}
