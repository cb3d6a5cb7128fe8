// Stand-in for the TapTap SDK (sign-in service): not the real SDK, only what the bridges call.
package com.taptap.sdk.login;

import java.util.Set;

public class AccessToken {

    private final String kid;
    private final String macKey;
    private final Set<String> scopes;

    public AccessToken(String kid, String macKey, Set<String> scopes) {
        this.kid = kid;
        this.macKey = macKey;
        this.scopes = scopes;
    }

    public String getKid() {
        return kid;
    }

    public String getTokenType() {
        return "mac";
    }

    public String getMacKey() {
        return macKey;
    }

    public String getMacAlgorithm() {
        return "hmac-sha-1";
    }

    public Set<String> getScopes() {
        return scopes;
    }
}
