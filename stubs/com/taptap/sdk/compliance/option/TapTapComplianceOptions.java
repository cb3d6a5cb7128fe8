// Stand-in for the TapTap SDK (sign-in service): not the real SDK, only what the bridges call.
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {

    public final boolean showSwitchAccount;
    public final boolean disableIcon;

    public TapTapComplianceOptions(boolean showSwitchAccount, boolean disableIcon) {
        this.showSwitchAccount = showSwitchAccount;
        this.disableIcon = disableIcon;
    }
}
