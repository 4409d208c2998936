/*
 * Declares one message-taking callback and a constant debug flag set to false.
 */
package com.zalrera.plugins.LocationListener;

public interface LocationListenerLogger {
    public static final boolean isDebug = false;
    void toastIfDebug(String msg);
}
