/*
 * Stand-in for the native side of com.belrazo.mxcb.MXJniUtils. The real library belongs to the SDK
 * and is not in this repository; this one implements only onPostMessageAtUiThread and shows what it
 * received: it writes srcObj, msg, wParam and lParam to the Android log under the tag "MXJniUtils",
 * calling android.util.Log through JNI. The Maven build compiles it into target/native/.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_belrazo_mxcb_MXJniUtils_onPostMessageAtUiThread(JNIEnv *env,
	jobject self, jlong srcObj, jlong msg, jlong wParam, jlong lParam)
{
	char text[128];
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
		"(Ljava/lang/String;Ljava/lang/String;)I");

	snprintf(text, sizeof(text), "srcObj=%lld msg=%lld wParam=%lld lParam=%lld",
		(long long) srcObj, (long long) msg, (long long) wParam, (long long) lParam);
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "MXJniUtils"),
		(*env)->NewStringUTF(env, text));
}
