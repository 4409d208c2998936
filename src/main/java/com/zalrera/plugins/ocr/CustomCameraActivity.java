/*
 * Runs a full-screen capture screen for an OCR flow: a live camera preview under four corner
 * border images, a translucent card guide, a flash toggle and a capture button. onCreate builds
 * the views and the orientation listener, onResume opens, configures and shows the camera, and
 * onPause releases it. The listener keeps rotation and lastOrientation up to date, turns the
 * button images and swaps the card guide, and lastOrientation later decides how the photo is
 * rotated and cropped. A capture focuses, decodes and scales the JPEG, rotates it and crops it to
 * the area inside the borders, stores it in processingImage and starts ImageProcessingActivity,
 * whose result is passed back to this activity's caller.
 */
package com.zalrera.plugins.ocr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Views are built in code rather than from a layout, and the order in which they are added to
 * cameraLayout sets their drawing order, so the preview container added first stays underneath
 * everything else.
 */
@SuppressLint("NewApi")
public class CustomCameraActivity extends Activity {

    private static final String TAG = CustomCameraActivity.class.getSimpleName();

    /**
     * Keys for intent extras. FILENAME, TARGET_WIDTH and TARGET_HEIGHT are read from the launching
     * intent, and ERROR_MESSAGE carries the error text both in results received from
     * ImageProcessingActivity and in results returned to the caller.
     */
    public static String FILENAME = "Filename";
    public static String QUALITY = "Quality";
    public static String TARGET_WIDTH = "TargetWidth";
    public static String TARGET_HEIGHT = "TargetHeight";
    public static String IMAGE_URI = "ImageUri";
    public static String ERROR_MESSAGE = "ErrorMessage";
    /**
     * Holds the cropped capture. sendImageForRecognize sets it just before it starts
     * ImageProcessingActivity, so the image is shared through this static field and not through
     * the intent. onDestroy recycles it, so any reader must be done with it before this activity
     * is destroyed.
     */
    public static Bitmap processingImage;
    /**
     * Result codes of this screen. They start at 2, so they differ from RESULT_OK (-1),
     * RESULT_CANCELED (0) and RESULT_FIRST_USER (1), and the same values are expected back from
     * ImageProcessingActivity.
     */
    public static int RESULT_ERROR = 2;
    public static int RESULT_CANCEL = 3;
    public static int RESULT_AGAIN_CAPTURE = 4;

    /**
     * Created in onCreate and enabled in onResume. It is disabled in releaseCamera and when a
     * capture starts, and enabled again when the capture focus fails, so lastOrientation cannot
     * change while a photo is being taken.
     */
    private OrientationEventListener myOrientationEventListener;
    private RelativeLayout cameraLayout;
    private ImageButton flashButton, captureButton;
    private ImageView borderTopLeft, borderTopRight, borderBottomLeft, borderBottomRight, cardArea, focusSquare;
    private FrameLayout cameraPreviewView;
    /**
     * Opened in onResume and set back to null in releaseCamera, so it is null whenever the
     * activity is paused.
     */
    private Camera camera;
    private float marginHeightRatio, marginWidthRatio;//marginHeightRatio for top-bottom, marginWidthRatio for right-left
    /**
     * Fraction of the screen height lying below the bottom borders.
     * layoutBottomBorderImagesRespectingAspectRatio computes it, and cropImage applies the same
     * fraction to the captured image.
     */
    private float cornerBottomMargin;
    private RManager rMan;
    /**
     * Current device orientation, reduced by the listener to one of the four constants below. It
     * starts at 0, which reads as landscape normal until the first matching sensor reading
     * arrives.
     */
    private short rotation;
    private int cardAreaHeight, cardAreaWidth;
    /**
     * The values are in degrees and are passed directly to rotateBitmap as angles. A sensor
     * reading near 0 (device upright) maps to 90, so portrait normal is 90 and not 0.
     */
    private final short ORIENTATION_PORTRAIT_NORMAL = 90;
    private final short ORIENTATION_PORTRAIT_INVERTED = 270;
    private final short ORIENTATION_LANDSCAPE_NORMAL = 0;
    private final short ORIENTATION_LANDSCAPE_INVERTED = 180;
    /**
     * Side length, in screen pixels, of the square built around a tap before it is mapped to
     * camera focus coordinates.
     */
    private final short FOCUS_AREA_SIZE = 500;

    /**
     * Kinds of card guide image that getCardImageNameByLanguage can choose; the chosen kind is
     * recorded in lastCardAreaType.
     */
    private final short CARD_AREA_PORTRAIT = 1;
    private final short CARD_AREA_LANDSCAPE = 2;

    /**
     * Counts the orientation changes the listener has handled. While it is 0 the next event is
     * treated as the first one, and the images are turned from their default portrait drawing
     * instead of from lastOrientation.
     */
    private short rotationControl = 0;//for images rotation
    /**
     * Index into flashButtonBitmaps and the current flash state: 0 on, 1 off, 2 auto. It starts at
     * 1 to match the FLASH_MODE_OFF that configureCamera sets.
     */
    private short flashButtonClick = 1;//for image selection

    /**
     * Set by the listener to the value rotation had before each event, so it equals rotation once
     * readings stay steady. sendImageForRecognize and cropImage read it to choose the rotation and
     * the crop edges.
     */
    private short lastOrientation = ORIENTATION_PORTRAIT_NORMAL;//default orientation
    private short cardOrientation = ORIENTATION_PORTRAIT_NORMAL;//the card guide starts as the portrait image, drawn for 90
    /**
     * Indexed like flashButtonClick (on, off, auto) and, for capture, as normal and pressed. The
     * listener replaces the entries with rotated copies whenever the orientation changes.
     */
    private Bitmap[] flashButtonBitmaps = new Bitmap[3];
    private Bitmap[] captureButtonBitmaps = new Bitmap[2];
    /**
     * Height over width of the card area. The card height is its width times this value, so a card
     * 1016 px wide is about 1489 px tall.
     */
    private static final float ASPECT_RATIO = 1.4651163f;
    /**
     * Used by playCaptureSound. The pool is released 3 s after the sound finishes loading.
     */
    private SoundPool mSoundPool;
    private int mySoundId;

    /**
     * Allows only one tap focus at a time. onTouchEvent clears it, and it is set again by the
     * autofocus callback or when the focus parameters are rejected.
     */
    private boolean canTapFocus = true;
    /**
     * Display size in pixels. setMatrix fills these, and calculateTapArea reads them only after
     * calling setMatrix.
     */
    private int width;
    private int height;
    /**
     * Updated as a side effect of getCardImageNameByLanguage, so it always names the kind of the
     * card image that was last requested.
     */
    private short lastCardAreaType;

    /**
     * Runs after onCreate and after every pause. The listener already exists at this point because
     * onCreate creates it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            myOrientationEventListener.enable();
            // Camera.open() with no argument opens the first back-facing camera. It must come
            // before configureCamera, which reads and writes this camera's parameters.
            camera = Camera.open();
            configureCamera();
            camera.startPreview();
            // Puts a new preview view bound to the newly opened camera into the container, so each
            // resume shows the current camera.
            displayCameraPreview();
        } catch (Exception e) {
            // The message text is resolved by name through rMan, and the activity ends with
            // RESULT_ERROR. A null camera from open() also lands here, when configureCamera
            // throws.
            finishWithError(getString(rMan.getId("string", "aa_ErrorCameraIsNotAccessible")));
        }
    }

    /**
     * Prefers continuous-picture focus and falls back to auto focus. If neither is supported, the
     * device's default focus mode is kept.
     */
    private void configureCamera() {
        Camera.Parameters cameraSettings = camera.getParameters();
        cameraSettings.setJpegQuality(100);//maximum quality
        List<String> supportedFocusModes = cameraSettings.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraSettings.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraSettings.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // Flash is set to off on every resume, whatever flashButtonClick currently shows.
        cameraSettings.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(cameraSettings);
    }

    /**
     * Removing the old views first keeps exactly one preview in the container, even though this
     * runs on every resume.
     */
    private void displayCameraPreview() {
        cameraPreviewView.removeAllViews();
        cameraPreviewView.addView(new CustomCameraPreview(this, camera));
    }

    /**
     * Releasing the camera here lets other apps open it while this activity is in the background;
     * onResume opens it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void releaseCamera() {
        // onResume enabled the listener even when no camera could be opened.
        myOrientationEventListener.disable();
        if (camera != null) {
            // The preview is stopped before release. The field is cleared so that a later pause,
            // after a failed reopen, does not touch the released camera.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Frees every bitmap this screen owns, including the static processingImage. The casts rely on
     * each ImageView holding the BitmapDrawable that setImageBitmap creates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        short i;
        if (processingImage != null) {
            processingImage.recycle();
            processingImage = null;
        }
        for (i = 0; i < flashButtonBitmaps.length; i++) {
            if (flashButtonBitmaps[i] != null) {
                flashButtonBitmaps[i].recycle();
                flashButtonBitmaps[i] = null;
            }
        }
        for (i = 0; i < captureButtonBitmaps.length; i++) {
            if (captureButtonBitmaps[i] != null) {
                captureButtonBitmaps[i].recycle();
                captureButtonBitmaps[i] = null;
            }
        }
        ((BitmapDrawable) cardArea.getDrawable()).getBitmap().recycle();
        // focusSquare only exists after the first successful tap focus, so it is the only view
        // checked for null.
        if (focusSquare != null) {
            ((BitmapDrawable) focusSquare.getDrawable()).getBitmap().recycle();
        }
        ((BitmapDrawable) borderTopLeft.getDrawable()).getBitmap().recycle();
        ((BitmapDrawable) borderTopRight.getDrawable()).getBitmap().recycle();
        ((BitmapDrawable) borderBottomLeft.getDrawable()).getBitmap().recycle();
        ((BitmapDrawable) borderBottomRight.getDrawable()).getBitmap().recycle();
        cameraLayout.removeAllViewsInLayout();
        cameraLayout.removeAllViews();
        finish();
        Runtime.getRuntime().gc();
    }

    /**
     * Relays the outcome of ImageProcessingActivity, started with request code 1, to this
     * activity's caller and finishes on each of the four handled codes. Any other code leaves this
     * activity open on the camera screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // Only ConfirmResult and RecognizedText are copied across. An exception here is
            // printed, and the activity is then not finished.
            try {
                Intent i = new Intent();

                i.putExtra("ConfirmResult", intent.getStringExtra("ConfirmResult"));
                i.putExtra("RecognizedText", intent.getStringExtra("RecognizedText"));

                setResult(Activity.RESULT_OK, i);

                this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == RESULT_ERROR) {
            String errorMessage = intent.getExtras().getString(ERROR_MESSAGE);
            // When the child returns no message text, a fixed default message is sent on instead.
            if (errorMessage != null) {
                Intent i = new Intent().putExtra(ERROR_MESSAGE, errorMessage);
                setResult(RESULT_ERROR, i);
                this.finish();
            } else {
                Intent i = new Intent().putExtra(ERROR_MESSAGE, "Failed to save form");
                setResult(RESULT_ERROR, i);
                this.finish();
            }
        } else if (resultCode == RESULT_CANCEL) {
            setResult(RESULT_CANCEL);
            this.finish();
        } else if (resultCode == RESULT_AGAIN_CAPTURE) {
            setResult(RESULT_AGAIN_CAPTURE);
            this.finish();
        }
    }

    /**
     * Back ends the screen with RESULT_CANCEL (3), not with Activity.RESULT_CANCELED, and the key
     * event is still passed on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCEL);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // rMan is created before anything else, so later steps such as the error path in onResume
        // can resolve resources by name.
        rMan = new RManager(this);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layoutScreen = getWindow().getAttributes();
        // Sets this window to full brightness while the camera screen is shown.
        layoutScreen.screenBrightness = 1F;
        getWindow().setAttributes(layoutScreen);
        // A window feature has to be requested before setContentView, which is called further
        // down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        cameraLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        cameraLayout.setLayoutParams(layoutParams);
        // The order matters. The borders must exist before
        // layoutBottomBorderImagesRespectingAspectRatio reads their margins, that method computes
        // cardAreaWidth and cardAreaHeight before createCardArea uses them, and createFlashButton
        // loads the bitmaps that createCaptureButton needs.
        createCameraPreview();
        createTopLeftBorder();
        createTopRightBorder();
        createBottomLeftBorder();
        createBottomRightBorder();
        createFlashButton();
        setMarginHeightWidthRatio();//for setting cameraPreviewImage to screen
        layoutBottomBorderImagesRespectingAspectRatio();//Adjust bottom border images
        createCardArea();
        createCaptureButton();

        setContentView(cameraLayout);
        // With the counter at 0, the first orientation event turns the images from the default
        // portrait drawing.
        rotationControl = 0;
        startListenOrientation();
    }

    /**
     * Reduces the sensor angle to four orientations. Readings from 315 to 44 give 90, 225 to 314
     * give 0, 135 to 224 give 270, and 45 to 134 give 180; a reading of 300, for example, gives 0
     * (landscape normal).
     */
    private void startListenOrientation() {
        myOrientationEventListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The old value is saved before rotation is updated, so the block below can turn
                // images by the difference between the two.
                lastOrientation = rotation;

                // ORIENTATION_UNKNOWN (-1) matches no branch, so rotation
                // keeps its value. The field starts at 0, so until a matching reading arrives it
                // means landscape normal.
                if ((orientation >= 315 || (orientation >= 0 && orientation < 45)) == true) {
                    if (rotation != ORIENTATION_PORTRAIT_NORMAL)
                        rotation = ORIENTATION_PORTRAIT_NORMAL;
                } else if ((orientation < 315 && orientation >= 225) == true) {
                    if (rotation != ORIENTATION_LANDSCAPE_NORMAL)
                        rotation = ORIENTATION_LANDSCAPE_NORMAL;
                } else if ((orientation < 225 && orientation >= 135) == true) {
                    if (rotation != ORIENTATION_PORTRAIT_INVERTED)
                        rotation = ORIENTATION_PORTRAIT_INVERTED;
                } else if ((orientation < 135 && orientation >= 45) == true) {
                    if (rotation != ORIENTATION_LANDSCAPE_INVERTED)
                        rotation = ORIENTATION_LANDSCAPE_INVERTED;
                }

                // Image work runs only when the orientation actually changed, or on the very first
                // event.
                if (lastOrientation != rotation || rotationControl == 0) {
                    // On the first event the images are still drawn for 90, so they are turned
                    // from 90. A first reading of 90 needs no turn and only advances the counter.
                    if (rotationControl == 0 && rotation != ORIENTATION_PORTRAIT_NORMAL) {
                        // First event: rotate images from the default portrait orientation
                        for (short i = 0; i < 3; i++) {
                            // The loop runs to 3 for the flash images. The length checks stop it
                            // at 2 for the capture images, so index 2 is skipped there.
                            if (flashButtonBitmaps.length > i)
                                flashButtonBitmaps[i] = rotateBitmap(flashButtonBitmaps[i], rotation, ORIENTATION_PORTRAIT_NORMAL);
                            if (captureButtonBitmaps.length > i)
                                captureButtonBitmaps[i] = rotateBitmap(captureButtonBitmaps[i], rotation, ORIENTATION_PORTRAIT_NORMAL);
                        }

                        // The capture button still shows the bitmap it had before the array
                        // entries were replaced, so its current drawable is turned on its own.
                        setImageViewBitmap(captureButton, rotateBitmap(((BitmapDrawable) captureButton.getDrawable()).getBitmap(), rotation, ORIENTATION_PORTRAIT_NORMAL));

                        // On the first event only a reading of 180 turns the card guide. Other
                        // first readings leave it drawn for cardOrientation.
                        if (rotation == ORIENTATION_LANDSCAPE_INVERTED) {
                            if (cardOrientation != rotation) {
                                setImageViewBitmap(cardArea, rotateBitmap(((BitmapDrawable) cardArea.getDrawable()).getBitmap(), rotation, cardOrientation));
                                cardOrientation = rotation;
                            }
                        }

                    } else if (rotationControl > 0) {
                        // After the first event, every image is turned from lastOrientation to
                        // rotation; going from 90 to 0, for example, turns it by 90 − 0 = 90
                        // degrees.
                        for (short i = 0; i < 3; i++) {
                            if (flashButtonBitmaps.length > i)
                                flashButtonBitmaps[i] = rotateBitmap(flashButtonBitmaps[i], rotation, lastOrientation);
                            if (captureButtonBitmaps.length > i)
                                captureButtonBitmaps[i] = rotateBitmap(captureButtonBitmaps[i], rotation, lastOrientation);
                        }
                        setImageViewBitmap(captureButton, rotateBitmap(((BitmapDrawable) captureButton.getDrawable()).getBitmap(), rotation, lastOrientation));

                        // Landscape orientations use the landscape card image. When the portrait
                        // image is showing, the landscape one is loaded and marked as drawn for 0.
                        if (rotation == ORIENTATION_LANDSCAPE_INVERTED || rotation == ORIENTATION_LANDSCAPE_NORMAL) {
                            if (lastCardAreaType == CARD_AREA_PORTRAIT) {
                                setImageViewBitmapByFileName(cardArea, getCardImageNameByLanguage(CARD_AREA_LANDSCAPE));
                                cardOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                            }
                            // Between the two landscape orientations the guide is only flipped:
                            // from 0 to 180 rotateBitmap turns it by 0 − 180 = −180 degrees, and
                            // cardOrientation records the new drawing.
                            if ((rotation == ORIENTATION_LANDSCAPE_INVERTED && cardOrientation == ORIENTATION_LANDSCAPE_NORMAL) || (rotation == ORIENTATION_LANDSCAPE_NORMAL && cardOrientation == ORIENTATION_LANDSCAPE_INVERTED)) {
                                setImageViewBitmap(cardArea, rotateBitmap(((BitmapDrawable) cardArea.getDrawable()).getBitmap(), rotation, cardOrientation));
                                cardOrientation = rotation;
                            }
                        } else if (rotation == ORIENTATION_PORTRAIT_INVERTED || rotation == ORIENTATION_PORTRAIT_NORMAL) {
                            // Portrait orientations use the portrait card image, loaded fresh and
                            // marked as drawn for 90 when the landscape one was showing.
                            if (lastCardAreaType == CARD_AREA_LANDSCAPE) {
                                setImageViewBitmapByFileName(cardArea, getCardImageNameByLanguage(CARD_AREA_PORTRAIT));
                                cardOrientation = ORIENTATION_PORTRAIT_NORMAL;
                            }
                            // Between 90 and 270 the portrait guide is flipped by half a turn in
                            // the same way.
                            if ((rotation == ORIENTATION_PORTRAIT_INVERTED && cardOrientation == ORIENTATION_PORTRAIT_NORMAL) || (rotation == ORIENTATION_PORTRAIT_NORMAL && cardOrientation == ORIENTATION_PORTRAIT_INVERTED)) {
                                setImageViewBitmap(cardArea, rotateBitmap(((BitmapDrawable) cardArea.getDrawable()).getBitmap(), rotation, cardOrientation));
                                cardOrientation = rotation;
                            }
                        }
                    }

                    // The flash button is refreshed from the array, which now holds the turned
                    // copies, at the index of the current flash state.
                    setImageViewBitmap(flashButton, flashButtonBitmaps[flashButtonClick]);
                    rotationControl++;
                }
            }
        };
    }

    /**
     * Empty container for the preview. displayCameraPreview fills it on each resume, and being
     * added first keeps it below the overlay.
     */
    private void createCameraPreview() {
        cameraPreviewView = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        cameraPreviewView.setLayoutParams(layoutParams);
        cameraLayout.addView(cameraPreviewView);
    }

    /**
     * Also loads every button bitmap through setButtonsBitmaps, so it has to run before
     * createCaptureButton.
     */
    private void createFlashButton() {
        flashButton = new ImageButton(getApplicationContext());
        setButtonsBitmaps();
        setImageViewBitmap(flashButton, flashButtonBitmaps[1]);
        flashButton.setBackgroundColor(Color.TRANSPARENT);
        flashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The margins scale with the screen height: 2% on xlarge screens and 1% otherwise, so 1920
        // px gives 19 px. The large and the default branches use the same factor.
        if (isXLargeScreen()) {
            layoutParams.bottomMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.02f);
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.02f);
        } else if (isLargeScreen()) {
            layoutParams.bottomMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.01f);
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.01f);
        } else {
            layoutParams.bottomMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.01f);
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.01f);
        }
        // Index 1 is the flash-off image and state, matching the flash mode that configureCamera
        // sets.
        flashButtonClick = 1;
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera.Parameters cameraSettings = camera.getParameters();
                // Each click moves the index 1 → 2 → 0 → 1, so the flash steps through off, auto,
                // on and back to off.
                flashButtonClick++;
                if (flashButtonClick == 3)
                    flashButtonClick = 0;
                switch (flashButtonClick) {
                    case 0:
                        cameraSettings.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        break;
                    case 1:
                        cameraSettings.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        break;
                    case 2:
                        cameraSettings.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        break;
                }
                setImageViewBitmap(flashButton, flashButtonBitmaps[flashButtonClick]);
                // The image is updated before the parameters are applied, so the button shows the
                // new state even if the camera rejects it.
                camera.setParameters(cameraSettings);
            }
        });
        flashButton.setLayoutParams(layoutParams);
        cameraLayout.addView(flashButton);
    }

    /**
     * Shows a 50 dp square centred on the tap position. The ImageView is created and loaded only
     * once and is reused by later taps.
     */
    private void showSquareFocus(float tapLefMargin, float tapTopMargin) {
        if (focusSquare == null) {
            focusSquare = new ImageView(this);
            setImageViewBitmapByFileName(focusSquare, "camera_focus.png");
        }

        int fW = 50;
        int fH = 50;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPixels(fW), dpToPixels(fH));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // With a density of 2 the square is 100 px, so a tap at (300, 400) gets a left margin of
        // 250 and a top margin of 350.
        int fSizeHalfWidth = layoutParams.width / 2;
        int fSizeHalfHeight = layoutParams.height / 2;

        layoutParams.topMargin = (int) tapTopMargin - fSizeHalfWidth;
        layoutParams.leftMargin = (int) tapLefMargin - fSizeHalfHeight;

        focusSquare.setLayoutParams(layoutParams);
        // Removing the view before adding it again avoids adding the same view twice and puts the
        // square on top of the other views.
        cameraLayout.removeView(focusSquare);
        cameraLayout.addView(focusSquare);
    }

    /**
     * Top corner borders take their margins from screen-size factors that match
     * setMarginHeightWidthRatio; on a normal 1080×1920 screen the left margin is 32 px and the top
     * margin 96 px.
     */
    private void createTopLeftBorder() {
        borderTopLeft = new ImageView(this);
        setImageViewBitmapByFileName(borderTopLeft, "border_top_left.png");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (isXLargeScreen()) {
            layoutParams.topMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.07f);
            layoutParams.leftMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.07f);
        } else if (isLargeScreen()) {
            layoutParams.topMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.06f);
            layoutParams.leftMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.06f);
        } else {
            layoutParams.topMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.05f);
            layoutParams.leftMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.03f);
        }
        borderTopLeft.setLayoutParams(layoutParams);
        cameraLayout.addView(borderTopLeft);
    }

    private void createTopRightBorder() {
        borderTopRight = new ImageView(this);
        setImageViewBitmapByFileName(borderTopRight, "border_top_right.png");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (isXLargeScreen()) {
            layoutParams.topMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.07f);
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.07f);
        } else if (isLargeScreen()) {
            layoutParams.topMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.06f);
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.06f);
        } else {
            layoutParams.topMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.05f);
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.03f);
        }
        borderTopRight.setLayoutParams(layoutParams);
        cameraLayout.addView(borderTopRight);
    }

    /**
     * Bottom borders get only their side margins here.
     * layoutBottomBorderImagesRespectingAspectRatio sets their bottom margin once the card height
     * is known.
     */
    private void createBottomLeftBorder() {
        borderBottomLeft = new ImageView(this);
        setImageViewBitmapByFileName(borderBottomLeft, "border_bottom_left.png");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (isXLargeScreen()) {
            layoutParams.leftMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.07f);
        } else if (isLargeScreen()) {
            layoutParams.leftMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.06f);
        } else {
            layoutParams.leftMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.03f);
        }
        borderBottomLeft.setLayoutParams(layoutParams);
        cameraLayout.addView(borderBottomLeft);
    }

    private void createBottomRightBorder() {
        borderBottomRight = new ImageView(this);
        setImageViewBitmapByFileName(borderBottomRight, "border_bottom_right.png");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPixels(50), dpToPixels(50));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (isXLargeScreen()) {
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.07f);
        } else if (isLargeScreen()) {
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.06f);
        } else {
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.03f);
        }
        borderBottomRight.setLayoutParams(layoutParams);
        cameraLayout.addView(borderBottomRight);
    }

    /**
     * Shows the card guide aligned to the top with the same margins as the top borders, so it
     * fills the rectangle that the four corners frame.
     */
    private void createCardArea() {
        cardArea = new ImageView(this);
        setImageViewBitmapByFileName(cardArea, getCardImageNameByLanguage(CARD_AREA_PORTRAIT));
        // Width and height come from layoutBottomBorderImagesRespectingAspectRatio, which onCreate
        // calls first; before that both are 0.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cardAreaWidth, cardAreaHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if (isXLargeScreen()) {
            layoutParams.topMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.07f);
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.07f);
            layoutParams.leftMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.07f);
        } else if (isLargeScreen()) {
            layoutParams.topMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.06f);
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.06f);
            layoutParams.leftMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.06f);
        } else {
            layoutParams.topMargin = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.05f);
            layoutParams.rightMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.03f);
            layoutParams.leftMargin = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.03f);
        }
        // An alpha of 80 out of 255 keeps the preview visible through the guide.
        cardArea.setImageAlpha(80);
        cardArea.setLayoutParams(layoutParams);
        cameraLayout.addView(cardArea);
    }

    //Adjust bottom border images
    private void layoutBottomBorderImagesRespectingAspectRatio() {
        RelativeLayout.LayoutParams borderTopLeftLayoutParams = (RelativeLayout.LayoutParams) borderTopLeft.getLayoutParams();
        RelativeLayout.LayoutParams borderTopRightLayoutParams = (RelativeLayout.LayoutParams) borderTopRight.getLayoutParams();
        RelativeLayout.LayoutParams borderBottomLeftLayoutParams = (RelativeLayout.LayoutParams) borderBottomLeft.getLayoutParams();
        RelativeLayout.LayoutParams borderBottomRightLayoutParams = (RelativeLayout.LayoutParams) borderBottomRight.getLayoutParams();

        // On a normal 1080×1920 screen the width is 1080 − 32 − 32 = 1016 and the height 1016 ×
        // 1.4651163 ≈ 1488.6; cardAreaHeight truncates this to 1488, while the margins below round
        // it to 1489.
        float height = ((screenWidthInPixels() - borderTopRightLayoutParams.rightMargin - borderTopLeftLayoutParams.leftMargin) * ASPECT_RATIO);
        cardAreaWidth = screenWidthInPixels() - borderTopRightLayoutParams.rightMargin - borderTopLeftLayoutParams.leftMargin;
        cardAreaHeight = (int) height;
        //setting left bottom camera border image based on left top
        borderBottomLeftLayoutParams.bottomMargin = (screenHeightInPixels() - (Math.round(height)) - borderTopLeftLayoutParams.topMargin);
        // 335 / 1920 ≈ 0.1745. cropImage removes this same fraction from the bottom side of the
        // photo.
        cornerBottomMargin = (float) borderBottomLeftLayoutParams.bottomMargin / screenHeightInPixels();
        borderBottomLeft.setLayoutParams(borderBottomLeftLayoutParams);
        //setting right bottom camera border image based on right top
        borderBottomRightLayoutParams.bottomMargin = (screenHeightInPixels() - (Math.round(height)) - borderTopRightLayoutParams.topMargin);

        borderBottomRight.setLayoutParams(borderBottomRightLayoutParams);
    }

    /**
     * A file that fails to load leaves a null entry, because getBitmapFromFile returns null on
     * errors.
     */
    private void setButtonsBitmaps() {
        flashButtonBitmaps[0] = getBitmapFromFile("cameraoverlay/camera_flash_on.png");
        flashButtonBitmaps[1] = getBitmapFromFile("cameraoverlay/camera_flash_off.png");
        flashButtonBitmaps[2] = getBitmapFromFile("cameraoverlay/camera_flash_auto.png");
        captureButtonBitmaps[0] = getBitmapFromFile("cameraoverlay/capture_button.png");
        captureButtonBitmaps[1] = getBitmapFromFile("cameraoverlay/capture_button_pressed.png");
    }

    //Set height width coefficient for cropping the camera image to the on-screen borders.
    private void setMarginHeightWidthRatio() {
        // The factors are the same as the border margins, so cropImage removes the same fractions
        // from the photo as the borders leave empty on screen.
        if (isXLargeScreen()) {
            marginHeightRatio = 0.07f;
            marginWidthRatio = 0.07f;
        } else if (isLargeScreen()) {
            marginHeightRatio = 0.06f;
            marginWidthRatio = 0.06f;
        } else {
            marginHeightRatio = 0.05f;
            marginWidthRatio = 0.03f;
        }
    }

    /**
     * Both methods read the current display size in pixels through Display.getSize.
     */
    @SuppressLint("NewApi")
    private int screenWidthInPixels() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    @SuppressLint("NewApi")
    private int screenHeightInPixels() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    private void createCaptureButton() {
        captureButton = new ImageButton(getApplicationContext());
        setImageViewBitmap(captureButton, captureButtonBitmaps[0]);
        captureButton.setBackgroundColor(Color.TRANSPARENT);
        captureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPixels(75), dpToPixels(75));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = dpToPixels(10);
        captureButton.setLayoutParams(layoutParams);
        // Returning false lets the click listener below still receive the tap after the pressed
        // and normal images have been swapped.
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setCaptureButtonImageForEvent(event);
                return false;
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Freezing the listener keeps lastOrientation fixed until the photo has been
                // rotated and cropped.
                myOrientationEventListener.disable();
                takePictureWithAutoFocus();
            }
        });
        cameraLayout.addView(captureButton);
    }

    /**
     * Down shows the pressed image and up shows the normal one; every other action leaves the
     * image as it is.
     */
    private void setCaptureButtonImageForEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            setImageViewBitmap(captureButton, captureButtonBitmaps[1]);
        else if (event.getAction() == MotionEvent.ACTION_UP)
            setImageViewBitmap(captureButton, captureButtonBitmaps[0]);
    }

    private void takePictureWithAutoFocus() {
        // Focus runs before capture only in auto or continuous-picture mode. A failed focus
        // restores the button image and the orientation listener, and takes no picture.
        setImageViewBitmap(captureButton, captureButtonBitmaps[1]);
        String mode = camera.getParameters().getFocusMode();
        // Other modes go straight to capture, for example macro when a tap focus set it and then
        // failed to focus.
        if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) takePicture();
                    else {
                        Log.d("Camera Auto Focus", "Camera can not auto focus");
                        setImageViewBitmap(captureButton, captureButtonBitmaps[0]);
                        myOrientationEventListener.enable();
                    }
                }
            });
        } else
            takePicture();
    }

    /**
     * Starts the capture with an empty shutter callback, no raw callback and a JPEG callback.
     * Clearing the preview callback first stops any preview frames from being delivered during
     * capture.
     */
    private void takePicture() {
        try {
            camera.setPreviewCallback(null);
            camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] jpegImageData, Camera camera) {
                    try {
                        // The preview is stopped before the heavy bitmap work, and any failure
                        // during that work ends the activity with RESULT_ERROR.
                        camera.stopPreview();
                        //Send it to ImageProcessingActivity.class.
                        sendImageForRecognize(jpegImageData);
                    } catch (Exception e) {
                        finishWithError("Taken Picture Error: " + e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Error taking picture: " + e.getMessage());
            finishWithError("Error taking picture: " + e.getMessage());
        }
    }

    /**
     * Plays shutter.wav from the assets once it has loaded, then releases the pool 3 s later on
     * the main looper.
     */
    private void playCaptureSound() {
        AssetManager am = this.getAssets();
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        try {
            // If the asset cannot be opened, the error is printed and the listener below is still
            // attached.
            mySoundId = mSoundPool.load(am.openFd("shutter.wav"), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(mySoundId, 1, 1, 1, 0, 1f);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSoundPool.release();
                    }
                }, 3000);
            }
        });
    }

    /**
     * Only the first array is used. Each intermediate bitmap is recycled in a finally block, so
     * only the cropped result survives, held in processingImage.
     */
    private void sendImageForRecognize(byte[]... jpegImageData) {
        // Returns null after a second out-of-memory error. rotateBitmap then throws, and the outer
        // catch handles that the same way as any other failure.
        Bitmap imageBitmap = getScaledBitmap(jpegImageData[0]);
        try {
            // Turns the photo by lastOrientation degrees; a portrait-normal capture, for example,
            // is turned by 90.
            Bitmap rotatedbitmap = rotateBitmap(imageBitmap, this.lastOrientation);
            try {
                processingImage = cropImage(rotatedbitmap);
            } catch (Exception e) {
                finishWithError("Crop error: " + e.toString());
            } catch (OutOfMemoryError outMemErr) {
                finishWithError("Crop out of memory error: " + outMemErr.toString());
            } finally {
                if (rotatedbitmap != null) rotatedbitmap.recycle();
            }
        } catch (Exception e) {
            finishWithError("Rotate or crop error: " + e.toString());
        } catch (OutOfMemoryError outMemErr) {
            finishWithError("Rotate or crop out of memory : " + outMemErr.toString());
        } finally {
            if (imageBitmap != null) imageBitmap.recycle();
        }
        // Each failure above has already ended the activity with RESULT_ERROR.
        if (isFinishing()) return;

        Intent i = getIntent();
        Context context = getApplicationContext();
        // ImageProcessingActivity reads the image from processingImage; the extras carry only its
        // name, the language, the card type and a server address taken from the launching intent.
        Intent intentImageActivity = new Intent(context, ImageProcessingActivity.class);
        //assign parameters
        intentImageActivity.putExtra("ACTION", "recognizeImage");
        intentImageActivity.putExtra("IMAGE_NAME", i.getStringExtra(FILENAME));
        intentImageActivity.putExtra("LANG", i.getStringExtra("LANG"));
        intentImageActivity.putExtra("CARD_TYPE", i.getStringExtra("CARD_TYPE"));
        intentImageActivity.putExtra("WOORD_POOL_SERVER_URI", i.getStringExtra("WOORD_POOL_SERVER_URI"));

        // Request code 1; the result comes back through onActivityResult, which passes it on to
        // the caller.
        startActivityForResult(intentImageActivity, 1);
    }

    /**
     * Returns image within the corner borders.
     *
     * @param firstImage -image to crop
     */
    private Bitmap cropImage(Bitmap firstImage) throws Exception {
        // Each orientation trims 42% of a 50 dp corner plus the side-margin fraction from both
        // long edges, and removes the cornerBottomMargin strip plus the top margin from the edge
        // that matched the screen's top and bottom. The dp offsets are screen pixels and are
        // applied unchanged to image pixels.
        Bitmap bitmap;
        int CropHeightOri90, CropWidthOri90;
        int CropHeightOri0, CropWidthOri0;
        int CropHeightOri180, CropWidthOri180;
        int CropHeightOri270, CropWidthOri270;

        // Example with a 3000×4000 image, density 3 (63 px offset) and normal-screen factors: x =
        // 63 + 90 = 153, y = 63 + 200 = 263, width = 3000 − 306 = 2694, and height = 4000 − (698 +
        // 200 + 126) = 2976.
        if (this.lastOrientation == ORIENTATION_PORTRAIT_NORMAL) {//Orientation=90
            CropHeightOri90 = (int) ((firstImage.getHeight() * marginHeightRatio));
            CropWidthOri90 = (int) ((firstImage.getWidth() * marginWidthRatio));
            // Camera borders cropped from image taken with this code
            bitmap = Bitmap.createBitmap(firstImage, (dpToPixels(50) * 42 / 100) + CropWidthOri90, (dpToPixels(50) * 42 / 100) + CropHeightOri90, firstImage.getWidth() - ((dpToPixels(50) * 42 / 100) + CropWidthOri90) * 2, firstImage.getHeight() - ((Math.round(firstImage.getHeight() * cornerBottomMargin)) + CropHeightOri90 + (dpToPixels(50) * 84 / 100)));
        } else if (this.lastOrientation == ORIENTATION_LANDSCAPE_NORMAL) //Orientation=0
        {
            // In landscape the image axes are swapped, so the height factor trims the width. At 0
            // the bottom-margin strip comes off the right end, because only the width is reduced.
            CropHeightOri0 = (int) ((firstImage.getWidth() * marginHeightRatio));
            CropWidthOri0 = (int) ((firstImage.getHeight() * marginWidthRatio));
            // Camera borders cropped from image taken with this code
            bitmap = Bitmap.createBitmap(firstImage, (dpToPixels(50) * 42 / 100) + CropHeightOri0, (dpToPixels(50) * 42 / 100) + CropWidthOri0, firstImage.getWidth() - ((Math.round(firstImage.getWidth() * cornerBottomMargin)) + CropHeightOri0 + (dpToPixels(50) * 84 / 100)), firstImage.getHeight() - ((dpToPixels(50) * 42 / 100) + CropWidthOri0) * 2);
        } else if (this.lastOrientation == ORIENTATION_LANDSCAPE_INVERTED) //Orientation=180
        {
            // At 180 the x origin starts after the bottom-margin strip, so the strip is taken from
            // the left end of the image.
            CropHeightOri180 = (int) ((firstImage.getWidth() * marginHeightRatio));
            CropWidthOri180 = (int) ((firstImage.getHeight() * marginWidthRatio));
            // Camera borders cropped from image taken with this code
            bitmap = Bitmap.createBitmap(firstImage, (Math.round(firstImage.getWidth() * cornerBottomMargin)) + (dpToPixels(50) * 42 / 100), (dpToPixels(50) * 42 / 100) + CropWidthOri180, firstImage.getWidth() - ((Math.round(firstImage.getWidth() * cornerBottomMargin)) + CropHeightOri180 + (dpToPixels(50) * 84 / 100)), firstImage.getHeight() - ((dpToPixels(50) * 42 / 100) + CropWidthOri180) * 2);
        } else if (this.lastOrientation == ORIENTATION_PORTRAIT_INVERTED) //Orientation=270
        {
            // At 270 the y origin starts after the bottom-margin strip, so the strip is taken from
            // the top of the image.
            CropHeightOri270 = (int) ((firstImage.getHeight() * marginHeightRatio));
            CropWidthOri270 = (int) ((firstImage.getWidth() * marginWidthRatio));
            // Camera borders cropped from image taken with this code
            bitmap = Bitmap.createBitmap(firstImage, (dpToPixels(50) * 42 / 100) + CropWidthOri270, (Math.round(firstImage.getHeight() * cornerBottomMargin)) + (dpToPixels(50) * 42 / 100), firstImage.getWidth() - ((dpToPixels(50) * 42 / 100) + CropWidthOri270) * 2, firstImage.getHeight() - ((Math.round(firstImage.getHeight() * cornerBottomMargin)) + CropHeightOri270 + (dpToPixels(50) * 84 / 100)));
        } else {
            // Bitmap.createBitmap also throws when a region falls outside the image; the callers
            // turn both cases into an error result.
            throw new Exception("Orientation value invalid.");
        }
        return bitmap;
    }

    /**
     * Scales the given jpeg image
     *
     * @param jpegData -jpeg image data
     */
    private Bitmap getScaledBitmap(byte[] jpegData) {
        // Without a target size the JPEG is decoded at full size, with one retry after a
        // garbage-collection request. Otherwise it is decoded and then scaled to the target size.
        int targetWidth = -1;
        int targetHeight = -1;
        Intent i = getIntent();

        targetWidth = i.getIntExtra(TARGET_WIDTH, -1);
        targetHeight = i.getIntExtra(TARGET_HEIGHT, -1);

        float aspectRatio;

        //Use jpegRaw data directly if target width and heights are not specified
        if (targetWidth <= 0 && targetHeight <= 0) {
            Bitmap sourceBmp;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            try {
                sourceBmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
                return sourceBmp;
            } catch (OutOfMemoryError outMemError) {
                Log.e("CustomCameraActivty", outMemError.toString() + " - That is first error");
                Toast.makeText(getApplicationContext(), "OutOfMemory First Error", Toast.LENGTH_SHORT).show();

                Runtime.getRuntime().gc();
                try {
                    sourceBmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
                    return sourceBmp;
                } catch (OutOfMemoryError outMemError2) {
                    Toast.makeText(getApplicationContext(), "OutOfMemory First Error", Toast.LENGTH_SHORT).show();
                    Log.e("CustomCameraActivty", outMemError2.toString() + " - That is second error");
                    // After a second out-of-memory error the activity ends with an error and null
                    // is returned; callers must check isFinishing.
                    finishWithError("OutOfMemory Problem");
                    return null;
                }
            }
        }

        //decode the jpeg raw data into a bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        Bitmap sourceBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

        //scale the decoded bitmap
        Bitmap scaledBitmap;
        try {
            // outWidth and outHeight are filled by the decode above. With a 3000×4000 source and
            // only a target width of 1000, the ratio is 1.3333 and the height becomes 1333.
            aspectRatio = (float) options.outHeight / (float) options.outWidth;
            if (targetWidth > 0 && targetHeight <= 0)
                targetHeight = Math.round(targetWidth * aspectRatio);
            else if (targetWidth <= 0 && targetHeight > 0)
                targetWidth = Math.round(targetHeight / aspectRatio);
            // When both targets are given they are used as they are, so the aspect ratio of the
            // image can change.
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);
        } finally {
            // The decoded source is always recycled, even when scaling throws; only the scaled
            // copy is returned.
            sourceBitmap.recycle();
        }
        return scaledBitmap;
    }

    /**
     * Calculates an appropriate in sample size for the given output dimensions and
     * the original image size
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Doubles the sample size while both halved sides, divided by it, are still larger than
        // the target. A 4000×3000 source with a 1000×750 target gives 2, since at 2 the halved
        // height is 750, which is not above 750.
        int originalHeight = options.outHeight;
        int originalWidth = options.outWidth;
        int inSampleSize = 1;
        if (originalHeight > reqHeight || originalWidth > reqWidth) {
            int halfHeight = originalHeight / 2;
            int halfWidth = originalWidth / 2;
            while ((halfHeight / inSampleSize) > reqHeight &&
                    (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * finish() does not stop the calling method, so code after a call to this keeps running until
     * it checks isFinishing.
     */
    private void finishWithError(String message) {
        Intent i = new Intent().putExtra(ERROR_MESSAGE, message);
        setResult(RESULT_ERROR, i);
        this.finish();
    }

    /**
     * Rounds dp × density; at density 2.625, 50 dp becomes 131 px.
     */
    private int dpToPixels(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Both checks mask the screen-size bits of the configuration. Small and normal screens match
     * neither check and use the default branches of the layout code.
     */
    private boolean isXLargeScreen() {
        int screenLayout = getResources().getConfiguration().screenLayout;
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private boolean isLargeScreen() {
        int screenLayout = getResources().getConfiguration().screenLayout;
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns a new, filtered bitmap turned by angle degrees, leaving source untouched; callers
     * recycle or replace it themselves.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Turns an image drawn for oldRotation into one drawn for angle by rotating it by oldRotation
     * − angle: 90 to 0 gives +90, and 0 to 180 gives −180.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle, float oldRotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(oldRotation - angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns null if the asset cannot be opened or decoded; the stream is closed in either case.
     */
    private Bitmap getBitmapFromFile(String filepath) {
        try {
            InputStream assetFile = getAssets().open(filepath);
            try {
                return BitmapFactory.decodeStream(assetFile);
            } finally {
                assetFile.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load image", e);
            return null;
        }
    }

    /**
     * Images are read from the cameraoverlay asset folder. On failure the view keeps whatever it
     * showed before and the error is only logged.
     */
    private void setImageViewBitmapByFileName(ImageView imageView, String imageName) {
        try {
            InputStream assetFile = getAssets().open("cameraoverlay/" + imageName);
            Bitmap image = BitmapFactory.decodeStream(assetFile);
            imageView.setImageBitmap(image);
            assetFile.close();
        } catch (Exception e) {
            Log.e(TAG, "Could not load image", e);
        }
    }

    private void setImageViewBitmap(ImageView imageView, Bitmap image) {
        try {
            imageView.setImageBitmap(image);
        } catch (Exception e) {
            Log.e(TAG, "Could not load image", e);
        }
    }

    // Touch Listener for auto focus
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Receives only touches that no child view consumed, so taps on the buttons never reach
        // this. A finger lift builds focus and metering areas around the tap, switches to macro or
        // auto focus, and runs one autofocus.
        if (this.canTapFocus && event.getAction() == MotionEvent.ACTION_UP) {
            this.canTapFocus = false;
            final Camera.Parameters cameraParameters = camera.getParameters();
            List<Camera.Area> focusAreas = new ArrayList<>();
            List<Camera.Area> meteringAreas = new ArrayList<>();

            focusAreas.clear();
            meteringAreas.clear();
            // Both areas come from the same tap with coefficient 1, so focus and metering use the
            // same 500 px square.
            Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1f);
            Rect meteringRect = calculateTapArea(event.getX(), event.getY(), 1f);
            // Camera.Area weights range from 1 to 1000; 800 gives the area a strong weight.
            focusAreas.add(new Camera.Area(focusRect, 800));
            cameraParameters.setFocusAreas(focusAreas);
            // Metering areas are set only when the device supports at least one.
            if (cameraParameters.getMaxNumMeteringAreas() > 0) {
                meteringAreas.add(new Camera.Area(meteringRect, 800));
                cameraParameters.setMeteringAreas(meteringAreas);
            }

            List<String> supFoucusModes = camera.getParameters().getSupportedFocusModes();
            if (supFoucusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            } else if (supFoucusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // Devices that reject the areas or the mode throw here. Tapping is then enabled again
            // and no focus is run.
            try {
                camera.setParameters(cameraParameters);
                Log.d(TAG, String.format("Auto focus success = %s. Focus mode: '%s'. Focused on: %s", "true", camera.getParameters().getFocusMode(), camera.getParameters().getFocusAreas().get(0).rect.toString())); // Focus set
            } catch (Exception focusProblem) {
                Log.e("Focus problem", focusProblem.toString());
                if (camera.getParameters().getFocusAreas() != null && camera.getParameters().getFocusMode() != null) {
                    Log.d(TAG, String.format("Auto focus success = %s. Focus mode: '%s'. Focused on: %s", "false", camera.getParameters().getFocusMode(), camera.getParameters().getFocusAreas().get(0).rect.toString())); // Focus set, but no area focused
                } else {
                    Log.d(TAG, "Camera auto focus not supported"); // No focus support
                }
                this.canTapFocus = true;
                return false;
            }

            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) {
                        canTapFocus = true;
                        // After a successful focus the camera goes back to continuous-picture
                        // mode. The square and the focus sound appear only when that switch
                        // happens, and the square is removed 3 s later.
                        camera.cancelAutoFocus();
                        Camera.Parameters params = camera.getParameters();
                        if (params.getFocusMode() != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            camera.setParameters(params);
                            showSquareFocus(event.getX(), event.getY());
                            playFocusSound();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cameraLayout.removeView(focusSquare);
                                }
                            }, 3000);
                        }
                    } else {
                        canTapFocus = true;
                        Log.d(TAG, "Camera automatic focusing fails");
                    }
                }
            });
        }

        // Consumes every touch, including the ones ignored while a focus is already running.
        return true;
    }

    /**
     * Plays focus.wav from the assets once. The player releases itself when playback completes,
     * and load errors are only printed.
     */
    private void playFocusSound() {
        final MediaPlayer focusSound = new MediaPlayer();
        try {
            AssetFileDescriptor descriptor = getApplicationContext().getAssets().openFd("focus.wav");
            focusSound.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            focusSound.prepare();
            focusSound.setLooping(false);
            focusSound.start();
            focusSound.setVolume(10f, 10f);
            focusSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clamps a square of FOCUS_AREA_SIZE pixels around the tap to the screen and maps it into
     * camera focus coordinates. On a 1080×1920 screen a tap in the centre maps to about (−260,
     * −463, 260, 463).
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        int areaSize = Float.valueOf(FOCUS_AREA_SIZE * coefficient).intValue();
        Matrix focusMatrix = new Matrix();
        setMatrix(focusMatrix);

        // setMatrix has just refreshed width and height, which these bounds depend on.
        int left = clamp((int) x - areaSize / 2, 0, width - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, height - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        focusMatrix.mapRect(rectF);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * The upper bound is checked first, so when max is below min the result is max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Builds the mapping from camera coordinates (−1000 to 1000 on each axis) to the screen,
     * rotated by 90 degrees, then stores its inverse in mx so screen points map to camera
     * coordinates. Refreshing width and height is a side effect that calculateTapArea relies on.
     */
    private void setMatrix(Matrix mx) {
        this.width = getResources().getDisplayMetrics().widthPixels;
        this.height = getResources().getDisplayMetrics().heightPixels;
        Matrix matrixX = new Matrix();
        matrixX.postRotate(90f);
        matrixX.postScale(this.width / 2000f, this.height / 2000f);
        matrixX.postTranslate(this.width / 2f, this.height / 2f);
        matrixX.invert(mx);
    }

    /**
     * Records the requested kind in lastCardAreaType before returning the file name, so the
     * listener always knows which guide image was last asked for.
     */
    private String getCardImageNameByLanguage(short cardAreaType) {
        this.lastCardAreaType = cardAreaType;
        // Only "tr" selects its own images; every other language, including "en", gets the EN
        // images.
        if (CustomCameraPlugin.appLanguage.equals("tr")) {
            return (cardAreaType == CARD_AREA_LANDSCAPE) ? "cardTR.png" : "cardTRPortrait.png";
        } else if (CustomCameraPlugin.appLanguage.equals("en")) {
            return (cardAreaType == CARD_AREA_LANDSCAPE) ? "cardEN.png" : "cardENPortrait.png";
        } else {
            return (cardAreaType == CARD_AREA_LANDSCAPE) ? "cardEN.png" : "cardENPortrait.png";
        }
    }
}
