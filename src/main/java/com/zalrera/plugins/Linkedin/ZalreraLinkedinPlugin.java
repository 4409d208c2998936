/*
 * Bridges JavaScript calls to the LinkedIn mobile SDK: logging in with requested permissions,
 * sending GET requests to the LinkedIn REST API, reporting whether the current session is valid,
 * and checking whether the LinkedIn app is installed. The two asynchronous actions first register
 * the plugin for activity results and send a kept-open NO_RESULT, so the callback stays usable
 * until a listener answers it. Session state lives in the SDK's shared session manager, which each
 * helper fetches anew from the application context.
 */
package com.zalrera.plugins.Linkedin;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.linkedin.platform.APIHelper;
import com.linkedin.platform.AccessToken;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ZalreraLinkedinPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean isSuccess = true;

        if (action.equals("login")) {
            if (!sessionIsValid()) {
                // Scopes arrive as one string in the first argument and are matched by substring
                // in buildScope.
                String scopes = args.getString(0);
                // Routes the auth activity's result to onActivityResult below, where the session
                // manager can finish the login and call the listener.
                cordova.setActivityResultCallback(this);
                PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
                pr.setKeepCallback(true);
                callbackContext.sendPluginResult(pr);

                LISessionManager.getInstance(cordova.getActivity().getApplicationContext()).init(cordova.getActivity(), buildScope(scopes), new AuthListener() {

                    @Override public void onAuthSuccess() {
                        callbackContext.success();
                    }

                    @Override public void onAuthError(LIAuthError error) {
                        callbackContext.error(error.toString());
                    }
                }, false);
            } else {
                // A still-valid stored session is re-initialized from its own access token and
                // reported as success with no login screen.
                LISessionManager.getInstance(cordova.getActivity().getApplicationContext()).init(getAccessToken());
                callbackContext.success();
            }
        } else if (action.equals("api")) {
            // The argument is appended directly to the fixed API base, so it needs its own leading
            // slash.
            String url = args.getString(0);

            cordova.setActivityResultCallback(this);
            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);

            APIHelper apiHelper = APIHelper.getInstance(cordova.getActivity().getApplicationContext());
            apiHelper.getRequest(cordova.getActivity(), "https://api.linkedin.com/v1" + url, new ApiListener() {
                @Override public void onApiSuccess(ApiResponse apiResponse) {
                    callbackContext.success(apiResponse.getResponseDataAsJson());
                }

                @Override public void onApiError(LIApiError liApiError) {
                    // A 401 clears the stored session so the next login runs the full auth flow
                    // instead of reusing the rejected token, and the fixed error text lets the
                    // caller recognize this case.
                    if (liApiError.getHttpStatusCode() == 401) {
                        LISessionManager.getInstance(cordova.getActivity().getApplicationContext()).clearSession();
                        callbackContext.error("401_TRY_AGAIN");
                    }
                    else {
                        callbackContext.error(liApiError.toString());
                    }
                }

            });
        } else if(action.equals("tokenIsValid")) {
            // Validity is reported as 1 or 0 in a success result, never as an error.
            if (sessionIsValid()) {
                callbackContext.success(1);
            } else {
                callbackContext.success(0);
            }
        } else if (action.equals("appInstalled")) {
            if(appInstalledOrNot("com.linkedin.android")) {
                callbackContext.success(1);
            } else {
                callbackContext.success(0);
            }

        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
     * assignment after it means the app is installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = this.cordova.getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwards each activity result to the session manager so the login started in execute can
        // complete and reach its listener.
        LISessionManager.getInstance(cordova.getActivity().getApplicationContext())
                .onActivityResult(cordova.getActivity(),
                        requestCode, resultCode, intent);
    }

    private boolean sessionIsValid() {
        LISessionManager sessionManager = LISessionManager.getInstance(cordova.getActivity().getApplicationContext());
        LISession session = sessionManager.getSession();
        return session.isValid();
    }

    private AccessToken getAccessToken() {
        LISessionManager sessionManager = LISessionManager.getInstance(cordova.getActivity().getApplicationContext());
        LISession session = sessionManager.getSession();
        return session.getAccessToken();
    }

    /**
     * Maps the scope string to SDK permissions by substring test in a fixed order, so separators
     * do not matter and repeats add nothing; for example "w_share r_basicprofile" yields
     * R_BASICPROFILE then W_SHARE, and a string naming none of them yields an empty scope.
     */
    private Scope buildScope(String scopes) {
        List<Scope.LIPermission> perms = new ArrayList<Scope.LIPermission>();
        if (scopes.contains("r_basicprofile")) perms.add(Scope.R_BASICPROFILE);
        if (scopes.contains("r_fullprofile")) perms.add(Scope.R_FULLPROFILE);
        if (scopes.contains("r_emailaddress")) perms.add(Scope.R_EMAILADDRESS);
        if (scopes.contains("r_contactinfo")) perms.add(Scope.R_CONTACTINFO);
        if (scopes.contains("rw_company_admin")) perms.add(Scope.RW_COMPANY_ADMIN);
        if (scopes.contains("w_share")) perms.add(Scope.W_SHARE);

        Scope.LIPermission[] array = new Scope.LIPermission[perms.size()];
        array = perms.toArray(array);

        return Scope.build(array);
    }
}
