/*
 * Stand-in for the native library zalmerex_brandkeys (data/NativeBrandKey.kt). It holds the
 * stand-in brand's own 32-byte wrapping key, under which the stand-in service's keys are sealed
 * into assets/brand/service-keys.bin; it is not the real brand's key.
 */
#include <jni.h>

static const char key[32] = "stand-in brand key, not a secret";

/* A fresh array on every call, since the caller wipes it after use. */
JNIEXPORT jbyteArray JNICALL
Java_com_zalmerex_vpn_data_NativeBrandKey_wrappingKey(JNIEnv *env, jobject self)
{
    jbyteArray result = (*env)->NewByteArray(env, sizeof key);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, sizeof key, (const jbyte *) key);
    return result;
}
