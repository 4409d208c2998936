/*
 * Takes the card photo left in CustomCameraActivity.processingImage, finds and straightens the
 * card with OpenCV, reads its text with Tesseract, and hands the parsed fields to
 * ConfirmFormActivity, whose result is then passed back to this activity's caller. onCreate starts
 * the doOCR AsyncTask, whose background thread runs startProcess. startProcess first tries
 * extractCardImage, which detects text boxes, takes Otsu and Canny edges, finds Hough lines and
 * four corners, then warps and sharpens the card; OCR then runs on the cropped card. When cropping
 * fails or fewer than 20 characters are read, OCR runs on the whole photo instead. The corner
 * search keeps its state in fields: detectLettersBox must run before cornersDetectWithLines
 * because checkLine reads the text-box extremes in maxMinBoxes, and the algorithm field switches
 * detectLettersBox between card-finding and OCR behaviour. Views are touched only through
 * runOnUiThread, and parsed card fields sit in static members that onDestroy resets.
 */
package com.zalrera.plugins.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.vecmath.Point2f;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Result codes 2, 3 and 4 are declared below next to Activity.RESULT_OK. onActivityResult forwards
 * each of them unchanged from the confirm form, and finishWithError sends RESULT_ERROR with its
 * message under the ERROR_MESSAGE key.
 */
public class ImageProcessingActivity extends Activity {
    /**
     * Set in onCreate to this app's external files folder plus a slash; every saved JPEG and the
     * Tesseract init path are built from it.
     */
    public String DATA_PATH = "";
    /**
     * Gathers every kept Tesseract block, each with a leading space; it goes back to the caller
     * under "RecognizedText" when the form confirms.
     */
    public String recognizedText = "";
    /**
     * Each kept block on its own; sortArrayList puts them shortest first before extraction reads
     * them.
     */
    public ArrayList<String> recognizedTexts = new ArrayList<String>();
    /**
     * Only "recognizeImage" makes startProcess do any work; any other value returns without
     * processing.
     */
    public String ACTION = "";
    public String imagePath;
    public static String ERROR_MESSAGE = "ErrorMessage";
    public static short RESULT_ERROR = 2;
    public static short RESULT_CANCEL = 3;
    public static short RESULT_AGAIN_CAPTURE = 4;

    /**
     * Card fields read into the ConfirmFormActivity intent after extraction returns "OK". Being
     * static, they outlive this activity, so onDestroy empties them.
     */
    public static String address;
    /**
     * Copy of the OCR input with a tint over every kept text box, built by findBoundingBoxTess and
     * recycled in onDestroy.
     */
    public static Bitmap boundImage;
    public static String companyName;
    public static String companyTitle;
    public static String personName;
    public static String personSurname;

    public static String wordPoolServerUri = "localhost";
    public static String cardType = "private";
    /**
     * Connectivity at the moment processing starts, as reported by isOnline.
     */
    public static Boolean isInternetAccess = false;
    /**
     * startProcess passes the whole phones list to the form, but only the element at index 1 of
     * emails and webSites; all three lists are cleared in onDestroy.
     */
    public static ArrayList<String> phones = new ArrayList<String>();
    public static ArrayList<String> webSites = new ArrayList<String>();
    public static ArrayList<String> emails = new ArrayList<String>();
    /**
     * Language code passed to TessBaseAPI.init for every OCR run.
     */
    public static String tesseractLang = "";

    /**
     * Resolves layout, view and string ids by type and name strings.
     */
    private RManager rMan;
    private ImageView imageView;
    private ProgressBar progressSpinner;
    private TextView progressText;
    /**
     * Perspective-corrected, sharpened card made by extractCardImage; owned here and recycled by
     * destroyAlloc or onDestroy.
     */
    private Bitmap croppedImage;

    /**
     * Extremes of the accepted text boxes: smallest x, smallest y, largest right edge, largest
     * bottom edge. Each detectLettersBox call resets them through setBoundMinMax.
     */
    private int[] boundCoorMinMax;
    /**
     * Selects which bitmap recognizeText hands to Tesseract, so box coordinates match the image
     * they came from.
     */
    private final short ocrCroppedImage = 0, ocrCapturedImage = 1;
    /**
     * Padding, 13.67% of the photo's size, that cropContour adds on each side and
     * outComputeIntersect adds to its line end points.
     */
    private int incHeight;
    private int incWidth;
    /**
     * Corner candidates, stored in working-copy coordinates or in padded photo coordinates after
     * the edge fallback. sortCorners orders them top-left, top-right, bottom-right, bottom-left,
     * and extractCardImage clears them on exit.
     */
    private List<Point2f> corners = new ArrayList<>();
    /**
     * Four text boxes: slot 0 leftmost, 1 topmost, 2 rightmost, 3 lowest. checkLine uses them to
     * require each border line to lie outside the text.
     */
    private List<Rect> maxMinBoxes = new ArrayList<>();
    /**
     * 0 while finding the card: boxes stay at working-copy scale and update the extremes. 3 during
     * OCR: boxes are scaled back to the full picture and a looser filter is used.
     */
    private short algorithm = 0;
    /**
     * Otsu threshold of the blurred gray image. A tenth of it is Canny's low threshold, three
     * times that is Canny's high threshold, and the full value is the Hough vote threshold.
     */
    private double cannyAccThresh = 0, cannyThresh = 0;
    /**
     * Target length that resizeMat gives the shorter side of the working copies.
     */
    private short opencvResizeValue = 600;
    /**
     * An AsyncTask instance can run only once. It is executed in onCreate, and onKeyDown reads its
     * status.
     */
    private doOCR ocrTask = new doOCR();
    /**
     * Set when startProcess begins; showDuration logs elapsed time from it.
     */
    long startTime = 0;
    /**
     * Working copy to photo scale. cropContour resets it to 1 because corners found afterwards are
     * already at photo scale.
     */
    private float resizeRatio = 1;
    /**
     * computeIntersect returns null for crossings in this band just outside the image;
     * outComputeIntersect cuts the lines at the edge instead.
     */
    private double outTol = 200; // tolerance in px for intersections outside the image

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trailing slash matters because imagePath below is built by plain string
        // concatenation.
        DATA_PATH = getExternalFilesDir("BizGrapp").getPath() + "/";
        recognizedText = "";
        Intent i = getIntent();
        ACTION = i.getStringExtra("ACTION");
        // Maps the LANG extra through RegexStrings.ChooseLangugae; the result is the language
        // Tesseract is initialized with.
        tesseractLang = RegexStrings.ChooseLangugae.getLanguage(i.getStringExtra("LANG"));
        imagePath = DATA_PATH + i.getStringExtra("IMAGE_NAME");
        wordPoolServerUri = i.getStringExtra("WOORD_POOL_SERVER_URI");
        wordPoolServerUri = null;
        cardType = i.getStringExtra("CARD_TYPE");

        super.onCreate(savedInstanceState);

        // All layout, view and string lookups below go through this manager by type and name.
        rMan = new RManager(this);
        setContentView(rMan.getId("layout", "aa_activity_tesseract_image"));

        // Processing needs the bitmap left in the static CustomCameraActivity.processingImage;
        // without one the activity ends at once with RESULT_ERROR.
        if (CustomCameraActivity.processingImage != null) {
            // The task starts before the views are looked up. That holds because onCreate runs on
            // the UI thread: anything the background thread posts with runOnUiThread, such as
            // changeImageView, waits in the queue until onCreate has returned and imageView is
            // set.
            ocrTask.execute("");

            isInternetAccess = isOnline();

            imageView = (ImageView) findViewById(rMan.getId("id", "aa_imageCropped"));
            // Shows the raw capture until changeImageView swaps in the cropped card.
            imageView.setImageBitmap(CustomCameraActivity.processingImage);

            progressText = (TextView) findViewById(rMan.getId("id", "aa_textImageScanning"));
            progressSpinner = (ProgressBar) findViewById(rMan.getId("id", "aa_progressBarScanning"));
            progressSpinner.setVisibility(View.GONE);

            final Handler handler = new Handler();
            // After 1.5 seconds the image is dimmed to alpha 60 of 255 and the spinner and sliding
            // status text appear, whatever the background task has reached by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageAlpha(60);
                    progressSpinner.setVisibility(View.VISIBLE);
                    progressText.setText(getString(rMan.getId("string", "aa_ImageScanning")));
                    progressText.setVisibility(View.VISIBLE);
                    progressText.startAnimation(AnimationUtils.loadAnimation(ImageProcessingActivity.this,
                            android.R.anim.slide_in_left));
                }
            }, 1500);
        } else {
            finishWithError("Resim Cekilemedi");
        }
    }

    /**
     * Runs on the doOCR background thread. Both the card path and the whole-photo path read text
     * and require at least 20 characters. Each then saves a resized copy as ResizedImage.jpg for
     * the form, sorts the blocks and runs extraction. "OK" starts ConfirmFormActivity; any other
     * text ends this activity with that text as the error.
     */
    private boolean startProcess() {
        startTime = System.nanoTime();
        Boolean isRecognizeSuccess = false;
        String resultText = "";

        // The OpenCV native library must be loaded before the first Mat is constructed.
        System.loadLibrary("opencv_java3");
        // One Mat serves whichever path runs; the finally below releases it even when a step
        // throws.
        Mat colorMat = new Mat();
        try {
            if (ACTION.equals("recognizeImage")) {
                // Mode 0 makes detectLettersBox find card text for extractCardImage. It is
                // switched to 3 before OCR so that boxes are scaled back to the full picture.
                algorithm = 0;
                if (extractCardImage(imagePath)) {
                    showDuration("OpenCV all process time: ");
                    algorithm = 3;
                    changeImageView(croppedImage);
                    Utils.bitmapToMat(croppedImage, colorMat);
                    // The clone receives the tint over every kept box and ends up in boundImage,
                    // while colorMat stays untouched for detection.
                    Mat boundMat = colorMat.clone();
                    recognizedText = recognizeText(colorMat, ocrCroppedImage, boundMat);
                    boundMat.release();
                    showDuration("Tesseract Time: ");
                    // recognizeText returns "error", five characters, on an exception, so a
                    // failure also lands in the short-text branch. Example: two blocks of 8 and 9
                    // characters, each with its leading space, give 19 characters, which is too
                    // few.
                    if (!(recognizedText.length() < 20)) {
                        // Arguments are height then width: a landscape crop becomes 800 wide and
                        // 500 high, a portrait one 500 wide and 800 high. The copy is recycled as
                        // soon as the JPEG is written.
                        Bitmap resizedBmp = getResizedBitmap(croppedImage, 500, 800);
                        try {
                            saveBitmap(resizedBmp, "ResizedImage");
                        } finally {
                            resizedBmp.recycle();
                        }
                        showDuration("Resize and save image time: ");
                        isRecognizeSuccess = true;
                        // Orders recognizedTexts from shortest to longest before extraction reads
                        // them.
                        sortArrayList();
                        // Extraction sees both the joined text and the separate blocks, and
                        // returns "OK" or a message that becomes the error result.
                        resultText = FindCardComponent.RegexOperations.extractInformation(recognizedText, recognizedTexts, getApplicationContext());
                        showDuration("Regex operations done time: ");
                        if (resultText.equals("OK")) {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(context, ConfirmFormActivity.class);
                            intent.putExtra("Email", emails.get(1));
                            intent.putExtra("Address", address.trim());
                            intent.putExtra("WebSite", webSites.get(1));
                            intent.putStringArrayListExtra("Phones", phones);
                            intent.putExtra("Name", personName.trim());
                            intent.putExtra("Surname", personSurname.trim());
                            intent.putExtra("CompanyName", companyName.trim());
                            intent.putExtra("CompanyTitle", companyTitle.trim());
                            intent.putExtra("ImagePath", DATA_PATH + "ResizedImage.jpg");
                            // onActivityResult does not look at request code 1; it only forwards
                            // the result code.
                            startActivityForResult(intent, 1);
                            // Recycles the shared static capture on the UI thread, so nothing
                            // may read CustomCameraActivity.processingImage after this call.
                            destroyAlloc();
                            return true;
                        } else
                            finishWithError(resultText);
                    } else {
                        isRecognizeSuccess = false;
                    }
                }
                // A success in the card path stops here. A failed crop or short text falls through
                // to the whole-photo attempt below.
                if (isRecognizeSuccess)
                    return true;

                // Whole-photo path: the same OCR and extraction run on the uncropped capture. Mode
                // 3 scales boxes from the 600-pixel working copy up to the photo.
                algorithm = 3;
                // Without OpenCV recognizing
                changeImageView(CustomCameraActivity.processingImage);
                Utils.bitmapToMat(CustomCameraActivity.processingImage, colorMat);
                Mat boundMat = colorMat.clone();
                recognizedText = recognizeText(colorMat, ocrCapturedImage, boundMat);
                boundMat.release();
                if (!(recognizedText.length() < 20)) {
                    Bitmap resizedBmp = getResizedBitmap(CustomCameraActivity.processingImage, 500, 800);
                    try {
                        saveBitmap(resizedBmp, "ResizedImage");
                    } finally {
                        resizedBmp.recycle();
                    }
                    sortArrayList();
                    resultText = FindCardComponent.RegexOperations.extractInformation(recognizedText, recognizedTexts, getApplicationContext());
                    if (resultText.equals("OK")) {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, ConfirmFormActivity.class);
                        intent.putExtra("Email", emails.get(1));
                        intent.putExtra("Address", address.trim());
                        intent.putExtra("WebSite", webSites.get(1));
                        intent.putStringArrayListExtra("Phones", phones);
                        intent.putExtra("Name", personName.trim());
                        intent.putExtra("Surname", personSurname.trim());
                        intent.putExtra("CompanyName", companyName.trim());
                        intent.putExtra("CompanyTitle", companyTitle.trim());
                        intent.putExtra("ImagePath", DATA_PATH + "ResizedImage.jpg");
                        startActivityForResult(intent, 1);
                        // The capture is recycled on the UI thread, so no step after this may use
                        // it; the method then reaches the final return.
                        destroyAlloc();
                    } else {
                        finishWithError(resultText);
                        return true;
                    }
                } else {
                    // Fewer than 20 characters from the whole photo ends the activity with a
                    // localized recognition-failure message.
                    resultText = getString(rMan.getId("string", "aa_ErrorRecognitionFail"));
                    finishWithError(resultText);
                    return false;
                }
            }
            // Also reached when ACTION is anything but "recognizeImage", in which case nothing was
            // processed.
            return true;
        } finally {
            colorMat.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static card fields and lists live as long as the process, so they are emptied here;
        // otherwise the next scan would start with this card's phones, names and address.
        this.recognizedText = "";
        this.recognizedTexts.clear();
        phones.clear();
        webSites.clear();
        emails.clear();
        address = "";
        personName = "";
        personSurname = "";
        companyName = "";
        companyTitle = "";
        // destroyAlloc may already have recycled these bitmaps; the null checks and the null
        // assignments keep a second recycle from running.
        if (boundImage != null) {
            boundImage.recycle();
            boundImage = null;
        }
        if (croppedImage != null) {
            this.croppedImage.recycle();
            this.croppedImage = null;
        }
        finish();
    }

    public void destroyAlloc(){
        // The image view shows one of these bitmaps. It lets go of it first, on the UI thread
        // where it draws, so that a later redraw does not meet a recycled bitmap.
        runOnUiThread(new Runnable() {
            public void run() {
                imageView.setImageBitmap(null);
                if (CustomCameraActivity.processingImage != null) {
                    CustomCameraActivity.processingImage.recycle();
                    CustomCameraActivity.processingImage = null;
                }
                if (croppedImage != null) {
                    croppedImage.recycle();
                    croppedImage = null;
                }
                Runtime.getRuntime().gc();
            }
        });
    }

    /**
     * Forwards the ConfirmFormActivity result to this activity's caller. OK also returns the raw
     * recognized text. Any other result code leaves this activity open with no result set, and
     * back, no longer swallowed once processing has finished, leaves it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Intent data = new Intent();
                data.putExtra("ConfirmResult", intent.getStringExtra("ConfirmResult"));
                // The raw OCR text goes back along with the form's confirmed data.
                data.putExtra("RecognizedText", this.recognizedText);
                setResult(Activity.RESULT_OK, data);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == RESULT_ERROR) {
            // A RESULT_ERROR from the form carries its own message when it has one; the fixed text
            // is used only when that extra is absent.
            Bundle extras = intent.getExtras();
            String errorMessage = extras.getString(ImageProcessingActivity.ERROR_MESSAGE);
            if (errorMessage != null) {
                Intent data = new Intent().putExtra(ERROR_MESSAGE, errorMessage);
                setResult(RESULT_ERROR, data);
                finish();
            } else {
                Intent data = new Intent().putExtra(ERROR_MESSAGE, "Failed to save form");
                setResult(RESULT_ERROR, data);
                finish();
            }
        } else if (resultCode == RESULT_CANCEL) {
            setResult(RESULT_CANCEL);
            finish();
        } else if (resultCode == RESULT_AGAIN_CAPTURE) {
            setResult(RESULT_AGAIN_CAPTURE);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back is swallowed with a toast while the task is PENDING or RUNNING, because leaving
        // then would end the activity while the background thread still uses its views and
        // bitmaps. Other keys, and back after the task has finished, get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && ocrTask.getStatus() != AsyncTask.Status.FINISHED) {
            handled = true;
            Toast.makeText(getApplicationContext(), getString(rMan.getId("string", "aa_ToastProcessingContinue")), Toast.LENGTH_SHORT).show();
        } else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    private void changeImageView(final Bitmap showImage) {
        // Called from the background thread, and an ImageView may only be changed on the UI
        // thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                imageView.setImageBitmap(showImage);
            }
        });
    }

    private String recognizeText(Mat colorMat, int whichImage, Mat boundMat) {
        try {
            // With mode 3 set by the caller, the boxes come back in colorMat's own pixel
            // coordinates. These match the bitmap handed to Tesseract below, because colorMat was
            // made from that bitmap.
            List<Rect> letterBBoxes = detectLettersBox(colorMat, true);
            showDuration("Tesseract detect last picture letters box time: ");

            // Picks the bitmap colorMat was converted from. Any other value skips OCR and returns
            // the text gathered so far.
            if (whichImage == ocrCroppedImage)
                findBoundingBoxTess(croppedImage, letterBBoxes, boundMat);
            else if (whichImage == ocrCapturedImage)
                findBoundingBoxTess(CustomCameraActivity.processingImage, letterBBoxes, boundMat);

            // Returns the field that findBoundingBoxTess appends to, not only this call's new
            // text.
            return recognizedText;
        } catch (Exception e) {
            e.printStackTrace();
            // Five characters, so the callers' 20-character test treats any exception as a failed
            // read.
            return "error";
        }
    }

    private void findBoundingBoxTess(Bitmap bmp, List<Rect> letterBBoxes, Mat boundMat) {
        // A fresh engine per call is initialized from the tessdata folder under DATA_PATH with the
        // chosen language. It is given the whole bitmap once and then pointed at one text box at a
        // time; clear and end free it afterwards.
        final TessBaseAPI baseApi = new TessBaseAPI();
        baseApi.setDebug(false);
        baseApi.init(DATA_PATH, tesseractLang);
        baseApi.setPageSegMode(1);
        baseApi.setImage(bmp);
        // Characters Tesseract must never output, set before the first recognition.
        String blacklist = "~›,?|!%*[]{}$#<>®©é^¥«»¶µÃÆØýÝÂâÎîÛûÔôÊê\"";
        baseApi.setVariable("tessedit_char_blacklist", blacklist);

        for (int i = 0; i < letterBBoxes.size(); i++) {
            int boxX, boxY, boxWidth, boxHeight;
            // Padding is applied only when both the widened left edge and the widened right edge
            // stay inside the bitmap, and only the left edge actually moves: x shrinks by 5 and
            // width grows by 5. Example: x 100 and width 200 become x 95 and width 205, still
            // ending at 300.
            if ((letterBBoxes.get(i).x - 5) >= 0 && (letterBBoxes.get(i).x + letterBBoxes.get(i).width + 5) <= bmp.getWidth()) {
                boxX = letterBBoxes.get(i).x - 5;
                boxWidth = letterBBoxes.get(i).width + 5;
            } else {
                boxX = letterBBoxes.get(i).x;
                boxWidth = letterBBoxes.get(i).width;
            }
            // Same rule vertically. Example: y 40 and height 30 become y 35 and height 35 when 5
            // pixels fit above and below the box.
            if ((letterBBoxes.get(i).y - 5) >= 0 && (letterBBoxes.get(i).y + letterBBoxes.get(i).height + 5) <= bmp.getHeight()) {
                boxY = letterBBoxes.get(i).y - 5;
                boxHeight = letterBBoxes.get(i).height + 5;
            } else {
                boxY = letterBBoxes.get(i).y;
                boxHeight = letterBBoxes.get(i).height;
            }
            // Limits recognition to this box inside the image set above.
            baseApi.setRectangle(boxX, boxY, boxWidth, boxHeight);

            // Each box gets its own Timer thread. After 10 seconds it calls stop to interrupt the
            // blocking getUTF8Text; cancel ends the timer once the text is back.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    baseApi.stop();
                    Log.i("Recognize", "TimeOut(10)");
                }
            };
            // terminate after 10 seconds
            timer.schedule(task, 10000);
            String resultTemp = baseApi.getUTF8Text();
            if (resultTemp == null)
                resultTemp = "";
            timer.cancel();

            Log.i("Confidence: ", String.valueOf(baseApi.meanConfidence()));
            // Blocks of five characters or fewer are neither added to the text nor tinted.
            if (resultTemp.length() > 5) {
                recognizedText += " " + resultTemp;
                recognizedTexts.add(resultTemp);

                // The sub-Mat shares pixels with boundMat, so blending into roi tints boundMat in
                // place.
                Mat roi = new Mat(boundMat, new Rect(new Point(boxX, boxY),
                        new Point(boxX + boxWidth, boxY + boxHeight)));
                Mat color = new Mat(roi.size(), CvType.CV_8UC4, new Scalar(23, 161, 242));
                double alpha = 0.2;
                // Result is 20% constant colour plus 80% of the original pixels.
                Core.addWeighted(color, alpha, roi, 1.0 - alpha, 0.0, roi);
                roi.release();
                color.release();
            }
        }
        // Replaces boundImage with the tinted copy after all boxes are done, so every kept block
        // is marked.
        boundImage = Bitmap.createBitmap(boundMat.width(), boundMat.height(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(boundMat, boundImage);

        baseApi.clear();
        baseApi.end();
    }

    private boolean extractCardImage(String imagePath) {
        Mat srcMat = new Mat();
        try {
            // bitmapToMat gives a four-channel Mat at full photo size. The crop ends by warping
            // this full-size Mat, while detection works on a copy with its shorter side scaled to
            // 600 pixels.
            Utils.bitmapToMat(CustomCameraActivity.processingImage, srcMat);
            saveIfDebug(srcMat, "1_CamereCapturedImage");
            Mat resizedMat = resizeMat(srcMat, opencvResizeValue); // resize value 600px
            saveIfDebug(resizedMat, "2_CamereCapturedResizeImage");
            showDuration("Resize for opencv process: ");
            // Working copy to photo factor. Example: a 3600x2400 landscape photo becomes 900x600,
            // so resizeRatio is 2400 / 600 = 4.
            resizeRatio = (float) srcMat.height() / resizedMat.height();
            try {
                // Padding for cropContour if the edge fallback runs; for 3600x2400 this is 492
                // columns and 328 rows.
                this.incWidth = (int) (srcMat.cols() * 0.1367);
                this.incHeight = (int) (srcMat.rows() * 0.1367);
                Mat threshMat = new Mat();
                Mat grayMat = new Mat();
                try {
                    Imgproc.cvtColor(resizedMat, grayMat, Imgproc.COLOR_BGR2GRAY);
                    saveIfDebug(grayMat, "3_GrayImage");
                    Imgproc.GaussianBlur(grayMat, grayMat, new Size(0, 0), 1.3);
                    saveIfDebug(grayMat, "4_BlurImage");
                    // Called only for its side effects: in mode 0 it refreshes boundCoorMinMax and
                    // maxMinBoxes, which checkLine needs before any Hough line can be judged. Its
                    // box list is discarded.
                    detectLettersBox(resizedMat, true);
                    showDuration("Detect letter boxs: ");
                    // Otsu picks a global threshold from the blurred gray image. Only that value
                    // is used; threshMat is discarded. Example: 120 gives Canny thresholds 12 and
                    // 36 and a Hough vote threshold of 120.
                    cannyAccThresh = Imgproc.threshold(grayMat, threshMat, 0, 255,
                            Imgproc.THRESH_OTSU);
                    cannyThresh = 0.1 * cannyAccThresh;
                    // Canny works in place on grayMat, with a 3x3 aperture and the L2 gradient
                    // norm; this edge image is what HoughLinesP reads.
                    Imgproc.Canny(grayMat, grayMat, cannyThresh, cannyThresh * 3, 3, true);
                    showDuration("Get threshold and do canny process done: ");
                    saveIfDebug(grayMat, "5_CannyImage");
                    // The corner search runs only in mode 0, and when it fails no crop is made. On
                    // success the corners are put in top-left, top-right, bottom-right,
                    // bottom-left order, the order quad_pts below uses.
                    if (algorithm == 0 && !cornersDetectWithLines(grayMat, resizedMat, resizeRatio, srcMat)) {
                        return false;
                    } else {
                        showDuration("Detect corners with lines: ");
                        Point2f topCenter = findCenterOfCorners();
                        sortCorners(corners, topCenter);
                    }

                    // cornersDetectWithLines succeeds only with exactly four points, which fit the
                    // four-slot array below.
                    if (corners.size() != 0) {
                        Point[] cornersMat = new Point[4];
                        for (int i = 0; i < corners.size(); i++) {
                            // Moves the corners to photo coordinates. After the edge fallback they
                            // were already computed on the padded photo and resizeRatio was reset
                            // to 1, so they pass unchanged.
                            double x = (double) corners.get(i).x * resizeRatio;
                            double y = (double) corners.get(i).y * resizeRatio;
                            cornersMat[i] = new Point(x, y);
                        }
                        // Output height is the top-left to bottom-left distance and width is the
                        // top-left to top-right distance. Example: top-left (100,80), top-right
                        // (700,90) and bottom-left (110,460) with ratio 4 give 1520 rows by 2400
                        // columns.
                        Mat quadMat = Mat.zeros(
                                (int) Math.round(Math.abs(corners.get(0).y - corners.get(3).y) * resizeRatio),
                                (int) Math.round(Math.abs(corners.get(0).x - corners.get(1).x) * resizeRatio),
                                CvType.CV_8UC3);

                        Point quad_pts[] = new Point[4];
                        quad_pts[0] = new Point(0, 0);
                        quad_pts[1] = new Point(quadMat.cols(), 0);
                        quad_pts[2] = new Point(quadMat.cols(), quadMat.rows());
                        quad_pts[3] = new Point(0, quadMat.rows());
                        // Maps the four photo-space corners onto the corners of quadMat, which
                        // straightens the card.
                        Mat transmtx = Imgproc.getPerspectiveTransform(new MatOfPoint2f(cornersMat), new MatOfPoint2f(quad_pts));

                        // The debug image marks the corners on the working copy, using the corner
                        // values unscaled.
                        if (CustomCameraPlugin.isDebugMode) {
                            Mat drawCorners = resizedMat.clone();
                            try {
                                Imgproc.circle(drawCorners, new Point(corners.get(0).x, corners.get(0).y), 3, new Scalar(0, 0, 255, 0), 2);
                                Imgproc.circle(drawCorners, new Point(corners.get(1).x, corners.get(1).y), 3, new Scalar(0, 255, 0, 0), 2);
                                Imgproc.circle(drawCorners, new Point(corners.get(2).x, corners.get(2).y), 3, new Scalar(255, 0, 0, 0), 2);
                                Imgproc.circle(drawCorners, new Point(corners.get(3).x, corners.get(3).y), 3, new Scalar(255, 255, 255, 0), 2);
                                saveIfDebug(drawCorners, "7_DrawCornersImage");
                            } finally {
                                drawCorners.release();
                            }
                        }

                        try {
                            // Warps srcMat, the full-size photo or its padded replacement, not the
                            // working copy.
                            Imgproc.warpPerspective(srcMat, quadMat, transmtx, quadMat.size());
                            saveIfDebug(quadMat, "8_warpPerspectiveImage");
                            // The straightened card is scaled again by resizeMat's height rule
                            // before sharpening.
                            Mat resizedQuad = resizeMat(quadMat, opencvResizeValue);
                            showDuration("quadMat resized time: ");
                            Mat sharpMat = new Mat(resizedQuad.rows(), resizedQuad.cols(), resizedQuad.type());
                            // Unsharp mask: blur with sigma 6, then take 1.5 times the image minus
                            // 0.5 times the blur, which raises contrast at edges.
                            Imgproc.GaussianBlur(resizedQuad, sharpMat, new Size(0, 0), 6);
                            Core.addWeighted(resizedQuad, 1.5f, sharpMat, -0.5f, 0.0, sharpMat);
                            saveIfDebug(sharpMat, "9_addWeighted_SharpImage");
                            try {
                                // croppedImage is the only output of this method and must stay
                                // alive until the OCR steps in startProcess have used it.
                                this.croppedImage = Bitmap.createBitmap(sharpMat.width(), sharpMat.height(), Bitmap.Config.ARGB_8888);
                                Utils.matToBitmap(sharpMat, this.croppedImage);
                                showDuration("QUAD bitmap created time: ");
                            } finally {
                                resizedQuad.release();
                                sharpMat.release();
                            }
                        } finally {
                            quadMat.release();
                            transmtx.release();
                        }
                    } else {
                        return false;
                    }
                } finally {
                    threshMat.release();
                    grayMat.release();
                }
            } finally {
                resizedMat.release();
            }
        } finally {
            // Corners are cleared on every exit so that the next call starts with an empty list.
            srcMat.release();
            corners.clear();
        }
        return true;
    }

    /* detect rectangle with lines */
    private boolean cornersDetectWithLines(Mat grayMat, Mat resizedSrc, float ratio, Mat srcMat) {
        // Finds the card's four corners. Hough segments are scored as top, bottom, left and right
        // borders by checkLine, and the chosen lines are intersected pairwise. Missing or shared
        // borders are replaced by image edges through edgeComplete. A crossing just outside the
        // image switches to outComputeIntersect, which works on the full photo. Returns true only
        // when exactly four corners were stored in the corners field.
        MatOfInt4 lines = new MatOfInt4();
        // Minima start at 10000 and maxima at 0, so the first line checkLine accepts for a border
        // replaces them.
        double min_y = 10000, min_x = 10000, max_y = 0, max_x = 0;
        int checkVerHorValue;
        int[] borderlines = new int[4];
        // -1 marks a border that has no line yet.
        borderlines = setBorderLinesIndex(borderlines);
        try {
            int threshold = (int) (cannyAccThresh); // higher threshold = fewer
            // but better lines
            int minLineSize = 70; // higher threshold = fewer, but longer lines
            int lineGap = 11; // higher threshold = more joined lines

            // Probabilistic Hough on the edge image: 3-pixel distance steps, 1-degree angle steps,
            // the Otsu value as the vote threshold, segments of at least 70 pixels, and gaps up to
            // 11 pixels bridged.
            Imgproc.HoughLinesP(grayMat, lines, 3d, Math.PI / 180, threshold, minLineSize, lineGap);
            showDuration("Detect lines with HoughLinesP: ");
            for (int i = 0; i < lines.rows(); i++) {
                // Each row holds one segment as x1, y1, x2, y2.
                double[] vec = lines.get(i, 0);
                double[] val = new double[4];
                // Classes the segment: 0 when x1 equals x2 (vertical), 1 when y1 equals y2
                // (horizontal), -1 otherwise.
                if (vec[0] - vec[2] == 0) {
                    val[0] = vec[0];
                    val[1] = 0;
                    val[2] = vec[2];
                    val[3] = resizedSrc.rows();
                    checkVerHorValue = 0; // Vertical line
                } else if (vec[1] - vec[3] == 0) {
                    val[0] = 0;
                    val[1] = vec[1];
                    val[2] = resizedSrc.cols();
                    val[3] = vec[3];
                    checkVerHorValue = 1; // Horizontal line
                } else if (Math.abs(vec[0] - vec[2]) >= 10) {
                    checkVerHorValue = -1;
                    val[0] = 0;
                    val[1] = (((float) vec[1] - vec[3]) / (vec[0] - vec[2])) * -vec[0] + vec[1];
                    val[2] = resizedSrc.cols();
                    val[3] = (((float) vec[1] - vec[3]) / (vec[0] - vec[2])) *
                            (resizedSrc.cols() - vec[2]) + vec[3];
                } else {
                    checkVerHorValue = -1;
                    val[0] = (((float) vec[0] - vec[2]) / (vec[1] - vec[3])) * -vec[1] + vec[0];
                    val[1] = 0;
                    val[2] = (((float) vec[0] - vec[2]) / (vec[1] - vec[3])) *
                            (resizedSrc.rows() - vec[3]) + vec[2];
                    val[3] = resizedSrc.rows();
                }
                // A vertical segment cannot be top or bottom, and a horizontal one cannot be left
                // or right. Each accepted line moves the matching extreme to its midpoint, so the
                // index finally stored is the outermost line that still clears the text boxes.
                if (checkLine(min_y, vec, 0) && checkVerHorValue != 0) {
                    min_y = (vec[1] + vec[3]) / 2;
                    borderlines[0] = i;
                }
                if (checkLine(max_y, vec, 1) && checkVerHorValue != 0) {
                    max_y = (vec[1] + vec[3]) / 2;
                    borderlines[1] = i;
                }
                if (checkLine(min_x, vec, 2) && checkVerHorValue != 1) {
                    min_x = (vec[0] + vec[2]) / 2;
                    borderlines[2] = i;
                }
                if (checkLine(max_x, vec, 3) && checkVerHorValue != 1) {
                    max_x = (vec[0] + vec[2]) / 2;
                    borderlines[3] = i;
                }
                // Drawn on grayMat for the debug image; edgeComplete later reads only grayMat's
                // size.
                Imgproc.line(grayMat, new Point(vec[0], vec[1]), new Point(vec[2], vec[3]),
                        new Scalar(255, 0, 0, 255), 3);
            }
            saveIfDebug(grayMat, "6_DrawAllLineImage");

            // controlCorners is raised when any border has no line, or when two borders chose the
            // same segment. Example: borderlines {4, 4, 7, 9} means one segment won both top and
            // bottom.
            boolean controlCorners = false;
            Boolean isBreak = false;
            int i, j;
            for (i = 0; i < 4; i++) {
                for (j = i + 1; j < 4; j++) {
                    if (borderlines[i] == borderlines[j])
                        controlCorners = true;
                }
                if (borderlines[i] == -1)
                    controlCorners = true;
            }
            // With four distinct lines, all six pairs are intersected. Points outside the working
            // copy, such as where top and bottom meet far away, are not stored, which leaves the
            // four adjacent-border corners.
            if (!controlCorners) {
                double[] d1, d2;
                for (i = 0; i < 4; i++) {
                    for (j = i + 1; j < 4; j++) {
                        d1 = lines.get(borderlines[i], 0);
                        d2 = lines.get(borderlines[j], 0);
                        Point2f pt = computeIntersect(resizedSrc, d1, d2);
                        // Null means the pair met within outTol outside the image, where the card
                        // runs past the edge, so this pass is abandoned.
                        if (pt == null) {
                            isBreak = true;
                            break;
                        }
                        if (pt.x >= 0 && pt.y >= 0 && pt.x <= resizedSrc.cols() && pt.y <= resizedSrc.rows()) {
                            this.corners.add(pt);
                        }
                    }
                    if (isBreak)
                        break;
                }
                // Rebuilt lines come back in padded photo coordinates, and srcMat now holds the
                // padded, masked photo, so intersections are tested against srcMat's size. A
                // second near miss gives up.
                if (isBreak) {
                    this.corners.clear();
                    double[][] polygonLines = outComputeIntersect(resizedSrc, lines, borderlines, null, ratio, srcMat);
                    for (i = 0; i < 4; i++) {
                        for (j = i + 1; j < 4; j++) {
                            Point2f pt = computeIntersect(srcMat, polygonLines[i], polygonLines[j]);
                            if (pt == null)
                                return false;
                            if (pt.x >= 0 && pt.y >= 0 && pt.x <= srcMat.cols() && pt.y <= srcMat.rows()) {
                                this.corners.add(pt);
                            }
                        }
                    }
                }
            }
            // Borders without their own line are replaced by the matching image edge, and the same
            // intersect, fall back and give-up steps follow.
            if (controlCorners) {
                double[][] polygonLines = edgeComplete(grayMat, borderlines, lines);
                for (i = 0; i < 4; i++) {
                    for (j = i + 1; j < 4; j++) {
                        Point2f pt = computeIntersect(resizedSrc, polygonLines[i], polygonLines[j]);
                        if (pt == null) {
                            isBreak = true;
                            break;
                        }
                        if (pt.x >= 0 && pt.y >= 0 && pt.x <= resizedSrc.cols() && pt.y <= resizedSrc.rows()) {
                            this.corners.add(pt);
                        }
                    }
                    if (isBreak)
                        break;
                }
                if (isBreak) {
                    this.corners.clear();
                    double[][] polygonOutLines = outComputeIntersect(resizedSrc, null, null, polygonLines, ratio, srcMat);
                    for (i = 0; i < 4; i++) {
                        for (j = i + 1; j < 4; j++) {
                            Point2f pt = computeIntersect(srcMat, polygonOutLines[i], polygonOutLines[j]);
                            if (pt == null)
                                return false;
                            if (pt.x >= 0 && pt.y >= 0 && pt.x <= srcMat.cols() && pt.y <= srcMat.rows()) {
                                this.corners.add(pt);
                            }
                        }
                    }
                }
            }
            // Any count other than four, for example when a corner falls outside the image, fails
            // the search.
            if (!(this.corners.size() == 4)) {
                return false;
            }
            return true;
        } finally {
            lines.release();
        }
    }

    // Checks whether the line is a better candidate for the given border (0: top, 1: bottom, 2: left, 3: right).
    private Boolean checkLine(double minOrMax, double[] vec, int lineCode) {
        // tan is the slope magnitude |dy| / |dx|: a vertical segment gives infinity and a
        // horizontal one 0.
        double tan = 0;

        tan = (Math.abs(vec[3] - vec[1]) / Math.abs(vec[2] - vec[0]));
        // Top border allows a slope up to 44 degrees. The line's y is taken at the horizontal
        // middle of the topmost box (slot 1) and must be above that box's top. The segment's
        // mid-height must also be above the best top so far. Example: box x 200 and width 100 give
        // middle x 250, using integer division.
        if (lineCode == 0 && tan <= Math.tan(Math.toRadians(44))) {
            int bMiddlePointX = (((maxMinBoxes.get(1).x * 2) + maxMinBoxes.get(1).width) / 2);
            double linePointY = ((vec[3] - vec[1]) * (bMiddlePointX - vec[0])) / (vec[2] - vec[0]) + vec[1];
            if (minOrMax > ((vec[1] + vec[3]) / 2) && (linePointY < maxMinBoxes.get(1).y))
                return true;
        }
        // Bottom mirrors the top test against the lowest box (slot 3): the line must pass below
        // that box's bottom edge and lie lower than the current maximum.
        if (lineCode == 1 && tan <= Math.tan(Math.toRadians(44))) {
            int bMiddlePointX = (((maxMinBoxes.get(3).x * 2) + maxMinBoxes.get(3).width) / 2);
            double linePointY = ((vec[3] - vec[1]) * (bMiddlePointX - vec[0])) / (vec[2] - vec[0]) + vec[1];
            if (minOrMax < ((vec[1] + vec[3]) / 2) && (linePointY > maxMinBoxes.get(3).y + maxMinBoxes.get(3).height))
                return true;
        }
        // Left border needs a slope of at least 46 degrees, so segments between 44 and 46 degrees
        // fit no border. The line's x at the vertical middle of the leftmost box (slot 0) must lie
        // left of that box, and the segment's mid-x must lie left of the best so far.
        if (lineCode == 2 && tan >= Math.tan(Math.toRadians(46))) {
            int bMiddlePointY = (((maxMinBoxes.get(0).y * 2) + maxMinBoxes.get(0).height) / 2);
            double linePointX = ((vec[2] - vec[0]) * (bMiddlePointY - vec[1])) / (vec[3] - vec[1]) + vec[0];
            if (minOrMax > ((vec[0] + vec[2]) / 2) && (linePointX < maxMinBoxes.get(0).x))
                return true;
        }
        // Right mirrors the left test against the rightmost box (slot 2).
        if (lineCode == 3 && tan >= Math.tan(Math.toRadians(46))) {
            int bMiddlePointY = (((maxMinBoxes.get(2).y * 2) + maxMinBoxes.get(2).height) / 2);
            double linePointX = ((vec[2] - vec[0]) * (bMiddlePointY - vec[1])) / (vec[3] - vec[1]) + vec[0];
            if (minOrMax < ((vec[0] + vec[2]) / 2) && (linePointX > maxMinBoxes.get(2).x + maxMinBoxes.get(2).width))
                return true;
        }
        return false;
    }

    private float roundOneDecimals(double d) {
        // Infinity comes from parallel lines with a zero divisor and is returned at once, since
        // its formatted text would not parse back.
        if (Double.isInfinite(d)) {
            return Float.POSITIVE_INFINITY;
        } else {
            // "#.#" keeps at most one decimal and no grouping. The decimal mark follows the
            // default locale, so a comma is turned into a dot before parsing. Example: 12.34
            // formats as "12.3" and returns 12.3f.
            DecimalFormat twoDForm = new DecimalFormat("#.#");
            String str = twoDForm.format(d).replace(',', '.');
            if (str.equals("NaN"))
                return Float.NaN;
            return Float.parseFloat(str);
        }
    }

    /**
     * Rebuilds the four border lines when the card runs past the image edge. A crossing inside the
     * working copy becomes an end point of both lines. A crossing within outTol beyond an edge is
     * replaced by the two points where the lines meet that edge, which also form an extra segment
     * along it. The lines are then scaled to photo size, cropContour masks and pads srcMat, and
     * the lines are shifted by the padding to match the new srcMat.
     */
    private double[][] outComputeIntersect(Mat src, MatOfInt4 oldLines, int[] lines, double[][] polygonLines, float ratio, Mat srcMat) {
        ArrayList<double[]> extraPoints = new ArrayList<>();
        // -5000 marks an unfilled end point. A line's first point goes in slots 0 and 1 and later
        // points in 2 and 3, so a third point overwrites the second.
        double[][] compLines = new double[4][4];
        for (int i = 0; i < 4; i++) {
            compLines[i][0] = -5000;
            compLines[i][1] = -5000;
            compLines[i][2] = -5000;
            compLines[i][3] = -5000;
        }
        double[] vec1;
        double[] vec2;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                // The input is either Hough segments picked by index, or lines already completed
                // by edgeComplete.
                if (polygonLines == null) {
                    vec1 = oldLines.get(lines[i], 0);
                    vec2 = oldLines.get(lines[j], 0);
                } else {
                    vec1 = polygonLines[i];
                    vec2 = polygonLines[j];
                }
                float x1 = (float) vec1[0];
                float y1 = (float) vec1[1];
                float x2 = (float) vec1[2];
                float y2 = (float) vec1[3];
                float x3 = (float) vec2[0];
                float y3 = (float) vec2[1];
                float x4 = (float) vec2[2];
                float y4 = (float) vec2[3];
                // Two-line determinant. It is 0 for parallel lines, which gives infinite or NaN
                // coordinates that no branch below accepts.
                Float d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
                if (!d.isNaN()) {
                    Point2f pt = new Point2f();
                    pt.x = roundOneDecimals(((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / d);
                    pt.y = roundOneDecimals(((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / d);
                    // Crossing just left of the image: each line is cut at x = 0. Example: a line
                    // through (10,100) and (110,120) has slope 0.2 and meets x = 0 at y = 98. The
                    // x tests run first, so a point beyond both a side and the top or bottom is
                    // handled as beyond the side.
                    if (pt.x < 0 && pt.x > -outTol) {
                        double[] extraPoint = new double[4];
                        double linePointY1 = (((vec1[3] - vec1[1]) * (0 - vec1[0])) / (vec1[2] - vec1[0])) + vec1[1];
                        double linePointY2 = (((vec2[3] - vec2[1]) * (0 - vec2[0])) / (vec2[2] - vec2[0])) + vec2[1];
                        if (compLines[i][0] == -5000) {
                            compLines[i][0] = 0;
                            compLines[i][1] = linePointY1;
                        } else {
                            compLines[i][2] = 0;
                            compLines[i][3] = linePointY1;
                        }
                        if (compLines[j][0] == -5000) {
                            compLines[j][0] = 0;
                            compLines[j][1] = linePointY2;
                        } else {
                            compLines[j][2] = 0;
                            compLines[j][3] = linePointY2;
                        }
                        // need to draw all line
                        extraPoint[0] = 0;
                        extraPoint[1] = linePointY1;
                        extraPoint[2] = 0;
                        extraPoint[3] = linePointY2;
                        extraPoints.add(extraPoint);
                        continue;
                    } else if (pt.x > src.cols() && pt.x < src.cols() + outTol) {
                        double[] extraPoint = new double[4];
                        double linePointY1 = (((vec1[3] - vec1[1]) * (src.cols() - vec1[0])) / (vec1[2] - vec1[0])) + vec1[1];
                        double linePointY2 = (((vec2[3] - vec2[1]) * (src.cols() - vec2[0])) / (vec2[2] - vec2[0])) + vec2[1];
                        if (compLines[i][0] == -5000) {
                            compLines[i][0] = src.cols();
                            compLines[i][1] = linePointY1;
                        } else {
                            compLines[i][2] = src.cols();
                            compLines[i][3] = linePointY1;
                        }
                        if (compLines[j][0] == -5000) {
                            compLines[j][0] = src.cols();
                            compLines[j][1] = linePointY2;
                        } else {
                            compLines[j][2] = src.cols();
                            compLines[j][3] = linePointY2;
                        }
                        // need to draw all line
                        extraPoint[0] = src.cols();
                        extraPoint[1] = linePointY1;
                        extraPoint[2] = src.cols();
                        extraPoint[3] = linePointY2;
                        extraPoints.add(extraPoint);
                        continue;
                    } else if (pt.y < 0 && pt.y > -outTol) {
                        double[] extraPoint = new double[4];
                        double linePointX1 = (((vec1[2] - vec1[0]) * (0 - vec1[1])) / (vec1[3] - vec1[1])) + vec1[0];
                        double linePointX2 = (((vec2[2] - vec2[0]) * (0 - vec2[1])) / (vec2[3] - vec2[1])) + vec2[0];
                        if (compLines[i][0] == -5000) {
                            compLines[i][0] = linePointX1;
                            compLines[i][1] = 0;
                        } else {
                            compLines[i][2] = linePointX1;
                            compLines[i][3] = 0;
                        }
                        if (compLines[j][0] == -5000) {
                            compLines[j][0] = linePointX2;
                            compLines[j][1] = 0;
                        } else {
                            compLines[j][2] = linePointX2;
                            compLines[j][3] = 0;
                        }
                        // need to draw all line
                        extraPoint[0] = linePointX1;
                        extraPoint[1] = 0;
                        extraPoint[2] = linePointX2;
                        extraPoint[3] = 0;
                        extraPoints.add(extraPoint);
                        continue;
                    } else if (pt.y > src.rows() && pt.y < src.rows() + outTol) {
                        double[] extraPoint = new double[4];
                        double linePointX1 = (((vec1[2] - vec1[0]) * (src.rows() - vec1[1])) / (vec1[3] - vec1[1])) + vec1[0];
                        double linePointX2 = (((vec2[2] - vec2[0]) * (src.rows() - vec2[1])) / (vec2[3] - vec2[1])) + vec2[0];
                        if (compLines[i][0] == -5000) {
                            compLines[i][0] = linePointX1;
                            compLines[i][1] = src.rows();
                        } else {
                            compLines[i][2] = linePointX1;
                            compLines[i][3] = src.rows();
                        }
                        if (compLines[j][0] == -5000) {
                            compLines[j][0] = linePointX2;
                            compLines[j][1] = src.rows();
                        } else {
                            compLines[j][2] = linePointX2;
                            compLines[j][3] = src.rows();
                        }
                        // need to draw all line
                        extraPoint[0] = linePointX1;
                        extraPoint[1] = src.rows();
                        extraPoint[2] = linePointX2;
                        extraPoint[3] = src.rows();
                        extraPoints.add(extraPoint);
                        continue;
                    } else if (pt.x >= 0 && pt.y >= 0 && pt.x <= src.cols() && pt.y <= src.rows()) {
                        if (compLines[i][0] == -5000) {
                            compLines[i][0] = pt.x;
                            compLines[i][1] = pt.y;
                        } else {
                            compLines[i][2] = pt.x;
                            compLines[i][3] = pt.y;
                        }
                        if (compLines[j][0] == -5000) {
                            compLines[j][0] = pt.x;
                            compLines[j][1] = pt.y;
                        } else {
                            compLines[j][2] = pt.x;
                            compLines[j][3] = pt.y;
                        }
                    }
                }
            }
        }
        // Moves the end points from the working copy to photo size with the given ratio, before
        // cropContour draws them on srcMat.
        for (int i = 0; i < 4; i++) {
            Point2f pt0 = new Point2f((float) compLines[i][0], (float) compLines[i][1]);
            Point2f pt1 = new Point2f((float) compLines[i][2], (float) compLines[i][3]);
            compLines[i][0] = pt0.x * ratio;
            compLines[i][1] = pt0.y * ratio;
            compLines[i][2] = pt1.x * ratio;
            compLines[i][3] = pt1.y * ratio;
        }
        // The edge segments are scaled the same way, in place.
        for (int i = 0; i < extraPoints.size(); i++) {
            double[] vec = extraPoints.get(i);
            vec[0] = vec[0] * ratio;
            vec[1] = vec[1] * ratio;
            vec[2] = vec[2] * ratio;
            vec[3] = vec[3] * ratio;
            extraPoints.set(i, vec);
        }
        // cropContour replaces srcMat's content with a padded, masked copy and resets resizeRatio
        // to 1.
        cropContour(srcMat, compLines, extraPoints);
        // Shifts every end point by the padding so the lines sit on the card inside the padded
        // srcMat. Example: with padding 492 and 328, (0, 98) becomes (492, 426).
        for (int i = 0; i < 4; i++) {
            Point2f pt0 = new Point2f((float) compLines[i][0], (float) compLines[i][1]);
            Point2f pt1 = new Point2f((float) compLines[i][2], (float) compLines[i][3]);
            compLines[i][0] = pt0.x + incWidth;
            compLines[i][1] = pt0.y + incHeight;
            compLines[i][2] = pt1.x + incWidth;
            compLines[i][3] = pt1.y + incHeight;
        }
        return compLines;
    }

    /**
     * Returns four lines in top, bottom, left, right order. A border with a segment of its own
     * keeps that Hough segment; otherwise it gets the matching edge of image (top at y 0, bottom
     * at y rows, left at x 0, right at x cols). Duplicates are tested both ways, so when two
     * borders share a segment both become edges. Example: borderlines {5, 5, 2, 7} turns top and
     * bottom into image edges and keeps segments 2 and 7 for the sides.
     */
    private double[][] edgeComplete(Mat image, int[] borderlines, Mat lines) {
        double[][] compLines = new double[4][4];
        // if line was not found or same to others -> edges
        if (borderlines[0] == -1 || borderlines[0] == borderlines[1] || borderlines[0] == borderlines[2] || borderlines[0] == borderlines[3]) {
            compLines[0][0] = 0;
            compLines[0][1] = 0;
            compLines[0][2] = image.cols();
            compLines[0][3] = 0;
        } else
            compLines[0] = lines.get(borderlines[0], 0);
        if (borderlines[1] == -1 || borderlines[1] == borderlines[0] || borderlines[1] == borderlines[2] || borderlines[1] == borderlines[3]) {
            compLines[1][0] = 0;
            compLines[1][1] = image.rows();
            compLines[1][2] = image.cols();
            compLines[1][3] = image.rows();
        } else
            compLines[1] = lines.get(borderlines[1], 0);
        if (borderlines[2] == -1 || borderlines[2] == borderlines[0] || borderlines[2] == borderlines[1] || borderlines[2] == borderlines[3]) {
            compLines[2][0] = 0;
            compLines[2][1] = 0;
            compLines[2][2] = 0;
            compLines[2][3] = image.rows();
        } else
            compLines[2] = lines.get(borderlines[2], 0);
        if (borderlines[3] == -1 || borderlines[3] == borderlines[0] || borderlines[3] == borderlines[1] || borderlines[3] == borderlines[2]) {
            compLines[3][0] = image.cols();
            compLines[3][1] = 0;
            compLines[3][2] = image.cols();
            compLines[3][3] = image.rows();
        } else
            compLines[3] = lines.get(borderlines[3], 0);
        return compLines;
    }

    /* Returns the intersection point of two lines */
    private Point2f computeIntersect(Mat src, double[] edge1, double[] edge2) {
        // Each edge is two points, treated as an infinite line, so the crossing may lie beyond
        // both segments.
        float x1 = (float) edge1[0];
        float y1 = (float) edge1[1];
        float x2 = (float) edge1[2];
        float y2 = (float) edge1[3];
        float x3 = (float) edge2[0];
        float y3 = (float) edge2[1];
        float x4 = (float) edge2[2];
        float y4 = (float) edge2[3];
        // It is 0 for parallel lines, which gives an infinite point that the callers' inside test
        // drops.
        Float d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        Point2f pt;
        if (!d.isNaN()) {
            pt = new Point2f();
            // Worked example: the line through (0,0) and (10,0) and the line through (5,-5) and
            // (5,5) give d = 100 and the point (5, 0).
            pt.x = roundOneDecimals(((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / d);
            pt.y = roundOneDecimals(((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / d);
            // A point in the outTol band around the image, but not inside it, comes back as null,
            // a near miss that sends callers to the edge-cutting fallback. Example on an 800-wide,
            // 600-high image: (-50, 300) gives null; (-300, 300) is returned and then dropped as
            // outside; (400, 300) is returned as a corner.
            if (pt.x > -outTol && pt.x < src.cols() + outTol && pt.y > -outTol && pt.y < src.rows() + outTol) {
                if ((pt.x < 0 && pt.x > -outTol) || (pt.x > src.cols() && pt.x < src.cols() + outTol) || (pt.y < 0 && pt.y > -outTol) || (pt.y > src.rows() && pt.y < src.rows() + outTol))
                    pt = null;
            }
        } else {
            // Reached only when d is NaN. (-1,-1) lies outside the image, so callers do not store
            // it.
            pt = new Point2f(-1, -1);
        }
        return pt;
    }

    /**
     * Splits the points at the centre's y into an upper and a lower pair, then orders each pair by
     * x, giving top-left, top-right, bottom-right, bottom-left. The list is reordered only when
     * exactly two points lie above the centre and two at or below it. Example: (700,90),
     * (110,460), (100,80), (690,470) with centre y 275 become (100,80), (700,90), (690,470),
     * (110,460).
     */
    private void sortCorners(List<Point2f> corners, Point2f topCenter) {
        List<Point2f> top = new ArrayList<Point2f>();
        List<Point2f> bot = new ArrayList<Point2f>();
        for (int i = 0; i < corners.size(); i++) {
            if (corners.get(i).y < topCenter.y)
                top.add(corners.get(i));
            else
                bot.add(corners.get(i));
        }
        if (top.size() == 2 && bot.size() == 2) {
            Point2f tl = top.get(0).x > top.get(1).x ? top.get(1) : top.get(0);
            Point2f tr = top.get(0).x > top.get(1).x ? top.get(0) : top.get(1);
            Point2f bl = bot.get(0).x > bot.get(1).x ? bot.get(1) : bot.get(0);
            Point2f br = bot.get(0).x > bot.get(1).x ? bot.get(0) : bot.get(1);
            corners.clear();
            corners.add(tl);
            corners.add(tr);
            corners.add(br);
            corners.add(bl);
        }
    }

    /**
     * Mean of the stored corners. With an empty list the factor is 1 / 0, which is infinity, and 0
     * times infinity makes the centre NaN; sortCorners then leaves the list as it is.
     */
    private Point2f findCenterOfCorners() {
        Point2f pointCenter = new Point2f();
        for (int i = 0; i < this.corners.size(); i++) {
            pointCenter.x += this.corners.get(i).x;
            pointCenter.y += this.corners.get(i).y;
        }
        pointCenter.x *= (1 / (double) (this.corners.size()));
        pointCenter.y *= (1 / (double) (this.corners.size()));
        return pointCenter;
    }

    /**
     * Marks all four borders as unfound in the array passed in and returns that same array.
     */
    private int[] setBorderLinesIndex(int[] tempIndex) {
        tempIndex[0] = -1;
        tempIndex[1] = -1;
        tempIndex[2] = -1;
        tempIndex[3] = -1;
        return tempIndex;
    }

    // Crops the largest contour formed by the lines and pads it with a black border
    private void cropContour(Mat src, double[][] compLines, ArrayList<double[]> extraPoints) {
        // Mask and fill image match src's size with one channel. The padded canvas has four
        // channels, like the Mat from bitmapToMat, plus incWidth columns and incHeight rows on
        // each side.
        Mat maskWithRect = new Mat(src.rows(), src.cols(), CvType.CV_8UC1, new Scalar(0));
        Mat extracted = new Mat(src.rows(), src.cols(), CvType.CV_8UC1, new Scalar(0));
        Mat big = new Mat(src.rows()+incHeight*2, src.cols()+incWidth*2, CvType.CV_8UC4, new Scalar(0.0, 0.0, 0.0));
        // Index 0 stays chosen if no contour has a positive area.
        int largest_contour_index = 0;
        double largest_area=0;
        Mat hierarchy = new Mat();
        Mat cropped = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();
        try {
            double[] vec;
            for (int i = 0; i < compLines.length; i++) {
                vec = compLines[i];
                Imgproc.line(maskWithRect, new Point(vec[0], vec[1]), new Point(vec[2], vec[3]),
                        new Scalar(255, 255, 255), 4);
            }
            // Edge segments close that region along the image border where the card runs past it.
            for (double[] extraPoint : extraPoints) {
                vec = extraPoint;
                Imgproc.line(maskWithRect, new Point(vec[0], vec[1]), new Point(vec[2], vec[3]),
                        new Scalar(255, 255, 255), 4);
            }
            // Only outermost contours are kept, with every boundary pixel.
            Imgproc.findContours(maskWithRect, contours, hierarchy, Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_NONE);

            // Picks the contour enclosing the largest area as the card outline.
            for (int i = 0; i < contours.size(); i++) {
                double a = Imgproc.contourArea(contours.get(i), false);
                if (a > largest_area) {
                    largest_area = a;
                    largest_contour_index = i;
                }
            }
            showDuration("Crop contour/Find contours time: ");
            // Thickness -1 fills the contour, giving a mask that is 255 inside the card and 0
            // elsewhere.
            Imgproc.drawContours(extracted, contours, largest_contour_index, new Scalar(255),
                    -1);
            showDuration("Crop contour/Draw contours time: ");
            try {
                // copyTo with a mask allocates cropped zero-filled and copies only the pixels
                // inside the card, so everything outside turns black.
                src.copyTo(cropped, extracted);
                // Places the masked photo in the middle of the black canvas. Example: a 3600x2400
                // photo with padding 492 and 328 gives 4584x3056.
                cropped.copyTo(big.colRange(incWidth, incWidth+cropped.cols()).
                                rowRange(incHeight, incHeight+cropped.rows()));
                // Overwrites the caller's srcMat with the padded image, changing its size; later
                // intersections are tested against this larger size.
                big.copyTo(src);
            } finally {
                extracted.release();
                big.release();
                cropped.release();
            }
        } finally {
            // Corners found after this are already at photo scale, so extractCardImage must scale
            // them by 1.
            this.resizeRatio = 1;
            hierarchy.release();
            maskWithRect.release();
            for (MatOfPoint mp : contours) {
                mp.release();
            }
        }
    }

    /**
     * Finds text-like blocks with a horizontal Sobel gradient, an inverted adaptive threshold, a
     * morphological gradient and a close, then takes bounding boxes of large outer contours. In
     * mode 0 img is the working copy: boxes stay at its scale, are filtered as card text and
     * update the extremes. In mode 3 img is the full picture: it is shrunk for detection and each
     * box is scaled back by ratio, with a looser filter and no extreme tracking.
     */
    private List<Rect> detectLettersBox(Mat img, Boolean isNeedConvertGray) {
        double ratio = 1.0;
        boolean isFindBoundBox = false;
        Mat defaultMat = null;
        if (this.algorithm == 3) {
            // Example: a 2400-high picture shrinks to 600 high, so ratio is 4 and a detected box
            // 140 wide becomes 560 wide.
            defaultMat = resizeMat(img, opencvResizeValue);
            ratio = (double) img.height() / defaultMat.height();
        } else
            defaultMat = img.clone();
        // Resets the extremes to the working image's size and guarantees the four maxMinBoxes
        // slots before any box is tested.
        setBoundMinMax(defaultMat);
        setMaxMinBoxes();
        List<Rect> boundRect = new ArrayList<Rect>();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Rect appRect;
        Mat element = null;
        Mat morphKernel = null;
        Mat imgThreshold = new Mat();
        Mat imgSobel = new Mat();
        Mat imgGray = new Mat();
        Mat hierarchy = new Mat();
        MatOfPoint2f approxCurve = new MatOfPoint2f();
        MatOfPoint contours_poly = null;
        try {
            showDuration("Before image actions time for findContours: ");
            if (isNeedConvertGray) {
                Imgproc.cvtColor(defaultMat, imgGray, Imgproc.COLOR_BGR2GRAY);
                Imgproc.blur(imgGray, imgGray, new Size(3, 3));
                // Horizontal gradient
                Imgproc.Sobel(imgGray, imgSobel, CvType.CV_8U, 1, 0, 3, 1.0, 0.0, 4);
            } else {
                Imgproc.Sobel(defaultMat, imgSobel, CvType.CV_8U, 1, 0, 3, 1.0, 0.0, 4);
            }
            showDuration("cvtColor , blur and Sobel  process done time: ");
            // Inverted Gaussian adaptive threshold with a 45-pixel neighbourhood and offset 13,
            // which turns strong local gradients white.
            Imgproc.adaptiveThreshold(imgSobel, imgThreshold, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 45, 13);
            morphKernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(3, 3));
            // Morphological gradient with a 3x3 ellipse turns the white regions into outlines.
            Imgproc.morphologyEx(imgThreshold, imgThreshold, Imgproc.MORPH_GRADIENT, morphKernel);
            // Closing merges neighbouring letters into blobs. The 18x22 kernel joins whole text
            // lines for OCR; the 6x6 kernel keeps blocks tighter for the card search.
            if (this.algorithm == 3) {
                element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(18, 22));
                Imgproc.morphologyEx(imgThreshold, imgThreshold, Imgproc.MORPH_CLOSE, element);
                saveIfDebug(imgThreshold, "morphologyExForTess");
            } else {
                element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(6, 6));
                Imgproc.morphologyEx(imgThreshold, imgThreshold, Imgproc.MORPH_CLOSE, element);
                saveIfDebug(imgThreshold, "morphologyExForCrop");
            }

            Imgproc.findContours(imgThreshold, contours, hierarchy, Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_NONE);

            for (int i = 0; i < contours.size(); i++) {
                // Contours of 100 points or fewer are skipped before any box is measured.
                if (contours.get(i).rows() > 100) {
                    MatOfPoint2f newMtx = new MatOfPoint2f(contours.get(i).toArray());
                    // Simplified with a 3-pixel tolerance before its upright bounding box is
                    // taken.
                    Imgproc.approxPolyDP(newMtx, approxCurve, 3, true);
                    Point[] pt = new Point[approxCurve.rows()];
                    for (int j = 0; j < approxCurve.rows(); j++) {
                        double[] point = approxCurve.get(j, 0);
                        pt[j] = new Point(point[0], point[1]);
                    }
                    contours_poly = new MatOfPoint(pt);
                    appRect = Imgproc.boundingRect(contours_poly);

                    if (this.algorithm == 3) {
                        appRect = resizeRect(appRect, ratio);
                    }
                    // Card-search filter: wider than 130, taller than 20, shorter than 60% of the
                    // image height, at most twice as tall as wide, and narrower than 80% of the
                    // width. Example: on a 900x600 working copy a box must be under 360 high and
                    // under 720 wide; integer arithmetic drops fractions.
                    if (appRect.width > 130 && appRect.height > 20 && appRect.height < defaultMat.height() * 60 / 100
                            && ((double) appRect.height / appRect.width) <= 2 &&
                            appRect.width < defaultMat.width() * 80 / 100 && this.algorithm != 3) {
                        isFindBoundBox = true;
                        boundRect.add(appRect);
                        // One accepted box may set several extremes: leftmost x in slot 0, topmost
                        // y in slot 1, rightmost right edge in slot 2, lowest bottom edge in slot
                        // 3.
                        if (appRect.x < boundCoorMinMax[0]) {
                            boundCoorMinMax[0] = appRect.x;
                            maxMinBoxes.set(0, appRect);
                        }
                        if (appRect.y < boundCoorMinMax[1]) {
                            boundCoorMinMax[1] = appRect.y;
                            maxMinBoxes.set(1, appRect);
                        }
                        if ((appRect.x + appRect.width) > boundCoorMinMax[2]) {
                            boundCoorMinMax[2] = appRect.x + appRect.width;
                            maxMinBoxes.set(2, appRect);
                        }
                        if ((appRect.y + appRect.height) > boundCoorMinMax[3]) {
                            boundCoorMinMax[3] = appRect.y + appRect.height;
                            maxMinBoxes.set(3, appRect);
                        }
                    } else if (appRect.width > 130 && appRect.height > 20 &&
                            ((double) appRect.height / appRect.width) <= 2 && appRect.height < defaultMat.height() * 80 / 100 &&
                            this.algorithm == 3) {
                        // OCR filter: wider than 130, taller than 20, at most twice as tall as
                        // wide, and shorter than 80% of the working copy's height. Boxes are
                        // returned in contour order.
                        boundRect.add(appRect);
                    }
                    newMtx.release();
                    contours_poly.release();
                    contours_poly = null;
                }
            }
            // When no card text is found, the extremes collapse to the image centre so that
            // checkLine still has boxes to test lines against.
            if (!isFindBoundBox && this.algorithm != 3) {
                anyFoundBoxSetMaxMinBoxes(defaultMat);
            }
            return boundRect;
        } finally {
            for (MatOfPoint mp : contours) {
                mp.release();
            }
            defaultMat.release();
            contours.clear();
            imgGray.release();
            imgSobel.release();
            imgThreshold.release();
            hierarchy.release();
            approxCurve.release();
            if (element != null)
                element.release();
            if (morphKernel != null)
                morphKernel.release();
            if (contours_poly != null) {
                contours_poly.release();
                contours_poly = null;
            }
        }
    }

    /**
     * Starts the minima at the image width and height and the maxima at 0, so the first accepted
     * box sets all four extremes.
     */
    private void setBoundMinMax(Mat imageSize) {
        this.boundCoorMinMax = new int[4];
        this.boundCoorMinMax[0] = imageSize.width();
        this.boundCoorMinMax[1] = imageSize.height();
        this.boundCoorMinMax[2] = 0;
        this.boundCoorMinMax[3] = 0;
    }

    /**
     * The list starts empty, so the first call adds four empty Rects. Later calls find four and
     * leave them, and detectLettersBox only replaces slots with set.
     */
    private void setMaxMinBoxes() {
        if (this.maxMinBoxes.size() <= 1) {   // If not initialize, This if do. It is not need but ,it is protect.
            for (short i = 0; i < 4; i++) {
                maxMinBoxes.add(new Rect());
            }
        }
    }

    /**
     * One 1x1 Rect at the centre is shared by all four slots. Example: a 900x600 image gives (450,
     * 300, 1, 1), so a top line must pass above y 300 at x 450.
     */
    private void anyFoundBoxSetMaxMinBoxes(Mat img) {
        Rect center = new Rect();
        center.x = (img.cols() / 2);
        center.y = (img.rows() / 2);
        center.width = 1;
        center.height = 1;
        for (short i = 0; i < 4; i++)
            maxMinBoxes.set(i, center);
    }

    /**
     * Scales every field by ratio and truncates toward zero. Example: ratio 4 turns (10, 20, 131,
     * 21) into (40, 80, 524, 84).
     */
    private Rect resizeRect(Rect oldRect, double ratio) {
        Rect newRect = new Rect();
        newRect.x = (int) ((float) oldRect.x * ratio);
        newRect.y = (int) ((float) oldRect.y * ratio);
        newRect.width = (int) ((float) oldRect.width * ratio);
        newRect.height = (int) ((float) oldRect.height * ratio);
        return newRect;
    }

    // Resize image so that its shorter side is minLength; smaller images are returned as they are
    private Mat resizeMat(Mat img, int minLength) {
        // Only the height decides whether to resize. When the height exceeds minLength, the
        // shorter side becomes minLength and the other side keeps the aspect ratio, truncated.
        // Example: 2000x1000 becomes 1200x600, 1000x2000 becomes 600x1200, and 1000x500 comes back
        // as the very same Mat object rather than a copy.
        Mat resizeMat = new Mat();
        if (img.height() > minLength && img.width() >= img.height()) {
            int k_height = minLength;
            double k_width = (double) img.width() / img.height();
            int width = (int) (k_height * k_width);

            Size NewImageSize = new Size(width, k_height);
            Imgproc.resize(img, resizeMat, NewImageSize, 0, 0, Imgproc.INTER_AREA);
        } else if (img.height() > minLength && img.width() < img.height()) {
            int k_width = minLength;
            double k_height = (double) img.height() / img.width();
            int height = (int) (k_width * k_height);
            Size NewImageSize = new Size(k_width, height);
            Imgproc.resize(img, resizeMat, NewImageSize, 0, 0, Imgproc.INTER_AREA);
        } else {
            resizeMat = img;
        }
        return resizeMat;
    }

    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        // Stretches to exact sizes without keeping the aspect ratio; the larger target goes to
        // whichever side is longer. Example: a 3600x2400 bitmap scales by 800/3600 and 500/2400 to
        // 800x500.
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = 1;
        float scaleHeight = 1;
        if (width >= height) {
            scaleWidth = ((float) newWidth) / width;
            scaleHeight = ((float) newHeight) / height;
        } else {
            scaleWidth = ((float) newHeight) / width;
            scaleHeight = ((float) newWidth) / height;
        }
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    private void saveIfDebug(Mat image, String name) {
        // Debug only: each pipeline stage is written to DATA_PATH as a quality-100 JPEG named
        // after the stage, replacing any older file with that name.
        if (CustomCameraPlugin.isDebugMode) {
            File fdelete = new File(DATA_PATH, name + ".jpg");
            if (fdelete.exists()) {
                if (fdelete.delete()) {
                    Log.d("TAG", name + ".jpg deleted success");
                }
            }

            // The Mat goes through a temporary ARGB bitmap that is recycled once it is written.
            Bitmap bmp = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(image, bmp);
            try {
                OutputStream fOut = new FileOutputStream(new File(DATA_PATH, name + ".jpg"));
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                this.finishWithError(e.toString());
                // Stops the processing that asked for the image, as in saveBitmap.
                throw new RuntimeException(e);
            } finally {
                bmp.recycle();
            }
        }
    }

    private void saveBitmap(Bitmap image, String name) {
        // Always writes, at JPEG quality 100, replacing any older file. image stays owned by the
        // caller, which recycles it.
        File fdelete = new File(DATA_PATH, name + ".jpg");
        if (fdelete.exists()) {
            if (fdelete.delete()) {
                Log.d("TAG", name + ".jpg deleted success");
            }
        }
        try {
            OutputStream fOut = new FileOutputStream(new File(DATA_PATH, name + ".jpg"));
            image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            System.gc();
        } catch (IOException e) {
            this.finishWithError(e.toString());
            // Ends startProcess, which must not go on to the confirm form without the image.
            throw new RuntimeException(e);
        }
    }

    private void sortArrayList() {
        try {
            int i, j;
            String temp;
            // Selection sort by length, shortest first; equal lengths may change their relative
            // order. Example: ["abcdef", "abc", "abcd"] becomes ["abc", "abcd", "abcdef"].
            for (i = 0; i < recognizedTexts.size(); i++) {
                int minIndex = i;
                for (j = i + 1; j < recognizedTexts.size(); j++) {
                    if (recognizedTexts.get(j).length() < recognizedTexts.get(minIndex).length()) {
                        minIndex = j;
                    }
                }
                temp = recognizedTexts.get(minIndex);
                recognizedTexts.set(minIndex, recognizedTexts.get(i));
                recognizedTexts.set(i, temp);
            }
            Log.i("ImageProcessingActivity", "Sort Array List Pass: ");
        } catch (Exception e) {
            Log.e("ImageProcessingActivity", "Sort Array List Error: " + e.toString());
        }
    }

    private void finishWithError(String message) {
        // Sets RESULT_ERROR with the message and finishes. A caller on the background thread keeps
        // running until it returns or throws.
        Intent data = new Intent().putExtra(ERROR_MESSAGE, message);
        setResult(ImageProcessingActivity.RESULT_ERROR, data);
        finish();
    }

    public void showDuration(String methodName) {
        long methodEndTime = System.nanoTime();
        // Nanoseconds since startProcess began, cut to tenths of a millisecond and then shown as
        // seconds. Example: 2,345,678,900 ns gives 23456 and logs 2.3456.
        long duration = ((methodEndTime - startTime) / (100000));
        float divideDuration = duration / 10000f;
        Log.d("TesseratImageActivity Time Test: ", methodName + String.valueOf(divideDuration) + "sn");
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active; a connection still being set up
        // also counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Runs startProcess off the UI thread. Any exception, including the RuntimeException the save
     * methods throw after finishWithError, is logged and ends the task. The task's status turning
     * FINISHED is what lets back leave the activity.
     */
    private class doOCR extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... imagePath) {
            try {
                startProcess();
            } catch (Exception e) {
                Log.e("doOCR", "Processing image: ", e);
                return false;
            }
            return true;
        }
    }
}
