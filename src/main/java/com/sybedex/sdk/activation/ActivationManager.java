/*
 * Checks activation codes bound to this device and keeps the result in two SharedPreferences
 * files. After hyphens and spaces are removed, a code is 24 hex characters: a 16-character MD5
 * prefix over the device ID's last five characters, followed by two 4-hex day numbers for the
 * first and last valid UTC+8 day. verify and getStatus run the same signature and window check and
 * build a readable window summary. On success they advance a stored high-water mark of wall-clock
 * time, so a clock set back after the end date cannot revive the code.
 */
package com.sybedex.sdk.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class ActivationManager {

    private static final String TAG = "ActivationManager";

    private static final String PREFS_DEVICE = "device_config";
    private static final String PREFS_GUARD = "rollback_guard";
    private static final String KEY_CODE = "activation_code";
    /**
     * Every code is signed against the tail of this value, so changing or removing it stops
     * existing codes from matching.
     */
    private static final String KEY_DEVICE_ID = "device_id_v4";
    private static final String KEY_MAX_WALL = "last_max_wall";

    private static final long TOLERANCE_MS = 5 * 60 * 1000;
    /**
     * Moves day boundaries to midnight UTC+8: day d starts at d*86400 - 28800 epoch seconds.
     */
    private static final long TZ_SEC = 8 * 3600L; // UTC+8

    private static ActivationManager sInstance;

    private final Context mContext;

    private ActivationManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Process-wide singleton built from the first caller's context; only the application context
     * is kept, so a passed-in activity is not retained.
     */
    public static synchronized ActivationManager get(Context context) {
        if (sInstance == null) sInstance = new ActivationManager(context);
        return sInstance;
    }

    public String getDeviceId() {
        return ensureDeviceId();
    }

    /**
     * Empty input fails before the guard is read. The summary is built from the stored high-water
     * mark before anything changes, and the code is saved only after it passes.
     */
    public ActivationStatus verify(String code) {
        String deviceId = ensureDeviceId();
        if (TextUtils.isEmpty(code))
            return ActivationStatus.fail(deviceId, "请输入激活码", null);

        SharedPreferences guard = guardPrefs();
        long lastMaxWall = guard.getLong(KEY_MAX_WALL, 0L);
        String spanText = decodeActivationSpan(code, lastMaxWall);

        StringBuilder msg = new StringBuilder();
        boolean ok = verifyActivationCode(code, deviceId, msg, lastMaxWall);

        if (ok) {
            // This runs before the new code is saved, so the check uses whichever code was saved
            // earlier; on a first activation nothing is saved and the mark stays unchanged.
            updateMaxTimeIfSafe();
            devicePrefs().edit().putString(KEY_CODE, code).apply();
            return buildOkStatus(deviceId, code, msg.toString(), spanText);
        } else {
            return ActivationStatus.fail(deviceId, msg.toString(), spanText);
        }
    }

    /**
     * Checks the stored code again on every call instead of caching a flag, and advances the
     * high-water mark when it passes, so isActivated and the screen's startup check do that too.
     */
    public ActivationStatus getStatus() {
        String deviceId = ensureDeviceId();
        SharedPreferences device = devicePrefs();
        String code = device.getString(KEY_CODE, "");
        if (TextUtils.isEmpty(code))
            return ActivationStatus.fail(deviceId, "未输入激活码", null);

        SharedPreferences guard = guardPrefs();
        long lastMaxWall = guard.getLong(KEY_MAX_WALL, 0L);
        StringBuilder msg = new StringBuilder();
        boolean ok = verifyActivationCode(code, deviceId, msg, lastMaxWall);
        String spanText = decodeActivationSpan(code, lastMaxWall);

        if (ok) {
            updateMaxTimeIfSafe();
            return buildOkStatus(deviceId, code, msg.toString(), spanText);
        } else {
            return ActivationStatus.fail(deviceId, msg.toString(), spanText);
        }
    }

    public boolean isActivated() {
        return getStatus().activated;
    }

    public String decodeSpan(String code) {
        SharedPreferences guard = guardPrefs();
        long lastMaxWall = guard.getLong(KEY_MAX_WALL, 0L);
        return decodeActivationSpan(code, lastMaxWall);
    }

    /**
     * Dropping the device ID makes the next ensureDeviceId call build a new one with fresh random
     * characters, so codes issued for the old ID will generally stop matching.
     */
    public void clearActivation() {
        devicePrefs().edit().remove(KEY_CODE).remove(KEY_DEVICE_ID).apply();
        guardPrefs().edit().remove(KEY_MAX_WALL).apply();
        Log.d(TAG, "激活缓存已清除，设备编号将重新生成");
    }

    private SharedPreferences devicePrefs() {
        return mContext.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
    }

    private SharedPreferences guardPrefs() {
        return mContext.getSharedPreferences(PREFS_GUARD, Context.MODE_PRIVATE);
    }

    /**
     * validDays counts whole days in the window. leftDays rounds up, so 90000 seconds remaining
     * gives (90000 + 86399) / 86400 = 2.
     */
    private ActivationStatus buildOkStatus(String deviceId, String code, String message, String spanText) {
        long[] win = parseWindow(code);
        long startSec = win[0], endSec = win[1];
        long validDays = 0, leftDays = 0;
        if (endSec >= startSec) {
            validDays = (endSec - startSec + 1) / 86400L;
            long nowSec = System.currentTimeMillis() / 1000L;
            leftDays = (endSec - nowSec + 86399L) / 86400L;
        }
        return ActivationStatus.ok(
                deviceId, startSec, endSec, validDays, leftDays, message, spanText
        );
    }

    /**
     * The checks run in order: length, device tail, signature, window start, window end, then the
     * high-water mark, and the first failure appends its reason to errMsg. Example: day 20000 (hex
     * 4e20) as both start and end gives wsSec = 1728000000 - 28800 = 1727971200 and weSec =
     * 1727971200 + 86399, one full UTC+8 day.
     */
    private static boolean verifyActivationCode(String input, String deviceId, StringBuilder errMsg, long lastMaxWall) {
        String raw = normalize(input);
        if (raw.length() != 24) {
            errMsg.append("激活码长度错误");
            return false;
        }
        String codeMd5 = raw.substring(0, 16);
        String wsHex = raw.substring(16, 20);
        String weHex = raw.substring(20, 24);

        // The last five characters always include the three random characters that ensureDeviceId
        // appends.
        String key5 = deviceId.replace("android_", "");
        if (key5.length() < 5) {
            errMsg.append("设备编号异常");
            return false;
        }
        key5 = key5.substring(key5.length() - 5);

        // Hashes the day fields after lowercasing, so a code matches only if its signature was
        // computed over the lowercase form.
        String expectMd5 = md5Hex(key5 + wsHex + weHex).substring(0, 16);
        if (!expectMd5.equalsIgnoreCase(codeMd5)) {
            errMsg.append("激活码无效（设备不匹配或被篡改）");
            return false;
        }

        long wsSec, weSec;
        try {
            long wsDay = Long.parseLong(wsHex, 16);
            long weDay = Long.parseLong(weHex, 16);
            wsSec = wsDay * 86400L - TZ_SEC;
            weSec = weDay * 86400L + (86399L - TZ_SEC);
        } catch (NumberFormatException e) {
            errMsg.append("激活码格式错误");
            return false;
        }

        long nowSec = System.currentTimeMillis() / 1000L;
        long lastMaxSec = lastMaxWall / 1000L;

        if (nowSec < wsSec) {
            errMsg.append("激活窗口未开始（").append(fmtDate(wsSec)).append(" 起可用）");
            return false;
        }
        if (nowSec > weSec) {
            errMsg.append("当前时间已超过激活截止日期（").append(fmtDate(weSec)).append("）");
            return false;
        }
        // Rejects the code when an earlier recorded time already lies past its end, even if the
        // clock now reads earlier; a mark of 0 skips this check.
        if (lastMaxWall > 0 && lastMaxSec > weSec) {
            errMsg.append("激活码已作废（历史时间 ").append(fmtDate(lastMaxSec)).append(" 已越界）");
            return false;
        }

        long leftDays = (weSec - nowSec + 86399) / 86400;
        errMsg.append("激活成功，剩 ").append(leftDays).append(" 天");
        return true;
    }

    /**
     * Does not check the signature, only that normalized input is 24 lowercase hex characters, and
     * returns null otherwise.
     */
    private String decodeActivationSpan(String input, long lastMaxWall) {
        if (input == null) return null;
        String raw = normalize(input);
        if (raw.length() != 24 || !raw.matches("[0-9a-f]{24}")) return null;

        long wsSec, weSec;
        try {
            long wsDay = Long.parseLong(raw.substring(16, 20), 16);
            long weDay = Long.parseLong(raw.substring(20, 24), 16);
            wsSec = wsDay * 86400L - TZ_SEC;
            weSec = weDay * 86400L + (86399L - TZ_SEC);
        } catch (NumberFormatException e) {
            return null;
        }

        long nowSec = System.currentTimeMillis() / 1000L;
        long lastMaxSec = lastMaxWall / 1000L;
        // Expiry and remaining days use the later of the clock and the high-water mark, so winding
        // the clock back does not lengthen the reported time; the not-yet-started test uses the
        // real clock.
        long effectiveNowSec = Math.max(nowSec, lastMaxSec);
        // The count is inclusive: equal start and end days give (86399 + 1) / 86400 = 1.
        long spanDays = (weSec - wsSec + 1) / 86400L;
        String state;
        if (nowSec < wsSec) {
            state = "⏳ 未到激活时间，请于 " + fmtDate(wsSec) + " 起激活";
        } else if (lastMaxWall > 0 && lastMaxSec > weSec) {
            state = "❌ 历史记录越界，已作废";
        } else if (effectiveNowSec > weSec) {
            state = "❌ 已过期（窗口已结束）";
        } else {
            long leftDays = (weSec - effectiveNowSec + 86399) / 86400;
            state = "✅ 可激活，剩余 " + leftDays + " 天";
        }

        return "激活开始：" + fmtDateTime(wsSec) + "\n"
                + "激活结束：" + fmtDateTime(weSec) + "\n"
                + "有效天数：" + spanDays + " 天\n"
                + "当前状态：" + state;
    }

    private static long[] parseWindow(String code) {
        String raw = normalize(code);
        if (raw.length() != 24) return new long[]{0, 0};
        try {
            long wsDay = Long.parseLong(raw.substring(16, 20), 16);
            long weDay = Long.parseLong(raw.substring(20, 24), 16);
            long wsSec = wsDay * 86400L - TZ_SEC;
            long weSec = weDay * 86400L + (86399L - TZ_SEC);
            return new long[]{wsSec, weSec};
        } catch (NumberFormatException e) {
            return new long[]{0, 0};
        }
    }

    private boolean checkTimeRollback() {
        SharedPreferences guard = guardPrefs();
        long lastMaxWall = guard.getLong(KEY_MAX_WALL, 0L);
        long nowWall = System.currentTimeMillis();
        if (lastMaxWall == 0) return true;
        if (nowWall < lastMaxWall - TOLERANCE_MS) {
            String savedCode = devicePrefs().getString(KEY_CODE, "");
            if (!savedCode.isEmpty()) {
                long codeExpireSec = extractCodeExpireTime(savedCode);
                long lastMaxSec = lastMaxWall / 1000L;
                if (codeExpireSec > 0 && lastMaxSec > codeExpireSec) return false;
            }
        }
        return true;
    }

    /**
     * Moves the mark only forward, only when a code is stored, and not once the clock has passed
     * that code's end.
     */
    private void updateMaxTimeIfSafe() {
        SharedPreferences guard = guardPrefs();
        long lastMaxWall = guard.getLong(KEY_MAX_WALL, 0L);
        long nowWall = System.currentTimeMillis();
        if (nowWall <= lastMaxWall) return;
        String savedCode = devicePrefs().getString(KEY_CODE, "");
        if (savedCode.isEmpty()) return;
        long codeExpireSec = extractCodeExpireTime(savedCode);
        if (codeExpireSec > 0 && (nowWall / 1000L) > codeExpireSec) {
            return;
        }
        guard.edit().putLong(KEY_MAX_WALL, nowWall).apply();
    }

    /**
     * Uses the same end-of-day formula as verifyActivationCode; it returns 0 for a code it cannot
     * parse, and callers then skip the expiry comparison.
     */
    private static long extractCodeExpireTime(String code) {
        try {
            String raw = normalize(code);
            if (raw.length() != 24) return 0;
            long weDay = Long.parseLong(raw.substring(20, 24), 16);
            return weDay * 86400L + (86399L - TZ_SEC);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The ID is generated once and persisted. It is android_, then ANDROID_ID (or a random UUID
     * when that is null or equals one fixed value), then three random characters from 0-9A-Z.
     */
    private String ensureDeviceId() {
        SharedPreferences prefs = devicePrefs();
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (!TextUtils.isEmpty(id)) return id;
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.equals("9774d56d682e549c")) {
            androidId = UUID.randomUUID().toString();
        }
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
        id = "android_" + androidId + sb;
        prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        Log.d(TAG, "生成新的设备编号: " + id);
        return id;
    }

    /**
     * Accepts grouped or upper-case codes; null becomes the empty string, which then fails every
     * 24-character check.
     */
    private static String normalize(String input) {
        return input == null ? "" : input.replaceAll("[\\-\\s]", "").toLowerCase(Locale.ROOT);
    }

    private static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Creates a new formatter on each call because SimpleDateFormat holds mutable state; GMT+8
     * matches TZ_SEC, so printed dates agree with the day numbers.
     */
    private static String fmtDate(long sec) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(new Date(sec * 1000L));
    }

    private static String fmtDateTime(long sec) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(new Date(sec * 1000L));
    }
}
