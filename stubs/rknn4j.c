/*
 * 替身（stand-in）：librknn4j 原本在板卡 NPU 上运行 RKNN 模型，此处没有该设备。
 * 这个小库只实现 ClipInferenceWrapper 声明的三个 JNI 函数：
 *   init   打开模型文件，成功返回非 0 句柄，打不开返回 0；
 *   run    用输入字节的颜色直方图填满 512 个输出（每像素 3 字节各取高 3 位：8x8x8 = 512 格），返回 0；
 *          句柄为 0 时返回非 0；
 *   deinit 释放句柄。
 * 颜色相近的图片得到相近的特征，特征由像素计算而来。
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL
Java_com_sybedex_sdk_recognition_clip_ClipInferenceWrapper_nativeClipInitIndependent(
        JNIEnv *env, jobject thiz, jstring path) {
    if (path == NULL) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return 0;
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 0;
    fclose(f);
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT void JNICALL
Java_com_sybedex_sdk_recognition_clip_ClipInferenceWrapper_nativeClipDeinitIndependent(
        JNIEnv *env, jobject thiz, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL
Java_com_sybedex_sdk_recognition_clip_ClipInferenceWrapper_nativeClipRunImageIndependent(
        JNIEnv *env, jobject thiz, jlong handle, jbyteArray rgb, jfloatArray output) {
    if (handle == 0) return -1;
    jsize n = (*env)->GetArrayLength(env, rgb);
    jbyte *in = (*env)->GetByteArrayElements(env, rgb, NULL);
    if (in == NULL) return -2;
    float hist[512] = {0};
    for (jsize i = 0; i + 2 < n; i += 3) {
        unsigned char a = (unsigned char) in[i], b = (unsigned char) in[i + 1], c = (unsigned char) in[i + 2];
        hist[((a >> 5) << 6) | ((b >> 5) << 3) | (c >> 5)] += 1.0f;
    }
    (*env)->ReleaseByteArrayElements(env, rgb, in, JNI_ABORT);
    (*env)->SetFloatArrayRegion(env, output, 0, 512, hist);
    return 0;
}
