// Stand-in for the TapTap SDK (sign-in service): not the real SDK, only what the bridges call.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {

    void onComplianceResult(int code, Map<String, ? extends Object> extra);
}
