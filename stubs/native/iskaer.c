/*
 * Stand-in for the reader maker's device check (libiskaer), which can't be had.
 * The check stays in force: it refuses every reader's answer (returns 0).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_brisara_client_BtReaderClient_iskaerNativeMethod(JNIEnv *env, jobject obj, jstring input)
{
	return 0;
}
