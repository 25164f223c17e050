/*
 * Stand-in on this machine for the app's native library sdde (libsdde.so), which is not in the source.
 * It implements the native methods of com.solsator.base.manager.SDDNativeManger that the Java code calls:
 *   r_qn()  fills the KSC.* fields and QNManager.ak/sk (sk last) from the stand-in settings file,
 *   r_ksm() fills KSC.KSM_a and KSC.KSM_c_t from the same file,
 *   ggkp(k, o, p) sets KSC.SKM_c to the key-exchange blob: Base64 (standard alphabet, no line breaks) of the
 *           UTF-8 JSON {"k":k,"o":o,"p":p}, the form the server stand-in reads.
 * The settings file is a Java properties file (keys "KSC.<field>" / "QNManager.<field>") whose path is the
 * Java system property sdde.settings; it holds this machine's own values, not the app's. This library holds
 * no values and decodes nothing; cimg is not implemented (it has no caller).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KSC_CLASS "com/solsator/base/manager/KSC"
#define QN_CLASS "com/solsator/base/manager/QNManager"

static const char *const ksc_fields[] = {
    "WX_id", "E_U_U_I", "E_G_U_I", "E_R_U_I", "E_SDD_P", "E_R_SDD_S", "G_U_KEY", "OAID_C",
    "KSM_a", "KSM_c_t", "SED_a", "SED_t", NULL
};
static const char *const ksm_fields[] = { "KSM_a", "KSM_c_t", NULL };
static const char *const qn_fields[] = { "ak", "sk", NULL };

/* Loads the settings file into a java.util.Properties; NULL with a pending Java exception on failure. */
static jobject load_settings(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject path = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "sdde.settings"));
    jclass fr = (*env)->FindClass(env, "java/io/FileReader");
    jobject reader = (*env)->NewObject(env, fr, (*env)->GetMethodID(env, fr, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass pc = (*env)->FindClass(env, "java/util/Properties");
    jobject props = (*env)->NewObject(env, pc, (*env)->GetMethodID(env, pc, "<init>", "()V"));
    (*env)->CallVoidMethod(env, props, (*env)->GetMethodID(env, pc, "load", "(Ljava/io/Reader;)V"), reader);
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, reader, (*env)->GetMethodID(env, fr, "close", "()V"));
    return (*env)->ExceptionCheck(env) ? NULL : props;
}

/* Sets each listed static String field of cls that the settings file names as "<prefix>.<field>". */
static void fill(JNIEnv *env, jobject props, const char *cls_name, const char *prefix, const char *const *fields) {
    jclass cls = (*env)->FindClass(env, cls_name);
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, props), "getProperty",
                                        "(Ljava/lang/String;)Ljava/lang/String;");
    char key[128];
    for (; *fields != NULL; fields++) {
        snprintf(key, sizeof key, "%s.%s", prefix, *fields);
        jobject value = (*env)->CallObjectMethod(env, props, get, (*env)->NewStringUTF(env, key));
        if (value != NULL) {
            (*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, *fields, "Ljava/lang/String;"), value);
        }
    }
}

JNIEXPORT void JNICALL Java_com_solsator_base_manager_SDDNativeManger_r_1qn(JNIEnv *env, jobject self) {
    jobject props = load_settings(env);
    if (props == NULL) return;
    fill(env, props, KSC_CLASS, "KSC", ksc_fields);
    fill(env, props, QN_CLASS, "QNManager", qn_fields);
}

JNIEXPORT void JNICALL Java_com_solsator_base_manager_SDDNativeManger_r_1ksm(JNIEnv *env, jobject self) {
    jobject props = load_settings(env);
    if (props == NULL) return;
    fill(env, props, KSC_CLASS, "KSC", ksm_fields);
}

/* Appends s as a JSON string (or null) to out, which has room for the worst case. */
static size_t put_json_string(JNIEnv *env, jstring s, char *out) {
    size_t n = 0;
    if (s == NULL) {
        memcpy(out, "null", 4);
        return 4;
    }
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B"),
                                                (*env)->NewStringUTF(env, "UTF-8"));
    jsize len = (*env)->GetArrayLength(env, bytes);
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    out[n++] = '"';
    for (jsize i = 0; i < len; i++) {
        unsigned char c = (unsigned char) b[i];
        if (c == '"' || c == '\\') {
            out[n++] = '\\';
            out[n++] = c;
        } else if (c < 0x20) {
            n += sprintf(out + n, "\\u%04x", c);
        } else {
            out[n++] = c;
        }
    }
    out[n++] = '"';
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return n;
}

static size_t utf8_length(JNIEnv *env, jstring s) {
    return s == NULL ? 0 : (size_t) (*env)->GetStringUTFLength(env, s);
}

JNIEXPORT void JNICALL Java_com_solsator_base_manager_SDDNativeManger_ggkp(JNIEnv *env, jobject self,
                                                                         jstring k, jstring o, jstring p) {
    static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t cap = 6 * (utf8_length(env, k) + utf8_length(env, o) + utf8_length(env, p)) + 64;
    char *json = malloc(cap);
    size_t n = 0;
    memcpy(json + n, "{\"k\":", 5); n += 5;
    n += put_json_string(env, k, json + n);
    memcpy(json + n, ",\"o\":", 5); n += 5;
    n += put_json_string(env, o, json + n);
    memcpy(json + n, ",\"p\":", 5); n += 5;
    n += put_json_string(env, p, json + n);
    json[n++] = '}';

    char *enc = malloc(4 * (n / 3 + 1) + 1);
    size_t m = 0;
    for (size_t i = 0; i < n; i += 3) {
        unsigned int v = (unsigned char) json[i] << 16;
        if (i + 1 < n) v |= (unsigned char) json[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char) json[i + 2];
        enc[m++] = b64[(v >> 18) & 63];
        enc[m++] = b64[(v >> 12) & 63];
        enc[m++] = i + 1 < n ? b64[(v >> 6) & 63] : '=';
        enc[m++] = i + 2 < n ? b64[v & 63] : '=';
    }
    enc[m] = '\0';

    jclass cls = (*env)->FindClass(env, KSC_CLASS);
    (*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "SKM_c", "Ljava/lang/String;"),
                                 (*env)->NewStringUTF(env, enc));
    free(json);
    free(enc);
}
