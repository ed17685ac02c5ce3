/*
 * Stand-in for the Windows runtime DLL (RJCB): each native method of com.bravoria.rjcb.NativeObject
 * that the library calls hands its arguments on to the static method of the same name and signature
 * in comhost.ComHost, the stand-in for COM. What that method throws comes out of the native call.
 */
#include <jni.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_bravoria_rjcb_NativeObject_##name

/* Looks the ComHost method up; on failure the pending NoClassDefFoundError or NoSuchMethodError is
   what the caller sees. */
#define HOST(name, sig) \
  jclass host = (*env)->FindClass(env, "comhost/ComHost"); \
  jmethodID method = host ? (*env)->GetStaticMethodID(env, host, #name, sig) : NULL

#define FORWARD(Call, name, sig, ...) \
  HOST(name, sig); \
  return method ? (*env)->Call(env, host, method, ##__VA_ARGS__) : 0

#define FORWARD_VOID(name, sig, ...) \
  HOST(name, sig); \
  if (method) (*env)->CallStaticVoidMethod(env, host, method, ##__VA_ARGS__)

#define STRING "Ljava/lang/String;"
#define OBJECT "Ljava/lang/Object;"

NATIVE(void, Initialize)(JNIEnv *env, jclass self, jint major, jint minor) {
  FORWARD_VOID(Initialize, "(II)V", major, minor);
}

NATIVE(void, LoadBridge)(JNIEnv *env, jclass self, jstring name, jstring id, jstring version) {
  FORWARD_VOID(LoadBridge, "(" STRING STRING STRING ")V", name, id, version);
}

NATIVE(jstring, LoadRJCBridge)(JNIEnv *env, jclass self, jstring name, jstring id, jstring version) {
  FORWARD(CallStaticObjectMethod, LoadRJCBridge, "(" STRING STRING STRING ")" STRING, name, id, version);
}

NATIVE(jlong, NewInstance)(JNIEnv *env, jclass self, jstring clsid, jstring iid, jobject object) {
  FORWARD(CallStaticLongMethod, NewInstance, "(" STRING STRING OBJECT ")J", clsid, iid, object);
}

NATIVE(jlong, NewUnknown)(JNIEnv *env, jclass self, jobject object) {
  FORWARD(CallStaticLongMethod, NewUnknown, "(" OBJECT ")J", object);
}

NATIVE(jlong, QueryInterface)(JNIEnv *env, jclass self, jlong pointer, jstring iid) {
  FORWARD(CallStaticLongMethod, QueryInterface, "(J" STRING ")J", pointer, iid);
}

NATIVE(jlong, QueryUnknown)(JNIEnv *env, jclass self, jlong pointer) {
  FORWARD(CallStaticLongMethod, QueryUnknown, "(J)J", pointer);
}

NATIVE(void, Release)(JNIEnv *env, jclass self, jlong pointer) {
  FORWARD_VOID(Release, "(J)V", pointer);
}

NATIVE(void, ReleaseInSTA)(JNIEnv *env, jclass self, jlong pointer) {
  FORWARD_VOID(ReleaseInSTA, "(J)V", pointer);
}

NATIVE(void, ReleaseAll)(JNIEnv *env, jclass self) {
  FORWARD_VOID(ReleaseAll, "()V");
}

NATIVE(jobject, EnumNext)(JNIEnv *env, jclass self, jlong enumerator) {
  FORWARD(CallStaticObjectMethod, EnumNext, "(J)" OBJECT, enumerator);
}

NATIVE(jlong, EnumClone)(JNIEnv *env, jclass self, jlong enumerator) {
  FORWARD(CallStaticLongMethod, EnumClone, "(J)J", enumerator);
}

NATIVE(jobject, GetJavaObject)(JNIEnv *env, jclass self, jlong pointer) {
  FORWARD(CallStaticObjectMethod, GetJavaObject, "(J)" OBJECT, pointer);
}

NATIVE(jstring, CLSIDFromProgID)(JNIEnv *env, jclass self, jstring progId) {
  FORWARD(CallStaticObjectMethod, CLSIDFromProgID, "(" STRING ")" STRING, progId);
}

NATIVE(void, EnableMultithreadingSupport)(JNIEnv *env, jclass self) {
  FORWARD_VOID(EnableMultithreadingSupport, "()V");
}

NATIVE(jboolean, IsRjcbInMtaOnly)(JNIEnv *env, jclass self) {
  FORWARD(CallStaticBooleanMethod, IsRjcbInMtaOnly, "()Z");
}

NATIVE(void, InitializeComThread)(JNIEnv *env, jclass self) {
  FORWARD_VOID(InitializeComThread, "()V");
}

NATIVE(jlong, RegisterInterfaceInGlobal)(JNIEnv *env, jclass self, jlong pointer) {
  FORWARD(CallStaticLongMethod, RegisterInterfaceInGlobal, "(J)J", pointer);
}

NATIVE(void, RevokeInterfaceFromGlobal)(JNIEnv *env, jclass self, jlong cookie) {
  FORWARD_VOID(RevokeInterfaceFromGlobal, "(J)V", cookie);
}

NATIVE(jlong, GetInterfaceFromGlobal)(JNIEnv *env, jclass self, jlong cookie) {
  FORWARD(CallStaticLongMethod, GetInterfaceFromGlobal, "(J)J", cookie);
}
