/*
 * Checks the barcode overlay in three ways: when its detection callback fires, what it paints, and
 * how it handles the magnifier bitmap. setDetection takes a box, corner points and the camera
 * frame size, and the view scales these into its own size when drawing. The native graphics mode
 * lets the tests read back real pixels: the dark mask, the clear hole, the box edge and corner
 * colours, and the magnifier image. The magnifier test shows the view takes ownership of bitmaps
 * passed to it and recycles them once they are replaced or cleared.
 */
package com.sybedex.sdk.recognition.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// 本类不触及 ClipInferenceWrapper：NATIVE 图形模式是另一个沙箱
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanOverlayViewTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own view.
     */
    private final ScanOverlayView view = new ScanOverlayView(RuntimeEnvironment.getApplication());

    @Test
    public void listenerFiresOnceUntilClear() {
        // A one-element array lets the lambda increment a counter that the test can read.
        int[] fired = {0};
        view.setOnDetectedListener(() -> fired[0]++);
        // A null box does not count as a detection.
        view.setDetection(null, null, 800, 600, null);
        assertEquals(0, fired[0]);
        Rect r = new Rect(10, 10, 50, 50);
        view.setDetection(r, null, 800, 600, "A");
        // Repeating the same detection does not fire again.
        view.setDetection(r, null, 800, 600, "A");
        assertEquals(1, fired[0]);
        view.clear();
        // clear rearms the listener, so the next detection fires a second time.
        view.setDetection(r, null, 800, 600, "A");
        assertEquals(2, fired[0]);
    }

    @Test
    public void drawsMaskHoleScaledBoxAndMagnifier() {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Laying the view out at 400x300 against an 800x600 frame gives a scale of 0.5.
        view.layout(0, 0, 400, 300);
        // 帧 800x600 -> 视图 400x300：码框 (100,100,300,300) 画在 (50,50,150,150)
        Point[] pts = {new Point(100, 100), new Point(300, 100), new Point(300, 300), new Point(100, 300)};
        view.setDetection(new Rect(100, 100, 300, 300), pts, 800, 600, "码");
        Bitmap preview = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        preview.eraseColor(Color.BLUE);
        view.setMagnifierBitmap(preview);

        Bitmap out = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        // Outside the hole the mask is black at alpha 0xE6.
        assertEquals(0xE6000000, out.getPixel(2, 2));
        // The view centre lies inside the mask hole and is fully transparent.
        assertEquals(0, Color.alpha(out.getPixel(200, 150)));
        // The midpoint of the scaled box's left edge carries the box colour.
        assertEquals(0xFF06D6A0, out.getPixel(50, 100));
        // 角 (50,50) 的两臂指向相邻两角：向下一臂
        assertEquals(0xFFFFD166, out.getPixel(50, 80));
        // 放大镜：右上角 (250,14)-(386,82)
        assertEquals(Color.BLUE, out.getPixel(318, 48));
    }

    @Test
    public void magnifierRecyclesReplacedAndClearedBitmaps() {
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        view.setMagnifierBitmap(first);
        // Passing the bitmap that is already shown does not recycle it.
        view.setMagnifierBitmap(first);
        assertFalse(first.isRecycled());
        view.setMagnifierBitmap(second);
        // Replacing the bitmap recycles the previous one.
        assertTrue(first.isRecycled());
        assertFalse(second.isRecycled());
        view.clearMagnifier();
        // clearMagnifier recycles the bitmap it was holding.
        assertTrue(second.isRecycled());
    }
}
