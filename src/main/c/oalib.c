#include <jni.h>

/*
 * OALib.generate(Context): the policy key for that context, which is the text that
 * OALib.load(context) reads from the raw "policy" resource (null where there is none).
 */
JNIEXPORT jstring JNICALL
Java_com_allavio_selfcare_app_oalib_OALib_generate(JNIEnv *env, jobject self, jobject context) {
  jclass cls = (*env)->GetObjectClass(env, self);
  jmethodID load = (*env)->GetMethodID(env, cls, "load", "(Landroid/content/Context;)Ljava/lang/String;");
  if (load == NULL) return NULL;
  return (jstring) (*env)->CallObjectMethod(env, self, load, context);
}
