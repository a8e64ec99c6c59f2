/* Stand-in for the native game engine, which can't be had: each native that the Java code
   calls logs its name and arguments through android.util.Log, tag "HorqueEngine". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define NATIVE(type, name, ...) JNIEXPORT type JNICALL \
    Java_com_privera_android_horque_NativeBindings_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)
#define EVENT(name) NATIVE(void, name) { say(env, #name); }
#define OBJECT(name) NATIVE(void, name, jobject o) { char a[1024]; say(env, #name " %s", text(env, o, 0, a)); }

static int orders;

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "HorqueEngine"), (*env)->NewStringUTF(env, line));
}

/* String.valueOf(o), or Arrays.toString(o) for an Object[], as text in buf */
static const char *text(JNIEnv *env, jobject o, int list, char *buf) {
    jclass c = (*env)->FindClass(env, list ? "java/util/Arrays" : "java/lang/String");
    jmethodID m = (*env)->GetStaticMethodID(env, c, list ? "toString" : "valueOf",
        list ? "([Ljava/lang/Object;)Ljava/lang/String;" : "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring s = (*env)->CallStaticObjectMethod(env, c, m, o);
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, 1024, "%s", u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return buf;
}

OBJECT(OnCreate)
EVENT(OnStart)
EVENT(OnResume)
EVENT(OnRestart)
EVENT(OnPause)
EVENT(OnStop)
EVENT(OnDestroy)
OBJECT(SetAssetManager)
OBJECT(PostNativeResult)

NATIVE(void, SendNativeMessage, jstring what, jobjectArray args) {
    char w[1024], a[1024];
    say(env, "SendNativeMessage %s %s", text(env, what, 0, w), text(env, args, 1, a));
}

NATIVE(void, OnSurfaceChanged, jobject surface, jint width, jint height) {
    char s[1024];
    say(env, "OnSurfaceChanged %s %d %d", text(env, surface, 0, s), width, height);
}

NATIVE(jboolean, HTTPPostData, jint requestId, jbyteArray data, jint len) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    say(env, "HTTPPostData %d %.*s %d", requestId, (int) len, (const char *) bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return JNI_TRUE;
}

NATIVE(void, HTTPPostComplete, jint requestId, jboolean success, jint statusCode) {
    say(env, "HTTPPostComplete %d %s %d", requestId, success ? "true" : "false", statusCode);
}

NATIVE(jstring, CreateOrderID) {
    char id[64];
    snprintf(id, sizeof id, "order-%d", ++orders);
    say(env, "CreateOrderID %s", id);
    return (*env)->NewStringUTF(env, id);
}

NATIVE(jstring, GetCurrentTeamID) {
    say(env, "GetCurrentTeamID team-1");
    return (*env)->NewStringUTF(env, "team-1");
}
