/*
 * Stand-in for the C++ game, not the game: MyBluetooth's four native methods, each printing through
 * System.out what the game was told.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void tell(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_bluetoothlegatt_MyBluetooth_scanNewDevice(JNIEnv *env, jobject self)
{
    tell(env, "game: scanNewDevice");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_bluetoothlegatt_MyBluetooth_startConnecting(JNIEnv *env, jclass cls, jboolean connected)
{
    char line[64];
    snprintf(line, sizeof line, "game: startConnecting(%s)", connected ? "true" : "false");
    tell(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_bluetoothlegatt_MyBluetooth_readConnectState(JNIEnv *env, jclass cls, jboolean connected, jboolean getServer)
{
    char line[64];
    snprintf(line, sizeof line, "game: readConnectState(%s,%s)", connected ? "true" : "false", getServer ? "true" : "false");
    tell(env, line);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_bluetoothlegatt_MyBluetooth_readDataCallBack(JNIEnv *env, jclass cls, jbyteArray data)
{
    char line[1024] = "game: readDataCallBack(";
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    size_t used = strlen(line);
    for (jsize i = 0; i < length && used < sizeof line - 5; i++)
        used += snprintf(line + used, sizeof line - used, i ? " %02x" : "%02x", (unsigned char) bytes[i]);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    snprintf(line + used, sizeof line - used, ")");
    tell(env, line);
}
