/*
 * Drives the SDK the way a host app would, in two phases. First a plain Activity opens the
 * activation screen, a code is typed from the command line and verified, and the device line and
 * the outcome are printed. Then, if sample and query paths are given, the per-label sample folders
 * are copied into the app's local image store. Features are rebuilt from that store, and the query
 * image is classified both as a single best match and as a top three.
 */
package com.sybedex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sybedex.sdk.activation.ActivationLoginActivity;
import com.sybedex.sdk.recognition.ClipHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * SDK 使用示例：宿主应用的一方，在 Robolectric 下运行（默认测试不包含它）。
 * mvn -q test -Dtest=SdkExample -Dcode=激活码 -Dsamples=样本目录(每个类别一个子目录) -Dquery=待识别图片
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // 1) 宿主 Activity 打开激活界面，输入激活码并验证
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start only fires an Intent from the host, so the screen is built from the Intent
        // Robolectric recorded rather than launched directly.
        ActivationLoginActivity.start(host);
        ActivationLoginActivity screen = Robolectric
                .buildActivity(ActivationLoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.et_activation_code)).setText(System.getProperty("code", ""));
        screen.findViewById(R.id.btn_verify).performClick();
        System.out.println(((TextView) screen.findViewById(R.id.tv_device_info)).getText());
        TextView status = screen.findViewById(R.id.tv_status);
        // A failed or successful verify shows the status view, while an empty code only raises a
        // toast, so whichever one was produced gets printed.
        System.out.println(status.getVisibility() == View.VISIBLE ? status.getText() : ShadowToast.getTextOfLatestToast());

        // 2) 样本图片放入本地图库，重建特征后识别
        String samples = System.getProperty("samples"), query = System.getProperty("query");
        // Activation has already run at this point, so passing no paths still exercises the first
        // phase.
        if (samples == null || query == null) {
            System.out.println("未给出 -Dsamples 与 -Dquery，跳过识别");
            return;
        }
        // A missing or non-directory samples path gives null here and simply copies nothing, after
        // which the rebuild reports zero categories.
        File[] labels = new File(samples).listFiles(File::isDirectory);
        if (labels != null) {
            for (File label : labels) {
                // The destination mirrors the local_images/<label>/ layout that the recognition
                // side reads sample images from.
                File dest = new File(app.getFilesDir(), "local_images/" + label.getName());
                dest.mkdirs();
                File[] images = label.listFiles(File::isFile);
                if (images == null) continue;
                // Files.copy without options throws if the target already exists, so two source
                // folders with the same name would stop the run.
                for (File img : images) Files.copy(img.toPath(), new File(dest, img.getName()).toPath());
            }
        }
        ClipHelper clip = ClipHelper.getInstance(app);
        System.out.println("重建类别数: " + clip.rebuildAllLocalFeatures());
        Bitmap bitmap = BitmapFactory.decodeFile(query);
        // A null result is printed as null. When no class passes, the result may still carry a
        // null name together with the negative flag.
        ClipHelper.Result r = clip.clipClassify(bitmap);
        System.out.println("clipClassify: " + (r == null ? null : r.clsName + " score=" + r.score + " isNegative=" + r.isNegative));
        for (ClipHelper.TopResult t : clip.clipClassifyTopN(bitmap, 3)) {
            System.out.println("Top: " + t.clsName + " score=" + t.score);
        }
    }
}
