/*
 * Edits the business record (company name, representative, phone, email, three address lines,
 * business number) stored in the business table. onActivityCreated wires the Save and
 * import-contact buttons, then fills the fields from the table and keeps a trimmed snapshot of
 * them in originalBundle. saveBusinessDetails compares a fresh snapshot with that original, writes
 * only when something changed and both the company-name and email checks pass, and closes the
 * screen only when called from the Save button. Back presses save silently through the same
 * method. Contact import first asks for READ_CONTACTS, then opens the contact picker, and
 * onActivityResult copies the chosen contact into the form.
 */
package com.jallazo.android.invoice.Settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.OnBackPressedListener;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.DoneOnEditorActionListener;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

import java.util.List;

public class BusinessDetails extends Fragment implements OnBackPressedListener {

    /**
     * Identifies the picker request so onActivityResult can tell its result apart from others.
     */
    private static final int REQUEST_CODE_PICK_CONTACTS = 1;
    /**
     * Assigned in onActivityCreated. onResume and every other method read it, so they depend on
     * that call having run first.
     */
    private Activity parentActivity ;

    /**
     * Snapshot of the trimmed field values taken just after loading from the database. It stays
     * null if the business table has no rows.
     */
    private Bundle originalBundle ;
    /**
     * True only while the Save button's handler runs. saveBusinessDetails(true) calls
     * parentActivity.onBackPressed() during that time, so if that back press reaches onBackPressed
     * here, the flag stops a second save.
     */
    private boolean saveButtonClicked ;

    public BusinessDetails()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.business_details, null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        String title_label = parentActivity.getResources().getString(R.string.company_info_title);

        ActionBar actionBar = ((AppCompatActivity)parentActivity).getSupportActionBar();

        if(actionBar != null){
            actionBar.setTitle(title_label);
        }

    }

    /**
     * parentActivity must be set first, because the listeners, fillCompanyValues and
     * addFieldValuesToBundle all look up views through it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity() ;
        saveButtonClicked = false ;
        parentActivity.findViewById(R.id.business_details_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the save so the back press that a successful save triggers sees it.
                saveButtonClicked = true ;
                saveBusinessDetails(true);
                // A Save refused by validation leaves the screen open, so back saves again.
                saveButtonClicked = false ;
            }
        });

        parentActivity.findViewById(R.id.business_import_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Import does not open the picker directly; askForPermissions opens it only after
                // READ_CONTACTS is granted.
                askForPermissions();
            }
        });


        ((EditText)parentActivity.findViewById(R.id.text_company_business_no)).setOnEditorActionListener(new DoneOnEditorActionListener());

        // Runs last so that originalBundle records the values as loaded, before the user edits
        // anything.
        fillCompanyValues() ;

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Only the contact-picker request is handled. On RESULT_OK, CommonLib.retrieveContactInfo
        // turns the contact Uri into a Bundle, which fills the representative, phone, email and
        // three address fields. Company name and business number are left unchanged. Nothing is
        // saved here: the changes are written later by Save or by the back press, because they now
        // differ from originalBundle. A cancelled pick leaves the form as it was.
        switch (reqCode) {
            case (REQUEST_CODE_PICK_CONTACTS):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contact = data.getData();
                    Bundle searchBundle = CommonLib.retrieveContactInfo(contact, parentActivity) ;
                    EditText text_rep_name = parentActivity.findViewById(R.id.text_rep_name);
                    EditText text_company_phone = parentActivity.findViewById(R.id.text_company_phone);
                    EditText text_company_email = parentActivity.findViewById(R.id.text_company_email);
                    EditText text_company_address_1 = parentActivity.findViewById(R.id.text_company_address_1);
                    EditText text_company_address_2 = parentActivity.findViewById(R.id.text_company_address_2);
                    EditText text_company_address_3 = parentActivity.findViewById(R.id.text_company_address_3);
                    text_rep_name.setText(searchBundle.getString(Constants.CONTACT_DISPLAY_NAME));
                    text_company_phone.setText(searchBundle.getString(Constants.CONTACT_PHONE_NUMBER));
                    text_company_email.setText(searchBundle.getString(Constants.CONTACT_EMAIL_ADDRESS));
                    text_company_address_1.setText(searchBundle.getString(Constants.CONTACT_POSTAL_ADDRESS1));
                    text_company_address_2.setText(searchBundle.getString(Constants.CONTACT_POSTAL_ADDRESS2));
                    text_company_address_3.setText(searchBundle.getString(Constants.CONTACT_POSTAL_ADDRESS3));
                }
                break;
            default :
                break ;

        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true whether or not a save happens or succeeds.
        CommonLib.hideSoftKeyboard(parentActivity);
        if(!saveButtonClicked) {
            // Called with false, so a refused save shows no field error and no navigation happens:
            // if the company name is blank or the email is rejected, the edits are simply not
            // written.
            saveBusinessDetails(false);
        }
        return true;
    }


    /**
     * Order: snapshot the fields, stop if nothing changed, check the company name, then the email,
     * then write, show a toast, and close the screen only for the Save button. A refusal returns
     * early without writing. Error marks appear only when fromSaveButton is true.
     */
    public void saveBusinessDetails(boolean fromSaveButton) {

        Bundle currentBundle = addFieldValuesToBundle();


        // Unchanged input writes nothing and shows no toast. From Save, the screen still closes;
        // from back, the caller returns without doing anything more.
        if(CommonLib.equalsBundles(originalBundle,currentBundle)){
            if(fromSaveButton) {
                parentActivity.onBackPressed();
            }
            return;
        }

        String comp_name = currentBundle.getString(DatabaseFields.BUSINESS_COMPANY_NAME) ;
        String rep_name = currentBundle.getString(DatabaseFields.BUSINESS_REP_NAME) ;
        String comp_phone = currentBundle.getString(DatabaseFields.BUSINESS_COMPANY_PHONE) ;
        String comp_email = currentBundle.getString(DatabaseFields.BUSINESS_COMPANY_EMAIL) ;
        String comp_add1 = currentBundle.getString(DatabaseFields.BUSINESS_COMPANY_ADD1) ;
        String comp_add2 = currentBundle.getString(DatabaseFields.BUSINESS_COMPANY_ADD2) ;
        String comp_add3 = currentBundle.getString(DatabaseFields.BUSINESS_COMPANY_ADD3) ;
        String bus_no = currentBundle.getString(DatabaseFields.BUSINESS_BUS_NUMBER) ;


        // The values come from trimmed EditText text, so comp_name is never null here. A name of
        // only spaces, e.g. "   ", trims to "" and is refused.
        if(comp_name != null && comp_name.length() == 0) {
            if(fromSaveButton) {
                ((EditText) (parentActivity.findViewById(R.id.text_company_name))).setError(getString(R.string.error_blank_company_name));
            }
            return ;
        }


        // The email rule lives in CommonLib.isValidEmail. A rejected address stops the save before
        // any database access.
        if(!CommonLib.isValidEmail(comp_email)) {
            if(fromSaveButton) {
                ((EditText) (parentActivity.findViewById(R.id.text_company_email))).setError(getString(R.string.error_invalid_company_email));
            }
            return ;
        }


        SQLiteDatabase invoiceDb = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database;


        // The UPDATE has no WHERE clause, so every row in business gets these values. The values
        // are bound as parameters in the same order as the columns.
        invoiceDb.execSQL("UPDATE business SET "
                        + DatabaseFields.BUSINESS_COMPANY_NAME + "=?,"
                        + DatabaseFields.BUSINESS_REP_NAME + "=?,"
                        + DatabaseFields.BUSINESS_COMPANY_PHONE + "=?,"
                        + DatabaseFields.BUSINESS_COMPANY_EMAIL + "=?,"
                        + DatabaseFields.BUSINESS_COMPANY_ADD1 + "=?,"
                        + DatabaseFields.BUSINESS_COMPANY_ADD2 + "=?,"
                        + DatabaseFields.BUSINESS_COMPANY_ADD3 + "=?,"
                        + DatabaseFields.BUSINESS_BUS_NUMBER + "=?",
                new String[]{comp_name, rep_name, comp_phone, comp_email, comp_add1, comp_add2, comp_add3, bus_no});

        // The toast appears on both the Save path and the back-press path.
        Toast.makeText(parentActivity, R.string.data_saved_text, Toast.LENGTH_SHORT).show();

        if(fromSaveButton) {
            // The screen is closed through the activity's back handling, which reaches
            // onBackPressed here while saveButtonClicked is still true.
            parentActivity.onBackPressed();
        }


    }


    /**
     * The intent is started from the fragment, so the picked contact comes back to this fragment's
     * onActivityResult with REQUEST_CODE_PICK_CONTACTS.
     */
    public void importContactValues() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, REQUEST_CODE_PICK_CONTACTS);

    }




    /**
     * Fills the fields from the first row of business only, because of the break below, then takes
     * originalBundle from the fields. Stored values with surrounding spaces, e.g. " Shop ", are
     * shown as stored but recorded as "Shop", so the comparison in saveBusinessDetails works on
     * the trimmed text.
     */
    private void fillCompanyValues()
    {
        EditText text_company_name = parentActivity.findViewById(R.id.text_company_name);
        EditText text_rep_name = parentActivity.findViewById(R.id.text_rep_name);
        EditText text_company_phone = parentActivity.findViewById(R.id.text_company_phone);
        EditText text_company_email = parentActivity.findViewById(R.id.text_company_email);
        EditText text_company_address_1 = parentActivity.findViewById(R.id.text_company_address_1);
        EditText text_company_address_2 = parentActivity.findViewById(R.id.text_company_address_2);
        EditText text_company_address_3 = parentActivity.findViewById(R.id.text_company_address_3);
        EditText text_company_business_no = parentActivity.findViewById(R.id.text_company_business_no);
        String query = "SELECT "+ DatabaseFields.BUSINESS_COMPANY_NAME + ","
                + DatabaseFields.BUSINESS_REP_NAME + ","
                + DatabaseFields.BUSINESS_COMPANY_PHONE + ","
                + DatabaseFields.BUSINESS_COMPANY_EMAIL + ","
                + DatabaseFields.BUSINESS_COMPANY_ADD1 + ","
                + DatabaseFields.BUSINESS_COMPANY_ADD2 + ","
                + DatabaseFields.BUSINESS_COMPANY_ADD3 + ","
                + DatabaseFields.BUSINESS_BUS_NUMBER
                + " FROM business";
        SQLiteDatabase invoiceDb = ExternalDbOpenHelper.getInstance(parentActivity,Constants.DATABASE_NAME).database;
        Cursor cursor = invoiceDb.rawQuery(query,null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped, the fields stay blank and originalBundle is not set.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            text_company_name.setText(cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_NAME)));
            text_rep_name.setText(cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_REP_NAME)));
            text_company_phone.setText(cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_PHONE)));
            text_company_email.setText(cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_EMAIL)));
            text_company_address_1.setText(cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_ADD1)));
            text_company_address_2.setText(cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_ADD2)));
            text_company_address_3.setText(cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_ADD3)));
            text_company_business_no.setText(cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_BUS_NUMBER)));

            originalBundle =  addFieldValuesToBundle();

            break ;
        }

        cursor.close();
    }

    /**
     * Keys are the DatabaseFields column names, and each value is the field's text with leading
     * and trailing whitespace trimmed. This same key set feeds both the change check and the
     * UPDATE in saveBusinessDetails.
     */
    private Bundle addFieldValuesToBundle(){
        EditText text_company_name = parentActivity.findViewById(R.id.text_company_name);
        EditText text_rep_name = parentActivity.findViewById(R.id.text_rep_name);
        EditText text_company_phone = parentActivity.findViewById(R.id.text_company_phone);
        EditText text_company_email = parentActivity.findViewById(R.id.text_company_email);
        EditText text_company_address_1 = parentActivity.findViewById(R.id.text_company_address_1);
        EditText text_company_address_2 = parentActivity.findViewById(R.id.text_company_address_2);
        EditText text_company_address_3 = parentActivity.findViewById(R.id.text_company_address_3);
        EditText text_company_business_no = parentActivity.findViewById(R.id.text_company_business_no);

        Bundle currentBundle = new Bundle() ;
        currentBundle.putString(DatabaseFields.BUSINESS_COMPANY_NAME,text_company_name.getText().toString().trim());
        currentBundle.putString(DatabaseFields.BUSINESS_REP_NAME,text_rep_name.getText().toString().trim());
        currentBundle.putString(DatabaseFields.BUSINESS_COMPANY_PHONE,text_company_phone.getText().toString().trim());
        currentBundle.putString(DatabaseFields.BUSINESS_COMPANY_EMAIL,text_company_email.getText().toString().trim());
        currentBundle.putString(DatabaseFields.BUSINESS_COMPANY_ADD1,text_company_address_1.getText().toString().trim());
        currentBundle.putString(DatabaseFields.BUSINESS_COMPANY_ADD2,text_company_address_2.getText().toString().trim());
        currentBundle.putString(DatabaseFields.BUSINESS_COMPANY_ADD3,text_company_address_3.getText().toString().trim());
        currentBundle.putString(DatabaseFields.BUSINESS_BUS_NUMBER,text_company_business_no.getText().toString().trim());

        return currentBundle ;
    }


    /**
     * Uses TedPermission to request READ_CONTACTS. When the permission is granted, the listener
     * opens the contact picker. When it is denied, a toast lists the denied permissions, and the
     * library shows the configured denied message.
     */
    private void askForPermissions(){

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                importContactValues() ;


            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {

                Toast.makeText(parentActivity, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();

            }

        };

        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use the services\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(android.Manifest.permission.READ_CONTACTS)
                .check();

    }

}
