/*
 * Classifies an image crop by matching its image embedding against a stored set of named,
 * unit-length 512-float vectors, each flagged as a positive category or an exclude entry. The
 * vectors live in static maps guarded by sCacheLock and are mirrored to two files in the app's
 * files dir: a little-endian float blob and a JSON object holding the is_negative flags, paired by
 * position. getInstance builds one shared instance that loads the vision model and then the stored
 * vectors. clipClassify turns a bitmap into an embedding, picks the closest stored vector, applies
 * the threshold and exclude rules, and with a track id smooths results across frames through
 * mStableCache.
 */
package com.sybedex.sdk.recognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.sybedex.sdk.recognition.clip.ClipInferenceWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ClipHelper {

    private static final String TAG = "CLIP_HELPER";

    // ================= 常量 =================
    public static final int MODE_IMG = 1;
    /**
     * Holds one block of FEATURE_DIM little-endian floats per category, 2048 bytes each, in the
     * same order as the keys of CATEGORIES_JSON_FILE.
     */
    private static final String BIN_FEATURES_FILE = "text_features.bin";
    private static final String CATEGORIES_JSON_FILE = "categories.json";
    private static final String NEGATIVE_PREFIX = "!";
    private static final String EXCLUDE_CONTAINER_NAME = "排除项";

    // 静态缓存
    private static final Map<String, float[]> sTextFeatureCache = new HashMap<>();
    /**
     * sTextFeatureCache, sExcludeCache and sExcludeList are kept in step under sCacheLock: every
     * label has a vector and a flag, and sExcludeList holds exactly the labels whose flag is true,
     * each once.
     */
    private static final Map<String, Boolean> sExcludeCache = new HashMap<>();
    private static final List<String> sExcludeList = new ArrayList<>();
    /**
     * Guards the three static collections; nested synchronized blocks on it in the same thread
     * re-enter without blocking.
     */
    private static final Object sCacheLock = new Object();

    // 单例
    private static ClipHelper sInstance;
    /**
     * The application context is kept so the shared instance does not hold an activity alive.
     */
    private final Context mContext;

    // 图像模型
    private ClipInferenceWrapper mImageWrapper;
    /**
     * Set only by initVisionModel and cleared on release or reload; isReady also asks the wrapper,
     * so this flag alone can be true while the model is unusable.
     */
    private boolean mImageReady = false;

    /**
     * Length of every stored and extracted vector; the file blob is read and written in blocks of
     * this size.
     */
    private static final int FEATURE_DIM = 512;

    // ================= 时序稳定参数 =================
    private static final float SMOOTH_ALPHA = 0.3f;
    /**
     * Frames in a row with the same label and a similar embedding before getStableResult returns
     * the smoothed score; the third such frame is the first smoothed one.
     */
    private static final int MIN_STABLE_COUNT = 3;
    /**
     * Cosine between this frame's embedding and the track's previous one must exceed this to count
     * as the same object.
     */
    private static final float FEATURE_SIM_THRESHOLD = 0.85f;
    /**
     * Milliseconds after which a track's cached state is discarded and the next frame starts a new
     * count.
     */
    private static final long CACHE_TIMEOUT = 3000;
    private static final float TEMPERATURE = 0.07f;  // 温度系数
    private float mThreshold = 0.6f;  // 可配置，不是 final

    /**
     * Per-track state for getStableResult: the current label, the exponentially smoothed
     * temperature score, the run length capped at 10, the last update time and the last frame's
     * embedding.
     */
    private static class StableResult {
        String label;
        float smoothScore = 0f;
        int stableCount = 0;
        long timestamp = 0;
        float[] lastFeature;  // 保存上一帧特征用于对比
    }

    /**
     * Keyed by caller-supplied track id; concurrent map because tracks may be classified from
     * several threads while other calls clear entries.
     */
    private final Map<Integer, StableResult> mStableCache = new ConcurrentHashMap<>();


    // ================= 单例 =================
    public ClipHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The first call creates the instance and loads model and categories; later calls reload the
     * model only when isReady reports it unusable, and return the same instance in every case.
     */
    public static synchronized ClipHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ClipHelper(context.getApplicationContext());
            sInstance.initVisionModel();
        } else {
            if (!sInstance.isReady()) {
                Log.w(TAG, "ClipHelper 单例模型不可用，重新初始化");
                sInstance.ensureImageModelReady();
            }
        }
        return sInstance;
    }

    /**
     * Drops the instance and all categories in memory, and the next getInstance rebuilds both from
     * the files. mThreshold returns to its default because it lives on the instance.
     */
    public static synchronized void resetInstance() {
        if (sInstance != null) {
            sInstance.releaseInternal();
            sInstance = null;
        }
        // Cleared under the cache lock so no classify or save call sees a half-emptied set.
        synchronized (sCacheLock) {
            sTextFeatureCache.clear();
            sExcludeCache.clear();
            sExcludeList.clear();
            Log.d(TAG, "✅ 静态缓存已重置");
        }
    }

    // ================= 初始化 =================
    public boolean initVisionModel() {
        Log.d(TAG, "initVisionModel 开始");

        try {
            String modelPath = null;
            // A model in the app's own files dir takes precedence over the bundled asset copy.
            // Shared storage is not used, as other apps could place a model there.
            File external = new File(mContext.getFilesDir(), "clip_vision_finetuned.rknn");
            if (external.exists()) modelPath = external.getAbsolutePath();
            // Falls back to the bundled asset, copied into the cache dir; a null path means no
            // model is available and init fails without touching categories.
            if (modelPath == null) modelPath = copyAssetToCache("clip_vision_finetuned.rknn");
            if (modelPath == null) return false;

            mImageWrapper = new ClipInferenceWrapper();
            // Input is 224 x 224 with 3 channels, matching the byte buffer that
            // extractImageFeature builds.
            mImageReady = mImageWrapper.initModel(224, 224, 3, modelPath);

            if (!mImageReady) Log.e(TAG, "图像模型初始化失败");

            // Categories are loaded even when the model failed, so category management works
            // without a usable model.
            boolean loaded = loadBinaryFeaturesFromFiles();
            if (loaded) {
                Log.i(TAG, "✅ 从文件加载 " + sTextFeatureCache.size() + " 个类别, " + sExcludeList.size() + " 个排除项");
            } else {
                Log.i(TAG, "📭 没有已保存的类别");
            }

            // Embeddings from a previous model are not comparable with new ones, so any per-track
            // history is dropped.
            mStableCache.clear();
            Log.i(TAG, "✅ 初始化完成，总特征数=" + sTextFeatureCache.size() +
                    " (正样本=" + getPositiveCount() + ", 排除项=" + getExcludeCount() + ")");
            // Reports only the model state; a missing or unreadable category file does not make
            // init fail.
            return mImageReady;

        } catch (Exception e) {
            return false;
        }
    }

    // ================= 读取文件 =================
    private String readFileToString(File file) {
        // Reads the whole file as UTF-8 text, looping because one read may return fewer bytes than
        // asked; any I/O error gives null.
        if (file == null || !file.exists()) return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] b = new byte[(int) file.length()];
            int l, tl = 0;
            while (tl < b.length && (l = fis.read(b, tl, b.length - tl)) >= 0) tl += l;
            return new String(b, 0, tl, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
        }
    }

    private boolean loadBinaryFeaturesFromFiles() {
        return loadBinaryFeaturesFromFiles(null, null);
    }

    /**
     * Replaces the in-memory set with the file contents; null paths mean the default files in the
     * app's files dir.
     */
    private boolean loadBinaryFeaturesFromFiles(String binPath, String jsonPath) {
        synchronized (sCacheLock) {
            try {
                // Cleared before the files are checked, so missing files leave an empty set, and
                // an exception partway keeps only the labels read before it.
                sTextFeatureCache.clear();
                sExcludeCache.clear();
                sExcludeList.clear();

                if (binPath == null) binPath = new File(mContext.getFilesDir(), BIN_FEATURES_FILE).getAbsolutePath();
                if (jsonPath == null) jsonPath = new File(mContext.getFilesDir(), CATEGORIES_JSON_FILE).getAbsolutePath();

                File binFile = new File(binPath);
                File jsonFile = new File(jsonPath);

                if (!binFile.exists() || !jsonFile.exists()) {
                    Log.w(TAG, "⚠️ 特征文件不存在");
                    return false;
                }

                String jsonStr = readFileToString(jsonFile);
                Gson gson = new Gson();
                // A null or empty string from readFileToString gives a null object, and the loop
                // below then throws and lands in the catch.
                JsonObject jsonObj = gson.fromJson(jsonStr, JsonObject.class);

                byte[] allBytes = new byte[(int) binFile.length()];
                try (FileInputStream fis = new FileInputStream(binFile)) {
                    fis.read(allBytes);
                }
                ByteBuffer buffer = ByteBuffer.wrap(allBytes);
                // Little-endian to match saveFeaturesToFile.
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                // Files pair by position: Gson keeps key order, so the n-th JSON key takes the
                // n-th block of 512 floats; with 3 keys the loop reads bytes 0 to 6143.
                for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                    String label = entry.getKey();
                    JsonObject obj = entry.getValue().getAsJsonObject();
                    // A label without is_negative is loaded as a positive category.
                    boolean isExclude = obj.has("is_negative") ? obj.get("is_negative").getAsBoolean() : false;

                    float[] feat = new float[FEATURE_DIM];
                    for (int j = 0; j < FEATURE_DIM; j++) feat[j] = buffer.getFloat();

                    float norm = 0f;
                    for (float v : feat) norm += v * v;
                    norm = (float) Math.sqrt(norm);
                    // Rescaled to unit length so the plain dot product in cosineSimilarity equals
                    // the cosine; an all-zero block is left as is.
                    if (norm > 1e-6f) for (int j = 0; j < feat.length; j++) feat[j] /= norm;

                    sTextFeatureCache.put(label, feat);
                    sExcludeCache.put(label, isExclude);

                    if (isExclude) {
                        // The contains check keeps sExcludeList free of duplicates if a label
                        // repeats.
                        if (!sExcludeList.contains(label)) sExcludeList.add(label);
                        Log.d(TAG, "📌 加载排除项特征: " + label);
                    } else {
                        Log.d(TAG, "✅ 加载正样本: " + label);
                    }
                }
                Log.d(TAG, "✅ 加载完成: 正样本 " + getPositiveCount() + " 个, 排除项 " + sExcludeList.size() + " 个");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "❌ 加载特征失败", e);
                return false;
            }
        }
    }

    /**
     * Takes the lock that loadBinaryFeaturesFromFiles takes again; the monitor is re-entrant, so
     * this does not deadlock.
     */
    public boolean loadCategoriesFromFiles() {
        synchronized (sCacheLock) {
            return loadBinaryFeaturesFromFiles(null, null);
        }
    }

    public void refreshCategoriesFromFiles() {
        synchronized (sCacheLock) {
            loadBinaryFeaturesFromFiles(null, null);
            Log.d(TAG, "✅ 刷新类别完成，共 " + sTextFeatureCache.size() + " 个类别");
        }
    }

    /**
     * Returns true even when the reload found no files or failed.
     */
    public boolean forceReloadFeatures() {
        Log.d(TAG, "🔄 forceReloadFeatures 开始");
        synchronized (sCacheLock) {
            loadBinaryFeaturesFromFiles(null, null);
            Log.d(TAG, "✅ 特征重新加载完成: " + sTextFeatureCache.size() + " 个特征");
        }
        return true;
    }

    // ================= 正负类管理 =================

    public boolean toggleExcludeStatus(String categoryName) {
        // Flips a known label between positive and exclude, updates the list to match the flag and
        // rewrites both files; it reports true even if the save failed.
        if (categoryName == null || categoryName.isEmpty()) return false;
        synchronized (sCacheLock) {
            if (!sTextFeatureCache.containsKey(categoryName)) {
                Log.w(TAG, "⚠️ 类别不存在: " + categoryName);
                return false;
            }
            boolean oldExclude = sExcludeCache.getOrDefault(categoryName, false);
            boolean newExclude = !oldExclude;
            sExcludeCache.put(categoryName, newExclude);
            if (newExclude) {
                if (!sExcludeList.contains(categoryName)) sExcludeList.add(categoryName);
            } else {
                sExcludeList.remove(categoryName);
            }
            Log.d(TAG, "🔄 切换排除状态: " + categoryName + " -> " + (newExclude ? "排除项" : "正样本"));
            saveFeaturesToFile();
            Log.d(TAG, "✅ 切换完成");
            return true;
        }
    }

    /**
     * Unknown labels return false without writing files; otherwise the label leaves all three
     * collections and the files are rewritten.
     */
    public boolean removeCategory(String categoryName) {
        if (categoryName == null || categoryName.isEmpty()) return false;
        synchronized (sCacheLock) {
            if (!sTextFeatureCache.containsKey(categoryName)) return false;
            sTextFeatureCache.remove(categoryName);
            sExcludeCache.remove(categoryName);
            sExcludeList.remove(categoryName);
            saveFeaturesToFile();
            Log.d(TAG, "✅ 删除类别: " + categoryName);
            return true;
        }
    }

    public List<String> getExcludeList() {
        synchronized (sCacheLock) { return new ArrayList<>(sExcludeList); }
    }

    public boolean isExclude(String label) {
        synchronized (sCacheLock) { return sExcludeCache.getOrDefault(label, false); }
    }

    public Map<String, Boolean> getAllCategories() {
        synchronized (sCacheLock) { return new HashMap<>(sExcludeCache); }
    }

    /**
     * Copies only labels whose flag is false, so every value in the result is false.
     */
    public Map<String, Boolean> getPositiveCategories() {
        synchronized (sCacheLock) {
            Map<String, Boolean> result = new HashMap<>();
            for (Map.Entry<String, Boolean> e : sExcludeCache.entrySet()) {
                if (!e.getValue()) result.put(e.getKey(), e.getValue());
            }
            return result;
        }
    }

    private int getPositiveCount() {
        int count = 0;
        synchronized (sCacheLock) {
            for (Boolean isNeg : sExcludeCache.values()) if (!isNeg) count++;
        }
        return count;
    }

    private int getExcludeCount() {
        synchronized (sCacheLock) { return sExcludeList.size(); }
    }

    // ================= CLIP 分类 =================
    public boolean isReady() { return mImageReady && mImageWrapper != null && mImageWrapper.isImageReady(); }

    /**
     * Runs a full initVisionModel, which also reloads categories from the files and clears
     * per-track state, not just the model.
     */
    public synchronized boolean ensureImageModelReady() {
        if (mImageReady && mImageWrapper != null && mImageWrapper.isImageReady()) return true;
        Log.w(TAG, "⚠️ CLIP 图像模型不可用，重新加载中...");
        boolean success = initVisionModel();
        Log.i(TAG, "CLIP 图像模型重新加载: " + (success ? "成功" : "失败"));
        return success;
    }

    /**
     * Frees the current native model first so two instances are never held at once, then rebuilds
     * through initVisionModel.
     */
    public boolean reloadModels() {
        if (mImageWrapper != null) { mImageWrapper.deinitImage(); mImageWrapper = null; }
        mImageReady = false;
        return initVisionModel();
    }

    public void reloadFeatures() {
        Log.d(TAG, "reloadFeatures 开始");
        loadBinaryFeaturesFromFiles();
        Log.d(TAG, "✅ reloadFeatures 完成，特征=" + sTextFeatureCache.size());
    }

    /**
     * Adds a new label with its exclude flag and persists it; returns false for an empty or
     * existing label, and true after adding even if saving failed.
     */
    public boolean addTextCategory(String label, boolean isExclude, float[] feature) {
        if (label == null || label.isEmpty()) return false;
        synchronized (sCacheLock) {
            // Duplicates are checked against the flag map, which holds the same labels as the
            // vector map.
            if (sExcludeCache.containsKey(label)) {
                Log.w(TAG, "类别已存在: " + label);
                return false;
            }
            // A missing or wrong-length vector is replaced by a placeholder, so every stored
            // vector has FEATURE_DIM floats.
            if (feature == null || feature.length != FEATURE_DIM) {
                feature = generatePlaceholderFeature(label);
            }
            sTextFeatureCache.put(label, feature);
            sExcludeCache.put(label, isExclude);
            if (isExclude) sExcludeList.add(label);
            boolean saved = saveFeaturesToFile();
            Log.d(TAG, "✅ 添加类别: " + label + (isExclude ? " (排除项)" : " (正样本)") + ", 保存=" + saved);
            return true;
        }
    }

    public Map<String, Boolean> getCategoryMap() {
        synchronized (sCacheLock) { return new HashMap<>(sExcludeCache); }
    }

    public float[] getFeature(String category) {
        synchronized (sCacheLock) { return sTextFeatureCache.get(category); }
    }

    public int getCategoryCount() {
        synchronized (sCacheLock) { return sTextFeatureCache.size(); }
    }

    public float[] generatePlaceholderFeature(String label) {
        float[] feat = new float[FEATURE_DIM];
        // Seeded from the label's hash, so the same label yields the same vector on every run.
        long seed = label.hashCode();
        Random random = new Random(seed);
        // Components start in [-0.05, 0.05) and are then scaled to unit length, so their size
        // before scaling does not matter.
        for (int i = 0; i < FEATURE_DIM; i++) feat[i] = (random.nextFloat() - 0.5f) * 0.1f;
        float norm = 0f;
        for (float v : feat) norm += v * v;
        norm = (float) Math.sqrt(norm);
        if (norm > 1e-6f) for (int i = 0; i < feat.length; i++) feat[i] /= norm;
        return feat;
    }

    public boolean saveFeaturesToFile() {
        try {
            synchronized (sCacheLock) {
                File binFile = new File(mContext.getFilesDir(), BIN_FEATURES_FILE);
                File jsonFile = new File(mContext.getFilesDir(), CATEGORIES_JSON_FILE);
                // Sorted copy so the blob and the JSON are written in the same label order, which
                // the loader relies on.
                Map<String, float[]> toSave = new TreeMap<>(sTextFeatureCache);
                // An empty set is saved by deleting both files, so a later load finds nothing and
                // reports false.
                if (toSave.isEmpty()) {
                    Log.d(TAG, "📭 没有可保存的特征");
                    if (binFile.exists()) binFile.delete();
                    if (jsonFile.exists()) jsonFile.delete();
                    return true;
                }

                // Every stored vector has FEATURE_DIM floats, so the buffer fills exactly: 3
                // labels need 3 x 512 x 4 = 6144 bytes.
                ByteBuffer buffer = ByteBuffer.allocate(toSave.size() * FEATURE_DIM * 4);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                List<String> labels = new ArrayList<>();
                List<Boolean> isExcludes = new ArrayList<>();
                for (Map.Entry<String, float[]> entry : toSave.entrySet()) {
                    String label = entry.getKey();
                    boolean isExclude = sExcludeCache.getOrDefault(label, false);
                    labels.add(label);
                    isExcludes.add(isExclude);
                    float[] feat = entry.getValue();
                    for (float v : feat) buffer.putFloat(v);
                }
                // Each file is rewritten from the start, blob first, then JSON.
                try (FileOutputStream fos = new FileOutputStream(binFile)) {
                    fos.write(buffer.array());
                }

                JsonObject root = new JsonObject();
                for (int i = 0; i < labels.size(); i++) {
                    JsonObject catObj = new JsonObject();
                    catObj.addProperty("is_negative", isExcludes.get(i));
                    root.add(labels.get(i), catObj);
                }
                try (FileOutputStream jsonFos = new FileOutputStream(jsonFile)) {
                    jsonFos.write(root.toString().getBytes());
                }
                Log.d(TAG, "✅ 特征已保存: 类别数=" + labels.size());
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    // ================= 核心分类 =================
    public float[] extractImageFeature(Bitmap originBitmap) {
        // A model the wrapper reports as unusable is reloaded here, which through initVisionModel
        // also reloads categories from the files.
        if (!mImageReady || mImageWrapper == null || !mImageWrapper.isImageReady()) {
            ensureImageModelReady();
        }
        if (!mImageReady || mImageWrapper == null) {
            Log.e(TAG, "图像模型未就绪");
            return null;
        }
        if (originBitmap == null || originBitmap.isRecycled()) return null;
        Bitmap tmp = null;
        try {
            // The crop is resized to the model's 224 x 224 input without keeping its aspect ratio.
            tmp = Bitmap.createScaledBitmap(originBitmap, 224, 224, true);
            int[] pixels = new int[224 * 224];
            tmp.getPixels(pixels, 0, 224, 0, 0, 224, 224);
            byte[] input = new byte[224 * 224 * 3];
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                // Color ints are ARGB, so each pixel is written as red, then green, then blue, as
                // runRawRgb expects, and alpha is dropped. 224 x 224 pixels give 150528 input bytes.
                input[i * 3] = (byte) ((p >> 16) & 0xFF);
                input[i * 3 + 1] = (byte) ((p >> 8) & 0xFF);
                input[i * 3 + 2] = (byte) (p & 0xFF);
            }
            // For pixel 0xFF336699 the three bytes are 51, 102 and 153.
            InferenceResult.OutputBuffer out = mImageWrapper.runRawRgb(input, 224, 224);
            if (out == null || out.floatOutput == null) {
                Log.e(TAG, "图像推理失败");
                return null;
            }
            float[] feat = out.floatOutput;
            float norm = 0f;
            for (float v : feat) norm += v * v;
            norm = (float) Math.sqrt(norm);
            // A near-zero output is divided by 1e-6 rather than by zero; the model's output array
            // is scaled in place and returned.
            if (norm < 1e-6f) norm = 1e-6f;
            for (int i = 0; i < feat.length; i++) feat[i] /= norm;
            return feat;
        } catch (Exception e) {
            return null;
        } finally {
            if (tmp != null && !tmp.isRecycled()) tmp.recycle();
        }
    }

    private static class CatScore { String label; float sim; boolean isExclude;
        CatScore(String l, float s, boolean e) { label = l; sim = s; isExclude = e; } }

    /**
     * Rebuilds every label that has local sample images, including labels not yet in the category
     * set.
     */
    public int rebuildAllLocalFeatures() {
        LocalImageManager imageManager = new LocalImageManager(mContext);
        Map<String, Integer> labelCounts = imageManager.getLabelCounts();
        if (labelCounts == null || labelCounts.isEmpty()) {
            Log.w(TAG, "⚠️ 本地没有任何样本图片");
            return 0;
        }
        List<String> categoryNames = new ArrayList<>(labelCounts.keySet());
        return rebuildFeaturesFromLocalImages(categoryNames);
    }

    /**
     * For each named label, averages the embeddings of its local sample images, rescales the mean
     * to unit length and stores it, keeping the label's exclude flag, or positive if the label is
     * new.
     */
    public int rebuildFeaturesFromLocalImages(List<String> categoryNames) {
        if (!mImageReady || mImageWrapper == null || !mImageWrapper.isImageReady()) {
            if (!ensureImageModelReady()) {
                Log.e(TAG, "❌ 图像模型未就绪");
                return 0;
            }
        }
        if (categoryNames == null || categoryNames.isEmpty()) return 0;

        LocalImageManager imageManager = new LocalImageManager(mContext);
        int successCount = 0;

        for (String categoryName : categoryNames) {
            if (categoryName == null || categoryName.isEmpty()) continue;
            List<LocalImageManager.LocalImageItem> items = imageManager.getImagesByLabel(categoryName);
            if (items == null || items.isEmpty()) {
                Log.w(TAG, "⚠️ 类别无图片，跳过: " + categoryName);
                continue;
            }

            // Read before extraction so a label's flag survives the rebuild.
            boolean isExclude;
            synchronized (sCacheLock) {
                isExclude = sExcludeCache.getOrDefault(categoryName, false);
            }

            // Sum of unit vectors; two images with vectors a and b give (a + b) / 2, then rescaled
            // to length 1.
            float[] aggFeature = new float[FEATURE_DIM];
            int validCount = 0;

            for (LocalImageManager.LocalImageItem item : items) {
                if (item == null || item.filePath == null) continue;
                Bitmap bitmap = imageManager.getImage(item.filePath);
                if (bitmap == null) continue;

                float[] feat = null;
                try {
                    feat = extractImageFeature(bitmap);
                } finally {
                    // Each decoded sample is recycled right after extraction so only one is held
                    // at a time.
                    if (!bitmap.isRecycled()) bitmap.recycle();
                }

                if (feat != null && feat.length == FEATURE_DIM) {
                    for (int i = 0; i < FEATURE_DIM; i++) aggFeature[i] += feat[i];
                    validCount++;
                }
            }

            if (validCount == 0) {
                Log.w(TAG, "⚠️ 图片全部提取失败，跳过: " + categoryName);
                continue;
            }

            // If the images cancel out to a near-zero mean, the label is skipped and its old
            // vector kept.
            float norm = 0f;
            for (int i = 0; i < FEATURE_DIM; i++) {
                aggFeature[i] /= validCount;
                norm += aggFeature[i] * aggFeature[i];
            }
            norm = (float) Math.sqrt(norm);
            if (norm < 1e-6f) continue;
            for (int i = 0; i < FEATURE_DIM; i++) aggFeature[i] /= norm;

            // Swapped under the lock so classify never sees the label without a vector.
            synchronized (sCacheLock) {
                sTextFeatureCache.remove(categoryName);
                sExcludeCache.remove(categoryName);
                sExcludeList.remove(categoryName);
                sTextFeatureCache.put(categoryName, aggFeature);
                sExcludeCache.put(categoryName, isExclude);
                if (isExclude && !sExcludeList.contains(categoryName)) {
                    sExcludeList.add(categoryName);
                }
            }
            successCount++;
            Log.i(TAG, "✅ 本地特征重建: " + categoryName + " (" + validCount + "/" + items.size() + " 张)" + (isExclude ? " [排除项]" : ""));
        }

        if (successCount == 0) {
            Log.e(TAG, "特征重建失败：所有类别都未提成功");
            return 0;
        }
        // Files are written once after all labels; a failed save returns 0 although the new
        // vectors stay in memory.
        boolean saved = saveFeaturesToFile();
        return saved ? successCount : 0;
    }

    /**
     * Inputs are unit length, so the dot product is the cosine; it is clamped to [-1, 1] against
     * rounding, and a size mismatch returns -1, the lowest score.
     */
    private float cosineSimilarity(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return -1f;
        float dot = 0f;
        for (int i = 0; i < a.length; i++) dot += a[i] * b[i];
        return Math.max(Math.min(dot, 1f), -1f);
    }

    /**
     * Full cosine with both norms, used for comparing frames; a size mismatch or a zero vector
     * gives 0.
     */
    private float featureSimilarity(float[] f1, float[] f2) {
        if (f1 == null || f2 == null || f1.length != f2.length) return 0f;
        float dot = 0f, norm1 = 0f, norm2 = 0f;
        for (int i = 0; i < f1.length; i++) {
            dot += f1[i] * f2[i];
            norm1 += f1[i] * f1[i];
            norm2 += f2[i] * f2[i];
        }
        if (norm1 == 0 || norm2 == 0) return 0f;
        return dot / (float) Math.sqrt(norm1 * norm2);
    }

    public void clearStableCache(int trackId) { mStableCache.remove(trackId); }
    public void clearAllStableCache() { mStableCache.clear(); }
    public float getThreshold() { return mThreshold; }
    public void setThreshold(float threshold) {
        // Clamped to [0.3, 0.9]: 0.95 becomes 0.9 and 0.1 becomes 0.3.
        mThreshold = Math.max(0.3f, Math.min(0.9f, threshold));
        Log.d(TAG, "💾 阈值已设为: " + mThreshold);
    }

    // 温度缩放：exp(余弦相似度 / 温度)
    private float applyTemperature(float cosSim) {
        // A cosine of 0.8 gives exp(0.8 / 0.07), about 9.2e4; the score grows steeply with
        // similarity.
        float logit = cosSim / TEMPERATURE;
        return (float) Math.exp(logit);
    }

    // ===== 识别接口 =====
    public Result clipClassify(Bitmap cropBitmap) { return clipClassify(cropBitmap, null, -1); }
    public Result clipClassify(Bitmap cropBitmap, RectF expand) { return clipClassify(cropBitmap, expand, -1); }

    /**
     * Returns null only when the model flag is off; other failures return a Result with score -1,
     * and with a track id of 0 or more the result passes through temporal smoothing.
     */
    public Result clipClassify(Bitmap cropBitmap, RectF expand, int trackId) {
        if (cropBitmap == null || cropBitmap.isRecycled())
            return new Result("识别失败", -1f, false);
        // With the flag off this returns before extractImageFeature can reload, so a reload here
        // happens only when the flag is on but the wrapper reports not ready.
        if (!mImageReady || mImageWrapper == null) {
            Log.e(TAG, "图像模型未就绪");
            return null;
        }

        float[] imgFeat = extractImageFeature(cropBitmap);
        if (imgFeat == null) {
            Log.e(TAG, "图像特征提取失败");
            return new Result("识别失败", -1f, false);
        }

        // With no categories the label stays "未知" at -1, which is below any allowed threshold, so
        // the result is "忽略".
        float maxSimilarity = -1.0f;
        String maxLabel = "未知";
        boolean maxIsExclude = false;
        float secondMaxSimilarity = -1.0f;
        String secondLabel = "未知";

        // 遍历所有特征，同时记录最大和第二大值
        synchronized (sCacheLock) {
            for (String label : sTextFeatureCache.keySet()) {
                float[] textFeat = sTextFeatureCache.get(label);
                if (textFeat == null) continue;
                float sim = cosineSimilarity(imgFeat, textFeat);
                boolean isExclude = sExcludeCache.getOrDefault(label, false);

                // A new best pushes the old best down to second place; with a single category the
                // second stays at -1.
                if (sim > maxSimilarity) {
                    secondMaxSimilarity = maxSimilarity;
                    secondLabel = maxLabel;
                    maxSimilarity = sim;
                    maxLabel = label;
                    maxIsExclude = isExclude;
                } else if (sim > secondMaxSimilarity) {
                    secondMaxSimilarity = sim;
                    secondLabel = label;
                }
            }
        }

        Log.d(TAG, "🏆 最佳匹配: " + maxLabel + (maxIsExclude ? "(排除)" : "(正)") +
                ", 相似度=" + String.format("%.4f", maxSimilarity) +
                ", 第二名: " + secondLabel + "=" + String.format("%.4f", secondMaxSimilarity));

        // With best 0.82 and second 0.75 the margin is 0.07.
        float margin = maxSimilarity - secondMaxSimilarity;
        float temperatureScore = applyTemperature(maxSimilarity);

        // The threshold applies to the raw cosine, before exclude handling, so a weak exclude
        // match is still reported as "忽略".
        if (maxSimilarity < mThreshold) {
            Log.d(TAG, "⚠️ 相似度过低: " + String.format("%.4f", maxSimilarity) + " < " + mThreshold + "，忽略");
            return new Result("忽略", maxSimilarity, true);
        }

        // An exclude best match is reported with a null name and isNegative true, so it suppresses
        // the object.
        if (maxIsExclude) {
            Log.d(TAG, "🚫 最佳匹配为排除项: " + maxLabel);
            return new Result(null, maxSimilarity, true);
        }

        // The stable path may return the smoothed temperature score, which is on the exp scale,
        // while every other path returns the raw cosine.
        if (trackId >= 0) {
            return getStableResult(trackId, maxLabel, temperatureScore, maxSimilarity, imgFeat, margin);
        }

        return new Result(maxLabel, maxSimilarity, false);
    }

    /**
     * Counts consecutive frames on one track that keep the same label and a similar embedding;
     * before MIN_STABLE_COUNT such frames the raw cosine is returned, after it the smoothed score.
     */
    private Result getStableResult(int trackId, String newLabel, float score, float rawScore, float[] currentFeature, float margin) {
        StableResult cache = mStableCache.get(trackId);
        long now = System.currentTimeMillis();

        // A track unseen for over 3000 ms starts over with count 1.
        if (cache == null || (now - cache.timestamp > CACHE_TIMEOUT)) {
            cache = new StableResult();
            cache.label = newLabel;
            cache.smoothScore = score;
            cache.stableCount = 1;
            cache.timestamp = now;
            cache.lastFeature = currentFeature;
            mStableCache.put(trackId, cache);
            Log.d(TAG, "📌 首次识别 trackId=" + trackId + ", label=" + newLabel + ", score=" + String.format("%.3f", rawScore));
            return new Result(newLabel, rawScore, false);
        }

        float featureSim = featureSimilarity(currentFeature, cache.lastFeature);
        // Compared with the previous frame, not the first, so a slowly changing object can keep
        // its run.
        boolean sameObject = (featureSim > FEATURE_SIM_THRESHOLD);
        boolean sameLabel = newLabel.equals(cache.label);

        if (sameLabel && sameObject) {
            cache.stableCount = Math.min(cache.stableCount + 1, 10);
            // Exponential smoothing with weight 0.3 on the newest score: smoothed 100 and new 200
            // give 130.
            cache.smoothScore = cache.smoothScore * (1 - SMOOTH_ALPHA) + score * SMOOTH_ALPHA;
            cache.timestamp = now;
            cache.lastFeature = currentFeature;

            Log.d(TAG, "🔄 稳定计数 trackId=" + trackId + ", count=" + cache.stableCount + ", score=" + String.format("%.3f", cache.smoothScore));

            // A run of frames 1, 2, 3 returns raw scores on the first two and the smoothed score
            // on the third.
            if (cache.stableCount >= MIN_STABLE_COUNT) {
                Log.d(TAG, "✅ 结果稳定 trackId=" + trackId + ", label=" + cache.label);
                return new Result(cache.label, cache.smoothScore, false);
            } else {
                return new Result(newLabel, rawScore, false);
            }
        } else {
            // A different label or a dissimilar embedding restarts the run at 1 with this frame's
            // score.
            Log.d(TAG, "🔄 结果变化: " + cache.label + " -> " + newLabel + ", 重置稳定计数 trackId=" + trackId);
            cache.label = newLabel;
            cache.smoothScore = score;
            cache.stableCount = 1;
            cache.timestamp = now;
            cache.lastFeature = currentFeature;
            return new Result(newLabel, rawScore, false);
        }
    }

    /**
     * Frees the native model and per-track state; the static categories are cleared separately by
     * resetInstance.
     */
    private void releaseInternal() {
        Log.d(TAG, "ClipHelper releaseInternal 开始");
        try {
            mStableCache.clear();
            if (mImageWrapper != null) { mImageWrapper.deinitImage(); mImageWrapper = null; }
            mImageReady = false;
            System.gc();
        } catch (Exception e) { }
    }

    /**
     * Clears only per-track state; the model stays loaded and the instance stays usable.
     */
    public void release() {
        try { mStableCache.clear(); System.gc(); } catch (Exception e) { }
    }

    private String copyAssetToCache(String assetName) throws Exception {
        File out = new File(mContext.getCacheDir(), assetName);
        // A cached copy is reused only if larger than 1,048,576 bytes; anything smaller is deleted
        // and copied again from the assets.
        if (out.exists() && out.length() > 1_048_576) return out.getAbsolutePath();
        if (out.exists()) out.delete();
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (InputStream is = mContext.getAssets().open(assetName);
             FileOutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
        }
        return out.getAbsolutePath();
    }

    /**
     * clsName is null for an exclude match, "忽略" below threshold and "识别失败" on failed input; score
     * is a cosine or, from a stable track, the smoothed temperature score.
     */
    public static class Result {
        public String clsName;
        public float score;
        public boolean isNegative;
        public Result(String clsName, float score, boolean isNegative) {
            this.clsName = clsName; this.score = score; this.isNegative = isNegative;
        }
    }

    /**
     * 获取CLIP推荐候选（Top-N），不做阈值判断，跳过排除项
     */
    public List<TopResult> clipClassifyTopN(Bitmap cropBitmap, int topN) {
        List<TopResult> results = new ArrayList<>();

        // Every failure returns an empty list rather than null.
        if (cropBitmap == null || cropBitmap.isRecycled()) {
            return results;
        }
        if (!mImageReady || mImageWrapper == null) {
            return results;
        }

        float[] imgFeat = extractImageFeature(cropBitmap);
        if (imgFeat == null) {
            return results;
        }

        // 遍历所有类别，计算相似度
        List<TopResult> allResults = new ArrayList<>();
        synchronized (sCacheLock) {
            for (String label : sTextFeatureCache.keySet()) {
                float[] textFeat = sTextFeatureCache.get(label);
                if (textFeat == null) continue;

                boolean isExclude = sExcludeCache.getOrDefault(label, false);
                if (isExclude) continue;  // 跳过排除项

                float sim = cosineSimilarity(imgFeat, textFeat);
                allResults.add(new TopResult(label, sim, false));
            }
        }

        // 按相似度降序排序
        allResults.sort((a, b) -> Float.compare(b.score, a.score));

        // 取前topN个
        for (int i = 0; i < Math.min(topN, allResults.size()); i++) {
            // A topN of zero or less yields an empty list; fewer categories than topN yields them
            // all, best first.
            results.add(allResults.get(i));
        }

        Log.d(TAG, "🏆 Top-" + topN + ": " + results.size() + " 个候选");
        for (int i = 0; i < results.size(); i++) {
            Log.d(TAG, "  #" + (i + 1) + " " + results.get(i).clsName + " = " + String.format("%.4f", results.get(i).score));
        }

        return results;
    }

    /**
     * From clipClassifyTopN, isNegative is always false, as exclude entries are skipped and the
     * score is the raw cosine.
     */
    public static class TopResult {
        public String clsName;
        public float score;
        public boolean isNegative;
        public TopResult(String clsName, float score, boolean isNegative) {
            this.clsName = clsName;
            this.score = score;
            this.isNegative = isNegative;
        }
    }

    public interface LoadCallback {
        void onSuccess(int count);
        void onFailure(String reason);
    }
}
