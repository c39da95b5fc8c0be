/*
 * Edits the contact held in the application's contactToEdit field. onCreate makes a working copy,
 * fills the name fields and adds one row per "string" or "select" attribute, and every text
 * watcher and spinner listener writes its change into that copy. A gallery or camera picture
 * arrives in onActivityResult and is kept as JPEG bytes. On commit, sendContactInfo posts the name
 * fields and attribute values that differ between the copy and the original, plus any picked
 * photo, to contacts/<id>.json. When the server answers status "ok", the edits are copied back
 * into the shared contact and the result EDIT_CONTACT is set before the screen finishes.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import image.SmartImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogActivity extends Activity {

    /**
     * Request code DetailsFragment starts this screen with, and the result code set after a
     * successful save, together with the extra "modified" = true. Its value is 2, not RESULT_OK.
     */
    public static final int EDIT_CONTACT = 2;

    /**
     * Reassigned for each "select" attribute row, so after onCreate it holds the spinner of the
     * last such row; each spinner's listener keeps its own attribute.
     */
    Spinner dropDownValue;
    /**
     * Reassigned for each "string" attribute row in the same way, ending on the last row created.
     */
    EditText editTextValue;
    Button buttonBack;

    EditText edtFirstName;
    EditText edtLastName;
    EditText edtMiddleName;
    EditText edtPrefix;
    EditText edtSuffix;

    // Attribute lijst
    private ArrayList<Attribute> _attributes;

    /**
     * The application's shared contact instance. It is read to fill the form and compared against
     * on commit, and it is overwritten in place only after the server reports "ok".
     */
    private Contact _contact;
    /**
     * Working copy built from _contact in onCreate; all field listeners write into it and
     * sendContactInfo diffs it against _contact.
     */
    private Contact _modifiedContact;

    Button _buttonCommit;
    SmartImageView imageView;
    ProgressDialog progressDialog;

    /**
     * JPEG bytes of the latest picture returned by the chooser; while null, no "photo" part is
     * added to the request.
     */
    byte[] byteArray = null;

    /**
     * Request code for the image chooser; onActivityResult handles only this code.
     */
    private static final int PICTURE = 1;

    // Kiezen van foto
    private View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The gallery pick is the chooser's main intent and the camera capture is passed as an
            // extra initial intent, so both sources appear in one list.
            Intent intentPickImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent intentTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            String chooserTitle = "Kies of maak een foto";
            Intent intentChoose = Intent.createChooser(intentPickImage, chooserTitle);
            intentChoose.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentTakePicture });

            startActivityForResult(intentChoose, PICTURE);

        }
    };

    // Terug naar Contacten view
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);

            finish();
        }
    };

    // Contactgegevens opslaan in de server
    private View.OnClickListener commitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);

            // When the contact does not allow editing, the click only hides the keyboard and
            // nothing is sent.
            if (_contact.getAllowEdit())
                sendContactInfo();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Both branches load the same layout; the window is stretched to match its parent only
        // when the extra-large screen-size bit is not set.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0) {

            setContentView(R.layout.own_info_dialog);

        } else {

            setContentView(R.layout.own_info_dialog);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        _buttonCommit = (Button) findViewById(R.id.btnCommit);
        _buttonCommit.setBackgroundResource(R.drawable.primary_color_button);

        imageView = (SmartImageView) findViewById(R.id.contact_photo);

        buttonBack = (Button) findViewById(R.id.btnBack);
        buttonBack.setBackgroundResource(R.drawable.primary_color_button);

        _buttonCommit.setOnClickListener(commitListener);
        imageView.setOnClickListener(imageListener);
        buttonBack.setOnClickListener(backListener);

        // contactgegevens zoekken
        WerkafsprakenApplication application = (WerkafsprakenApplication) getApplication();
        _contact = application.contactToEdit;
        // The copy is made before the fields are filled below, so the text watchers' writes during
        // filling land on the copy and leave _contact untouched.
        _modifiedContact = new Contact(_contact);

        // voornaam
        edtFirstName = (EditText) findViewById(R.id.firstNameEditext);
        edtFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                _modifiedContact.firstName = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // tussenvoegsel
        edtMiddleName = (EditText) findViewById(R.id.middleNameEditext);
        edtMiddleName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                _modifiedContact.middleName = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // achternaam
        edtLastName = (EditText) findViewById(R.id.lastNameEditext);
        edtLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                _modifiedContact.lastName = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // titel, wordt voor de voornaam gezet
        edtPrefix = (EditText) findViewById(R.id.prefixEditext);
        edtPrefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                _modifiedContact.prefix = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // titel, wordt na de achternaam gezet
        edtSuffix = (EditText) findViewById(R.id.suffixEditext);
        edtSuffix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                _modifiedContact.suffix = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // laten zien als er een foto beschikbaar is
        if (_contact.photoThumbnailURL != null && _contact.photoThumbnailURL.length() > 0)
            imageView.setImageUrl(application.contactToEdit.photoThumbnailURL);
        else
            imageView.setImageResource(R.drawable.no_photo);

        // laten zien, alle velden van het model
        edtFirstName.setText(_contact.firstName);
        edtMiddleName.setText(_contact.middleName);
        edtLastName.setText(_contact.lastName);
        edtPrefix.setText(_contact.prefix);
        edtSuffix.setText(_contact.suffix);

        // Attributen toevoegen
        if (_contact.attributes != null) {
            // Each attribute gets at most one row: a text field for "string", a spinner for
            // "select", and no row for any other value type.
            for (final Attribute attribute : _contact.attributes) {

                if (attribute.valueType.equals("string")) {

                    AttributeValue existingAttributeValue = null;
                    // The stored value is found by object identity with the attribute on the
                    // original contact, while the listeners below match the copy's values by
                    // attributeID.
                    for (AttributeValue attributeValue : _contact.attributeValues) {

                        if (attributeValue.attribute == attribute) {

                            existingAttributeValue = attributeValue;
                            break;
                        }
                    }

                    LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.linearLayoutContactInfo);

                    LayoutInflater inflater = getLayoutInflater();
                    // The row is inflated without a parent and then appended to the contact-info
                    // container, so rows appear in attribute order.
                    View child = inflater.inflate(R.layout.attribute_item, null);
                    linearLayout.addView(child);

                    TextView textView = (TextView) child.findViewById(R.id.attributeTextView);
                    editTextValue = (EditText) child.findViewById(R.id.attributeEditText);

                    // Finds the copy's value for this attribute by id, or creates and appends one
                    // on the first edit, then stores the current text; an attribute that had no
                    // value gains an entry only after its field changes.
                    editTextValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            AttributeValue existingAttributeValue = null;
                            for (AttributeValue attributeValue : _modifiedContact.attributeValues) {
                                if (attributeValue.attributeID == attribute.idAttribute) {
                                    existingAttributeValue = attributeValue;
                                    break;
                                }
                            }

                            if (existingAttributeValue == null) {

                                existingAttributeValue = new AttributeValue();
                                existingAttributeValue.attributeID = attribute.idAttribute;
                                existingAttributeValue.attribute = attribute;
                                _modifiedContact.attributeValues.add(existingAttributeValue);
                            }

                            existingAttributeValue.value = s.toString();
                        }
                        @Override
                        public void afterTextChanged(Editable s) {}
                    });

                    textView.setText(attribute.label);

                    if (existingAttributeValue != null) {

                        // Setting the stored text triggers the watcher, which writes the same
                        // value into the copy; with no stored value the field stays empty and no
                        // entry is made.
                        editTextValue.setText(existingAttributeValue.value);
                    }
                }

                if (attribute.valueType.equals("select")) {

                    AttributeValue existingAttributeValueDropDown = null;
                    for (AttributeValue attributeValue : _contact.attributeValues) {

                        if (attributeValue.attribute == attribute) {

                            existingAttributeValueDropDown = attributeValue;
                            break;
                        }
                    }

                    LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.linearLayoutContactInfo);
                    LayoutInflater inflater = getLayoutInflater();
                    View child = inflater.inflate(R.layout.attribute_dropdown, null);
                    linearLayout.addView(child);

                    TextView textView = (TextView) child.findViewById(R.id.attributeTextViewDropDown);
                    dropDownValue = (Spinner) child.findViewById(R.id.attributeDropDown);

                    // The adapter shows attribute.values in order, so a spinner position is
                    // directly an index into that list.
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, attribute.values);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    dropDownValue.setAdapter(spinnerArrayAdapter);

                    // Stores the selected option string in the copy's value for this attribute,
                    // creating the entry if missing. The spinner also reports its initial
                    // selection, so a "select" attribute with no stored value can gain an entry
                    // holding the first option.
                    dropDownValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            AttributeValue existingAttributeValueDropDown = null;
                            for (AttributeValue attributeValue : _modifiedContact.attributeValues) {
                                if (attributeValue.attributeID == attribute.idAttribute) {
                                    existingAttributeValueDropDown = attributeValue;
                                    break;
                                }
                            }

                            if (existingAttributeValueDropDown == null ) {

                                existingAttributeValueDropDown = new AttributeValue();
                                existingAttributeValueDropDown.attributeID = attribute.idAttribute;
                                existingAttributeValueDropDown.attribute = attribute;
                                _modifiedContact.attributeValues.add(existingAttributeValueDropDown);
                            }

                            existingAttributeValueDropDown.value = attribute.values.get(position);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });

                    textView.setText(attribute.label);
                    // Looks for the stored value among the options and selects its index; for
                    // example, options ["a","b","c"] with stored "b" select position 1, and a
                    // stored value not in the list leaves position 0.
                    if (existingAttributeValueDropDown != null) {

                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        dropDownValue.setAdapter(spinnerArrayAdapter);

                        int pos = 0;
                        for (String str : attribute.values) {

                            if (str.equals(existingAttributeValueDropDown.value)) {

                                dropDownValue.setSelection(pos);
                                break;
                            }
                            ++pos;
                        }
                    }
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Results for any other request code are ignored here.
        switch (requestCode) {

            case PICTURE:
                // A cancelled pick leaves byteArray and the shown image as they were.
                if (resultCode == RESULT_OK) {

                    Bitmap bitmap = null;

                    // A gallery pick returns a content Uri in getData. The camera returns a
                    // thumbnail in the "data" extra. If both are present, the extra is processed
                    // second and wins; extras without a thumbnail leave the gallery picture.
                    Uri selectedImage = imageReturnedIntent.getData();
                    String[] filePath = { MediaStore.Images.Media.DATA };

                    if (selectedImage != null)
                    {
                        // Asks the content provider for the DATA column, which holds a file path
                        // that BitmapFactory.decodeFile can read.
                        Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePath[0]);
                        String picturePath = c.getString(columnIndex);
                        c.close();

                        bitmap = BitmapFactory.decodeFile(picturePath);
                        if (bitmap == null) {
                            // A provider without a file path (cloud or scoped storage) still gives
                            // the image as a stream.
                            try (InputStream pictureStream = getContentResolver().openInputStream(selectedImage)) {
                                bitmap = BitmapFactory.decodeStream(pictureStream);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // Re-encodes the decoded picture as JPEG at quality 100; these bytes, not
                        // the original file, are what gets uploaded.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byteArray = stream.toByteArray();
                    }

                    Bundle extras = imageReturnedIntent.getExtras();
                    if (extras != null && extras.get("data") != null) {

                        bitmap = (Bitmap) extras.get("data");
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byteArray = stream.toByteArray();
                    }

                    imageView.setImageBitmap(bitmap);
                }
        }
    }

    // Contactgegevens verzenden naar de server
    public void sendContactInfo() {

        // Collects only changed values, so the request carries the fields the user actually
        // altered plus any new photo.
        RequestParams params = new RequestParams();

        // A name field is sent only when its text differs from the original; for example, changing
        // only the last name puts just "last_name".
        if (!_modifiedContact.firstName.equals(_contact.firstName))
            params.put("first_name", _modifiedContact.firstName);
        if (!_modifiedContact.middleName.equals(_contact.middleName))
            params.put("middle_name", _modifiedContact.middleName);
        if (!_modifiedContact.lastName.equals(_contact.lastName))
            params.put("last_name", _modifiedContact.lastName);
        if (!_modifiedContact.prefix.equals(_contact.prefix))
            params.put("prefix", _modifiedContact.prefix);
        if (!_modifiedContact.suffix.equals(_contact.suffix))
            params.put("suffix", _modifiedContact.suffix);

        // The index counts only entries that are sent, so the keys stay contiguous. If the copy
        // holds values for ids 3, 5 and 7 and only 5 changed, it is sent as
        // attribute_values[0][attribute_id]=5.
        int attributeValueIndex = 0;
        for (AttributeValue newAttValue : _modifiedContact.attributeValues) {

            AttributeValue oldAttValue = null;
            for (AttributeValue attValue : _contact.attributeValues) {

                if (attValue.attributeID == newAttValue.attributeID) {

                    oldAttValue = attValue;
                    break;
                }
            }

            // A value is skipped only when the original has one for the same id with equal text; a
            // value with no counterpart in the original is always sent.
            if ((oldAttValue != null) && (oldAttValue.value.equals(newAttValue.value)))
                continue;

            params.put("attribute_values[" + attributeValueIndex + "][attribute_id]", Integer.toString(newAttValue.attributeID));
            params.put("attribute_values[" + attributeValueIndex + "][value]", newAttValue.value);
            ++attributeValueIndex;
        }

        // The photo goes as a stream part named "photo" with file name photo.jpg.
        if (byteArray != null)
            params.put("photo", new ByteArrayInputStream(byteArray), "photo.jpg");

        WerkafsprakenApplication application = (WerkafsprakenApplication) getApplication();
        // The path is built from the contact's id; for example, id 42 gives contacts/42.json.
        String postInfoContactUrl = "contacts/" + application.contactToEdit.id + ".json";

        // The progress dialog is dismissed first thing in both the success and the failure
        // callbacks.
        progressDialog = ProgressDialog.show(DialogActivity.this, "", getString(R.string.contact_info_loading));

        ApiClient.post(postInfoContactUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                progressDialog.dismiss();

                try {

                    // A response without "status" throws JSONException; it is only printed, so
                    // after the dismissed progress dialog no message is shown.
                    String status = response.getString("status");

                    if (status.equals("ok")) {

                        // Writes the names and attributes back into the shared contact object so
                        // holders of application.contactToEdit see the saved data; the photo URL
                        // is not updated here.
                        _contact.firstName = _modifiedContact.firstName;
                        _contact.middleName = _modifiedContact.middleName;
                        _contact.lastName = _modifiedContact.lastName;
                        _contact.suffix = _modifiedContact.suffix;
                        _contact.prefix = _modifiedContact.prefix;
                        _contact.attributes = _modifiedContact.attributes;
                        _contact.attributeValues = _modifiedContact.attributeValues;

                        Intent intent = new Intent();
                        intent.putExtra("modified", true);
                        // Uses EDIT_CONTACT as the result code together with the "modified" extra.
                        setResult(EDIT_CONTACT, intent);

                        finish();

                    } else if (status.equals("error")) {

                        // Shows the server's own "message" text; the screen stays open with the
                        // edits in place, so the user can try again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(DialogActivity.this);
                        builder.setMessage(response.getString("message"))
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                    }
                                });
                        final AlertDialog alertDialogInfo = builder.create();
                        alertDialogInfo.show();

                    } else {

                        // Any other status value gets a generic error and the screen stays open.
                        AlertDialog.Builder builder = new AlertDialog.Builder(DialogActivity.this);
                        builder.setMessage(R.string.unexpected_error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                    }
                                });
                        final AlertDialog alertDialogInfo = builder.create();
                        alertDialogInfo.show();
                    }

                } catch (JSONException e) {e.printStackTrace();}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // This library reports a failure without a text body (no connection, a JSON error) here.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                System.out.println(throwable);
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(DialogActivity.this);
                builder.setMessage(R.string.unexpected_error);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }});

                final AlertDialog alertDialogInfo = builder.create();
                alertDialogInfo.show();
            }
        });
    }
}
