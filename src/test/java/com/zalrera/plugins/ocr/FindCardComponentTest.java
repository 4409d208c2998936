package com.zalrera.plugins.ocr;

import static com.zalrera.plugins.ocr.ImageProcessingActivity.phones;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindCardComponentTest {

    /** Extracts as the OCR screen does: its onCreate sets the language, its onDestroy clears the
     * shared fields, and its own code gathers (" " + box) and sorts the boxes. */
    static String extract(String lang, String... boxes) throws Exception {
        CustomCameraActivity.processingImage = null;
        ImageProcessingActivity screen = Robolectric.buildActivity(ImageProcessingActivity.class,
                new Intent().putExtra("ACTION", "recognizeImage").putExtra("LANG", lang))
                .create().destroy().get();
        for (String box : boxes) {
            screen.recognizedText += " " + box;
            screen.recognizedTexts.add(box);
        }
        Method sort = ImageProcessingActivity.class.getDeclaredMethod("sortArrayList");
        sort.setAccessible(true);
        sort.invoke(screen);
        return FindCardComponent.RegexOperations.extractInformation(screen.recognizedText,
                screen.recognizedTexts, RuntimeEnvironment.getApplication());
    }

    /** Email, web site, address, name, surname, company name and title, as the screen reads them. */
    static void assertFields(String... expected) {
        assertEquals(Arrays.asList(expected), Arrays.asList(ImageProcessingActivity.emails.get(1),
                ImageProcessingActivity.webSites.get(1), ImageProcessingActivity.address,
                ImageProcessingActivity.personName, ImageProcessingActivity.personSurname,
                ImageProcessingActivity.companyName, ImageProcessingActivity.companyTitle));
    }

    @Test
    public void extractsTheFieldsOfAnEnglishAndATurkishCard() throws Exception {
        assertEquals("OK", extract("en", "John Smith\nSenior Software Engineer\n", "Acme Corporation\n",
                "1200 Market St. Suite 400\nSan Francisco, CA 94105\n",
                "Cell: +1 (415) 555-0134\nWork: +1 (415) 555-0135\n", "Fax: +1 (415) 555-0136\n",
                "john.smith@acme.com\n", "www.acme.com\n"));
        assertFields("john.smith@acme.com", "www.acme.com", "1200 Market St. Suite 400 San Francisco, CA 94105",
                "John", "Smith", "Acme Corporation\n", "Senior Software Engineer");
        // The English cell and work patterns are the same, so the cell pass labels every number.
        assertEquals(Arrays.asList("Mobile", "1 (415) 555-0134", "Mobile", "1 (415) 555-0135",
                "Work Fax", "1 (415) 555-0136"), phones);

        assertEquals("OK", extract("tr", "Ahmet Yılmaz\nSatış Müdürü\n", "Örnek Yazılım A.Ş.\n",
                "Atatürk Cad. No:15 Kat:3\nKadıköy / İstanbul\n", "Cep: +90 532 123 45 67\n",
                "Tel: +90 216 555 12 34\n", "Faks: +90 216 555 12 35\n",
                "E-posta: ahmet.yilmaz@ornekyazilim.com.tr\n", "www.ornekyazilim.com.tr\n"));
        assertFields("ahmet.yilmaz@ornekyazilim.com.tr", "www.ornekyazilim.com.tr",
                "Atatürk Cad. No:15 Kat:3 Kadıköy / İstanbul", "Ahmet", "Yılmaz", "Örnek Yazılım A.Ş.\n",
                "Satış Müdürü");
        assertEquals(Arrays.asList("Mobile", "+90 532 123 45 67", "Work", "+90 216 555 12 34",
                "Work Fax", "+90 216 555 12 35"), phones);

        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(new RManager(app).getId("string", "aa_ErrorRecognitionFail")),
                extract("en", "Il1 .: ;,\n", "~- ._ -:\n", "rn ll ii\n"));
    }

    @Test
    public void phonesTakeTheCellLabelFirstAreStoredOnceAndAnEmptyWorkPairStandsForNone() throws Exception {
        extract("tr", "Ayşe Kaya\nGenel Müdür\n", "Cep: 0532 765 43 21\n",
                "Tel: (0312) 444 55 66\nGSM: 0532 765 43 21\n");
        assertEquals(Arrays.asList("Mobile", "0532 765 43 21", "Work", "(0312) 444 55 66"), phones);
        assertEquals("OK", extract("en", "Ann Lee\nwww.annlee.net\n"));
        assertEquals(Arrays.asList("Work", ""), phones);
    }

    @Test
    public void faxLabelIsLookedForInTheTenCharactersBeforeTheNumber() throws Exception {
        // The first number has fewer than 10 characters before it; the last one's label is farther back.
        extract("en", "Fax: 415 555 0136\n", "Mary Jones\nFax 415.555.0137\nFax (after hours) 415 555 0138\n");
        assertEquals(Arrays.asList("Mobile", "415 555 0136", "Work Fax", "415.555.0137",
                "Mobile", "415 555 0138"), phones);
    }

    @Test
    public void addressIsTheLastMatchingBoxOnOneLineWithoutPhonesAndLabels() throws Exception {
        // Sorted by length the longer address box comes last; both address boxes are kept out of the name.
        extract("tr", "Bağdat Cad. No:7\nMaltepe / İstanbul\nTel: +90 216 444 12 12\n",
                "Kadıköy / İstanbul\n", "Deniz Öztürk\nMimar\n");
        assertFields("", "", "Bağdat Cad. No:7 Maltepe / İstanbul", "Deniz", "Öztürk", "", "Mimar");
    }

    @Test
    public void nameComesFromTheEmailBeforeTheFirstBoxThatLooksLikeAName() throws Exception {
        // "jsmith" is cut from both ends until "smith" is found in the name box.
        String[] card = {"John Smith\nSales Director\n", "Acme Corporation\n", "jsmith@acme.com\n"};
        extract("en", card);
        assertFields("jsmith@acme.com", "", "", "John", "Smith", "Acme Corporation\n", "Sales Director");
        // An "info" address names nobody: the shortest box of two or three words is taken.
        card[2] = "info@acme.com\n";
        extract("en", card);
        assertFields("info@acme.com", "", "", "Acme", "Corporation", "Acme Corporation\n", "");
        // A label right before the address is not part of it.
        card[2] = "Email:jsmith@acme.com\n";
        extract("en", card);
        assertFields("jsmith@acme.com", "", "", "John", "Smith", "Acme Corporation\n", "Sales Director");
    }

    @Test
    public void titleIsTheNameBoxSecondLineWithAtMostOneDigit() throws Exception {
        extract("en", "Jane Doe\n\nMarketing Manager\n", "jane.doe@initech.com\n");
        assertEquals("Marketing Manager", ImageProcessingActivity.companyTitle);
        extract("en", "Wei Li\nRoom 12B\n");
        assertFields("", "", "", "Wei", "Li", "", "");
        // The name line may end with a space.
        extract("en", "Wei Li \nSales Lead\n");
        assertFields("", "", "", "Wei", "Li", "", "Sales Lead");
    }

    @Test
    public void companyComesFromTheWebSiteElseFromTheEmailDomain() throws Exception {
        // "gx" is in no box and too short to cut; "globexsolutions" is cut until "solutions" is found.
        extract("en", "Mary Jones\nAccount Executive\n", "Globex Solutions Ltd\n",
                "mary@globexsolutions.com\n", "www.gx.com\n");
        assertFields("mary@globexsolutions.com", "www.gx.com", "", "Mary", "Jones", "Globex Solutions Ltd\n",
                "Account Executive");
    }
}
