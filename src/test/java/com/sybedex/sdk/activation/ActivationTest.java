/*
 * Checks the activation flow at two levels: the login screen as opened by a host Activity, and the
 * manager's verify, decodeSpan and clearActivation calls directly. Every test starts from a fresh
 * manager bound to that test's Application, and the same well-formed code is used throughout. That
 * code belongs to another device and has a window in the past, so it is rejected while its dates
 * can still be decoded. The screen test follows the visible feedback: a toast for empty input, a
 * red status line and red light for a rejected code, and finishing on back.
 */
package com.sybedex.sdk.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sybedex.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    // 格式正确（24 位十六进制）但校验段不属于本设备；窗口 2022-01-08 ~ 2022-02-01
    private static final String FOREIGN_PAST_CODE = "0123-4567-89ab-cdef-4a38-4a50";

    private ActivationManager mgr;

    @Before
    public void setUp() throws Exception {
        // 单例持有上一个测试的 Application，每个测试重新创建
        Field f = ActivationManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        mgr = ActivationManager.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void screenOpenedByHostRefusesEmptyAndWrongCodesAndGoesBack() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivationLoginActivity.start(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivationLoginActivity a = Robolectric.buildActivity(ActivationLoginActivity.class, started).setup().get();

        TextView info = a.findViewById(R.id.tv_device_info);
        // The screen shows the same ID the manager reports, behind a fixed prefix.
        assertEquals("设备ID: " + mgr.getDeviceId(), info.getText().toString());
        assertTrue(info.getText().toString().startsWith("设备ID: android_"));
        View light = a.findViewById(R.id.view_gateway_status);
        // Before any successful verify, the gateway light is drawn from the red circle drawable.
        assertEquals(R.drawable.circle_red, shadowOf(light.getBackground()).getCreatedFromResId());

        a.findViewById(R.id.btn_verify).performClick();
        // An empty field produces a toast only, with no status text.
        assertEquals("⚠️ 请输入激活码", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_activation_code)).setText(FOREIGN_PAST_CODE);
        a.findViewById(R.id.btn_verify).performClick();
        TextView status = a.findViewById(R.id.tv_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The rejection text is followed by the decoded window, so even a rejected code's dates
        // are shown.
        assertTrue(status.getText().toString().startsWith("❌ 激活码无效（设备不匹配或被篡改）\n\n激活开始：2022-01-08"));
        assertEquals(Color.parseColor("#F44336"), status.getCurrentTextColor());
        assertEquals(R.drawable.circle_red, shadowOf(light.getBackground()).getCreatedFromResId());
        // A rejected code leaves the manager not activated.
        assertFalse(mgr.isActivated());

        a.findViewById(R.id.btn_back_to_menu).performClick();
        // The back button finishes the screen rather than starting another one.
        assertTrue(a.isFinishing());
    }

    @Test
    public void verifyRefusesWrongLengthAndAnotherDevicesCode() {
        assertEquals("未输入激活码", mgr.getStatus().message);
        // The length check comes first; a code with too few hex digits is refused before any
        // device check.
        ActivationStatus st = mgr.verify("1234-5678-9abc");
        assertFalse(st.activated);
        assertEquals("激活码长度错误", st.message);
        st = mgr.verify(FOREIGN_PAST_CODE);
        assertFalse(st.activated);
        assertEquals("激活码无效（设备不匹配或被篡改）", st.message);
        // 被拒的激活码不保存
        assertEquals("未输入激活码", mgr.getStatus().message);
    }

    @Test
    public void decodeSpanReadsPastAndFutureWindows() {
        assertEquals("激活开始：2022-01-08 00:00:00\n激活结束：2022-02-01 23:59:59\n有效天数：25 天\n"
                + "当前状态：❌ 已过期（窗口已结束）", mgr.decodeSpan(FOREIGN_PAST_CODE));
        // The same digits without dashes are accepted by decodeSpan, and a window still in the
        // future gets its own state line naming the start date.
        assertEquals("激活开始：2052-02-20 00:00:00\n激活结束：2052-03-21 23:59:59\n有效天数：31 天\n"
                + "当前状态：⏳ 未到激活时间，请于 2052-02-20 起激活", mgr.decodeSpan("0123456789abcdef7530754e"));
        // Input that cannot be read as a code gives null rather than a message.
        assertNull(mgr.decodeSpan("xyz"));
    }

    @Test
    public void clearActivationGivesNewDeviceId() {
        String id = mgr.getDeviceId();
        // The ID is stable across calls until clearActivation, which makes a new one.
        assertEquals(id, mgr.getDeviceId());
        mgr.clearActivation();
        assertNotEquals(id, mgr.getDeviceId());
    }
}
