/*
 * Runs the card-capture flow under Robolectric: the takePicture call from the page, the permission
 * request, the camera screen with its card guide, flash and focus, the crop of the captured
 * picture, the OCR screen, and the result returned to the page's callback. PictureCamera replaces
 * the camera's opening and picture-taking, driven by static flags that setUp resets. Results are
 * passed from screen to screen by hand with receiveResult. The cropped image is checked against
 * the on-screen card guide, minus the part the corner art covers.
 */
package com.zalrera.plugins.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrera.BizGrapp.MainActivity;
import com.zalrera.BizGrapp.MainActivityTest;

import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The class-level Config installs PictureCamera for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomCameraPluginTest.PictureCamera.class)
public class CustomCameraPluginTest {

    /** Robolectric's camera, handing over the picture a real camera would take. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * jpeg is what the next picture returns. none makes open() return null, and busy makes it
         * throw. setUp resets none and busy; each test sets jpeg itself before it captures.
         */
        static byte[] jpeg;
        static boolean none, busy;
        @RealObject Camera real;

        @Implementation
        protected static Camera open() {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            // Camera.open(0) is the other overload, which this shadow leaves to ShadowCamera.
            return none ? null : Camera.open(0);
        }

        /** As on a device, a released camera refuses further calls. */
        @Implementation
        protected void stopPreview() {
            if (isReleased()) throw new RuntimeException("Method called after release()");
            super.stopPreview();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // The JPEG callback runs at once with the prepared bytes. The shutter and raw
            // callbacks are never called.
            jpegCallback.onPictureTaken(jpeg, real);
        }
    }

    private MainActivity main;
    private NativeToJsMessageQueue queue;

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        queue = MainActivityTest.messageQueue(main);
        PictureCamera.none = false;
        PictureCamera.busy = false;
        // The camera feature is reported as present so the plug-in accepts the device. One test
        // turns it off.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void takePictureRunsFromThePageThroughCameraAndOcrScreenToItsCallback() throws Exception {
        Point screen = new Point();
        main.getWindowManager().getDefaultDisplay().getSize(screen);
        // The long screen side is passed as width and the short side as height.
        exec("cb1", false, screen.y, screen.x);
        answerPermission(true);
        Intent camIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        File eng = new File(main.getExternalFilesDir("BizGrapp"), "tessdata/eng.traineddata");
        // The English training data is copied from the assets into the app's external
        // BizGrapp/tessdata directory, with the same size.
        assertEquals(main.getAssets().open("tessdata/eng.traineddata").readAllBytes().length, eng.length());

        CustomCameraActivity cam = Robolectric.buildActivity(CustomCameraActivity.class, camIntent).setup().get();
        Camera camera = field(cam, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        CustomCameraPreview preview = (CustomCameraPreview) ((FrameLayout) field(cam, "cameraPreviewView")).getChildAt(0);
        // surfaceCreated is called directly so the preview hands its holder to the camera, as the
        // next line checks.
        preview.surfaceCreated(preview.getHolder());
        assertEquals(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertArt(field(cam, "borderTopLeft"), "border_top_left.png", 0);
        assertArt(field(cam, "cardArea"), "cardENPortrait.png", 0);
        // The portrait guide is shown until the sensor reports 270, and then the landscape card
        // guide is shown.
        turn(cam, 270);
        assertArt(field(cam, "cardArea"), "cardEN.png", 0);

        // At scale 2 the 720x1280 px scene is turned to 1280x720 and doubled to 2560x1440, so the
        // crop must scale down to screen units.
        PictureCamera.jpeg = cardPicture(cam, 2);
        capture(cam);
        ShadowActivity.IntentForResult ocr = shadowOf(cam).getNextStartedActivityForResult();
        assertEquals(ImageProcessingActivity.class.getName(), ocr.intent.getComponent().getClassName());
        // The four page arguments pass unchanged into the OCR screen's extras. The odd extra names
        // are used as they stand.
        for (String[] extra : new String[][]{{"IMAGE_NAME", "card.jpg"}, {"LANG", "en"}, {"CARD_TYPE", "business"},
                {"WOORD_POOL_SERVER_URI", "http://127.0.0.1:9/pool"}}) {
            assertEquals(extra[1], ocr.intent.getStringExtra(extra[0]));
        }
        assertCroppedToCard(cam, true);

        ActivityController<ImageProcessingActivity> reader = Robolectric.buildActivity(ImageProcessingActivity.class, ocr.intent).setup();
        // The OCR screen's background task must finish before it starts the confirm form.
        ImageProcessingActivityTest.awaitTask(reader.get());
        Intent confirm = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        // The fourth line of the English test card is expected to be read as the email.
        assertEquals("John Smith " + TestCards.lines("en")[3], confirm.getStringExtra("Name") + " "
                + confirm.getStringExtra("Surname") + " " + confirm.getStringExtra("Email"));
        String form = "{\"firstname\":\"John\",\"lastname\":\"Smith\"}";
        shadowOf(reader.get()).receiveResult(confirm, Activity.RESULT_OK, new Intent().putExtra("ConfirmResult", form));
        // The OCR screen's outcome is passed to the camera screen, which must then finish. Its own
        // result then goes to MainActivity.
        shadowOf(cam).receiveResult(ocr.intent, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
        reader.destroy();
        assertTrue(cam.isFinishing());
        shadowOf(main).receiveResult(camIntent, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        String message = queue.popAndEncode(false);
        assertTrue(message, message.contains("S01 cb1 {"));
        // The page gets the form JSON as the "result" string of the callback object.
        assertEquals(form, new JSONObject(message.substring(message.indexOf('{'))).getString("result"));
    }

    @Test
    public void captureCropsToTheCornersAndTurnsTheCardGuideInEveryOrientation() throws Exception {
        // sensor reading, landscape, card guide, its turn
        Object[][] turns = {{350, false, "cardENPortrait.png", 0}, {15, false, "cardENPortrait.png", 0}, {270, true, "cardTR.png", 0},
                {90, true, "cardEN.png", 180}, {180, false, null, 0}};
        for (Object[] turn : turns) {
            // The language comes from the guide's file name, for example "cardTR.png" gives "tr".
            // The row with no guide uses "en" and skips the art check.
            CustomCameraPlugin.appLanguage = turn[2] == null ? "en" : ((String) turn[2]).substring(4, 6).toLowerCase();
            CustomCameraActivity cam = newCamera();
            turn(cam, (Integer) turn[0]);
            if (turn[2] != null) assertArt(field(cam, "cardArea"), (String) turn[2], (Integer) turn[3]);
            // Scale 1 makes the picture the same size as the screen.
            PictureCamera.jpeg = cardPicture(cam, 1);
            capture(cam);
            assertCroppedToCard(cam, (Boolean) turn[1]);
        }
    }

    @Test
    public void flashButtonCyclesOffAutoOnAndTapFocusShowsTheSquare() throws Exception {
        CustomCameraActivity cam = newCamera();
        Camera camera = field(cam, "camera");
        View flash = field(cam, "flashButton");
        // Each click moves the flash mode one step, from off to auto to on and back to off. The
        // button art follows the mode.
        for (String mode : new String[]{"off", "auto", "on", "off"}) {
            assertEquals(mode, camera.getParameters().getFlashMode());
            assertArt(flash, "camera_flash_" + mode + ".png", 0);
            flash.performClick();
        }
        // A touch at (100,150) starts a focus there. A successful focus puts the mode back to
        // continuous-picture and shows the square.
        cam.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 150, 0));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
        ImageView square = field(cam, "focusSquare");
        assertEquals(field(cam, "cameraLayout"), square.getParent());
        assertArt(square, "camera_focus.png", 0);
        // After three seconds the square has been removed from the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(square.getParent());
    }

    @Test
    public void cameraScreenHandsOnTheOcrOutcomeAndReportsBackOrNoCamera() throws Exception {
        CustomCameraActivity cam = newCamera();
        // An error that has a message is passed on with that message.
        cam.onActivityResult(1, ImageProcessingActivity.RESULT_ERROR, new Intent().putExtra(CustomCameraActivity.ERROR_MESSAGE, "Too little text"));
        assertEquals("2 Too little text", outcome(cam, CustomCameraActivity.ERROR_MESSAGE));
        // An error without a message reports "Failed to save form".
        cam.onActivityResult(1, ImageProcessingActivity.RESULT_ERROR, new Intent().putExtra("IMAGE_NAME", "card.jpg"));
        assertEquals("2 Failed to save form", outcome(cam, CustomCameraActivity.ERROR_MESSAGE));
        // Cancel and retake codes are passed up unchanged.
        for (int code : new int[]{ImageProcessingActivity.RESULT_CANCEL, ImageProcessingActivity.RESULT_AGAIN_CAPTURE}) {
            cam.onActivityResult(1, code, null);
            assertEquals(code, shadowOf(cam).getResultCode());
        }
        cam = newCamera();
        cam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(cam.isFinishing());
        assertEquals(CustomCameraActivity.RESULT_CANCEL, shadowOf(cam).getResultCode());
        PictureCamera.none = true;
        cam = newCamera();
        // When open() gives no camera, the screen ends with "The camera is not accessible".
        assertEquals("2 The camera is not accessible", outcome(cam, CustomCameraActivity.ERROR_MESSAGE));
        // A picture that cannot be read ends the screen with an error and opens no OCR screen.
        PictureCamera.none = false;
        cam = newCamera();
        PictureCamera.jpeg = "no picture".getBytes();
        capture(cam);
        assertTrue(outcome(cam, CustomCameraActivity.ERROR_MESSAGE).startsWith("2 Rotate or crop error"));
        assertNull(shadowOf(cam).getNextStartedActivityForResult());
    }

    @Test
    public void orientationListenerComesBackAfterAFailedFocusAndStopsWithTheCameraThatCouldNotReopen() throws Exception {
        // The accelerometer lets the camera screen register its orientation listener.
        ShadowSensorManager sensors = shadowOf(main.getApplication().getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<CustomCameraActivity> controller = Robolectric.buildActivity(CustomCameraActivity.class,
                new Intent(main, CustomCameraActivity.class)).setup();
        CustomCameraActivity cam = controller.get();
        Camera camera = field(cam, "camera");
        ((View) field(cam, "captureButton")).performClick();
        // The capture click unregisters the listener.
        assertTrue(sensors.getListeners().isEmpty());
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        // A failed focus registers it again.
        assertEquals(1, sensors.getListeners().size());

        controller.pause();
        PictureCamera.busy = true;
        // busy makes the reopen in onResume throw, so the screen ends with an error.
        controller.resume();
        assertEquals("2 The camera is not accessible", outcome(cam, CustomCameraActivity.ERROR_MESSAGE));
        controller.pause();
        // Pausing after that failed reopen still leaves no listener registered.
        assertTrue(sensors.getListeners().isEmpty());
    }

    private static String outcome(Activity activity, String extra) {
        // Gives the result code and the message extra, joined by one space.
        return shadowOf(activity).getResultCode() + " " + shadowOf(activity).getResultIntent().getStringExtra(extra);
    }

    @Test
    public void retakeOpensTheCameraAgainWithTheSameArgsAndEachOutcomeAnswersTheCall() throws Exception {
        // The permission is granted up front, so no request screen is started.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        exec("cb1", false, 0, 0);
        Intent first = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(first, CustomCameraActivity.RESULT_AGAIN_CAPTURE, null);
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        // A retake starts the camera again with the same extras and sends nothing to the page yet.
        assertEquals(first.getExtras().toString(), again.getExtras().toString());
        assertNull(queue.popAndEncode(false));
        shadowOf(main).receiveResult(again, CustomCameraActivity.RESULT_CANCEL, null);
        // endsWith is used because the popped text starts with its length prefix.
        assertTrue(queue.popAndEncode(false).endsWith("F09 cb1 s__cancel"));

        exec("cb2", false, 0, 0);
        Intent third = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(third, CustomCameraActivity.RESULT_ERROR,
                new Intent().putExtra(CustomCameraActivity.ERROR_MESSAGE, "Crop error"));
        assertTrue(queue.popAndEncode(false).endsWith("F09 cb2 sCrop error"));

        // Debug mode returns the recognized text itself as the result.
        exec("cb3", true, 0, 0);
        Intent debug = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(debug, Activity.RESULT_OK, new Intent().putExtra("RecognizedText", "John Smith"));
        assertTrue(queue.popAndEncode(false).endsWith("S01 cb3 {\"result\":\"John Smith\"}"));
    }

    @Test
    public void deniedPermissionOrNoRearCameraGivesAnErrorAndNoCamera() throws Exception {
        exec("cb1", false, 0, 0);
        answerPermission(false);
        // A denied permission fails the call.
        assertTrue(queue.popAndEncode(false).contains("F09 cb1 s"));
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        exec("cb2", false, 0, 0);
        assertTrue(queue.popAndEncode(false).endsWith("F09 cb2 sNo rear camera detected"));
        // Without the camera feature the call fails, and no screen follows the permission request
        // that answerPermission consumed.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    private CustomCameraActivity newCamera() {
        // The intent has no extras, so the camera screen falls back to its own defaults.
        return Robolectric.buildActivity(CustomCameraActivity.class, new Intent(main, CustomCameraActivity.class)).setup().get();
    }

    private void exec(String callbackId, boolean debug, int width, int height) throws Exception {
        // The JSON array the page would send for takePicture, filled with this call's debug flag
        // and sizes.
        MainActivityTest.appView(main).getPluginManager().exec("CustomCameraPlugin", "takePicture", callbackId,
                "[\"card.jpg\",\"en\",\"http://127.0.0.1:9/pool\",\"business\"," + debug + ",90," + width + "," + height + "]");
    }

    private void answerPermission(boolean granted) {
        // Under Robolectric the permission request appears as a started ACTION_REQUEST_PERMISSIONS
        // intent, and this check consumes it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The answer goes straight to MainActivity, which hands it to the plug-in waiting for it.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The phone held upright, leaning slightly right, then turned to the sensor's reading. */
    private static void turn(CustomCameraActivity cam, int reading) throws Exception {
        OrientationEventListener listener = field(cam, "myOrientationEventListener");
        // The listener first gets 10 degrees, then the target reading twice.
        for (int degrees : new int[]{10, reading, reading}) {
            listener.onOrientationChanged(degrees);
        }
    }

    private static void capture(CustomCameraActivity cam) throws Exception {
        ((View) field(cam, "captureButton")).performClick();
        Camera camera = field(cam, "camera");
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
    }

    /** The card guide on screen less the part of the 50dp corners that reaches into it. */
    private static Rect cardInsideCorners(CustomCameraActivity cam) throws Exception {
        RelativeLayout.LayoutParams guide = (RelativeLayout.LayoutParams) ((View) field(cam, "cardArea")).getLayoutParams();
        // The 50dp corner is turned into pixels and 42% of it is taken off each side. At xhdpi
        // that is 100 px, giving an inset of 42 px with integer division.
        int inset = Math.round(50 * cam.getResources().getDisplayMetrics().density) * 42 / 100;
        return new Rect(guide.leftMargin + inset, guide.topMargin + inset,
                guide.leftMargin + guide.width - inset, guide.topMargin + guide.height - inset);
    }

    /**
     * What the camera sees with the "en" test picture inside the corners, upright to a phone held
     * sideways: its sensor lies turned by 90.
     */
    private static byte[] cardPicture(CustomCameraActivity cam, int scale) throws Exception {
        Point screen = new Point();
        cam.getWindowManager().getDefaultDisplay().getSize(screen);
        Bitmap scene = Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.BLACK);
        Matrix turn = new Matrix();
        turn.postRotate(90);
        Bitmap card = TestCards.card("en");
        // The card is turned 90 degrees and drawn into the guide, inside the corners, on a black
        // scene the size of the screen.
        canvas.drawBitmap(Bitmap.createBitmap(card, 0, 0, card.getWidth(), card.getHeight(), turn, true),
                null, cardInsideCorners(cam), null);
        // The whole scene is turned back by -90 degrees and scaled, which gives the sideways image
        // a camera sensor delivers.
        turn.setRotate(-90);
        turn.postScale(scale, scale);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(scene, 0, 0, screen.x, screen.y, turn, true).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.toByteArray();
    }

    private static void assertCroppedToCard(CustomCameraActivity cam, boolean landscape) throws Exception {
        // The camera screen leaves the cropped image in this static field.
        Bitmap image = CustomCameraActivity.processingImage;
        Rect card = cardInsideCorners(cam);
        // In landscape the crop is the guide turned, so width and height swap.
        int width = landscape ? card.height() : card.width();
        int height = landscape ? card.width() : card.height();
        String size = image.getWidth() + "x" + image.getHeight();
        // A difference of one pixel is allowed for rounding in the scaling.
        assertTrue(size, Math.abs(image.getWidth() - width) <= 1 && Math.abs(image.getHeight() - height) <= 1);
        // Each point 3 px inside a corner must have red above 30. The black scene around the card
        // has red 0, so this proves no border was left in the crop.
        for (int[] corner : new int[][]{{3, 3}, {width - 4, 3}, {3, height - 4}, {width - 4, height - 4}}) {
            assertTrue(size, Color.red(image.getPixel(corner[0], corner[1])) > 30);
        }
    }

    private static void assertArt(View view, String name, int turn) throws Exception {
        // The expected art is read from the cameraoverlay assets, turned by the given degrees, and
        // compared pixel by pixel.
        Bitmap art = BitmapFactory.decodeStream(view.getContext().getAssets().open("cameraoverlay/" + name));
        Matrix matrix = new Matrix();
        matrix.postRotate(turn);
        art = Bitmap.createBitmap(art, 0, 0, art.getWidth(), art.getHeight(), matrix, true);
        assertTrue(name, ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().sameAs(art));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
