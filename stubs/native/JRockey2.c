/*
 * STAND-IN for the native Rockey2 dongle driver (JRockey2.dll / Rockey2.dll), built as
 * libJRockey2.so for the six native methods of org.solletra.JRockey2. It behaves as a machine
 * with no dongle: nothing is found, nothing opens, nothing reads or writes. It never reports a
 * dongle, so the licence checks refuse.
 */
#include <jni.h>

#define RY2ERR_NO_SUCH_DEVICE    -1609564159
#define RY2ERR_NOT_OPENED_DEVICE -1609564158

JNIEXPORT jint JNICALL Java_org_solletra_JRockey2_RY2_1Find(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_org_solletra_JRockey2_RY2_1Open(JNIEnv *env, jobject self,
        jint index, jint mode, jintArray handle)
{
    return RY2ERR_NO_SUCH_DEVICE;
}

JNIEXPORT void JNICALL Java_org_solletra_JRockey2_RY2_1Close(JNIEnv *env, jobject self, jint handle)
{
}

JNIEXPORT jint JNICALL Java_org_solletra_JRockey2_RY2_1GenUID(JNIEnv *env, jobject self,
        jint handle, jintArray uid, jbyteArray seed, jint seedLength)
{
    return RY2ERR_NOT_OPENED_DEVICE;
}

JNIEXPORT jint JNICALL Java_org_solletra_JRockey2_RY2_1Read(JNIEnv *env, jobject self,
        jint handle, jint index, jbyteArray buffer)
{
    return RY2ERR_NOT_OPENED_DEVICE;
}

JNIEXPORT jint JNICALL Java_org_solletra_JRockey2_RY2_1Write(JNIEnv *env, jobject self,
        jint handle, jint index, jbyteArray data)
{
    return RY2ERR_NOT_OPENED_DEVICE;
}
