/*
 * Runs a TapTap login for a requested list of scopes and exposes the outcome through polled fields
 * instead of callbacks. loginWithScopes parses the comma-joined scope string, starts the SDK login
 * and lets its callback serialize the account and access token to JSON. getLoginStatus and
 * consumeLoginResultJson let the caller read and then clear that outcome. Failures, JSON
 * serialization failures included, become {"error":{"code","message"}} objects.
 */
package com.raltarix.taptaplogin;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-slot polled login state. loginWithScopes sets "pending", a callback stores the result and
 * then sets "success", "cancel" or "fail", and consumeLoginResultJson returns the result and resets
 * to "idle".
 */
public final class TapTapLoginBridge {

    /**
     * Every callback writes this after loginResultJson, so a reader that sees a final status also
     * sees its result.
     */
    private static volatile String loginStatus = "idle";
    private static volatile String loginResultJson = "";

    private TapTapLoginBridge() {
    }

    /**
     * The fields are reset before the SDK call, so starting a new login discards any previous
     * result that has not been consumed.
     */
    public static void loginWithScopes(Activity activity, String scopesJoined) {
        loginStatus = "pending";
        loginResultJson = "";
        String[] scopes = splitScopes(scopesJoined);
        TapTapLogin.loginWithScopes(activity, scopes, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount result) {
                String status = "success";
                JSONObject json = new JSONObject();
                try {
                    // A null account yields {"account":{}} with status success.
                    json.put("account", accountToJson(result));
                } catch (JSONException e) {
                    status = "fail";
                    json = errorResult("json_error", e.getMessage());
                }
                loginResultJson = json.toString();
                loginStatus = status;
            }

            @Override
            public void onCancel() {
                loginResultJson = new JSONObject().toString();
                loginStatus = "cancel";
            }

            @Override
            public void onFail(TapTapException exception) {
                loginResultJson = errorResult("login_failed", throwableMessage(exception)).toString();
                loginStatus = "fail";
            }
        });
    }

    public static String getLoginStatus() {
        return loginStatus;
    }

    /**
     * Called while still pending, it returns "" and resets to idle, but the pending callback will
     * later write its result and status anyway.
     */
    public static String consumeLoginResultJson() {
        String result = loginResultJson;
        loginStatus = "idle";
        loginResultJson = "";
        return result == null ? "" : result;
    }

    /**
     * Splits on commas, trims each part and drops empty ones, counting first so the array is sized
     * exactly. Example: " a, ,b," gives ["a","b"], while null, blank or ",," fall back to the
     * single default scope public_profile.
     */
    private static String[] splitScopes(String scopesJoined) {
        if (scopesJoined == null || scopesJoined.trim().isEmpty()) {
            return new String[]{"public_profile"};
        }
        String[] parts = scopesJoined.split(",");
        int count = 0;
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) {
                count++;
            }
        }
        if (count == 0) {
            return new String[]{"public_profile"};
        }
        String[] scopes = new String[count];
        int index = 0;
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) {
                scopes[index++] = part.trim();
            }
        }
        return scopes;
    }

    /**
     * A null account gives {}. Otherwise null string fields become "", so every key is present.
     */
    private static JSONObject accountToJson(TapTapAccount account) throws JSONException {
        JSONObject object = new JSONObject();
        if (account == null) {
            return object;
        }
        object.put("open_id", safeString(account.getOpenId()));
        object.put("union_id", safeString(account.getUnionId()));
        object.put("name", safeString(account.getName()));
        object.put("avatar", safeString(account.getAvatar()));
        object.put("email", safeString(account.getEmail()));
        object.put("access_token", accessTokenToJson(account.getAccessToken()));
        return object;
    }

    /**
     * Emits the scopes twice, once as a JSON array and once as a single space-separated string,
     * both in the set's iteration order.
     */
    private static JSONObject accessTokenToJson(AccessToken token) throws JSONException {
        JSONObject object = new JSONObject();
        if (token == null) {
            return object;
        }
        object.put("kid", safeString(token.getKid()));
        object.put("token_type", safeString(token.getTokenType()));
        object.put("mac_key", safeString(token.getMacKey()));
        object.put("mac_algorithm", safeString(token.getMacAlgorithm()));
        JSONArray scopes = new JSONArray();
        Set<String> scopeSet = token.getScopes();
        if (scopeSet != null) {
            for (String scope : scopeSet) {
                scopes.put(safeString(scope));
            }
        }
        object.put("scopes", scopes);
        object.put("scope", joinScopes(scopeSet));
        return object;
    }

    /**
     * Example: a set holding public_profile and user_friends gives "public_profile user_friends",
     * in the set's order; null or empty gives "".
     */
    private static String joinScopes(Set<String> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String scope : scopes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(scope);
        }
        return builder.toString();
    }

    /**
     * Same error shape as the compliance bridge, {"error":{"code","message"}}, with null parts
     * turned into "".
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
     * Falls back to toString when the message is blank, and to a fixed text when there is no
     * exception.
     */
    private static String throwableMessage(Throwable throwable) {
        if (throwable == null) {
            return "Unknown TapTap login error.";
        }
        String message = throwable.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return throwable.toString();
        }
        return message;
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }
}
