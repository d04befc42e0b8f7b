/*
 * Exercises the recognition singleton end to end under Robolectric: model loading, feature
 * extraction, the saved category store, and classification against features rebuilt from generated
 * sample images. Test images are solid colour bands, so image features and scores can be predicted
 * by colour. rebuilt writes red, orange, blue and green samples into the local image store and
 * marks green as an exclude item before rebuilding. The singleton is reset around every test, so a
 * reset inside a test is how reloading from saved files is checked. The last test drives the
 * inference wrapper directly with bad inputs.
 */
package com.sybedex.sdk.recognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sybedex.sdk.recognition.clip.ClipInferenceWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipHelperTest {

    private static final int ORANGE = 0xFFFF8000;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Running before and after each test keeps one test's categories, tracks and Application out
     * of the next.
     */
    @Before
    @After
    public void reset() {
        ClipHelper.resetInstance();
    }

    private static Bitmap image(int... colors) {
        // 每种颜色占相同高度的横条
        int w = 60, h = 60 * colors.length;
        int[] px = new int[w * h];
        // Each band is w*60 pixels, so i/(w*60) is the band index; with two colours, pixel 3600 is
        // the first of row 60 and takes the second colour.
        for (int i = 0; i < px.length; i++) px[i] = colors[i / (w * 60)];
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    private void sample(String label, int color) throws Exception {
        File dir = new File(app.getFilesDir(), "local_images/" + label);
        dir.mkdirs();
        // Naming the file after the colour's hex keeps red and orange distinct inside the same red
        // folder.
        try (FileOutputStream os = new FileOutputStream(new File(dir, Integer.toHexString(color) + ".png"))) {
            image(color).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** 红（红+橙两张）、蓝为正样本，绿为排除项，特征由本地图片重建 */
    private ClipHelper rebuilt() throws Exception {
        sample("红", Color.RED);
        sample("红", ORANGE);
        sample("蓝", Color.BLUE);
        sample("绿", Color.GREEN);
        ClipHelper h = ClipHelper.getInstance(app);
        // Green is marked as an exclude item before the rebuild, so its rebuilt feature keeps the
        // exclude flag.
        h.addTextCategory("绿", true, null);
        // The rebuild returns the number of labels that had images, here red, blue and green.
        assertEquals(3, h.rebuildAllLocalFeatures());
        return h;
    }

    @Test
    public void modelLoadsFromBundledAssetAndReloads() {
        ClipHelper h = ClipHelper.getInstance(app);
        assertTrue(h.isReady());
        // The bundled model is copied out to the cache directory, because the wrapper loads it
        // from a file path.
        assertTrue(new File(app.getCacheDir(), "clip_vision_finetuned.rknn").isFile());
        assertTrue(h.reloadModels());
        h.release();
        // After release, ensureImageModelReady loads the image model again.
        assertTrue(h.ensureImageModelReady());
    }

    @Test
    public void imageFeatureIsUnit512Vector() {
        float[] f = ClipHelper.getInstance(app).extractImageFeature(image(Color.RED, Color.BLUE));
        assertEquals(512, f.length);
        float norm = 0f;
        int nonZero = 0;
        for (float v : f) { norm += v * v; if (v > 0.01f) nonZero++; }
        assertEquals(1f, norm, 1e-4f);
        // A red-and-blue image has exactly two non-zero entries, one per colour.
        assertEquals(2, nonZero);
        // 输入按 R、G、B 顺序：纯红落在替身直方图的 7 << 6 格
        assertEquals(1f, ClipHelper.getInstance(app).extractImageFeature(image(Color.RED))[7 << 6], 1e-4f);
    }

    @Test
    public void categoryStoreIsSavedAndReadBack() {
        ClipHelper h = ClipHelper.getInstance(app);
        assertTrue(h.addTextCategory("苹果", false, null));
        assertTrue(h.addTextCategory("香蕉", false, null));
        assertTrue(h.addTextCategory("手", true, null));
        // A name that already exists is refused even with a different exclude flag.
        assertFalse(h.addTextCategory("苹果", true, null));
        assertTrue(h.toggleExcludeStatus("香蕉"));
        assertTrue(h.removeCategory("手"));
        // Removing a name that is already gone returns false.
        assertFalse(h.removeCategory("手"));
        assertTrue(new File(app.getFilesDir(), "text_features.bin").isFile());

        ClipHelper.resetInstance();
        ClipHelper again = ClipHelper.getInstance(app);
        // Only apple and banana survive, and the exclude toggle on banana was persisted.
        assertEquals(2, again.getCategoryCount());
        assertEquals(Collections.singletonList("香蕉"), again.getExcludeList());
        assertTrue(again.isExclude("香蕉"));
        assertEquals(Collections.singletonMap("苹果", false), again.getPositiveCategories());
        // A text-only category is read back with its generated placeholder feature.
        assertArrayEquals(again.generatePlaceholderFeature("苹果"), again.getFeature("苹果"), 1e-6f);
    }

    @Test
    public void rebuiltFeaturesClassifyByColourAndAreSaved() throws Exception {
        ClipHelper h = rebuilt();
        ClipHelper.Result r = h.clipClassify(image(Color.RED));
        assertEquals("红", r.clsName);
        // 红类特征是红、橙两张图的均值
        assertEquals(0.7071f, r.score, 1e-3f);
        r = h.clipClassify(image(Color.GREEN));
        assertNull(r.clsName);
        // Matching an exclude item gives no class name but sets the negative flag.
        assertTrue(r.isNegative);
        r = h.clipClassify(image(Color.YELLOW));
        // A colour close to no sample scores below the threshold and comes back labelled as
        // ignored, not as null.
        assertEquals("忽略", r.clsName);

        ClipHelper.resetInstance();
        // A fresh instance still classifies blue, so the rebuilt features were saved and reloaded.
        assertEquals("蓝", ClipHelper.getInstance(app).clipClassify(image(Color.BLUE)).clsName);
    }

    @Test
    public void trackTurnsSmoothedOnThirdMatchingFrame() throws Exception {
        ClipHelper h = rebuilt();
        Bitmap blue = image(Color.BLUE);
        // Track 7 returns the raw cosine of 1 on its first two matching frames.
        assertEquals(1f, h.clipClassify(blue, null, 7).score, 1e-3f);
        assertEquals(1f, h.clipClassify(blue, null, 7).score, 1e-3f);
        ClipHelper.Result third = h.clipClassify(blue, null, 7);
        assertEquals("蓝", third.clsName);
        // From the third frame the score is exp(1/0.07), about 1.6 million, so the tolerance of 1
        // is tiny relative to the value.
        assertEquals((float) Math.exp(1 / 0.07), third.score, 1f);
        // Clearing the track's cache starts the count again, so the next frame is raw once more.
        h.clearStableCache(7);
        assertEquals(1f, h.clipClassify(blue, null, 7).score, 1e-3f);
    }

    @Test
    public void topNIsSortedAndSkipsExcludeItems() throws Exception {
        ClipHelper h = rebuilt();
        // Green takes half the image yet is skipped as an exclude item, so only two of the three
        // requested results come back.
        List<ClipHelper.TopResult> top = h.clipClassifyTopN(image(Color.GREEN, Color.GREEN, Color.BLUE, Color.RED), 3);
        assertEquals(2, top.size());
        assertEquals("蓝", top.get(0).clsName);
        assertEquals("红", top.get(1).clsName);
        // Blue outranks red even though each fills a quarter of the image, because the red feature
        // is split with orange.
        assertTrue(top.get(0).score > top.get(1).score);
    }

    @Test
    public void thresholdIsClamped() throws Exception {
        ClipHelper h = rebuilt();
        h.setThreshold(1.2f);
        // Values above the range are pulled down to 0.9.
        assertEquals(0.9f, h.getThreshold(), 1e-6f);
        // At 0.9 even pure red, scoring about 0.7071, falls below the threshold and is ignored.
        assertEquals("忽略", h.clipClassify(image(Color.RED)).clsName);
        h.setThreshold(0.1f);
        // The lower bound is 0.3.
        assertEquals(0.3f, h.getThreshold(), 1e-6f);
    }

    @Test
    public void wrapperRejectsBadInput() throws Exception {
        File model = new File(app.getFilesDir(), "m.rknn");
        // An empty but existing file is enough for initModel here, while a missing path fails.
        new FileOutputStream(model).close();
        ClipInferenceWrapper w = new ClipInferenceWrapper();
        assertFalse(w.initModel(224, 224, 3, new File(app.getFilesDir(), "none.rknn").getPath()));
        assertTrue(w.initModel(224, 224, 3, model.getPath()));
        byte[] rgb = new byte[224 * 224 * 3];
        assertNull(w.runRawRgb(null, 224, 224).floatOutput);
        assertNull(w.runRawRgb(Arrays.copyOf(rgb, 100), 224, 224).floatOutput);
        // 112x448 has the same pixel count as 224x224, so it shows that the dimensions themselves,
        // not only the buffer size, are checked.
        assertNull(w.runRawRgb(rgb, 112, 448).floatOutput);
        // A valid frame gives a 512-float output.
        assertEquals(512, w.runRawRgb(rgb, 224, 224).floatOutput.length);
        w.deinitImage();
        assertFalse(w.isImageReady());
        // After deinitImage the wrapper reports not ready and returns a null output.
        assertNull(w.runRawRgb(rgb, 224, 224).floatOutput);
    }
}
