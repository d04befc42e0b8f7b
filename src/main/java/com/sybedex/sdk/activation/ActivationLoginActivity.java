/*
 * Screen where the user enters an activation code and sees whether this device is activated. On
 * creation it asks the shared ActivationManager for the stored status and turns the indicator
 * green if that status is valid. Tapping verify sends the trimmed input to
 * ActivationManager.verify and shows the returned message and window summary in green or red. A
 * successful verify reports RESULT_OK and closes the screen shortly after, and any edit to the
 * field turns a green indicator red until the next verify.
 */
package com.sybedex.sdk.activation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sybedex.sdk.R;

public class ActivationLoginActivity extends AppCompatActivity {

    private EditText etCode;
    private Button btnVerify;
    private TextView tvStatus;
    private TextView tvDeviceInfo;
    private View viewStatus;

    private ActivationManager mgr;
    /**
     * Mirrors whether the indicator is green; the text watcher checks it so only the first edit
     * after a success switches the light to red.
     */
    private boolean activated = false;

    private boolean suppressWatcher = false;

    /**
     * Uses startActivity, so the caller receives no result even though a successful verify sets
     * RESULT_OK.
     */
    public static void start(Activity from) {
        from.startActivity(new Intent(from, ActivationLoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_login);

        mgr = ActivationManager.get(this);

        etCode = findViewById(R.id.et_activation_code);
        btnVerify = findViewById(R.id.btn_verify);
        tvStatus = findViewById(R.id.tv_status);
        tvDeviceInfo = findViewById(R.id.tv_device_info);
        viewStatus = findViewById(R.id.view_gateway_status);

        // 初始化返回按钮
        View btnBack = findViewById(R.id.btn_back_to_menu);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        refreshDeviceInfo();

        // getStatus checks the stored code against the clock again, so a code that has since
        // expired leaves the screen in its default state.
        ActivationStatus st = mgr.getStatus();
        if (st.activated) {
            activated = true;
            showStatus("✅ " + st.message, "#4CAF50");
            viewStatus.setBackgroundResource(R.drawable.circle_green);
        }

        // 全局监听：只要用户输入就立即变灯
        etCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressWatcher) return;

                // ✅ 输入即变灯：一旦界面曾经启动为“已启用”，输入一个字符就立即变灭
                if (activated) {
                    activated = false;
                    viewStatus.setBackgroundResource(R.drawable.circle_red);
                }
            }
        });

        btnVerify.setOnClickListener(v -> onVerify());
    }

    private void onVerify() {
        String code = etCode.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, "⚠️ 请输入激活码", Toast.LENGTH_SHORT).show();
            return;
        }

        // On success verify also stores the code, so getStatus finds it the next time this screen
        // opens.
        ActivationStatus st = mgr.verify(code);
        if (st.activated) {
            activated = true;
            showStatus("✅ " + st.message + "\n\n" + st.spanText, "#4CAF50");
            viewStatus.setBackgroundResource(R.drawable.circle_green);
            setResult(RESULT_OK);
            // Posting through the view delays closing by 600 ms, so the green light and message
            // are visible before the screen goes.
            etCode.postDelayed(this::finish, 600);
        } else {
            activated = false;
            showStatus("❌ " + st.message + "\n\n" + st.spanText, "#F44336");
            viewStatus.setBackgroundResource(R.drawable.circle_red);
        }
    }

    private void refreshDeviceInfo() {
        if (tvDeviceInfo == null) return;
        tvDeviceInfo.setText("设备ID: " + mgr.getDeviceId());
    }

    private void showStatus(String text, String colorHex) {
        if (tvStatus == null) return;
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(text);
        tvStatus.setTextColor(Color.parseColor(colorHex));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on resume because clearActivation discards the stored ID and the next read
        // generates a new one.
        refreshDeviceInfo();
    }
}
