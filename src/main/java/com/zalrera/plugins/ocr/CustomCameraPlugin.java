/*
 * Launches a custom camera activity that captures a card image and hands text back to JavaScript,
 * after preparing the locale and OCR language data it needs. execute stores the arguments and
 * callback, applies the requested language, creates the app's external BizGrapp folder and copies
 * the matching traineddata file from assets when absent, then for takePicture builds the camera
 * intent, asking for camera permission first on API 23 and up. onRequestPermissionResult launches
 * that stored intent once granted. onActivityResult turns the activity's result code into a
 * success JSON, an error, a cancel marker, or a relaunch from the saved arguments.
 */
package com.zalrera.plugins.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomCameraPlugin extends CordovaPlugin {

    private static final int CAMERA_ACTIVITY_INTENT_REQUEST = 113;
    /**
     * Request code passed to requestPermission and matched in onRequestPermissionResult; the
     * camera activity itself is started with request code 0.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 112;
    private CallbackContext callbackContext;

    /**
     * appLanguage and isDebugMode are static and overwritten on every execute call, so the last
     * call decides the locale and which result text onActivityResult returns.
     */
    public static String appLanguage = "";
    public static boolean isDebugMode;
    public static String actionTakePicture = "takePicture";
    public static String actionOnlyRecognize = "onlyRecognizeImage";
    public static String actionRecognize = "recognizeImage";
    private JSONObject pluginResult;
    /**
     * Kept so a RESULT_AGAIN_CAPTURE can rebuild the same intent from the original positional
     * arguments.
     */
    private CordovaArgs reCaptureArgs;
    /**
     * Held between execute and onRequestPermissionResult, which launches it once the camera
     * permission is granted.
     */
    private Intent cameraIntent;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        // Arguments 1 and 4 are read for every action, so a call missing them throws JSONException
        // before the action name is even checked.
        reCaptureArgs   = args;
        appLanguage     = args.getString(1);
        isDebugMode     = args.getBoolean(4);
        String tessLang = RegexStrings.ChooseLangugae.getLanguage(appLanguage);
        setLanguagePluginActivity();
        checkFolderPath();
        // The locale is applied, the storage folder created and the language file copied before
        // the camera check, for any action.
        checkTessLanguageFile(tessLang);

        Context context = cordova.getActivity().getApplicationContext();
        if (!hasRearFacingCamera()) {
            callbackContext.error("No rear camera detected");
        } else {
            // Other action names only run the setup above and return true.
            if (action.equals(actionTakePicture)) {
                setLanguagePluginActivity();
                this.callbackContext = callbackContext;
                // Positional arguments: 0 file name, 1 language, 2 server URI, 3 card type, 5
                // quality, 6 target width, 7 target height; argument 4 is the debug flag read
                // earlier.
                cameraIntent = new Intent(context, CustomCameraActivity.class);
                cameraIntent.putExtra(CustomCameraActivity.FILENAME, args.getString(0));
                cameraIntent.putExtra("LANG", args.getString(1));
                cameraIntent.putExtra("WOORD_POOL_SERVER_URI", args.getString(2));
                cameraIntent.putExtra("CARD_TYPE", args.getString(3));
                cameraIntent.putExtra(CustomCameraActivity.QUALITY, args.getInt(5));
                cameraIntent.putExtra(CustomCameraActivity.TARGET_WIDTH, args.getInt(6));
                cameraIntent.putExtra(CustomCameraActivity.TARGET_HEIGHT, args.getInt(7));
                // Runtime camera permission exists from API 23; below that the manifest grant
                // suffices and the activity starts at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    // marshmellow runtime permission control
                    if (cordova.getActivity().getApplicationContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        cordova.requestPermission(this, CAMERA_PERMISSION_REQUEST, Manifest.permission.CAMERA);
                    } else {
                        cordova.startActivityForResult(this, cameraIntent, 0);
                    }
                } else {
                    cordova.startActivityForResult(this, cameraIntent, 0);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Only the camera request is handled: on grant the intent stored by execute is launched,
        // otherwise the stored callback gets an error.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cordova.startActivityForResult(this, cameraIntent, 0);
            }
            else {
                callbackContext.error("Lokasyon izinleri mevcut değil.");
            }
        }
    }

    private boolean hasRearFacingCamera() {
        Context context = cordova.getActivity().getApplicationContext();
        // FEATURE_CAMERA reports a rear-facing camera, so a device with only a front camera is
        // refused.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every branch answers the callback stored by execute except recapture, which relaunches
        // the camera and leaves the callback pending for that activity's next result.
        if (resultCode == Activity.RESULT_OK) {
            try {
                pluginResult    = new JSONObject();
                // The text comes from ConfirmResult normally and from RecognizedText in debug
                // mode, always under the key result.
                if (!isDebugMode)
                {
                    pluginResult.put("result",  intent.getStringExtra("ConfirmResult"));
                }
                else
                {
                    // always for DEBUG
                    pluginResult.put("result",  intent.getStringExtra("RecognizedText"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.callbackContext.success(pluginResult);
        } else if (resultCode == CustomCameraActivity.RESULT_ERROR) {
            String message = intent.getExtras().getString(CustomCameraActivity.ERROR_MESSAGE);
            if (message != null) {
                this.callbackContext.error(message);
            } else {
                this.callbackContext.error("Failed to take picture");
            }

        } else if(resultCode == CustomCameraActivity.RESULT_CANCEL) {
            // A fixed marker string lets the caller tell a user cancel apart from a real failure.
            this.callbackContext.error("__cancel");
        } else if(resultCode == CustomCameraActivity.RESULT_AGAIN_CAPTURE) {
            // The retake intent repeats the extras built in execute, read from the saved arguments
            // at the same positions.
            Context context     = cordova.getActivity().getApplicationContext();
            Intent retakeIntent = new Intent(context, CustomCameraActivity.class);

            try {
                retakeIntent.putExtra(CustomCameraActivity.FILENAME, reCaptureArgs.getString(0));
                retakeIntent.putExtra("LANG", reCaptureArgs.getString(1));
                retakeIntent.putExtra("WOORD_POOL_SERVER_URI", reCaptureArgs.getString(2));
                retakeIntent.putExtra("CARD_TYPE", reCaptureArgs.getString(3));
                retakeIntent.putExtra(CustomCameraActivity.QUALITY, reCaptureArgs.getInt(5));
                retakeIntent.putExtra(CustomCameraActivity.TARGET_WIDTH, reCaptureArgs.getInt(6));
                retakeIntent.putExtra(CustomCameraActivity.TARGET_HEIGHT, reCaptureArgs.getInt(7));

                cordova.startActivityForResult(this, retakeIntent, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A garbage collection request is scheduled five seconds after every result, whatever the
        // result code.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Runtime.getRuntime().gc();
            }
        }, 5000);


    }

    /**
     * Ensures the base folder and its tessdata subfolder exist, then copies the language file from
     * the assets tessdata folder only when absent; for tessLang eng the asset
     * tessdata/eng.traineddata becomes base/tessdata/eng.traineddata. If a folder cannot be
     * created the method returns without copying.
     */
    private void checkTessLanguageFile(String tessLang) {
        Context context = cordova.getActivity().getApplicationContext();
        File folder = context.getExternalFilesDir("BizGrapp");
        String DATA_PATH_US = folder.getPath() + "/";
        String[] paths = new String[] { DATA_PATH_US, DATA_PATH_US + "tessdata/" };

        for (String path : paths) {
            File dir = new File(path);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return;
                }
            }
        }

        // lang.traineddata file ships with the app (in assets folder)
        File file = new File(DATA_PATH_US + "tessdata/" + tessLang + ".traineddata");

        if (!file.exists()) {
            try{
                AssetManager assetManager = context.getAssets();
                // Both streams are closed on every path.
                try (InputStream in = assetManager.open("tessdata/" + tessLang + ".traineddata");
                     OutputStream out = new FileOutputStream(DATA_PATH_US + "tessdata/" + tessLang + ".traineddata")) {

                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 1024 bytes is written as soon as it is read.
                    while((len=in.read(buf))>0){
                        out.write(buf,0,len);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy would pass the exists check above on every later call.
                file.delete();
            }
        }
    }


    /**
     * Creates only the base folder with mkdir and ignores its result; checkTessLanguageFile later
     * creates it with mkdirs if it is still absent.
     */
    private void checkFolderPath() {
        Context context = cordova.getActivity().getApplicationContext();
        File folder = context.getExternalFilesDir("BizGrapp");
        String DATA_PATH_US = folder.getPath();
        File dir = new File(DATA_PATH_US);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * Sets both the JVM default locale and the application resources configuration to appLanguage,
     * so resources resolved afterwards use that language.
     */
    private void setLanguagePluginActivity() {
        //set the selected language
        String languageToLoad  = appLanguage;
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        cordova.getActivity().getApplicationContext().getResources().updateConfiguration(config, cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics());
    }
}
