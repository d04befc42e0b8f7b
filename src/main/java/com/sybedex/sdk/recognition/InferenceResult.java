/*
 * Wraps one model run's raw float output in a nested buffer type with a single public field.
 */
package com.sybedex.sdk.recognition;

/**
 * 推理结果容器
 */
public class InferenceResult {

    /**
     * 模型输出；推理失败时 floatOutput 为 null
     */
    public static class OutputBuffer {
        public float[] floatOutput;
    }
}
