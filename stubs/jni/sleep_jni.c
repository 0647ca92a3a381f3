/*
 * Stand-in for the missing native sleep library libSleepJni (System.loadLibrary("SleepJni") in
 * WSysReq and TestConnDialogFragment), for the natives of com.api.nble.util.JniUtils. It is not
 * the vendor's algorithm: a plain threshold rule over the watch's activity samples.
 *
 * Input of sleepDataHandle (the watch's KEY_SLEEP_DATA51 bytes, at most 255):
 *   u32 LE start time (epoch seconds) of the first sample, then one activity byte per 5 minutes.
 * Each sample is classed deep (0..DEEP_MAX), light (..LIGHT_MAX) or awake (above). The night runs
 * from the first to the last non-awake sample; it counts when it holds MIN_SLEEP_EPOCHS of sleep.
 * The second argument (realTimeSleep; WSysReq passes the length) is not used.
 *
 * Output: status byte, then for status 1 a record laid out like the watch's sleep records
 * (RspSleepWatchInfo), all LE:
 *   01 | u32 start | u32 end | u16 total | u16 deep | u16 light | u16 awake (minutes)
 *      | u8 quality (0..100) | u8 detail size | detail: 2 bits a sample, first sample in the
 *        low bits (1 deep, 2 light, 3 awake), as WSysReq.dataToDetail reads it.
 *   02 = samples read, no night found;  00 = input too short.
 * getHealthSleepBean(output) builds the HealthSleepBean of a status-1 output (detail as hex, like
 * SleepDataBean.detail), else null. getStoreData describes the last samples handled.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux sleep_jni.c -o libSleepJni.so
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define EPOCH_SECONDS 300
#define DEEP_MAX 3
#define LIGHT_MAX 19
#define MIN_SLEEP_EPOCHS 3
#define MAX_SAMPLES 255
#define RECORD_SIZE 18

enum { DEEP = 1, LIGHT = 2, AWAKE = 3 };

static char store[64 + 2 * MAX_SAMPLES];

static unsigned int read_u32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24);
}

static int read_u16(const unsigned char *p) {
    return p[0] | (p[1] << 8);
}

static void write_u32(unsigned char *p, unsigned int v) {
    p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

static void write_u16(unsigned char *p, int v) {
    p[0] = v & 0xff; p[1] = (v >> 8) & 0xff;
}

static int stage_of(unsigned char activity) {
    return activity <= DEEP_MAX ? DEEP : activity <= LIGHT_MAX ? LIGHT : AWAKE;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *bytes, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    if (array != NULL) {
        (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
    }
    return array;
}

/* Classes the samples and writes the status byte and record into out; returns the output size. */
static int handle(const unsigned char *in, int len, unsigned char *out) {
    unsigned int start;
    int n, i, first = -1, last = -1, count[4] = {0, 0, 0, 0}, epochs, quality, size;
    char *s;

    if (len < 5) {
        out[0] = 0x00;
        snprintf(store, sizeof store, "invalid: %d bytes", len);
        return 1;
    }
    start = read_u32(in);
    n = len - 4;
    if (n > MAX_SAMPLES) {
        n = MAX_SAMPLES;
    }
    s = store + snprintf(store, sizeof store, "start=%u samples=%d ", start, n);
    for (i = 0; i < n; i++) {
        s += sprintf(s, "%02X", in[4 + i]);
        if (stage_of(in[4 + i]) != AWAKE) {
            if (first < 0) {
                first = i;
            }
            last = i;
        }
    }
    for (i = first; first >= 0 && i <= last; i++) {
        count[stage_of(in[4 + i])]++;
    }
    if (first < 0 || count[DEEP] + count[LIGHT] < MIN_SLEEP_EPOCHS) {
        out[0] = 0x02;
        return 1;
    }
    epochs = last - first + 1;
    quality = (100 * count[DEEP] + 60 * count[LIGHT]) / epochs;
    size = (epochs + 3) / 4;
    out[0] = 0x01;
    write_u32(out + 1, start + first * EPOCH_SECONDS);
    write_u32(out + 5, start + (last + 1) * EPOCH_SECONDS);
    write_u16(out + 9, epochs * 5);
    write_u16(out + 11, count[DEEP] * 5);
    write_u16(out + 13, count[LIGHT] * 5);
    write_u16(out + 15, count[AWAKE] * 5);
    out[17] = (unsigned char) quality;
    out[18] = (unsigned char) size;
    memset(out + 1 + RECORD_SIZE, 0, size);
    for (i = 0; i < epochs; i++) {
        out[1 + RECORD_SIZE + i / 4] |= stage_of(in[4 + first + i]) << (2 * (i % 4));
    }
    return 1 + RECORD_SIZE + size;
}

JNIEXPORT jbyteArray JNICALL Java_com_api_nble_util_JniUtils_sleepDataHandle(
        JNIEnv *env, jclass clazz, jbyteArray sleepData, jbyte realTimeSleep) {
    unsigned char in[4 + MAX_SAMPLES], out[1 + RECORD_SIZE + (MAX_SAMPLES + 3) / 4];
    int len;

    (void) clazz;
    (void) realTimeSleep;
    if (sleepData == NULL) {
        return NULL;
    }
    len = (*env)->GetArrayLength(env, sleepData);
    if (len > (int) sizeof in) {
        len = sizeof in;
    }
    (*env)->GetByteArrayRegion(env, sleepData, 0, len, (jbyte *) in);
    return to_java(env, out, handle(in, len, out));
}

JNIEXPORT jobject JNICALL Java_com_api_nble_util_JniUtils_getHealthSleepBean(
        JNIEnv *env, jclass clazz, jbyteArray data) {
    unsigned char buf[1 + RECORD_SIZE + (MAX_SAMPLES + 3) / 4];
    char hex[2 * sizeof buf + 1];
    int len, size, i;
    jclass beanClass;
    jmethodID init, setQuality;
    jobject bean;

    (void) clazz;
    if (data == NULL) {
        return NULL;
    }
    len = (*env)->GetArrayLength(env, data);
    if (len < 1 + RECORD_SIZE || len > (int) sizeof buf) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    size = buf[18];
    if (buf[0] != 0x01 || 1 + RECORD_SIZE + size > len) {
        return NULL;
    }
    for (i = 0; i < size; i++) {
        sprintf(hex + 2 * i, "%02X", buf[1 + RECORD_SIZE + i]);
    }
    hex[2 * size] = '\0';

    beanClass = (*env)->FindClass(env, "com/valdatec/watch/app/qqhealth/HealthSleepBean");
    if (beanClass == NULL) {
        return NULL;
    }
    /* HealthSleepBean(start, end, total, light, deep, awake, detail, type) */
    init = (*env)->GetMethodID(env, beanClass, "<init>", "(IIIIIILjava/lang/String;I)V");
    setQuality = (*env)->GetMethodID(env, beanClass, "setSleep_quality", "(I)V");
    if (init == NULL || setQuality == NULL) {
        return NULL;
    }
    bean = (*env)->NewObject(env, beanClass, init,
            (jint) read_u32(buf + 1), (jint) read_u32(buf + 5), (jint) read_u16(buf + 9),
            (jint) read_u16(buf + 13), (jint) read_u16(buf + 11), (jint) read_u16(buf + 15),
            (*env)->NewStringUTF(env, hex), (jint) 11);
    if (bean != NULL) {
        (*env)->CallVoidMethod(env, bean, setQuality, (jint) buf[17]);
    }
    return bean;
}

JNIEXPORT jstring JNICALL Java_com_api_nble_util_JniUtils_getStoreData(JNIEnv *env, jclass clazz) {
    (void) clazz;
    return (*env)->NewStringUTF(env, store);
}
