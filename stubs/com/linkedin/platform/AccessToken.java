// Stand-in for the LinkedIn mobile SDK: the token a sign-in gives, with the time it expires.
package com.linkedin.platform;

public class AccessToken {
    private final String value;
    private final long expiresOn;

    public AccessToken(String value, long expiresOn) {
        this.value = value;
        this.expiresOn = expiresOn;
    }

    public String getValue() {
        return value;
    }

    public long getExpiresOn() {
        return expiresOn;
    }
}
