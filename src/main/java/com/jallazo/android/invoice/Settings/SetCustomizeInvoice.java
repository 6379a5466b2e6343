/*
 * Edits six text settings: the invoice and estimate prefixes, titles and notes. The values are
 * read from the settings table into edit fields, and one parameterized UPDATE writes them back.
 * COLUMNS and FIELDS are parallel, so index i ties a column to its field in both the load and the
 * save. A save also hides the keyboard, shows a toast and pops back to the screen before.
 */
package com.jallazo.android.invoice.Settings;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

/** Number prefixes, preview titles and default notes of invoices and estimates. */
public class SetCustomizeInvoice extends Fragment {

    // Each settings column with the field that edits it.
    private static final String[] COLUMNS = {DatabaseFields.SET_INVOICE_PREFIX, DatabaseFields.SET_ESTIMATE_PREFIX,
            DatabaseFields.SET_INVOICE_TITLE, DatabaseFields.SET_ESTIMATE_TITLE,
            DatabaseFields.SET_INVOICE_NOTES, DatabaseFields.SET_ESTIMATE_NOTES};
    /**
     * This array must have the same length and order as COLUMNS. A shorter FIELDS throws
     * ArrayIndexOutOfBoundsException in the loops, and a reordered one puts values in the wrong
     * boxes.
     */
    private static final int[] FIELDS = {R.id.customize_invoice_prefix, R.id.customize_estimate_prefix,
            R.id.customize_invoice_title, R.id.customize_estimate_title,
            R.id.customize_invoice_notes, R.id.customize_estimate_notes};

    /**
     * This is set in onActivityCreated, before the save button gets its listener, so saveSettings
     * always has an activity.
     */
    private Activity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_customize_invoice, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_customize_invoice_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();

        // The SELECT lists its columns in COLUMNS order, so cursor.getString(i) is the column for
        // FIELDS[i].
        Cursor cursor = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.rawQuery(
                "SELECT " + String.join(",", COLUMNS) + " FROM settings", null);
        try {
            // Only the first settings row is read. With no rows the fields keep their layout
            // defaults.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < COLUMNS.length; i++) {
                    ((EditText) parentActivity.findViewById(FIELDS[i])).setText(CommonLib.fetchFilteredString(cursor.getString(i)));
                }
            }
        } finally {
            cursor.close();
        }
        // The listener is attached after the fields are filled, so a save cannot write fields that
        // have not been loaded yet.
        parentActivity.findViewById(R.id.customize_save_button).setOnClickListener(v -> saveSettings());
    }

    private void saveSettings() {
        // The values are bound as ? arguments in COLUMNS order. With six columns the text becomes
        // "UPDATE settings SET c0=?,c1=?,c2=?,c3=?,c4=?,c5=?", with the real names in place of c0
        // to c5.
        String[] values = new String[COLUMNS.length];
        StringBuilder sql = new StringBuilder("UPDATE settings SET ");
        for (int i = 0; i < COLUMNS.length; i++) {
            // Saved text goes through filterInputString and loaded text through
            // fetchFilteredString, so what is stored is the filtered form.
            values[i] = CommonLib.filterInputString(((EditText) parentActivity.findViewById(FIELDS[i])).getText().toString());
            sql.append(i > 0 ? "," : "").append(COLUMNS[i]).append("=?");
        }
        // The statement has no WHERE clause, so it changes every row of settings.
        ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.execSQL(sql.toString(), values);
        CommonLib.hideSoftKeyboard(parentActivity);
        Toast.makeText(parentActivity, R.string.data_saved_text, Toast.LENGTH_SHORT).show();
        // Popping the parent container's child stack returns to the screen that pushed this one.
        getParentFragment().getChildFragmentManager().popBackStack();
    }
}
