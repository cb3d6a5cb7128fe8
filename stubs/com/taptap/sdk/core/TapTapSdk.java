// Stand-in for the TapTap SDK (sign-in service): not the real SDK. It keeps the options of a
// successful init for the login and compliance stand-ins.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

public final class TapTapSdk {

    private static volatile TapTapSdkOptions options;

    private TapTapSdk() {
    }

    public static void init(Context context, TapTapSdkOptions sdkOptions, TapTapComplianceOptions complianceOptions) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (sdkOptions == null || isBlank(sdkOptions.clientId) || isBlank(sdkOptions.clientToken)) {
            throw new IllegalArgumentException("clientId and clientToken are required");
        }
        options = sdkOptions;
    }

    /** The options of the last successful init, or null before it. */
    public static TapTapSdkOptions getOptions() {
        return options;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
