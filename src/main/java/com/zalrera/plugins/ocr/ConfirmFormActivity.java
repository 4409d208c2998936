/*
 * Shows the recognized card data in an editable form next to the cropped card image, lets the user
 * correct and extend it, and hands the result back to the calling activity. onCreate finds the
 * views through RManager, fills every field from the launching Intent's extras and centres the
 * image. onClick then routes button taps to adding or deleting extra phone and web site lines,
 * saving, or recapturing. Extra lines are built in code with numeric view ids derived from
 * prevPhoneLineID and prevWebSiteLineId, and deleteLine renumbers the remaining lines so
 * savePhones and saveWebSites can find them by arithmetic. Saving validates, writes each field
 * into jsonResultObj and on success returns it as a JSON string under ConfirmResult with
 * RESULT_OK; the recapture and back-key dialogs finish with RESULT_AGAIN_CAPTURE or RESULT_ERROR
 * instead.
 */
package com.zalrera.plugins.ocr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the fixed buttons and every delete button created by addNewLine
 * share the single onClick dispatcher, which tells them apart by view id.
 */
public class ConfirmFormActivity extends Activity implements View.OnClickListener {

    /**
     * Collects the form values during saving; it is replaced by a fresh object when validation
     * fails.
     */
    private JSONObject jsonResultObj = new JSONObject();
    private ImageView croppedImageView;
    private ScrollView croppedImageScrollView;
    private Button saveFormButton, cancelFormButton;
    private ImageButton bAddNewPhone,  bAddNewWebSite;
    private Spinner spinnerPhoneTypes, spinnerCompanyTypes, spinnerAddressTypes, spinnerWebSiteTypes;
    private String[] phoneTypesBound, companyTypesBound, addressTypesBound, webSiteTypesBound;
    /**
     * Initial name and job title as received from the launching Intent, captured by
     * boundNameAndSurname and boundCompanyInformationLines.
     */
    private String unchangedName = "", unchangedComTitle="";
    /**
     * prevPhoneLineID and prevWebSiteLineId are the id bases for the next added line: phone lines
     * start at 0 and web site lines at 3600, and each added line raises its base by one, so after
     * two phone lines the base is 2. The count fields move in step with them and cap how many
     * lines the add buttons create.
     */
    private int prevPhoneLineID = 0, prevWebSiteLineId = 3600,  countPhoneLine = 0, countWebSiteLine = 0;

    /**
     * Directory path with a trailing slash, set in onCreate from the app's external files
     * directory BizGrapp.
     */
    public String DATA_PATH = "";
    private RManager rMan;

    /**
     * Line codes passed to boundTypes and addNewLine to choose the spinner's type labels and, for
     * PHONE_CODE, the phone keypad.
     */
    public static final int EMAIL_CODE      = 0;
    public static final int PHONE_CODE      = 1;
    public static final int WEBSITE_CODE    = 2;
    public static final int COMPANY_CODE    = 3;
    public static final int ADRESS_CODE     = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RManager resolves resources by type and name, so it has to exist before setContentView
        // and every findViewById below.
        rMan = new RManager(this);
        setContentView(rMan.getId("layout", "aa_confirm_form"));
        DATA_PATH = getExternalFilesDir("BizGrapp").getPath() + "/";

        croppedImageView        = (ImageView) findViewById(rMan.getId("id", "aa_CardImage"));
        croppedImageScrollView  = (ScrollView) findViewById(rMan.getId("id", "aa_ScrollImageView"));
        saveFormButton          = (Button) findViewById(rMan.getId("id", "aa_Save"));
        cancelFormButton        = (Button) findViewById(rMan.getId("id", "aa_ReCapture"));

        bAddNewPhone            = (ImageButton) findViewById(rMan.getId("id", "aa_addNewPhone"));
        bAddNewWebSite          = (ImageButton) findViewById(rMan.getId("id", "aa_addNewWebSite"));

        saveFormButton.setOnClickListener(this);
        cancelFormButton.setOnClickListener(this);
        bAddNewPhone.setOnClickListener(this);
        bAddNewWebSite.setOnClickListener(this);

        spinnerPhoneTypes       = (Spinner) findViewById(rMan.getId("id", "aa_selectPhoneTypes"));
        spinnerCompanyTypes     = (Spinner) findViewById(rMan.getId("id", "aa_selectCompanyTypes"));
        spinnerAddressTypes     = (Spinner) findViewById(rMan.getId("id", "aa_selectAddressTypes"));
        spinnerWebSiteTypes     = (Spinner) findViewById(rMan.getId("id", "aa_selectWebSiteTypes"));

        // The bind calls read the Intent extras after all fixed views are found; boundPhoneLines
        // may already call addNewLine here, which moves the phone counters before any tap.
        boundTypesDropdown();
        boundPhoneLines();
        boundEmailLines();
        boundWebSiteLines();
        boundAdressLines();
        boundNameAndSurname();
        boundCompanyInformationLines();

        // The bitmap comes from a static field of ImageProcessingActivity, not from the Intent.
        croppedImageView.setImageBitmap(ImageProcessingActivity.boundImage);
        // Posted so it runs after layout, when the heights are known; it puts the image's vertical
        // centre in the middle of the view, e.g. a 1200 px image in a 400 px view scrolls to 600 -
        // 200 = 400.
        croppedImageScrollView.post(new Runnable() {
            @Override
            public void run() {
                int height = croppedImageScrollView.getChildAt(0).getHeight();
                int heightScrollView = croppedImageScrollView.getHeight();
                croppedImageScrollView.scrollTo(0, height / 2 - heightScrollView / 2);
            }
        });
    }


    @Override
    public void onClick(View v) {

        // Fixed buttons are matched against their resource ids; added delete buttons carry the
        // small numeric ids that addNewLine assigns.
        int id = v.getId();
        if (id == rMan.getId("id", "aa_addNewPhone")) {
            // At most two extra phone lines are allowed; the new line uses prevPhoneLineID as its
            // base, and both counters rise together so the base equals the number of added lines.
            if (countPhoneLine < 2) {
                addNewLine(PHONE_CODE, rMan.getId("id", "aa_Phone"), rMan.getId("id", "aa_selectPhoneTypes"),
                        prevPhoneLineID, "", "", true);
                prevPhoneLineID++;
                countPhoneLine++;
            }
        } else if (id == rMan.getId("id", "aa_addNewWebSite")) {
            // Only one extra web site line is allowed, based at 3600, which gives it the ids 3601,
            // 3606 and 3611.
            if (countWebSiteLine == 0) {
                addNewLine(WEBSITE_CODE, rMan.getId("id", "aa_WebSite"), rMan.getId("id", "aa_selectWebSiteTypes"),
                        prevWebSiteLineId, "", "", true);
                prevWebSiteLineId++;
                countWebSiteLine++;
            }
        } else if (id == rMan.getId("id", "aa_Save")) {
            saveButtonAndSendResults();
        } else if (id == rMan.getId("id", "aa_ReCapture")) {
            reCaptureButton();
        } else if (id >= 11 && id <= 15) { // delete buttons of added phone lines
            // deleteLine moves later lines down one id, so lowering the base afterwards keeps the
            // ids contiguous from the start of the range, which savePhones relies on.
            deleteLine(id, rMan.getId("id", "aa_Phone"), rMan.getId("id", "aa_selectPhoneTypes"), prevPhoneLineID);
            countPhoneLine--;
            prevPhoneLineID--;
        } else if (id >= 3611 && id <= 3615) { // delete buttons of added web site lines
            // Same steps as for phones, working on the web site base 3600.
            deleteLine(id, rMan.getId("id", "aa_WebSite"), rMan.getId("id", "aa_selectWebSiteTypes"), prevWebSiteLineId);
            countWebSiteLine--;
            prevWebSiteLineId--;
        }
    }


    @Override
    protected void onDestroy(){
        // Resets the line counters to their starting bases and empties the form layout as the
        // activity is destroyed.
        super.onDestroy();
        prevPhoneLineID = 0;
        prevWebSiteLineId = 3600;
        countPhoneLine = 0;
        countWebSiteLine = 0;
        LinearLayout formLayout = (LinearLayout) findViewById(rMan.getId("id", "aa_confirmForm"));
        formLayout.removeAllViewsInLayout();
        formLayout.removeAllViews();
    }

    /**
     * Converts dp to pixels with rounding: 27 dp at density 1.5 gives (int)(40.5 + 0.5) = 41 px.
     * addNewLine uses it for view sizes.
     */
    private int getPixel (int dps) {

        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (dps * scale + 0.5f);
        return pixels;
    }

    /**
     * Converts dp to pixels through TypedValue and a cast that truncates instead of rounding: 27
     * dp at density 1.5 gives 40 px, one less than getPixel. addNewLine uses it for margins.
     */
    private int getPx(int dp) {
        Resources r = getApplicationContext().getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }



    /**
     * Gives the four fixed spinners their label lists: phone gets cell phone, work and work fax,
     * the others only work. The labels are localized strings that checkSelectType later maps back
     * to type keys.
     */
    public void boundTypesDropdown(){

        phoneTypesBound = new String[]{getString(rMan.getId("string", "aa_CellPhone")),
                getString(rMan.getId("string", "aa_Work")),
                getString(rMan.getId("string", "aa_WorkFax"))};

        companyTypesBound = new String[]{getString(rMan.getId("string", "aa_Work"))};
        webSiteTypesBound = new String[]{getString(rMan.getId("string", "aa_Work"))};
        addressTypesBound = new String[]{getString(rMan.getId("string", "aa_Work"))};

        ArrayAdapter<String> adapterPhoneTypes = new ArrayAdapter<String>(this, rMan.getId("layout", "aa_spinner_item"), phoneTypesBound);
        ArrayAdapter<String> adapterCompanyTypes = new ArrayAdapter<String>(this, rMan.getId("layout", "aa_spinner_item"), companyTypesBound);
        ArrayAdapter<String> adapterWebSiteTypes = new ArrayAdapter<String>(this, rMan.getId("layout", "aa_spinner_item"), webSiteTypesBound);
        ArrayAdapter<String> adapterAddressTypes = new ArrayAdapter<String>(this, rMan.getId("layout", "aa_spinner_item"), addressTypesBound);

        spinnerPhoneTypes.setAdapter(adapterPhoneTypes);
        spinnerCompanyTypes.setAdapter(adapterCompanyTypes);
        spinnerWebSiteTypes.setAdapter(adapterWebSiteTypes);
        spinnerAddressTypes.setAdapter(adapterAddressTypes);
    }

    /**
     * Returns the same label lists for an added line's spinner, picked by line code; EMAIL_CODE
     * and any unknown code keep the one-element array holding an empty string.
     */
    public String[] boundTypes(int lineCode)  {
        String[] boundTypes = new String[]{""};
        switch (lineCode){
            case EMAIL_CODE:
                break;
            case PHONE_CODE:
                boundTypes = new String[]{getString(rMan.getId("string", "aa_CellPhone")),
                        getString(rMan.getId("string", "aa_Work")),
                        getString(rMan.getId("string", "aa_WorkFax"))};
                break;
            case WEBSITE_CODE:
                boundTypes = new String[]{getString(rMan.getId("string", "aa_Work"))};
                break;
            case COMPANY_CODE:
                boundTypes = new String[]{getString(rMan.getId("string", "aa_Work"))};
                break;
            case ADRESS_CODE:
                boundTypes = new String[]{getString(rMan.getId("string", "aa_Work"))};
                break;
        }
        return boundTypes;
    }

    /**
     * Builds one extra line of spinner, text field and delete button inside the RelativeLayout
     * layoutID, placed below the fixed spinner thisSpinnerID or below the previous added line.
     * setEditText and spinnerText prefill the line; an empty spinnerText keeps the first label
     * selected. The caller must raise prevLineId afterwards, or the next line would reuse the same
     * ids.
     */
    public void addNewLine (int lineCode, int layoutID,  int thisSpinnerID, int prevLineId, String setEditText, String spinnerText, boolean isNeedRequestFocus) {

        RelativeLayout    addLayout = (RelativeLayout) findViewById(layoutID);

        Spinner         newSelectTypes = new Spinner(this);
        EditText        newEditText = new EditText(this);
        ImageButton     deleteButton = new ImageButton(this);

        // Spinner 110 by 50 dp, text field full width and 50 dp high, delete button 27 dp square;
        // the text field's 27 dp right margin leaves room for that button.
        RelativeLayout.LayoutParams   paramsSelectTypes = new RelativeLayout.LayoutParams(getPixel(110), getPixel(50));
        RelativeLayout.LayoutParams     paramsEditText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getPixel(50));
        RelativeLayout.LayoutParams        paramsDelete = new RelativeLayout.LayoutParams(getPixel(27), getPixel(27));

        // spinner, text and delete button of one line get ids offset by 1, 6 and 11
        newSelectTypes.setId (prevLineId + 1);
        newEditText.setId( prevLineId + 6);
        deleteButton.setId (prevLineId + 11);

        // A base divisible by 6, which holds for the starting bases 0 and 3600, marks the first
        // added line, anchored below the fixed spinner. Later lines anchor below prevLineId, the
        // previous line's spinner id: base 1 puts line two below spinner 1.
        if (prevLineId % 6 == 0){
            paramsSelectTypes.addRule(RelativeLayout.BELOW, thisSpinnerID);
            paramsEditText.addRule(RelativeLayout.BELOW, thisSpinnerID);

            paramsEditText.addRule(RelativeLayout.RIGHT_OF, newSelectTypes.getId());
            paramsEditText.addRule(RelativeLayout.ALIGN_BOTTOM, newSelectTypes.getId());

            paramsDelete.addRule(RelativeLayout.LEFT_OF, newEditText.getId());
            paramsDelete.addRule(RelativeLayout.ALIGN_BOTTOM, newEditText.getId());

        }
        else
        {
            paramsSelectTypes.addRule(RelativeLayout.BELOW, prevLineId );
            paramsEditText.addRule(RelativeLayout.BELOW, prevLineId);
            paramsEditText.addRule(RelativeLayout.RIGHT_OF, newSelectTypes.getId());
            paramsEditText.addRule(RelativeLayout.ALIGN_BOTTOM, newSelectTypes.getId());
            paramsDelete.addRule(RelativeLayout.LEFT_OF, newEditText.getId());
            paramsDelete.addRule(RelativeLayout.ALIGN_BOTTOM, newEditText.getId());
        }

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(this, rMan.getId("layout", "aa_spinner_item"), boundTypes(lineCode));
        newSelectTypes.setAdapter(adapterSpinner);


        //Layout Select Box
        paramsSelectTypes.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsSelectTypes.setMargins(0, getPx(5), 0, 0);
        newSelectTypes.setBackgroundResource(rMan.getId("drawable", "aa_form_spinner_background_holo_light"));
        newSelectTypes.setLayoutParams(paramsSelectTypes);

        // Looks up spinnerText among the localized labels from boundTypes and selects that entry.
        if (!spinnerText.equals("")) {
            int spinnerPosition = adapterSpinner.getPosition(spinnerText);
            newSelectTypes.setSelection(spinnerPosition);
        }

        addLayout.addView(newSelectTypes);

        //Layout Text Box
        paramsEditText.setMargins(getPx(10), getPx(5), getPx(27), 0);
        newEditText.setBackgroundResource(rMan.getId("drawable", "aa_edit_text"));
        newEditText.setTextColor(Color.parseColor("#2196f3"));
        newEditText.setLayoutParams(paramsEditText);
        // Phone lines get the phone keypad.
        if( lineCode == PHONE_CODE) {
            newEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        newEditText.setText(setEditText);
        newEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Only lines added by tapping take focus; boundPhoneLines passes false for lines created
        // from Intent data.
        if (isNeedRequestFocus){
            newEditText.requestFocus();
        }

        addLayout.addView(newEditText);

        //Layout Delete Button
        paramsDelete.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteButton.setBackgroundResource(rMan.getId("drawable", "aa_round_button"));
        deleteButton.setImageResource(rMan.getId("drawable", "aa_button_delete_line"));
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        deleteButton.setLayoutParams(paramsDelete);
        // The delete button reports to onClick, which recognizes it by the id range 11 to 15 or
        // 3611 to 3615.
        deleteButton.setOnClickListener(this);

        addLayout.addView(deleteButton);
    }

    /**
     * Removes the line whose delete button id is deletedID, finding its text field at deletedID -
     * 5 and its spinner at deletedID - 10. It then walks delete ids up to the pre-deletion base
     * plus 10 and moves each following line down one id; with two phone lines (base 2), deleting
     * id 11 checks i = 11 and 12.
     */
    public void deleteLine(int deletedID, int layoutID, int thisSpinnerID, int prevLineID) {

        RelativeLayout phoneLayout = (RelativeLayout) findViewById(layoutID);

        phoneLayout.removeView(findViewById(deletedID));
        phoneLayout.removeView(findViewById(deletedID - 5));
        phoneLayout.removeView(findViewById(deletedID - 10));

        // shift the ids of the following lines down by one and re-link their layout rules
        for (int i = deletedID; i <= (prevLineID - 1) + 11; i++) {

            // A view at i + 1 means another line follows; its spinner, text field and button take
            // the ids i - 10, i - 5 and i, filling the gap.
            if (findViewById(i + 1) != null) {

                Spinner newSelectTypes = (Spinner) findViewById(i - 10 + 1);
                EditText newEditText = (EditText) findViewById(i - 5 + 1);
                ImageButton deleteButton = (ImageButton) findViewById(i + 1);

                newSelectTypes.setId(i - 10);
                newEditText.setId(i - 5);
                deleteButton.setId(i);

                RelativeLayout.LayoutParams paramsSelectTypes = (RelativeLayout.LayoutParams) newSelectTypes.getLayoutParams();
                RelativeLayout.LayoutParams paramsEditText = (RelativeLayout.LayoutParams) newEditText.getLayoutParams();
                RelativeLayout.LayoutParams paramsDelete = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();


                // The test uses the old delete id: 12 or 3612 is divisible by 6 and means the
                // moved line is now the first, so it anchors below the fixed spinner; otherwise it
                // anchors below the view with id i - 1, the previous line's delete button. addRule
                // replaces any earlier rule of the same kind.
                if ((i + 1) % 6 == 0) {
                    paramsSelectTypes.addRule(RelativeLayout.BELOW, thisSpinnerID);
                    paramsEditText.addRule(RelativeLayout.BELOW, thisSpinnerID);

                } else {
                    paramsSelectTypes.addRule(RelativeLayout.BELOW, i - 1);
                    paramsEditText.addRule(RelativeLayout.BELOW, i - 1);
                }

                paramsEditText.addRule(RelativeLayout.RIGHT_OF, newSelectTypes.getId());
                paramsEditText.addRule(RelativeLayout.ALIGN_BOTTOM, newSelectTypes.getId());

                paramsDelete.addRule(RelativeLayout.LEFT_OF, newEditText.getId());
                paramsDelete.addRule(RelativeLayout.ALIGN_BOTTOM, newEditText.getId());
            }
        }
    }

    /**
     * Asks for confirmation; Yes finishes with ImageProcessingActivity.RESULT_AGAIN_CAPTURE and no
     * extras, No only closes the dialog. Because of setCancelable(false), back or an outside tap
     * cannot dismiss it, so one of the two buttons must be chosen.
     */
    public void reCaptureButton() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(rMan.getId("string", "aa_title_AlertDialogReCapture")));
        alertDialogBuilder
                .setMessage(rMan.getId("string", "aa_AlertDialogMessageReCapture"))
                .setCancelable(false)
                .setPositiveButton(rMan.getId("string", "aa_AlertDialogYes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setResult(ImageProcessingActivity.RESULT_AGAIN_CAPTURE);
                        finish();
                    }
                }).setNegativeButton(rMan.getId("string", "aa_AlertDialogNo"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel(); // Код для отмены
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Intercepts the back key with a confirmation dialog and returns true to consume it; Yes
     * finishes with RESULT_ERROR and ERROR_MESSAGE set to "__cancel", No only closes the dialog.
     * Any other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(rMan.getId("string", "aa_title_AlertDialogExit")));
            alertDialogBuilder
                    .setMessage(rMan.getId("string", "aa_AlertDialogMessage"))
                    .setCancelable(false)
                    .setPositiveButton(rMan.getId("string", "aa_AlertDialogYes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent data = new Intent().putExtra(ImageProcessingActivity.ERROR_MESSAGE, "__cancel");
                            setResult(ImageProcessingActivity.RESULT_ERROR, data);
                            finish();
                        }
                    }).setNegativeButton(rMan.getId("string", "aa_AlertDialogNo"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Код для отмены
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Validation runs first so its error markers show, but every save method below still writes
     * into jsonResultObj whatever the outcome.
     */
    public void saveButtonAndSendResults() {

        Boolean saveOk = checkValidation();

        saveNameAndSurname();
        saveEmail();
        savePhones();
        saveCompanyInformation();
        saveAddress();
        saveWebSites();

        if (saveOk) { //Вернуть результат и закрыть форму
            // The image path comes from the launching Intent's ImagePath extra and is added only
            // on success.
            Intent i = getIntent();
            Intent data = new Intent();

            //Добавить путь картинки

            try {
                jsonResultObj.put("imagePath", i.getStringExtra("ImagePath"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The fields were stored as the EditTexts' Editable objects, which org.json writes out
            // through their toString when the object becomes text here.
            data.putExtra("ConfirmResult", jsonResultObj.toString());
            setResult(RESULT_OK, data);

            finish();

        } else { //Сбросить собранные данные
            // Drops the collected data so the next save attempt starts from an empty object.
            jsonResultObj = new JSONObject();
        }
    }

    public void saveNameAndSurname() {

        EditText nameEditText    = (EditText) findViewById(rMan.getId("id", "aa_editName"));
        EditText surNameEditText = (EditText) findViewById(rMan.getId("id", "aa_editSurname"));

        try {
            jsonResultObj.put("firstname", nameEditText.getText());
            jsonResultObj.put("lastname", surNameEditText.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveEmail() {

        EditText emailEditText = (EditText) findViewById(rMan.getId("id", "aa_editEmailAdress"));
        try {
            jsonResultObj.put("email", emailEditText.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void savePhones() {

        // Builds an array of objects with phone and type keys: the fixed line first, then the
        // added lines in id order.
        JSONArray phonesArr = new JSONArray();

        //Read the standard phone line
        EditText phoneEditText = (EditText) findViewById(rMan.getId("id", "aa_editPhoneNumber"));
        Spinner selectTypePhones = (Spinner) findViewById(rMan.getId("id", "aa_selectPhoneTypes"));
        try {

            // The type is the spinner label translated by checkSelectType, so it becomes mobile,
            // job, fax or an empty string.
            phonesArr.put(new JSONObject().put("phone", phoneEditText.getText()).put("type", checkSelectType(selectTypePhones.getSelectedItem().toString())));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        //Read addition lines phones
        for (int i = 0; i < prevPhoneLineID; i++) {
            selectTypePhones = (Spinner) findViewById(i + 1);
            phoneEditText = (EditText) findViewById(i + 6);

            try {
                phonesArr.put(new JSONObject().put("phone", phoneEditText.getText()).put("type", checkSelectType(selectTypePhones.getSelectedItem().toString())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            jsonResultObj.put("phones", phonesArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveCompanyInformation() {

        EditText comNameEditText = (EditText) findViewById(rMan.getId("id", "aa_editCompanyName"));
        EditText comTitleEditText = (EditText) findViewById(rMan.getId("id", "aa_editCompanyTitle"));

        try {
            jsonResultObj.put("companyName", comNameEditText.getText()).put("jobTitle", comTitleEditText.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveAddress() {

        EditText addressEditText = (EditText) findViewById(rMan.getId("id", "aa_editAddress"));
        try {
            jsonResultObj.put("address", addressEditText.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void saveWebSites() {

        EditText webSiteEditText = (EditText) findViewById(rMan.getId("id", "aa_editWebSite"));
        try {
            jsonResultObj.put("webSite", webSiteEditText.getText());
            // An added line's site joins the fixed one, making "webSite" an array of both.
            for (int i = 3600; i < prevWebSiteLineId; i++) {
                // The added web site line's text field has the id 3606, the base 3600 plus 6.
                jsonResultObj.accumulate("webSite", ((EditText) findViewById(i + 6)).getText());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true without checking anything when CustomCameraPlugin.isDebugMode is set. Otherwise
     * it checks email, name and surname in that order without stopping at the first failure, so
     * every bad field gets its error and the last failing one keeps focus; a bad email plus an
     * empty surname leaves focus on the surname.
     */
    public Boolean checkValidation() {

        Boolean b = true;

        if (!CustomCameraPlugin.isDebugMode) {

            EditText emailEditText = (EditText) findViewById(rMan.getId("id", "aa_editEmailAdress"));
            EditText nameEditText = (EditText) findViewById(rMan.getId("id", "aa_editName"));
            EditText surNameEditText = (EditText) findViewById(rMan.getId("id", "aa_editSurname"));

            if (!isValidEmail(emailEditText.getText().toString())) {
                emailEditText.setError(getString(rMan.getId("string", "aa_ValidationEmail")));
                emailEditText.requestFocus();
                b = false;
            }

            if (nameEditText.getText().toString().equals("")) {

                nameEditText.setError(getString(rMan.getId("string", "aa_ValidationRequired")));
                nameEditText.requestFocus();
                b = false;
            }

            if (surNameEditText.getText().toString().equals("")) {

                surNameEditText.setError(getString(rMan.getId("string", "aa_ValidationRequired")));
                surNameEditText.requestFocus();
                b = false;
            }
        }
        return b;
    }

    /**
     * Maps a localized spinner label back to the type key sent in the result: work to job, other
     * to other, cell phone to mobile, work fax to fax. An unmatched label gives an empty string,
     * and if two labels have the same text the later check wins.
     */
    public String checkSelectType (String selectedText) {

        String selectedType = "";

        if (getString(rMan.getId("string", "aa_Work")).equals(selectedText))
            selectedType = "job"; // Work

        if (getString(rMan.getId("string", "aa_Other")).equals(selectedText))
            selectedType = "other"; //Other

        if (getString(rMan.getId("string", "aa_CellPhone")).equals(selectedText))
            selectedType = "mobile"; //Mobile

        if (getString(rMan.getId("string", "aa_WorkFax")).equals(selectedText))
            selectedType = "fax"; //Fax

        return selectedType;
    }

    /**
     * Copies the Name and Surname extras into the fields and keeps the initial name in
     * unchangedName.
     */
    public void boundNameAndSurname(){

        EditText nameEditText = (EditText) findViewById(rMan.getId("id", "aa_editName"));
        EditText surNameEditText = (EditText) findViewById(rMan.getId("id", "aa_editSurname"));

        Intent i = this.getIntent();

        unchangedName = i.getStringExtra("Name").toString();
        nameEditText.setText(i.getStringExtra("Name").toString());
        surNameEditText.setText(i.getStringExtra("Surname").toString());

    }

    public void boundEmailLines(){

        EditText emailEditText = (EditText) findViewById(rMan.getId("id", "aa_editEmailAdress"));
        Intent i = this.getIntent();
        emailEditText.setText(i.getStringExtra("Email").toString());
    }

    /**
     * The first pair fills the fixed phone spinner and field; each later pair becomes an added
     * line through addNewLine, with the number at indexPhones + 1 and the type at indexPhones.
     * Each branch advances indexPhones once and the loop once more, so each pass consumes one
     * pair: a list of type, number, type, number fills the fixed line and creates one added line
     * with base 0.
     */
    public void boundPhoneLines(){

        EditText phoneEditText = (EditText) findViewById(rMan.getId("id", "aa_editPhoneNumber"));
        Intent i = this.getIntent();

        // the list holds pairs of type and number
        ArrayList<String> phones = i.getStringArrayListExtra("Phones");
        for (int indexPhones = 0; indexPhones < phones.size(); indexPhones++) {

            if (indexPhones == 0)
            {
                // The adapter is rebuilt with the phone labels, replacing the one from
                // boundTypesDropdown, and the received type label selects its entry.
                ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(this, rMan.getId("layout", "aa_spinner_item"), boundTypes(PHONE_CODE));
                spinnerPhoneTypes.setAdapter(adapterSpinner);

                if (!phones.get(indexPhones).toString().equals(null)) {
                    int spinnerPosition = adapterSpinner.getPosition(phones.get(indexPhones).toString());
                    spinnerPhoneTypes.setSelection(spinnerPosition);
                }

                indexPhones++;

                phoneEditText.setText(phones.get(indexPhones).toString());
            } else {

                addNewLine(PHONE_CODE, rMan.getId("id", "aa_Phone"), rMan.getId("id", "aa_selectPhoneTypes"),
                        prevPhoneLineID, phones.get(indexPhones + 1).toString(), phones.get(indexPhones).toString(), false);

                indexPhones++;
                prevPhoneLineID++;
                countPhoneLine++;
            }
        }
    }

    /**
     * Copies the company name and title extras into the fields and keeps the initial title in
     * unchangedComTitle.
     */
    public void boundCompanyInformationLines(){

        EditText comNameEditText = (EditText) findViewById(rMan.getId("id", "aa_editCompanyName"));
        EditText comTitleEditText = (EditText) findViewById(rMan.getId("id", "aa_editCompanyTitle"));

        Intent i = this.getIntent();
        unchangedComTitle = i.getStringExtra("CompanyTitle").toString();
        comNameEditText.setText(i.getStringExtra("CompanyName").toString());
        comTitleEditText.setText(i.getStringExtra("CompanyTitle").toString());
    }

    public void boundAdressLines(){

        EditText addressEditText = (EditText) findViewById(rMan.getId("id", "aa_editAddress"));
        Intent i = this.getIntent();
        addressEditText.setText(i.getStringExtra("Address").toString());
    }

    public void boundWebSiteLines(){

        EditText webSiteEditText = (EditText) findViewById(rMan.getId("id", "aa_editWebSite"));
        Intent i = this.getIntent();
        webSiteEditText.setText(i.getStringExtra("WebSite").toString());
    }

    private boolean isValidEmail(String email) {

        int spaceCount = 0;

        for (char c : email.toCharArray()) {
            if (c == ' ') {
                spaceCount++;
            }
        }

        if (spaceCount == 0) {
            final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(email);
            return matcher.matches();
        }
        return false;
    }

    /**
     * True only when an active network exists and is connected or connecting; with no active
     * network the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

}
