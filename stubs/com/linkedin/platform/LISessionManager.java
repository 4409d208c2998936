// Stand-in for the LinkedIn mobile SDK: the shared session and the sign-in, which runs as an activity
// started for a result whose extras carry the token ("token", "expiresOn") or an "error".
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {
    private static final String SIGN_IN_ACTION = "com.linkedin.platform.SIGN_IN";
    private static final int SIGN_IN_REQUEST_CODE = 3672;
    private static LISessionManager instance;

    private final LISession session = new LISession();
    private AuthListener authListener;

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public LISession getSession() {
        return session;
    }

    public void init(AccessToken accessToken) {
        session.setAccessToken(accessToken);
    }

    public void clearSession() {
        session.setAccessToken(null);
    }

    /**
     * Starts the sign-in for the permissions of scope (extra "scope"). The last argument (offer the
     * store when the sign-in app is missing) has no effect here.
     */
    public void init(Activity activity, Scope scope, AuthListener authListener, boolean showGoToAppStoreDialog) {
        this.authListener = authListener;
        Intent intent = new Intent(SIGN_IN_ACTION);
        intent.putExtra("scope", scope.toString());
        activity.startActivityForResult(intent, SIGN_IN_REQUEST_CODE);
    }

    /**
     * Ends the pending sign-in, if any: a result with a token signs in, any other fails it.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        AuthListener listener = authListener;
        authListener = null;
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("token")) {
            init(new AccessToken(data.getStringExtra("token"), data.getLongExtra("expiresOn", 0)));
            listener.onAuthSuccess();
        } else {
            String error = data == null ? null : data.getStringExtra("error");
            listener.onAuthError(new LIAuthError(error == null ? "USER_CANCELLED" : error));
        }
    }
}
