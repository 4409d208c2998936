/*
 * Runs the OCR screen end to end under Robolectric. Each test puts a picture in
 * CustomCameraActivity.processingImage and starts ImageProcessingActivity with a recognizeImage
 * intent. awaitTask then pumps the main looper until the screen finishes or starts the confirm
 * form, and the test checks the extras and the result the screen hands back. Language data is
 * copied before each test. The last controller is destroyed after each test and before each new
 * start, so the static card fields that onDestroy clears do not carry over between runs.
 */
package com.zalrera.plugins.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller of the most recently started screen, or null; start destroys it first, so at
     * most one screen is alive at a time.
     */
    private ActivityController<ImageProcessingActivity> last;
    private File dataDir;

    /** Puts the language data where the plug-in copies it from the app's assets. */
    @Before
    public void copyLanguageData() throws Exception {
        dataDir = context.getExternalFilesDir("BizGrapp");
        new File(dataDir, "tessdata").mkdirs();
        for (String lang : new String[]{"eng", "tur"}) {
            // Files.copy without options throws if the target file already exists, and a missing
            // asset fails setup before the test runs.
            try (InputStream in = context.getAssets().open("tessdata/" + lang + ".traineddata")) {
                Files.copy(in, new File(dataDir, "tessdata/" + lang + ".traineddata").toPath());
            }
        }
    }

    /** onDestroy clears the static card fields for the next run, as when the screen closes. */
    @After
    public void destroy() {
        if (last != null) {
            last.destroy();
        }
        // Nulling it lets destroy run again from start or the next @After without destroying the
        // same controller twice.
        last = null;
    }

    /** Starts the OCR screen on the picture as the camera screen does, and waits for its task. */
    private ImageProcessingActivity run(String lang, Bitmap picture) throws Exception {
        return awaitTask(start(lang, picture));
    }

    private ImageProcessingActivity start(String lang, Bitmap picture) {
        destroy();
        // The screen reads its picture from this static field; a null picture makes it end at once
        // with RESULT_ERROR, as the corner test shows.
        CustomCameraActivity.processingImage = picture;
        Intent intent = new Intent(context, ImageProcessingActivity.class).putExtra("ACTION", "recognizeImage")
                .putExtra("IMAGE_NAME", "card.jpg").putExtra("LANG", lang).putExtra("CARD_TYPE", "private")
                .putExtra("WOORD_POOL_SERVER_URI", "http://127.0.0.1:1/");
        // setup() takes the screen through create, start and resume, which launches its background
        // task; start returns without waiting, so the back test can press back while processing
        // continues.
        last = Robolectric.buildActivity(ImageProcessingActivity.class, intent).setup();
        return last.get();
    }

    /** Waits for the screen's background task to finish it or start the confirm form. */
    static ImageProcessingActivity awaitTask(ImageProcessingActivity activity) throws InterruptedException {
        // Stops at the first of three events: two minutes pass, the screen is finishing, or an
        // activity for result is queued. peek leaves that intent in the queue for confirmIntent.
        // On timeout the activity is still returned, so the caller's assertions fail instead of
        // hanging.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end && !activity.isFinishing()
                && shadowOf(activity).peekNextStartedActivityForResult() == null; ) {
            // Running the posted main-thread work delivers the task's results; the sleep gives the
            // background thread time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return activity;
    }

    private Intent confirmIntent(ImageProcessingActivity activity) {
        // getNext removes the queued intent, so a second call for the same start finds none.
        Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmFormActivity.class.getName(), confirm.getComponent().getClassName());
        return confirm;
    }

    @Test
    public void readsTheCardOpensTheConfirmFormAndReturnsItsResult() throws Exception {
        // The tr run's start destroys the en screen first, so the shared statics start cleared.
        for (String lang : new String[]{"en", "tr"}) {
            ImageProcessingActivity activity = run(lang, TestCards.card(lang));
            Intent confirm = confirmIntent(activity);
            String[] lines = TestCards.lines(lang);
            // Debian's Turkish language data has no '@' in its character set.
            if (lang.equals("en")) {
                assertEquals(lines[3], confirm.getStringExtra("Email"));
            }
            ArrayList<String> phones = confirm.getStringArrayListExtra("Phones");
            // Phones are stored without their label: "Cell: 555 123 4567" cut after its first
            // space gives "555 123 4567".
            assertTrue(phones.toString(), phones.contains(lines[5].substring(lines[5].indexOf(' ') + 1))
                    && phones.contains(lines[6].substring(lines[6].indexOf(' ') + 1)));
            assertEquals(lines[0], confirm.getStringExtra("Name") + " " + confirm.getStringExtra("Surname"));
            assertEquals(new File(dataDir, "ResizedImage.jpg").getPath(), confirm.getStringExtra("ImagePath"));
            assertTrue(new File(dataDir, "ResizedImage.jpg").length() > 0);

            // Delivers the form's answer to the screen's onActivityResult as if the form had
            // returned it.
            shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, new Intent().putExtra("ConfirmResult", "{}"));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals("{}", shadowOf(activity).getResultIntent().getStringExtra("ConfirmResult"));
            // RecognizedText is the raw OCR text, so it still holds the labelled line, e.g. "Cell:
            // 555 123 4567".
            assertTrue(shadowOf(activity).getResultIntent().getStringExtra("RecognizedText").contains(lines[5]));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void blankPictureEndsWithTheRecognitionError() throws Exception {
        Bitmap blank = Bitmap.createBitmap(TestCards.WIDTH, TestCards.HEIGHT, Bitmap.Config.ARGB_8888);
        // The card's own colour covers the whole picture, so there is neither a card edge nor any
        // text to find.
        blank.eraseColor(Color.rgb(245, 242, 232));
        ImageProcessingActivity activity = run("en", blank);
        assertTrue(activity.isFinishing());
        assertEquals(ImageProcessingActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        assertEquals(context.getString(com.zalrera.BizGrapp.R.string.aa_ErrorRecognitionFail),
                shadowOf(activity).getResultIntent().getStringExtra(ImageProcessingActivity.ERROR_MESSAGE));
    }

    @Test
    public void backOnlyShowsAToastWhileProcessingAndLeavesWhenTheFormReturnsNoResult() throws Exception {
        // start, not run, so the task is still working when back is pressed.
        ImageProcessingActivity activity = start("en", TestCards.card("en"));
        back(activity);
        assertEquals(context.getString(com.zalrera.BizGrapp.R.string.aa_ToastProcessingContinue),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        Intent confirm = confirmIntent(awaitTask(activity));
        ((AsyncTask<?, ?, ?>) CustomCameraPluginTest.field(activity, "ocrTask")).get();
        // RESULT_CANCELED with no data keeps the screen open rather than ending it.
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        View image = activity.findViewById(com.zalrera.BizGrapp.R.id.aa_imageCropped);
        image.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));   // the screen shows again
        back(activity);
        assertTrue(activity.isFinishing());
    }

    private static void back(Activity activity) {
        // Sends a full press, down then up, because Activity's default back handling acts on the
        // key's release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void findsTheCornersOfATurnedCardAndFlattensIt() throws Exception {
        // Without a picture the screen ends at once with an error and starts no task.
        ImageProcessingActivity activity = run("en", null);
        assertEquals(ImageProcessingActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        // extractCardImage is called directly below and uses OpenCV, so its Java native library is
        // loaded first.
        System.loadLibrary("opencv_java3");
        // The card is turned 20 degrees and scaled to 0.6 about the centre, with the normal three
        // text blocks.
        CustomCameraActivity.processingImage = TestCards.card("en", 20, 0.6f, false);
        Method extract = ImageProcessingActivity.class.getDeclaredMethod("extractCardImage", String.class);
        extract.setAccessible(true);
        // Called by reflection with an empty string; true means a card outline was found and
        // croppedImage was set.
        assertTrue((Boolean) extract.invoke(activity, ""));
        Bitmap crop = CustomCameraPluginTest.field(activity, "croppedImage");
        int w = crop.getWidth(), h = crop.getHeight(), left = 0, right = 0;
        // The flattened crop must keep the card's shape: 1040 by 620, about 1.68, within 0.03.
        assertEquals((float) (TestCards.CARD[2] - TestCards.CARD[0]) / (TestCards.CARD[3] - TestCards.CARD[1]),
                (float) w / h, 0.03);
        // Upright and unmirrored: the text begins at the card's left, and no background is left.
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 4; x++) {
                // Dark pixels (red below 100) come from text or the background. The text begins 70
                // pixels into the card, so the left quarter of the top half has many. The right
                // quarter must have none, which rules out a mirrored crop and any leftover
                // background.
                left += Color.red(crop.getPixel(x, y)) < 100 ? 1 : 0;
                right += Color.red(crop.getPixel(w - 1 - x, y)) < 100 ? 1 : 0;
            }
        }
        assertTrue(left > 1000 && right == 0);

        // A large photo of a card held at a slant, its bottom off the picture: the picture's edge
        // stands in for the missing border, and the sides, meeting far below, add no corner.
        Bitmap photo = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(60, 60, 70));
        Matrix slant = new Matrix();
        int[] card = TestCards.CARD;
        // Maps the card's corners to a trapezoid whose bottom edge lies at y 2000, below the
        // 1800-pixel photo, so the card's lower border is cut off.
        slant.setPolyToPoly(new float[]{card[0], card[1], card[2], card[1], card[2], card[3], card[0], card[3]}, 0,
                new float[]{300, 150, 2100, 150, 1764, 2000, 636, 2000}, 0, 4);
        canvas.drawBitmap(TestCards.card("en"), slant, new Paint(Paint.FILTER_BITMAP_FLAG));
        CustomCameraActivity.processingImage = photo;
        assertTrue((Boolean) extract.invoke(activity, ""));
        crop = CustomCameraPluginTest.field(activity, "croppedImage");
        w = crop.getWidth();
        h = crop.getHeight();
        // Points 10 pixels in from each crop corner must be card-light (red above 150), not the
        // red-60 background.
        for (int[] corner : new int[][]{{10, 10}, {w - 11, 10}, {10, h - 11}, {w - 11, h - 11}}) {
            assertTrue(Color.red(crop.getPixel(corner[0], corner[1])) > 150);
        }
    }

    @Test
    public void readsTheWholePictureWhenTheFlattenedCardGivesNoTextBox() throws Exception {
        // The lines of this small card fill its height, too tall a block for a text box on the
        // flattened card but not in the whole picture.
        ImageProcessingActivity activity = run("en", TestCards.card("en", 0, 0.75f, true));
        assertEquals(TestCards.lines("en")[3], confirmIntent(activity).getStringExtra("Email"));
        // boundImage as wide as the 1200-pixel picture shows that the whole picture was read, not
        // the flattened card.
        assertEquals(TestCards.WIDTH, ImageProcessingActivity.boundImage.getWidth());
    }

    @Test
    public void handsOnTheConfirmFormsErrorCancelAndRetake() throws Exception {
        // The confirm form's back answers an error with "__cancel".
        Intent cancelled = new Intent().putExtra(ImageProcessingActivity.ERROR_MESSAGE, "__cancel");
        for (int code : new int[]{ImageProcessingActivity.RESULT_ERROR, ImageProcessingActivity.RESULT_CANCEL,
                ImageProcessingActivity.RESULT_AGAIN_CAPTURE}) {
            // Each run starts with a null picture, so the screen has already ended with an error
            // before the form's answer is delivered by calling onActivityResult directly.
            ImageProcessingActivity activity = run("en", null);
            activity.onActivityResult(1, code, cancelled);
            // Whatever code the form answers with, the screen passes on as its own result code.
            assertEquals(code, shadowOf(activity).getResultCode());
            if (code == ImageProcessingActivity.RESULT_ERROR) {
                assertEquals("__cancel", shadowOf(activity).getResultIntent().getStringExtra(ImageProcessingActivity.ERROR_MESSAGE));
            }
        }
    }
}
