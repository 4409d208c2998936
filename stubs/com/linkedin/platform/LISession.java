// Stand-in for the LinkedIn mobile SDK: the signed-in session, valid while it holds an unexpired token.
package com.linkedin.platform;

public class LISession {
    private AccessToken accessToken;

    void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public boolean isValid() {
        return accessToken != null && accessToken.getExpiresOn() > System.currentTimeMillis();
    }
}
