/*
 * Stand-in for the native game that loads NoodleNews (libnativeNoodleNews.so): it prints the code
 * that NoodleNewsClient.nativeInitialized gets, to stderr, and keeps it in the system property
 * "noodlenews.native" for a test to read back.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_obvilor_noodlenews_NoodleNewsClient_nativeInitialized(JNIEnv *env, jclass cls, jint result)
{
    char code[12];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID setProperty = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");

    fprintf(stderr, "nativeInitialized(%d)\n", result);
    snprintf(code, sizeof code, "%d", result);
    (*env)->CallStaticObjectMethod(env, system, setProperty,
            (*env)->NewStringUTF(env, "noodlenews.native"), (*env)->NewStringUTF(env, code));
}
