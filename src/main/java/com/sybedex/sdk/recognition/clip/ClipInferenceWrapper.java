/*
 * Wraps a native image-encoder context from the rknn4j library behind a long handle, where 0 means
 * no context exists. initModel records the expected input size and model path and creates the
 * handle. runRawRgb checks the RGB buffer against that size and fills a 512-float feature vector,
 * and deinitImage frees the handle. A failed run tears down and rebuilds the context from the
 * stored path once before giving up.
 */
package com.sybedex.sdk.recognition.clip;

import android.util.Log;

import com.sybedex.sdk.recognition.InferenceResult;

/**
 * CLIP 图像模型的 JNI 封装
 */
public class ClipInferenceWrapper {

    private static final String TAG = "CLIP_WRAPPER";

    static {
        // 加载 rknn4j 原生库
        System.loadLibrary("rknn4j");
        // The library loads once when the class initialises; if it is missing, loadLibrary throws
        // and the class cannot be used.
        Log.d(TAG, "load librknn4j success");
    }

    private long mImageRknnHandle = 0;
    private int mInputHeight, mInputWidth, mInputChannel;
    private String mModelPath = null;

    public boolean initModel(int imageHeight, int imageWidth, int imageChannel, String imgPath) {
        mInputHeight = imageHeight;
        mInputWidth = imageWidth;
        mInputChannel = imageChannel;
        mModelPath = imgPath;

        Log.d(TAG, "initImageModel path=" + imgPath);

        mImageRknnHandle = nativeClipInitIndependent(imgPath);
        Log.d(TAG, "nativeClipInitIndependent handle = " + mImageRknnHandle);

        // Success means only that the native side returned a nonzero handle.
        return mImageRknnHandle != 0;
    }

    public boolean isImageReady() { return mImageRknnHandle != 0; }

    /**
     * RGB888 → JNI
     */
    public InferenceResult.OutputBuffer runRawRgb(byte[] rgbData, int w, int h) {
        InferenceResult.OutputBuffer out = new InferenceResult.OutputBuffer();

        if (mImageRknnHandle == 0) {
            return out;
        }
        if (rgbData == null) {
            return out;
        }

        // Each failed check returns an OutputBuffer with floatOutput unset, so callers must test
        // it. For example, a 224x224x3 input expects exactly 150528 bytes, and w and h must match
        // as well.
        int expectByteLen = mInputWidth * mInputHeight * mInputChannel;
        if (rgbData.length != expectByteLen) {
            return out;
        }

        if (w != mInputWidth || h != mInputHeight) {
            return out;
        }

        // The native call writes the embedding into this array, whose length fixes the output at
        // 512 floats.
        float[] feat = new float[512];
        int ret = nativeClipRunImageIndependent(mImageRknnHandle, rgbData, feat);
        // ret != 0 时重建上下文后重试
        if (ret != 0 && mModelPath != null) {
            Log.w(TAG, "nativeClipRunImageIndependent failed ret=" + ret + "，重建 CLIP 上下文后重试");
            // Only one rebuild is tried; if it fails the handle stays 0, isImageReady becomes
            // false, and later calls return empty until initModel runs again.
            nativeClipDeinitIndependent(mImageRknnHandle);
            mImageRknnHandle = nativeClipInitIndependent(mModelPath);
            Log.d(TAG, "rebuild handle = " + mImageRknnHandle);
            if (mImageRknnHandle != 0) {
                // A fresh array keeps any values the failed run wrote out of the result.
                feat = new float[512];
                ret = nativeClipRunImageIndependent(mImageRknnHandle, rgbData, feat);
            }
        }
        Log.d(TAG, "nativeClipRunImageIndependent ret=" + ret);

        if (ret == 0) {
            out.floatOutput = feat;
        }
        return out;
    }

    public void deinitImage() {
        // Zeroing the handle makes repeated calls harmless and stops runRawRgb from using a freed
        // context.
        if (mImageRknnHandle != 0) {
            Log.d(TAG, "deinit image handle=" + mImageRknnHandle);
            nativeClipDeinitIndependent(mImageRknnHandle);
            mImageRknnHandle = 0;
        }
    }

    private native long nativeClipInitIndependent(String imgModelPath);
    private native void nativeClipDeinitIndependent(long handle);
    private native int  nativeClipRunImageIndependent(long handle, byte[] rgbData, float[] output);
}
