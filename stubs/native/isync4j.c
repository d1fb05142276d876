/*
 * Stand-in for the vendor's native sync engine (libisync4j) behind the
 * com.ibm.mobileservices.isync.db2e.jni classes: plain in-memory behaviour,
 * no network and no database.
 */
#include <jni.h>

#define STANDIN_VERSION   134348800          /* 8<<24 | 2<<16, as the db2j providers */
#define STANDIN_BUILDDATE "05/03/2004 07:13 AM"
#define STANDIN_ENCODING  "UTF-8"

JNIEXPORT jint JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_DB2eISyncProviderImpl_nvGetVersion(JNIEnv *env, jclass cls)
{
	return STANDIN_VERSION;
}

JNIEXPORT jstring JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_DB2eISyncProviderImpl_nvGetCharEncoding(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, STANDIN_ENCODING);
}

JNIEXPORT jstring JNICALL
Java_com_ibm_mobileservices_isync_db2e_jni_DB2eISyncProviderImpl_nvGetBuildDate(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, STANDIN_BUILDDATE);
}
