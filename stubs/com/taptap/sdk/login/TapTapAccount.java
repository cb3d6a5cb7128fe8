// Stand-in for the TapTap SDK (sign-in service): not the real SDK, only what the bridges call.
package com.taptap.sdk.login;

public class TapTapAccount {

    private final String openId;
    private final String unionId;
    private final String name;
    private final AccessToken accessToken;

    public TapTapAccount(String openId, String unionId, String name, AccessToken accessToken) {
        this.openId = openId;
        this.unionId = unionId;
        this.name = name;
        this.accessToken = accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getName() {
        return name;
    }

    /** The stand-in has no avatar for its players. */
    public String getAvatar() {
        return null;
    }

    /** The stand-in has no e-mail address for its players. */
    public String getEmail() {
        return null;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
