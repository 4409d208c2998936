/*
 * Tests ConfirmFormActivity, the form that shows the fields read from a card, by starting it with
 * the extras ImageProcessingActivity passes. Views are found by resource name through RManager, or
 * by the numeric ids the form gives lines it builds at run time. Saving is checked through the
 * JSON in the ConfirmResult extra, and leaving through the result code and the cancel text.
 * Validation depends on the static CustomCameraPlugin.isDebugMode flag, which is why setUp resets
 * it.
 */
package com.zalrera.plugins.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfirmFormActivityTest {

    @Before
    public void validationOn() {
        // The flag is static and one test turns it on, so each test starts with validation on.
        CustomCameraPlugin.isDebugMode = false;
    }

    /** The form as ImageProcessingActivity.startProcess starts it; phones are label/number pairs. */
    private static ConfirmFormActivity open(String surname, String email, String... phones) {
        // Phones are one flat list of label, number, label, number. The first pair fills the fixed
        // phone line and each later pair gets a built line.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmFormActivity.class)
                .putExtra("Email", email).putExtra("Address", "Main St 1").putExtra("WebSite", "www.acme.com")
                .putStringArrayListExtra("Phones", new ArrayList<>(Arrays.asList(phones)))
                .putExtra("Name", "Ada").putExtra("Surname", surname).putExtra("CompanyName", "Acme")
                .putExtra("CompanyTitle", "Engineer").putExtra("ImagePath", "/x/ResizedImage.jpg");
        // setup() runs create, start and resume, so the form is filled before any check.
        return Robolectric.buildActivity(ConfirmFormActivity.class, intent).setup().get();
    }

    private static View view(Activity a, String name) {
        // Resource ids come by name, the same way the plug-in's screens look them up.
        return a.findViewById(new RManager(a).getId("id", name));
    }

    private static String text(Activity a, String name) {
        return ((EditText) view(a, name)).getText().toString();
    }

    private static JSONObject save(Activity a) throws Exception {
        // Save must finish with RESULT_OK. Its result JSON is read back so the test can compare
        // the fields.
        view(a, "aa_Save").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return new JSONObject(shadowOf(a).getResultIntent().getStringExtra("ConfirmResult"));
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog's button posted, such as finishing the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formShowsTheCardAddsAndDeletesLinesAndSavesTheResult() throws Exception {
        // The second phone pair goes to the first built line: field id 6, spinner id 1.
        ConfirmFormActivity a = open("Lovelace", "ada@acme.com", "Work Fax", "212 555 01", "Mobile", "532 555 02");
        assertEquals("Ada", text(a, "aa_editName"));
        assertEquals("www.acme.com", text(a, "aa_editWebSite"));
        assertEquals("Work Fax", ((Spinner) view(a, "aa_selectPhoneTypes")).getSelectedItem());
        assertEquals("532 555 02", ((EditText) a.findViewById(6)).getText().toString());
        assertEquals("Mobile", ((Spinner) a.findViewById(1)).getSelectedItem());

        view(a, "aa_addNewPhone").performClick();   // second added line: the cap with the one from the intent
        view(a, "aa_addNewPhone").performClick();
        assertNull(a.findViewById(3));
        ((EditText) a.findViewById(7)).setText("555 03");
        ((Spinner) a.findViewById(2)).setSelection(1);

        view(a, "aa_addNewWebSite").performClick();
        view(a, "aa_addNewWebSite").performClick();
        // The second click adds no web-site line, so id 3602 stays absent.
        assertNull(a.findViewById(3602));
        // Clicking view 3611 removes the added web-site line, along with its field 3606.
        a.findViewById(3611).performClick();
        assertNull(a.findViewById(3606));
        ((EditText) view(a, "aa_editCompanyTitle")).setText("CTO");

        JSONObject r = save(a);
        // With no added web-site line, webSite is saved as a plain string. The phone labels become
        // result names (Work Fax gives fax), and the edited title CTO replaces Engineer.
        // JSONObject escapes the slashes in imagePath.
        assertEquals("{\"firstname\":\"Ada\",\"lastname\":\"Lovelace\",\"email\":\"ada@acme.com\","
                + "\"phones\":[{\"phone\":\"212 555 01\",\"type\":\"fax\"},{\"phone\":\"532 555 02\",\"type\":\"mobile\"},"
                + "{\"phone\":\"555 03\",\"type\":\"job\"}],\"companyName\":\"Acme\",\"jobTitle\":\"CTO\","
                + "\"address\":\"Main St 1\",\"webSite\":\"www.acme.com\",\"imagePath\":\"\\/x\\/ResizedImage.jpg\"}",
                r.toString());
    }

    @Test
    public void addedWebSiteLineIsSavedBesideTheFixedOne() throws Exception {
        ConfirmFormActivity a = open("Lovelace", "ada@acme.com");
        view(a, "aa_addNewWebSite").performClick();
        ((EditText) a.findViewById(3606)).setText("shop.acme.com");
        // Once a web-site line is added, webSite becomes an array with the fixed value first.
        assertEquals("[\"www.acme.com\",\"shop.acme.com\"]", save(a).getJSONArray("webSite").toString());
    }

    @Test
    public void recaptureRetakesAndBackCancelsAfterAsking() {
        ConfirmFormActivity a = open("Lovelace", "ada@acme.com");
        view(a, "aa_ReCapture").performClick();
        yes();
        assertTrue(a.isFinishing());
        // Confirming a retake finishes the form with RESULT_AGAIN_CAPTURE.
        assertEquals(ImageProcessingActivity.RESULT_AGAIN_CAPTURE, shadowOf(a).getResultCode());

        ConfirmFormActivity b = open("Lovelace", "ada@acme.com");
        // The back key is consumed (it returns true) and only opens the confirmation dialog.
        assertTrue(b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Answering no keeps the form open.
        assertFalse(b.isFinishing());
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        yes();
        assertTrue(b.isFinishing());
        assertEquals(ImageProcessingActivity.RESULT_ERROR, shadowOf(b).getResultCode());
        // Answering yes cancels with RESULT_ERROR and the "__cancel" message.
        assertEquals("__cancel", shadowOf(b).getResultIntent().getStringExtra(ImageProcessingActivity.ERROR_MESSAGE));
    }

    @Test
    public void saveKeepsTheFormOpenWithErrorsUntilValuesAreGood() throws Exception {
        // An empty surname and "ada@acme" are both refused, while the name Ada gets no error.
        ConfirmFormActivity a = open("", "ada@acme");
        view(a, "aa_Save").performClick();
        assertFalse(a.isFinishing());
        assertNotNull(((EditText) view(a, "aa_editSurname")).getError());
        assertNotNull(((EditText) view(a, "aa_editEmailAdress")).getError());
        assertNull(((EditText) view(a, "aa_editName")).getError());

        ((EditText) view(a, "aa_editSurname")).setText("Lovelace");
        ((EditText) view(a, "aa_editEmailAdress")).setText("ada@acme.com");
        // Once both values are corrected, the same Save click goes through.
        assertEquals("Lovelace", save(a).getString("lastname"));

        CustomCameraPlugin.isDebugMode = true;   // debug: no validation
        // With debug on, even an empty email is saved as "".
        assertEquals("", save(open("", "")).getString("email"));
    }

    @Test
    public void phoneTypesMapToResultNames() {
        ConfirmFormActivity a = open("Lovelace", "ada@acme.com");
        // An unknown label maps to "".
        assertEquals(Arrays.asList("mobile", "job", "fax", "other", ""), Arrays.asList(a.checkSelectType("Mobile"),
                a.checkSelectType("Work"), a.checkSelectType("Work Fax"), a.checkSelectType("Other"), a.checkSelectType("x")));
    }

    @Test
    public void deletingTheFirstAddedPhoneLineMovesTheNextIntoItsIds() throws Exception {
        // One phone pair fills the fixed line, so the two added lines get field and spinner ids
        // 6/1 and 7/2.
        ConfirmFormActivity a = open("Lovelace", "ada@acme.com", "Mobile", "555 01");
        view(a, "aa_addNewPhone").performClick();
        view(a, "aa_addNewPhone").performClick();
        ((EditText) a.findViewById(6)).setText("555 02");
        ((EditText) a.findViewById(7)).setText("555 03");
        ((Spinner) a.findViewById(2)).setSelection(2);

        // View 11 deletes the first added line. The line after it moves into ids 6 and 1 with its
        // text and type, id 11 stays, and id 7 is gone.
        a.findViewById(11).performClick();
        assertEquals("555 03", ((EditText) a.findViewById(6)).getText().toString());
        assertEquals("Work Fax", ((Spinner) a.findViewById(1)).getSelectedItem());
        assertNotNull(a.findViewById(11));
        assertNull(a.findViewById(7));

        view(a, "aa_addNewPhone").performClick();   // the freed place takes the next ids, type left as shown
        ((EditText) a.findViewById(7)).setText("555 04");

        // The re-added line keeps the spinner's first entry, Mobile, which is saved as "mobile".
        assertEquals("[{\"phone\":\"555 01\",\"type\":\"mobile\"},{\"phone\":\"555 03\",\"type\":\"fax\"},"
                + "{\"phone\":\"555 04\",\"type\":\"mobile\"}]", save(a).getJSONArray("phones").toString());
    }
}
