/*
 * Draws a dark mask over the whole view with a rounded transparent viewfinder cut out of its
 * centre. When a detection is supplied, it also draws the code's box, corner marks and label,
 * scaled from preview-frame coordinates to view coordinates, plus an optional magnifier bitmap in
 * the top-right corner. Callers push results through setDetection and reset them with clear, and
 * each call invalidates the view so onDraw repaints from the stored fields. The listener fires on
 * the first non-null box after construction or after clear, and the view owns and recycles the
 * magnifier bitmaps it is given.
 */
package com.sybedex.sdk.recognition.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码覆盖绘制：半透明黑色蒙层 + 居中透明取景框(挖洞)。
 * 识别到码后再叠加四角与码框。
 */
public class ScanOverlayView extends View {

    public interface OnDetectedListener { void onFirstDetected(); }
    private OnDetectedListener listener;
    /**
     * Latches the first-detection callback; only clear resets it, so a stream of detections
     * notifies once.
     */
    private boolean hasNotified = false;

    public void setOnDetectedListener(OnDetectedListener l) { this.listener = l; }

    private final Paint boxPaint = new Paint();      // 识别到码的框
    private final Paint cornerPaint = new Paint();   // 识别后的四角
    private final Paint textPaint = new Paint();

    private Rect box = null;
    private Point[] corners = null;
    private int imageW = 0, imageH = 0;
    private String label = null;

    public ScanOverlayView(Context c) { super(c); init(); }
    public ScanOverlayView(Context c, AttributeSet a) { super(c, a); init(); }
    public ScanOverlayView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    private void init() {
        boxPaint.setColor(Color.parseColor("#06D6A0"));
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6f);
        boxPaint.setAntiAlias(true);

        cornerPaint.setColor(Color.parseColor("#FFD166"));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(10f);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setAntiAlias(true);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(42f);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(6f, 0f, 0f, Color.BLACK);
    }

    /**
     * Coordinates in r and pts are in the w-by-h preview frame; a null r never triggers the
     * listener, even when corner points are given.
     */
    public void setDetection(Rect r, Point[] pts, int w, int h, String txt) {
        this.box = r;
        this.corners = pts;
        this.imageW = w;
        this.imageH = h;
        this.label = txt;
        if (!hasNotified && r != null) {
            hasNotified = true;
            if (listener != null) listener.onFirstDetected();
        }
        invalidate();
    }

    public void clear() {
        this.box = null;
        this.corners = null;
        this.label = null;
        this.hasNotified = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float vw = getWidth();
        final float vh = getHeight();

        // 取景框尺寸(dp)
        final float fw = 260f * getResources().getDisplayMetrics().density;
        final float fh = 160f * getResources().getDisplayMetrics().density;
        // Centres the viewfinder; for example, a 1080 px wide view at density 2 gives fw 520 and
        // left 280.
        final float left = (vw - fw) / 2f;
        final float top = (vh - fh) / 2f;
        final float right = left + fw;
        final float bottom = top + fh;

        // 1) 先用离屏 Layer 绘制半透明蒙层，再挖空中心取景框
        int saved = canvas.saveLayer(0, 0, vw, vh, null);
        // 蒙层
        Paint mask = new Paint();
        mask.setColor(0xE6000000); // 约 90% 不透明黑
        canvas.drawRect(0, 0, vw, vh, mask);
        // 挖空
        Paint clear = new Paint();
        // The mask is drawn on the offscreen layer from saveLayer so that CLEAR erases only mask
        // pixels inside the rounded rect; restoreToCount then composites the holed mask over what
        // the view already drew.
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clear.setAntiAlias(true);
        canvas.drawRoundRect(left, top, right, bottom, 16f, 16f, clear);
        canvas.restoreToCount(saved);

        // Without a box or at least one corner point, nothing is drawn beyond the mask.
        if (box == null && (corners == null || corners.length == 0)) return;
        // 映射系数（预览帧 -> 视图）
        if (imageW <= 0 || imageH <= 0) return;
        // X and y are scaled independently, so the frame is assumed stretched to fill the view;
        // for example, a 640x480 frame on a 1080x1920 view gives sx 1.6875 and sy 4. The check
        // above keeps a zero frame size from producing infinite factors.
        float sx = vw / imageW;
        float sy = vh / imageH;
        // 2) 绘制识别到的码框与角
        if (box != null) {
            float l = box.left * sx, t = box.top * sy, r = box.right * sx, b = box.bottom * sy;
            canvas.drawRect(l, t, r, b, boxPaint);
        }
        if (corners != null && corners.length >= 4) {
            // Only the first four points are used, and each corner's strokes run toward the points
            // before and after it in array order, so the points must go around the quadrilateral
            // in sequence.
            Point p0 = corners[0], p1 = corners[1], p2 = corners[2], p3 = corners[3];
            drawCorner(canvas, p0, p3, p1, sx, sy);
            drawCorner(canvas, p1, p0, p2, sx, sy);
            drawCorner(canvas, p2, p1, p3, sx, sy);
            drawCorner(canvas, p3, p2, p0, sx, sy);
        }
        if (label != null && box != null) {
            float tx = box.left * sx, ty = box.top * sy;
            // The baseline sits 20 px above the box top but never closer than one text size to the
            // view top; for example, ty 10 gives baseline 42, so the text stays on screen.
            canvas.drawText(label, tx, Math.max(textPaint.getTextSize(), ty - 20f), textPaint);
        }

        // 右上角放大镜预览
        if (magnifierBitmap != null && !magnifierBitmap.isRecycled()) {
            float density = getResources().getDisplayMetrics().density;
            // Width is 34% of the view and height keeps the bitmap's aspect ratio; for example, vw
            // 1080 and a 200x100 bitmap give 367.2 by 183.6. Math.max guards against a zero-width
            // bitmap.
            float mgSize = vw * 0.34f;                       // 放大镜宽度
            float mgHeight = mgSize * magnifierBitmap.getHeight() / Math.max(1, magnifierBitmap.getWidth());
            float mgRight = vw - 14f * density;              // 贴右边 14dp
            float mgLeft = mgRight - mgSize;
            float mgTop = 14f * density;                     // 贴顶 14dp
            float mgBottom = mgTop + mgHeight;
            RectF dst = new RectF(mgLeft, mgTop, mgRight, mgBottom);
            // 底色圆角 + 边框
            canvas.drawRoundRect(dst, 10f, 10f, new Paint() {{ setColor(0xCC000000); setStyle(Paint.Style.FILL); }});
            canvas.drawBitmap(magnifierBitmap, null, dst, null);
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.WHITE); border.setStrokeWidth(4f);
            canvas.drawRoundRect(dst, 10f, 10f, border);
            // 小标签
            Paint cap = new Paint(); cap.setColor(Color.WHITE); cap.setTextSize(26f * density);
            cap.setShadowLayer(4f, 0, 0, Color.BLACK);
            // The caption sits below the magnifier box, one text size plus 8 dp under its bottom
            // edge.
            canvas.drawText("框内预览", mgLeft + 8f*density, mgBottom + 8f*density + cap.getTextSize(), cap);
        }
    }

    private Bitmap magnifierBitmap = null;

    public void setMagnifierBitmap(Bitmap bmp) {
        // Recycles the previous bitmap unless it is the same instance, so the view owns every
        // bitmap passed in and callers must not draw or reuse one that has been replaced.
        if (magnifierBitmap != null && magnifierBitmap != bmp && !magnifierBitmap.isRecycled()) {
            magnifierBitmap.recycle();
        }
        magnifierBitmap = bmp;
        invalidate();
    }

    public void clearMagnifier() {
        if (magnifierBitmap != null && !magnifierBitmap.isRecycled()) magnifierBitmap.recycle();
        magnifierBitmap = null;
        invalidate();
    }

    private void drawCorner(Canvas c, Point p, Point px, Point py, float sx, float sy) {
        float x = p.x * sx, y = p.y * sy;
        float len = 40f;
        // a and b are unit vectors toward the two neighbouring points, so each stroke is 40 px
        // long in view space whatever the code's size.
        float[] a = normalize(px.x * sx - x, px.y * sy - y);
        float[] b = normalize(py.x * sx - x, py.y * sy - y);
        c.drawLine(x, y, x + a[0] * len, y + a[1] * len, cornerPaint);
        c.drawLine(x, y, x + b[0] * len, y + b[1] * len, cornerPaint);
    }

    private float[] normalize(float x, float y) {
        float len = (float) Math.sqrt(x * x + y * y);
        // Near-coincident points give a zero vector instead of dividing by almost nothing, so that
        // stroke collapses to a dot rather than using NaN coordinates.
        if (len < 0.001f) return new float[]{0, 0};
        return new float[]{x / len, y / len};
    }
}
