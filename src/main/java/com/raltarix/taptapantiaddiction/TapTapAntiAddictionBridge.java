/*
 * Wraps the TapTap SDK's compliance features for a caller that reads strings and ints instead of
 * receiving callbacks. initTapTapSdkWithCompliance builds the SDK and compliance options and
 * records a JSON outcome. registerComplianceCallback turns each compliance result into a JSON
 * string, queued for consumeNextComplianceEventJson. Each payment call owns a status/result field
 * pair that its callbacks fill and its consume method resets, while startup, exit, getAgeRange and
 * getRemainingTime pass straight through. Failure paths report JSON of the form
 * {"error":{"code","message"}}, built by errorResult, and do not throw.
 */
package com.raltarix.taptapantiaddiction;

import android.app.Activity;
import android.content.Context;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge with polled state. Each async call sets its status to "pending". A callback later
 * stores a JSON result, then sets "success", "cancel" or "fail", so a poller on another thread that
 * sees the status also sees the result. The matching consume method returns that result and resets
 * the pair to "idle" and "".
 */
public final class TapTapAntiAddictionBridge {

    /**
     * Unbounded first-in-first-out buffer of serialized compliance events, filled by the SDK
     * callback and drained by the poller without any external locking; events pile up until
     * consumed.
     */
    private static final Queue<String> complianceEvents = new ConcurrentLinkedQueue<>();

    /**
     * Outcome of the latest init call: {"success":true} or an error object, and "" until init has
     * run.
     */
    private static String lastInitResultJson = "";
    /**
     * Holds idle, pending, success, cancel or fail. Every callback writes it after the matching
     * result field, which is what lets the volatile ordering promised in the class comment hold.
     */
    private static volatile String paymentCheckStatus = "idle";
    private static volatile String paymentCheckResultJson = "";
    private static volatile String paymentSubmitStatus = "idle";
    private static volatile String paymentSubmitResultJson = "";

    /**
     * Kept so that a repeat registration can unregister the earlier listener first, leaving this
     * bridge with at most one listener on the SDK.
     */
    private static TapTapComplianceCallback complianceCallback;

    private TapTapAntiAddictionBridge() {
    }

    /**
     * Returns true only when every SDK setup call finishes without throwing. Any Throwable, errors
     * included, is caught and stored as init_failed JSON for getLastInitResultJson. A null region
     * maps to 0, because equalsIgnoreCase(null) is false.
     */
    public static boolean initTapTapSdkWithCompliance(Context context, String clientId, String clientToken, String region, int screenOrientation, boolean enableDebugLog, boolean showSwitchAccount, boolean disableIcon) {
        try {
            // "GLOBAL" and "OVERSEAS" map to region 1, anything else to region 0
            int nativeRegion = "GLOBAL".equalsIgnoreCase(region) || "OVERSEAS".equalsIgnoreCase(region)
                    ? 1
                    : 0;
            TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken, nativeRegion);
            options.setScreenOrientation(screenOrientation);
            options.setEnableLog(enableDebugLog);
            TapTapComplianceOptions compliance = new TapTapComplianceOptions(showSwitchAccount, disableIcon);
            TapTapSdk.init(context, options, compliance);
            TapTapCompliance.setShowSwitchAccount(showSwitchAccount);
            lastInitResultJson = new JSONObject().put("success", true).toString();
            return true;
        } catch (Throwable throwable) {
            lastInitResultJson = errorResult("init_failed", throwableMessage(throwable)).toString();
            return false;
        }
    }

    /**
     * The null check keeps the return non-null; before any init call the result is "".
     */
    public static String getLastInitResultJson() {
        return lastInitResultJson == null ? "" : lastInitResultJson;
    }

    /**
     * Calling it again replaces the listener instead of adding a second one, so the same event is
     * not queued twice.
     */
    public static void registerComplianceCallback() {
        if (complianceCallback != null) {
            TapTapCompliance.unregisterComplianceCallback(complianceCallback);
        }
        complianceCallback = new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ? extends Object> extra) {
                JSONObject result = new JSONObject();
                try {
                    result.put("code", code);
                    result.put("extra", mapToJson(extra));
                } catch (JSONException e) {
                    result = errorResult("event_json_error", e.getMessage());
                    try {
                        result.put("code", code);
                    } catch (JSONException ignored) {
                    }
                }
                complianceEvents.add(result.toString());
            }
        };
        TapTapCompliance.registerComplianceCallback(complianceCallback);
    }

    /**
     * Removes and returns the oldest event, or "" when the queue is empty, so an empty string
     * means nothing is waiting.
     */
    public static String consumeNextComplianceEventJson() {
        String result = complianceEvents.poll();
        return result == null ? "" : result;
    }

    public static void startup(Activity activity, String openId) {
        TapTapCompliance.startup(activity, openId);
    }

    /**
     * The old result is cleared before the SDK call so a poller never pairs a stale result with
     * the new pending status. A result that has not been consumed yet is overwritten here.
     */
    public static void checkPaymentLimit(Activity activity, int amount) {
        paymentCheckStatus = "pending";
        paymentCheckResultJson = "";
        TapTapCompliance.checkPaymentLimit(activity, amount, new TapTapCallback<CheckPaymentResult>() {
            @Override
            public void onSuccess(CheckPaymentResult result) {
                String status = "success";
                JSONObject json = new JSONObject();
                try {
                    // A null result counts as not allowed and yields {"allowed":false} with no
                    // title or description.
                    json.put("allowed", result != null && result.getStatus());
                    if (result != null) {
                        json.put("title", safeString(result.getTitle()));
                        json.put("description", safeString(result.getDescription()));
                    }
                } catch (JSONException e) {
                    // A serialization failure reports fail instead of success, so the poller reads
                    // the error object.
                    json = errorResult("payment_check_json_error", e.getMessage());
                    status = "fail";
                }
                // The result is published before the status. Swapping these would let a poller see
                // success while the result field is still "".
                paymentCheckResultJson = json.toString();
                paymentCheckStatus = status;
            }

            @Override
            public void onCancel() {
                // Cancel stores "{}" instead of "", so even a cancelled result parses as JSON.
                paymentCheckResultJson = new JSONObject().toString();
                paymentCheckStatus = "cancel";
            }

            @Override
            public void onFail(TapTapException exception) {
                paymentCheckResultJson = errorResult("payment_check_failed", throwableMessage(exception)).toString();
                paymentCheckStatus = "fail";
            }
        });
    }

    /**
     * Uses the same pending/result protocol as checkPaymentLimit, but with its own pair of fields,
     * so a check and a submit can be outstanding at the same time.
     */
    public static void submitPayment(int amount) {
        paymentSubmitStatus = "pending";
        paymentSubmitResultJson = "";
        TapTapCompliance.submitPayment(amount, new TapTapCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                String status = "success";
                JSONObject json = new JSONObject();
                try {
                    // The SDK result is turned into text with String.valueOf, so an Integer 5
                    // becomes "5"; null maps to JSON null.
                    json.put("result", result == null ? JSONObject.NULL : String.valueOf(result));
                } catch (JSONException e) {
                    json = errorResult("payment_submit_json_error", e.getMessage());
                    status = "fail";
                }
                paymentSubmitResultJson = json.toString();
                paymentSubmitStatus = status;
            }

            @Override
            public void onCancel() {
                paymentSubmitResultJson = new JSONObject().toString();
                paymentSubmitStatus = "cancel";
            }

            @Override
            public void onFail(TapTapException exception) {
                paymentSubmitResultJson = errorResult("payment_submit_failed", throwableMessage(exception)).toString();
                paymentSubmitStatus = "fail";
            }
        });
    }

    public static String getPaymentCheckStatus() {
        return paymentCheckStatus;
    }

    /**
     * Reads the result first, then resets the fields to idle and "". Called while still pending,
     * it returns "" and drops the pending marker, yet the later callback still writes its result
     * and status.
     */
    public static String consumePaymentCheckResultJson() {
        String result = paymentCheckResultJson;
        paymentCheckStatus = "idle";
        paymentCheckResultJson = "";
        return result == null ? "" : result;
    }

    public static String getPaymentSubmitStatus() {
        return paymentSubmitStatus;
    }

    /**
     * Mirrors consumePaymentCheckResultJson for the submit pair, with the same behaviour while
     * pending.
     */
    public static String consumePaymentSubmitResultJson() {
        String result = paymentSubmitResultJson;
        paymentSubmitStatus = "idle";
        paymentSubmitResultJson = "";
        return result == null ? "" : result;
    }

    public static void exit() {
        TapTapCompliance.exit();
    }

    /**
     * The SDK value is returned unchanged; its meaning is defined by TapTapCompliance.
     */
    public static int getAgeRange() {
        return TapTapCompliance.getAgeRange();
    }

    public static int getRemainingTime() {
        return TapTapCompliance.getRemainingTime();
    }

    /**
     * A null map yields {}. Keys are kept as they are, and each value is converted recursively by
     * valueToJson.
     */
    private static JSONObject mapToJson(Map<String, ? extends Object> extra) throws JSONException {
        JSONObject object = new JSONObject();
        if (extra == null) {
            return object;
        }
        for (Map.Entry<String, ? extends Object> entry : extra.entrySet()) {
            object.put(entry.getKey(), valueToJson(entry.getValue()));
        }
        return object;
    }

    /**
     * Converts nested SDK values into types org.json accepts. JSON types, strings, numbers and
     * booleans pass through; maps become objects; iterables and arrays become JSONArrays; anything
     * else falls back to its text form. Example: a List [1, null] becomes [1,null].
     */
    private static Object valueToJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            return mapToJson((Map<String, ? extends Object>) value);
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.put(valueToJson(item));
            }
            return array;
        }
        // Array.get boxes primitive elements, so int[]{2,3} goes through the same loop as Object[]
        // and becomes [2,3].
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
                array.put(valueToJson(Array.get(value, index)));
            }
            return array;
        }
        return String.valueOf(value);
    }

    /**
     * Builds {"error":{"code":...,"message":...}}, with null parts turned into "". put cannot
     * throw here, since the keys are constants and the values are strings, so the catch is never
     * taken.
     */
    private static JSONObject errorResult(String code, String message) {
        JSONObject result = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("code", safeString(code));
            error.put("message", safeString(message));
            result.put("error", error);
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Prefers the exception message. When that is null or blank it falls back to toString, and
     * when there is no throwable at all it uses a fixed text.
     */
    private static String throwableMessage(Throwable throwable) {
        if (throwable == null) {
            return "Unknown TapTap compliance error.";
        }
        String message = throwable.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return throwable.toString();
        }
        return message;
    }

    /**
     * Maps null to "" so that every JSON field is present as a string.
     */
    private static String safeString(String value) {
        return value == null ? "" : value;
    }
}
