// 替身（stand-in）：androidx.appcompat 在此处的仓库中无法获取。
// 仅让 ActivationLoginActivity 继承 android.app.Activity，自身不含任何成员。
package androidx.appcompat.app;

import android.app.Activity;

/**
 * An empty Activity subclass here, unlike AndroidX's, which adds action bar and theme support.
 */
public class AppCompatActivity extends Activity {
}
