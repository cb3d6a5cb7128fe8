// Stand-in for the TapTap SDK (sign-in service): not the real SDK. A plain dialog that asks the
// player's age range stands for real-name checking; play time and payment limits follow from
// that range. Callbacks run on the main looper.
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapCompliance {

    public static final int LOGIN_SUCCESS = 500;
    public static final int EXITED = 1000;
    public static final int INVALID_CLIENT_OR_NETWORK_ERROR = 1200;

    private static final String[] AGE_RANGE_NAMES = {"adult", "16-17", "8-15", "under 8"};
    private static final int[] AGE_RANGES = {18, 16, 8, 0};
    /** The most a single payment may be, by age range; -1 for no limit. */
    private static final int[] PAYMENT_LIMITS = {-1, 100, 50, 0};
    private static final int MINOR_SECONDS = 3600;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<TapTapComplianceCallback> callbacks = new CopyOnWriteArrayList<>();

    /** Index into AGE_RANGES of the running session, or -1 without one. */
    private static volatile int ageRangeIndex = -1;
    private static volatile long startupMillis;
    private static volatile int submittedTotal;
    private static volatile boolean showSwitchAccount;

    private TapTapCompliance() {
    }

    /**
     * The flag is only stored; this stub never offers a switch of account and never sends a
     * callback because of it. The TapTap SDK, by contrast, can let the player switch account from
     * its compliance window when this option is on.
     */
    public static void setShowSwitchAccount(boolean show) {
        showSwitchAccount = show;
    }

    public static void registerComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.add(callback);
    }

    public static void unregisterComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.remove(callback);
    }

    public static void startup(Activity activity, String openId) {
        MAIN.post(() -> {
            if (TapTapSdk.getOptions() == null || openId == null || openId.trim().isEmpty() || activity == null) {
                send(INVALID_CLIENT_OR_NETWORK_ERROR, null);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Your age")
                    .setCancelable(false)
                    .setItems(AGE_RANGE_NAMES, (dialog, which) -> {
                        ageRangeIndex = which;
                        startupMillis = SystemClock.elapsedRealtime();
                        submittedTotal = 0;
                        Map<String, Object> extra = new HashMap<>();
                        extra.put("open_id", openId);
                        extra.put("age_range", AGE_RANGES[which]);
                        send(LOGIN_SUCCESS, extra);
                    })
                    .show();
        });
    }

    public static void checkPaymentLimit(Activity activity, int amount, TapTapCallback<CheckPaymentResult> callback) {
        MAIN.post(() -> {
            int index = ageRangeIndex;
            if (index < 0 || amount <= 0) {
                callback.onFail(new TapTapException(index < 0 ? "compliance has not started" : "amount must be positive"));
                return;
            }
            int limit = PAYMENT_LIMITS[index];
            if (limit < 0 || amount <= limit) {
                callback.onSuccess(new CheckPaymentResult(true, null, null));
            } else {
                callback.onSuccess(new CheckPaymentResult(false, "Payment limit",
                        "Players aged " + AGE_RANGE_NAMES[index] + " may pay at most " + limit + " at a time."));
            }
        });
    }

    public static void submitPayment(int amount, TapTapCallback<Object> callback) {
        MAIN.post(() -> {
            if (ageRangeIndex < 0) {
                callback.onFail(new TapTapException("compliance has not started"));
                return;
            }
            submittedTotal += amount;
            callback.onSuccess(submittedTotal);
        });
    }

    public static int getAgeRange() {
        int index = ageRangeIndex;
        return index < 0 ? -1 : AGE_RANGES[index];
    }

    /**
     * Every minor range counts down one fixed allowance from the moment the age was picked, and
     * nothing is sent to the callbacks when the count reaches 0. The TapTap SDK instead takes
     * minors' play time from its server and tells its callbacks when that time runs out.
     */
    public static int getRemainingTime() {
        int index = ageRangeIndex;
        if (index <= 0) {
            return -1;
        }
        long played = (SystemClock.elapsedRealtime() - startupMillis) / 1000;
        return (int) Math.max(0, MINOR_SECONDS - played);
    }

    public static void exit() {
        ageRangeIndex = -1;
        MAIN.post(() -> send(EXITED, null));
    }

    private static void send(int code, Map<String, Object> extra) {
        for (TapTapComplianceCallback callback : callbacks) {
            callback.onComplianceResult(code, extra);
        }
    }
}
