// Stand-in for the TapTap SDK (sign-in service): not the real SDK. A plain dialog stands for the
// TapTap sign-in page; the account's ids are derived from the client id, and each login gets a
// fresh token. Callbacks run on the main looper.
package com.taptap.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

public final class TapTapLogin {

    private TapTapLogin() {
    }

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            TapTapSdkOptions options = TapTapSdk.getOptions();
            if (options == null || activity == null) {
                callback.onFail(new TapTapException(options == null ? "TapTapSdk is not initialised" : "activity is null"));
                return;
            }
            LinkedHashSet<String> scopeSet = new LinkedHashSet<>(Arrays.asList(scopes));
            new AlertDialog.Builder(activity)
                    .setTitle("TapTap sign-in")
                    .setMessage("Allow access to: " + String.join(", ", scopeSet))
                    .setPositiveButton("Authorize", (dialog, which) -> callback.onSuccess(account(options.clientId, scopeSet)))
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                    .setOnCancelListener(dialog -> callback.onCancel())
                    .show();
        });
    }

    private static TapTapAccount account(String clientId, LinkedHashSet<String> scopes) {
        String openId = derivedId("open:" + clientId);
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", ""), scopes);
        // A given client id gives the same open id, union id and name on every login. The TapTap
        // SDK instead returns those of whichever TapTap user signs in.
        return new TapTapAccount(openId, derivedId("union:" + clientId), "Player " + openId.substring(0, 8), token);
    }

    private static String derivedId(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
